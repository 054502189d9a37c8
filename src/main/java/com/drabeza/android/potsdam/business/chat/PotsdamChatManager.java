/*
 * Holds the process-wide chat client. A single instance is set by a subclass's init. It owns the
 * transport connection, forwards that connection's events to a PotsdamChatProcessor and to the
 * registered connection listener, and hands out business objects. Subclasses supply connect,
 * disconnect, send and logout. The shared code parses every arrived, sent or failed package into a
 * PotsdamMessage before the processor sees it. A ConnectivityReceiver given this manager reports
 * network changes through deviceOnline and deviceOffline, and it is registered with the system
 * when a connection succeeds. The connection field is set by a subclass's connect, so
 * lockDisconnect and unlockDisconnect need connect to have run first.
 */
package com.drabeza.android.potsdam.business.chat;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.business.auth.PotsdamUserAuthenticationBO;
import com.drabeza.android.potsdam.business.auth.PotsdamUserSupervisorBO;
import com.drabeza.android.potsdam.business.callback.PotsdamClientCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamConnectionCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamDeviceConnectionCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamSupervisorVerifier;
import com.drabeza.android.potsdam.business.contact.PotsdamContactBO;
import com.drabeza.android.potsdam.business.conversation.PotsdamConversationBO;
import com.drabeza.android.potsdam.business.conversation.PotsdamParticipantBO;
import com.drabeza.android.potsdam.business.message.PotsdamMessageBO;
import com.drabeza.android.potsdam.business.profile.PotsdamProfileBO;
import com.drabeza.android.potsdam.business.push.PotsdamPushBO;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;
import com.drabeza.android.potsdam.receivers.ConnectivityReceiver;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePackageResponse;
import com.drabeza.chat.kamikaze.connection.KamikazeConnection;
import com.drabeza.chat.kamikaze.connection.KamikazeConnectionCallBack;

public abstract class PotsdamChatManager implements
		PotsdamDeviceConnectionCallback, KamikazeConnectionCallBack {

	private static final String LOG_TAG = PotsdamChatManager.class
			.getSimpleName();

	// Shared preferences
	public final static String PREF_NAME = "PotsdamData";
	public final static String PREF_DELTA_TIMESTAMP = "PREF_DELTA_TIMESTAMP";

	// Singleton instance
	protected static PotsdamChatManager sInstance;

	// Managers
	protected Context mContext;
	/**
	 * Receives every parsed message from the connection callbacks and dispatches it; one is
	 * created per manager, in the constructor.
	 */
	protected PotsdamChatProcessor mPotsdamChatProcessor;
	/**
	 * Built with this manager, which implements the device connection callbacks, so network events
	 * come back into this class.
	 */
	private ConnectivityReceiver mConnectivityReceiver;

	// Connection
	protected KamikazeConnection mKamikazeConnection;
	/**
	 * Null until setUserId or a subclass's connect assigns it.
	 */
	protected String mUserId;

	// Callbacks
	protected PotsdamClientCallback mPotsdamClientCallback;
	/**
	 * Optional; each method that forwards to it checks for null first, so events that arrive
	 * before registration are dropped.
	 */
	protected PotsdamConnectionCallback mPotsdamConnectionCallback;

	/**
	 * Each business object below starts null and is built with the application context by its
	 * accessor on first request.
	 */
	private PotsdamUserAuthenticationBO mPotsdamUserAuthenticationBO;
	private PotsdamConversationBO mPotsdamConversationBO;
	private PotsdamMessageBO mPotsdamMessageBO;
	private PotsdamContactBO mPotsdamContactBO;
	private PotsdamParticipantBO mPotsdamParticipantBO;
	private PotsdamProfileBO mPotsdamProfileBO;
	private PotsdamPushBO mPotsdamPushBO;
	private PotsdamUserSupervisorBO mPotsdamUserSupervisorBO;

	/**
	 * Only a subclass can call this; the database is initialized before the processor and receiver
	 * are created.
	 */
	protected PotsdamChatManager(final Context context) {
		// The application context is kept so the singleton holds no Activity; the database and
		// processor get the application context too.
		mContext = context.getApplicationContext();

		// initialize database
		PotsdamClientDatabase.init(mContext);

		// Callbacks are wired into it later by registerClientCallback and
		// registerSupervisorCallback.
		mPotsdamChatProcessor = new PotsdamChatProcessor(mContext);
		
		// Only created here; registering it with the system waits until connectionSuccessful.
		mConnectivityReceiver = new ConnectivityReceiver(this);
	}

	/**
	 * @return Returns the singleton instance of this {@link PotsdamChatManager},
	 *         or null if it was not initialized
	 */
	public static PotsdamChatManager getInstance() {
		// Also becomes null again after logout in the MQTT subclass, so callers must re-run init
		// after logging out.
		return sInstance;
	}

	/**
	 * Registers a callback listener for messages and presence updates.
	 * 
	 * @param potsdamClientCallback
	 */
	public void registerClientCallback(
			PotsdamClientCallback potsdamClientCallback) {
		// Kept here for getCallback and also passed to the processor, which hands it to each of
		// its sub-processors; registering again replaces the previous callback everywhere.
		mPotsdamClientCallback = potsdamClientCallback;

		mPotsdamChatProcessor.registerClientCallback(mPotsdamClientCallback);
	}

	/**
	 * Registers a callback listener for Potsdam connection status
	 * 
	 * @param potsdamConnectionCallback
	 */
	public void registerConnectionCallback(
			PotsdamConnectionCallback potsdamConnectionCallback) {
		// Replaces any previous listener; passing null silences connection events again.
		mPotsdamConnectionCallback = potsdamConnectionCallback;
	}

	public void registerSupervisorCallback(
			PotsdamSupervisorVerifier potsdamSupervisorVerifier) {
		// A null verifier is ignored, so a verifier registered earlier stays in place rather than
		// being cleared.
		if (potsdamSupervisorVerifier != null) {
			mPotsdamChatProcessor
					.registerSupervisorVerifier(potsdamSupervisorVerifier);
		}
	}
	
	

	/**
	 * Return this application user identifier
	 * 
	 * @return user identifier
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * Set this application user identifier
	 * 
	 * @param id
	 *            user identifier
	 */
	public void setUserId(String id) {
		// A later connect in the MQTT subclass overwrites this with the stored user's id.
		this.mUserId = id;
	}

	/**
	 * Send message
	 * 
	 * @param potsdamMessage {@link PotsdamMessage}
	 * @throws Exception
	 */
	public abstract void sendMessage(PotsdamMessage potsdamMessage)
			throws Exception;

	/**
	 * Send public message
	 * 
	 * @param potsdamMessage {@link PotsdamMessage}
	 * @throws Exception
	 */
	public abstract void sendPublicMessage(PotsdamMessage potsdamMessage)
			throws Exception;

	/**
	 * Send typing action
	 * 
	 * @param potsdamMessageAction {@link PotsdamMessageAction}
	 * @throws Exception
	 */
	public abstract void sendTyping(PotsdamMessageAction potsdamMessageAction)
			throws Exception;

	/**
	 * Check credentials for connect to websocket/MQTT
	 * 
	 * @return true if is valid credentials
	 */
	public abstract boolean hasValidCredentials();

	/**
	 * Connect to websocket/MQTT
	 * @throws Exception 
	 */
	public abstract void connect() throws Exception;

	/**
	 * Disconnect from websocket/MQTT
	 * @throws Exception 
	 */
	public abstract void disconnect() throws Exception;

	/**
	 * Logout method
	 */
	public abstract void logout() throws Exception;

	/**
	 * Return the value from thre websocket/MQTT connection
	 * 
	 * @return true if connection is open
	 */
	public abstract boolean isConnected() throws Exception;

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns the client callback registered last, or null if none was registered.
	 */
	public PotsdamClientCallback getCallback() {
		return mPotsdamClientCallback;
	}

	/**
	 * Requires connect to have run, because mKamikazeConnection is only assigned there.
	 */
	public void lockDisconnect() {
		mKamikazeConnection.lockDisconnect();
	}

	/**
	 * Reverses lockDisconnect on the same connection and has the same precondition.
	 */
	public void unlockDisconnect() {
		mKamikazeConnection.unlockDisconnect();
	}

	/**
	 * Register the connectivity BroadcastReceiver
	 */
	protected void registerBroadcastReceivers() {
		// Unregistering first keeps repeated successful connections from registering the receiver
		// twice; a failure in either step is logged, not thrown.
		try {
			unregisterBroadcastReceivers();
			
			mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Register Receiver", e);
		}
	}

	/**
	 * Unregister the connectivity BroadcastReceiver
	 */
	protected void unregisterBroadcastReceivers() {
		try {
			// The platform throws IllegalArgumentException for a receiver that is not registered,
			// as on the first registration; that case lands here and is only logged as a warning.
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			Log.w(LOG_TAG, e.getMessage());
		}
	}

	// Methods from KamikazeConnectionCallBack
	@Override
	public void messageArrived(KamikazePackageResponse messagePackage) {
		// Every incoming package goes through the processor's routing by message type.
		PotsdamMessage potsdamMessage = PotsdamProtocolParser
				.parsePotsdamMessage(messagePackage);

		mPotsdamChatProcessor.messageReceived(potsdamMessage);
	}

	@Override
	public void messageSent(KamikazePackageResponse messagePackage) {
		// The processor marks the parsed message as sent to the server and then tells the client
		// callback.
		PotsdamMessage potsdamMessage = PotsdamProtocolParser
				.parsePotsdamMessage(messagePackage);

		mPotsdamChatProcessor.messageSent(potsdamMessage);
	}

	@Override
	public void messageDeliveryFailed(KamikazePackageResponse messagePackage) {
		// The processor marks the parsed message as failed before telling the client callback.
		PotsdamMessage potsdamMessage = PotsdamProtocolParser
				.parsePotsdamMessage(messagePackage);

		mPotsdamChatProcessor.messageDeliveryFailed(potsdamMessage);
	}

	@Override
	public void connectionLost(Throwable e) {
		
		if (mPotsdamConnectionCallback != null) {
			mPotsdamConnectionCallback.connectionLost(e);
		}
	}

	/**
	 * Receives an Exception from the connection and passes it on to the listener as a Throwable.
	 */
	@Override
	public void cannotConnect(Exception e) {

		if (mPotsdamConnectionCallback != null) {
			mPotsdamConnectionCallback.cannotConnect(e);
		}
	}


	@Override
	public void connectionSuccessful() {
		// Runs on every successful connection, before the listener is told. After a disconnect the
		// receiver stays registered; the MQTT subclass unregisters it at logout.
		registerBroadcastReceivers();
		
		if (mPotsdamConnectionCallback != null) {
			mPotsdamConnectionCallback.connectionSuccessful();
		}
	}

	@Override
	public void disconnected() {
		if (mPotsdamConnectionCallback != null) {
			mPotsdamConnectionCallback.disconnected();
		}
	}
	
	// Methods from PotsdamDeviceConnectionCallback

	@Override
	public void deviceOnline() {
		try {
			// Connects only when no connection is open; any exception, including one from connect,
			// is logged and not rethrown.
			if (!this.mKamikazeConnection.isConnected()) {
				connect();
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error deviceOnline event", e);
		}
	}

	@Override
	public void deviceOffline() {
		// Losing the network is reported to the listener as a plain disconnect; the transport
		// connection itself is not touched here.
		if (mPotsdamConnectionCallback != null) {
			mPotsdamConnectionCallback.disconnected();
		}
	}

	@Override
	public void tryToConnect() {
		// Unlike deviceOnline, this calls connect without checking whether a connection is already
		// open.
		try {
			connect();
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "tryToConnect", e);
		}
	}
	
	/**
	 * Created on first call and reused afterwards; every accessor below follows the same pattern.
	 */
	public PotsdamUserAuthenticationBO potsdamUserAuthenticationBO() {
		if(mPotsdamUserAuthenticationBO == null) {
			mPotsdamUserAuthenticationBO = new PotsdamUserAuthenticationBO(mContext);
		}
		
		return mPotsdamUserAuthenticationBO;
	}
	
	public PotsdamMessageBO potsdamMessageBO() {
		if(mPotsdamMessageBO == null) {
			mPotsdamMessageBO = new PotsdamMessageBO(mContext);
		}
		
		return mPotsdamMessageBO;
	}
	
	public PotsdamConversationBO potsdamConversationBO() {
		if(mPotsdamConversationBO == null) {
			mPotsdamConversationBO = new PotsdamConversationBO(mContext);
		}
		
		return mPotsdamConversationBO;
	}
	
	public PotsdamContactBO potsdamContactBO() {
		if(this.mPotsdamContactBO == null) {
			this.mPotsdamContactBO = new PotsdamContactBO(mContext);
		}
		
		return this.mPotsdamContactBO;
	}
	
	public PotsdamParticipantBO potsdamParticipantBO() {
		if(this.mPotsdamParticipantBO == null) {
			this.mPotsdamParticipantBO = new PotsdamParticipantBO(mContext);
		}
		
		return this.mPotsdamParticipantBO;
	}
	
	public PotsdamProfileBO potsdamProfileBO() {
		if(this.mPotsdamProfileBO == null) {
			this.mPotsdamProfileBO = new PotsdamProfileBO(mContext);
		}
		
		return this.mPotsdamProfileBO;
	}

	public PotsdamPushBO potsdamPushBO() {
		if(this.mPotsdamPushBO == null) {
			this.mPotsdamPushBO = new PotsdamPushBO(mContext);
		}
		
		return this.mPotsdamPushBO;
	}

	public PotsdamUserSupervisorBO potsdamUserSupervisorBO() {
		if(this.mPotsdamUserSupervisorBO == null) {
			this.mPotsdamUserSupervisorBO = new PotsdamUserSupervisorBO(mContext);
		}
		
		return this.mPotsdamUserSupervisorBO;
	}
}
