/*
 * Keeps the app's chat session with the Potsdam chat service in one lazily created singleton. It
 * handles sign-up and account switching between a supervisor and subordinates, connects,
 * reconnects and disconnects, and passes incoming messages to registered list adapters. It also
 * keeps outgoing messages that have not been confirmed sent in a list stored on disk, and caches
 * the logged users and contact lists. connectPotsdamChatManager must run before messages or
 * connection events reach this class, because it registers the connection, client and supervisor
 * callbacks and then opens the connection. logOut and clearLoggedUserInformation reset the shared
 * state.
 */
package com.drabeza.playkids.talk.manager;

import static com.drabeza.playkids.talk.activities.common.PKTChatToolbarNotification.CONNECTION_STATUS.STATUS_CONNECTED;
import static com.drabeza.playkids.talk.activities.common.PKTChatToolbarNotification.CONNECTION_STATUS.STATUS_CONNECTING;
import static com.drabeza.playkids.talk.activities.common.PKTChatToolbarNotification.CONNECTION_STATUS.STATUS_DISCONNECTED;
import static com.drabeza.playkids.talk.model.PKTMessage.PKTMessageKind.PKTMessageKindAudio;
import static com.drabeza.playkids.talk.model.PKTMessage.PKTMessageKind.PKTMessageKindSticker;
import static com.drabeza.playkids.talk.model.PKTMessage.PKTMessageKind.PKTMessageKindText;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.drabeza.android.potsdam.api.bean.register.Email;
import com.drabeza.android.potsdam.api.bean.register.StartUserRegister;
import com.drabeza.android.potsdam.bean.RegisterType;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessagePresence;
import com.drabeza.android.potsdam.business.auth.Subordinate;
import com.drabeza.android.potsdam.business.auth.callback.RegisterCallback;
import com.drabeza.android.potsdam.business.auth.callback.SwitchCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamClientCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamConnectionCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamSupervisorVerifier;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.business.chat.PotsdamMqttChatManager;
import com.drabeza.android.potsdam.business.push.PotsdamPushBO;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.activities.common.PKTChatToolbarNotification;
import com.drabeza.playkids.talk.activities.common.PKTChatToolbarNotification.CONNECTION_STATUS;
import com.drabeza.playkids.talk.adapters.ContactListAdapter;
import com.drabeza.playkids.talk.adapters.MessageListAdapter;
import com.drabeza.playkids.talk.helper.PKTUserLoggedHelper;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTMessageUtils;
import com.drabeza.playkids.talk.utils.PKTSoundUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class PKTChatManager {
	private final String LOG_TAG = PKTChatManager.class.getSimpleName();

	private static PKTChatManager instance = null;

	private Context context;
	private User mSupervisorLoggedUser;
	private PKTUser currentUser;
	private PKTUser parent;
	private List<PKTUser> subordinates = new ArrayList<PKTUser>();
	private List<PKTUser> mChatUsersList = new ArrayList<PKTUser>();
	private List<PKTUser> mChatBlockedUsersList = new ArrayList<PKTUser>();

	/**
	 * Read by the supervisor callback registered in connectPotsdamChatManager, which returns this
	 * user's id, or an empty string when it is null.
	 */
	PKTUser monitoredUser; // Controls which user is being monitored by a
							// supervisor at the moment

	private PKTChatToolbarNotification toolbarNotification;
	/**
	 * Typed as Object because both MessageListAdapter and ContactListAdapter are stored here;
	 * processIncomingMessage picks the handling by runtime class.
	 */
	private List<Object> messageListeners = new ArrayList<Object>();
	/**
	 * Starts as true; while false, connectToChat does nothing, which also stops the automatic
	 * retries made by the connection callbacks.
	 */
	private boolean mIsInternetConnected = true;
	/**
	 * Filled by loadUnsentMessagesList in the constructor, whose finally block makes sure it is
	 * non-null even when the file is missing or unreadable.
	 */
	private ArrayList<PKTMessage> unsentMessages;
	String UNSENT_MESSAGE_FILENAME = "unsentmessages.bin";

	boolean scrollHistoryToBottom;

	protected PKTChatManager() {
		// Loading here means the unsent list exists before any connection can call
		// resendUnsentMessages.
		loadUnsentMessagesList();
	}

	public static PKTChatManager getInstance() {
		if (instance == null) {
			instance = new PKTChatManager();
		}

		// The context is filled in apart from creation, so a missing context is retried on each
		// call until the application context is available.
		if (instance.context == null) {
			instance.context = PKTApplication.getAppContext();
		}

		return instance;
	}

	/**
	 * Caches the supervisor only when its installId is non-empty; an empty installId or any
	 * exception returns null and leaves the cache empty, so the next call asks Potsdam again.
	 */
	public User getSupervisorLoggedUser() {
		User supervisorUser = null;

		if (mSupervisorLoggedUser == null) {
			try {
				User supervisor = PotsdamChatManager.getInstance().potsdamUserSupervisorBO().getSupervisor();
				if (supervisor.installId() != null && supervisor.installId().length() > 0) {
					mSupervisorLoggedUser = supervisor;
					supervisorUser = mSupervisorLoggedUser;
				}
			} catch (Exception e) {
			}
		} else {
			supervisorUser = mSupervisorLoggedUser;
		}

		return supervisorUser;
	}

	/**
	 * Unlike the supervisor lookup, this asks Potsdam on every call and caches nothing; a user
	 * with an empty or null installId, or any exception, gives null.
	 */
	public User getCurrentLoggedUser() {
		User currentUser = null;
		try {
			User loggedUser = PotsdamChatManager.getInstance().potsdamUserSupervisorBO().getCurrentUser();
			if (loggedUser.installId() != null && loggedUser.installId().length() > 0)
				currentUser = loggedUser;
		} catch (Exception e) {
		}
		return currentUser;

	}

	public void clearLoggedUser() {

		// Errors from the Potsdam logout are only printed, so callers such as
		// clearLoggedUserInformation go on clearing local state anyway.
		try {
			PotsdamChatManager.getInstance().logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// chat user register
	public void fullSignup(String userName, final FullSignUpCallback callBack) {
		// Runs in two steps: start registration with the Kiwi email, then, on success, confirm it
		// with the name and session token. A failure while reading Kiwi credentials is thrown at
		// once as IllegalStateException, before any network call.
		final String kiwiToken;
		final String kiwiAuthEmail;
		try {
			kiwiToken = KiwiManager.getInstance().getSessionToken();
			kiwiAuthEmail = KiwiManager.getInstance().getKiwiEmail();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

		final RegisterCallback registerCallback = new RegisterCallback() {
			@Override
			public void onStartRegisterSuccess(User user) {
				// Passing this makes the same callback receive the confirmation result, so
				// onRegisterSuccess and onRegisterFailed report the second step.
				emailRegistrationlWithEmail(kiwiAuthEmail, userName, kiwiToken, this);
			}

			@Override
			public void onStartRegisterFailed(PotsdamError potsdamRegisterError) {
				// A failure here maps to PRE_REGISTER; a failure in the confirmation step maps to
				// CONFIRM_REGISTER, so the caller can tell which step failed.
				if (callBack != null)
					callBack.onSignUpFailed(FullSignUpCallback.FullSignUpPhase.PRE_REGISTER, potsdamRegisterError);

			}

			@Override
			public void onRegisterSuccess(User user) {
				if (callBack != null)
					callBack.onSignUpSuccess(user);

			}

			@Override
			public void onRegisterFailed(PotsdamError potsdamRegisterError) {
				if (callBack != null)
					callBack.onSignUpFailed(FullSignUpCallback.FullSignUpPhase.CONFIRM_REGISTER, potsdamRegisterError);

			}
		};
		preEmailRegisterWithEmail(context, kiwiAuthEmail, registerCallback);
	}

	/**
	 * A null info becomes an empty string. Missing Kiwi credentials throw IllegalStateException,
	 * while a missing supervisor is reported to the callback as a PRE_REGISTER failure with a null
	 * error and no switch is attempted.
	 */
	public void subordinatefullSignin(String subordinateId, String subordinateName, String info, FullSignUpCallback callback) {

		final String kiwiToken;
		final String kiwiEmail;
		final String appInstallId;
		if (info == null)
			info = "";
		try {
			kiwiToken = KiwiManager.getInstance().getSessionToken();
			kiwiEmail = KiwiManager.getInstance().getKiwiEmail();
			appInstallId = KiwiManager.getInstance().getAppInstallId();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		if (kiwiEmail == null || kiwiToken == null || appInstallId == null)
			throw new IllegalStateException("Invalid Kiwi Credentials");
		// The constructor takes the supervisor's chat user id first and the child's graph id fifth.
		User supervisor = getSupervisorLoggedUser();
		if (supervisor == null) {
			if (callback != null)
				callback.onSignUpFailed(FullSignUpCallback.FullSignUpPhase.PRE_REGISTER, null);
			return;
		}
		Subordinate subordinate = new Subordinate(supervisor.userId(), appInstallId, kiwiToken, kiwiEmail, subordinateId,
				info);

		switchToSubordinate(subordinate, callback);

	}

	public void switchBackToSupervisor(final FullSignUpCallback callBack) {

		// Both outcomes are mapped to sign-up callbacks; the HTTP response code is dropped, and
		// failures carry a null error under CONFIRM_REGISTER.
		final SwitchCallback registerCallback = new SwitchCallback() {
			@Override
			public void onSwitchSuccess(int httpResponseCode, User user) {
				if (callBack != null)
					callBack.onSignUpSuccess(user);

			}

			@Override
			public void onSwitchFailed(int httpResponseCode) {
				if (callBack != null)
					callBack.onSignUpFailed(FullSignUpCallback.FullSignUpPhase.CONFIRM_REGISTER, null);

			}

		};

		// The callback is registered before the switch is started so that the result has a
		// receiver.
		PotsdamChatManager.getInstance().potsdamUserSupervisorBO().registerSwitchCallback(registerCallback);
		PotsdamChatManager.getInstance().potsdamUserSupervisorBO().switchToSupervisor();

	}

	public void switchToSubordinate(Subordinate subordinate, final FullSignUpCallback callBack) {

		final SwitchCallback registerCallback = new SwitchCallback() {
			@Override
			public void onSwitchSuccess(int httpResponseCode, User user) {
				if (callBack != null)
					callBack.onSignUpSuccess(user);

			}

			@Override
			public void onSwitchFailed(int httpResponseCode) {
				if (callBack != null)
					callBack.onSignUpFailed(FullSignUpCallback.FullSignUpPhase.CONFIRM_REGISTER, null);

			}

		};

		// Same order as switchBackToSupervisor: register the callback first, then start the
		// switch.
		PotsdamChatManager.getInstance().potsdamUserSupervisorBO().registerSwitchCallback(registerCallback);
		PotsdamChatManager.getInstance().potsdamUserSupervisorBO().switchToSubordinate(subordinate);

	}

	public void emailRegistrationlWithEmail(final String kiwiAuthEmail, final String userName,
			final String kiwiToken, final RegisterCallback callBack) {
		// Confirmation is started on a new thread, so the callback methods may run off the UI
		// thread.
		new Thread(new Runnable() {
			public void run() {
				PotsdamChatManager
						.getInstance()
						.potsdamUserAuthenticationBO()
						.confirmRegistration(new Email(kiwiToken, kiwiAuthEmail, userName),
								callBack);
			}
		}).start();
	}

	/**
	 * Starts user registration using email.
	 * 
	 * @param context
	 *            the application context
	 * @param email
	 *            the user's email
	 * @param callback
	 *            the callback to be called after registration
	 */
	public void preEmailRegisterWithEmail(Context context, String email, RegisterCallback callback) {

		// Any failure while building the request or starting registration, including reading the
		// app install id, is rethrown as IllegalStateException.
		StartUserRegister.RegisterBuilder registerUserBuilder = null;
		try {
			registerUserBuilder = new StartUserRegister.EmailRegisterBuilder(email, KiwiManager.getInstance()
					.getAppInstallId(), null);
			PotsdamChatManager.getInstance().potsdamUserAuthenticationBO()
					.startRegistration(RegisterType.EMAIL, registerUserBuilder.build(), callback);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	// chat register push token

	public void registerPushToken(String token) {
		// A new PotsdamPushBO is made for each call. The outcome is only logged, so callers get no
		// signal when the update fails.
		PotsdamPushBO pushBO = new PotsdamPushBO(this.context);
		pushBO.updatePushToken(token, new PotsdamPushBO.PushCallback() {
			@Override
			public void onUpdatePushSuccess() {
				Log.d(LOG_TAG, "push was sucessfuly updated");
			}

			@Override
			public void onUpdatePushFailed(PotsdamError e) {
				Log.d(LOG_TAG, "Error during push token registration into Chat server. Error: " + e.getErrorMessage());
			}
		});
	}

	public void deregisterPushToken() {
		// Deregistration is a push-token update with a null token.
		registerPushToken(null);
	}

	/**
	 * Tears down in a fixed order: cancel downloads, disconnect, deregister push, save the parent
	 * profile, log out of Kiwi, then clear users and image caches. Failures in the first two steps
	 * are logged and do not stop the rest.
	 */
	public void logOut(final Context context, boolean isActive) {
		try {
			PKTDownloadManager.getInstance(context).cancelAll();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error trying to dispose download manager.");
			if (e.getMessage() != null) {
				Log.e(LOG_TAG, "Error message: " + e.getMessage());
			}
		}
		try {
			disconnectFromChat();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error trying to disconnect from chat.");
			if (e.getMessage() != null) {
				Log.e(LOG_TAG, "Error message: " + e.getMessage());
			}
		}
		deregisterPushToken();
		if (parent != null) {
			// The join waits for the profile update thread to finish, so the update runs before
			// KiwiManager logs out and the local user state is cleared.
			Thread userSavedThread = PKTContactManager.getInstance().updateUser(
					parent.id(), parent.getUserSettings().getUser_name(), parent.getNickname(),
					parent.getEmail(), parent.getRemoteAvatarImageURL(), null, null);
			if (userSavedThread != null && userSavedThread.isAlive()) {
				try {
					userSavedThread.join();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		KiwiManager.getInstance().logOut(isActive);
		
		clearLoggedUserInformation();
		PKTPicassoHelper.clearDiskCache(context);
		PKTPicassoHelper.clearMemoryCache(PKTPicassoHelper.getPicassoAvatar(context));
		
		// Clear PKTUploadManager upload list
		PKTUploadManager.clearUploadList();
	}

	/**
	 * The key is prefixed with "com.drabeza.playkids.talk.". A missing key returns defaultValue.
	 * Any exception, such as an absent metadata bundle, returns null rather than defaultValue.
	 */
	public String getManifestMetadata(Context context, String key, String defaultValue) {
		String value = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is read without a null check; when it is absent, the exception path returns
			// null instead of defaultValue.
			value = appInfo.metaData.getString("com.drabeza.playkids.talk." + key);
			return value != null ? value : defaultValue;
		}
		catch (Exception e) {
			return null;
		}
	}

	public PKTUser getParent() {
		return parent;
	}

	public void setParent(PKTUser parent) {
		this.parent = parent;
	}

	public List<PKTUser> getSubordinates() {
		return subordinates;
	}

	/**
	 * Merges by PKTUser equality. A new user is appended; for a known one, the existing instance
	 * keeps its place and identity, and only status, both avatar URLs and nickname are copied from
	 * the argument. Its other fields are not changed.
	 */
	public void addSubordinates(PKTUser user) {
		int i = subordinates.indexOf(user);
		if (i == -1) {
			subordinates.add(user);
		}
		else {
			PKTUser actualUser = subordinates.get(i);
			actualUser.setStatus(user.getStatus());
			actualUser.setRemoteAvatarImageURL(user.getRemoteAvatarImageURL());
			actualUser.setLocalAvatarImageURL(user.getLocalAvatarImageURL());
			actualUser.setNickname(user.getNickname());
		}
	}

	/**
	 * Loads from PKTUserLoggedHelper on first use. If the helper returns null, nothing is cached
	 * and the next call asks again.
	 */
	public PKTUser getCurrentUser() {
		if (currentUser == null) {
			currentUser = PKTUserLoggedHelper.getInstance().getCurrentUser();
		}
		return currentUser;
	}

	/**
	 * Saves through PKTUserLoggedHelper as well, so passing null, as clearLoggedUserInformation
	 * does, also clears the saved user.
	 */
	public void setCurrentUser(PKTUser currentUser) {
		this.currentUser = currentUser;
		PKTUserLoggedHelper.getInstance().saveCurrentUser(currentUser);
	}

	public List<PKTUser> getChatUsers() {
		return mChatUsersList;
	}

	public void clearChatUsers() {
		mChatUsersList.clear();
	}

	/**
	 * Same merge rule as addSubordinates: only status, avatar URLs and nickname of an existing
	 * entry are updated.
	 */
	public void addChatUsers(PKTUser user) {
		int i = mChatUsersList.indexOf(user);
		if (i == -1) {
			mChatUsersList.add(user);
		}
		else {
			PKTUser actual = mChatUsersList.get(i);
			actual.setStatus(user.getStatus());
			actual.setRemoteAvatarImageURL(user.getRemoteAvatarImageURL());
			actual.setLocalAvatarImageURL(user.getLocalAvatarImageURL());
			actual.setNickname(user.getNickname());
		}
	}

	public void removeChatUser(PKTUser user) {
		mChatUsersList.remove(user);
	}

	public List<PKTUser> getBlockedChatUsers() {
		return mChatBlockedUsersList;
	}

	/**
	 * Case-insensitive match on id, returning the first hit or null. A null id reaches
	 * equalsIgnoreCase and gives false for every user, so the result is null.
	 */
	public PKTUser getUserFromId(String id) {
		for (PKTUser user : mChatUsersList) {
			if (user.id().equalsIgnoreCase(id)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Used by the supervisor callback: a target id that matches any subordinate here, ignoring
	 * case, counts as monitored.
	 */
	public PKTUser getSubordinateFromId(String id) {
		for (PKTUser subordinate : subordinates) {
			if (subordinate.id().equalsIgnoreCase(id)) {
				return subordinate;
			}
		}
		return null;
	}

	/**
	 * Initialises the MQTT-backed manager only when PotsdamChatManager.getInstance() returns null,
	 * so repeated calls do not re-initialise it.
	 */
	public void initPotsdamChatManager() throws Exception {
		if (PotsdamChatManager.getInstance() == null) {
			PotsdamMqttChatManager.init(this.context);
		}
	}

	/**
	 * Callbacks are registered before connectToChat at the end, so the first connectionSuccessful
	 * or incoming message already has a handler.
	 */
	public void connectPotsdamChatManager() throws Exception {
		if (PotsdamChatManager.getInstance() == null) {
			setNotificationBarStatus(STATUS_CONNECTING);
			initPotsdamChatManager();
		}

		PotsdamChatManager.getInstance().registerConnectionCallback(new PotsdamConnectionCallback() {

			@Override
			public void connectionLost(Throwable cause) {
				Log.d(LOG_TAG, "connection lost to chat");
				setNotificationBarStatus(STATUS_DISCONNECTED);
				try {
					connectToChat();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void disconnected() {
				Log.d(LOG_TAG, "disconnected");
				setNotificationBarStatus(STATUS_DISCONNECTED);
				try {
					connectToChat();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void cannotConnect(Throwable cause) {
				Log.d(LOG_TAG, "cannot connect to chat");
				setNotificationBarStatus(STATUS_CONNECTING);
				try {
					// The retry waits 3000 ms on the thread that delivered this callback before
					// trying again.
					Thread.sleep(3000);
					connectToChat();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void connectionSuccessful() {
				Log.d(LOG_TAG, "connection sucessful");
				setNotificationBarStatus(STATUS_CONNECTED);
				// Each queued message is resent once per successful connection; entries leave the
				// list only when onMessageSent reports them.
				resendUnsentMessages();

				// Register push token only if the permission was granted
				if (ContextCompat.checkSelfPermission(PKTApplication.getAppContext(), 
						"com.drabeza.playkids.talk.permission.C2D_MESSAGE") == PackageManager.PERMISSION_GRANTED) {
					ParseManager parseMgr = ParseManager.getInstance();

					// A token returned directly is registered at once, and the callback registers
					// one delivered later; when both give a token, registerPushToken runs for
					// each.
					String deviceToken = parseMgr.getDeviceToken(PKTApplication.getAppContext(),
							new ParseManager.GetDeviceTokenCallBack() {
						@Override
						public void done(Exception e, String deviceToken) {
							if (e == null) {
								if (deviceToken != null) {
									registerPushToken(deviceToken);
								}
							}
						}
					});
					if (deviceToken != null) {
						registerPushToken(deviceToken);
					}
				}
			}
		});

		PotsdamChatManager.getInstance().registerClientCallback(new PotsdamClientCallback() {

			@Override
			public void onMessageReceived(PotsdamConversation conversation, PotsdamMessage message) {
				Log.d(LOG_TAG, "message received");
				// Live, history and pending messages all go through processIncomingMessage; the
				// message source decides there how each one is shown.
				processIncomingMessage(message);
			}

			@Override
			public void onMessageHistoryReceived(PotsdamConversation conversation, PotsdamMessage message) {
				processIncomingMessage(message);
				Log.d(LOG_TAG, "onMessageHistoryReceived");
			}

			@Override
			public void onMessagePendingReceived(PotsdamConversation conversation, PotsdamMessage message) {
				Log.d(LOG_TAG, "onMessagePendingReceived");
				processIncomingMessage(message);

			}

			@Override
			public void onMessageSent(PotsdamMessage message) {
				// Removal relies on PKTMessage equality between the converted sent message and the
				// stored unsent one.
				PKTMessage pktMessage = PKTMessageUtils.potsdamMessageToPKTMessage(message);
				if (unsentMessages.contains(pktMessage)) {
					unsentMessages.remove(pktMessage);
				}
				Log.d(LOG_TAG, "onMessageSent");
			}

			@Override
			public void onMessageAction(PotsdamMessageAction messageAction) {
				Log.d(LOG_TAG, "onMessageAction");
			}

			@Override
			public void onMessageDeliveryFailed(PotsdamMessage message) {
				Log.d(LOG_TAG, "onMessageDeliveryFailed");
			}

			@Override
			public void onGroupCreated(PotsdamConversation groupConversation) {
				Log.d(LOG_TAG, "onGroupCreated");

			}

			@Override
			public void onGroupRemoved(PotsdamMessageGroupLeave groupLeave) {
				Log.d(LOG_TAG, "onGroupRemoved");
			}

			@Override
			public void onPresenceReceived(PotsdamMessagePresence potsdamMessagePresence) {
				Log.d(LOG_TAG, "onPresenceReceived");
			}

			@Override
			public void onConversationsReceived(PotsdamMessageConversations potsdamMessageConversations) {
				Log.d(LOG_TAG, "onConversationsReceived");
				// Only the one callback most recently registered through
				// registerConversationReceivedCallback is notified; with none registered, the
				// conversations are only logged.
				if (conversationReceivedCallback != null) {
					conversationReceivedCallback.onConversationReceived(potsdamMessageConversations);
				}
			}
		});

		PotsdamChatManager.getInstance().registerSupervisorCallback(new PotsdamSupervisorVerifier() {
			@Override
			public boolean isMonitored(String targetUserId) {
				return (getSubordinateFromId(targetUserId) != null);
			}

			@Override
			public String onGetFromTargetConversation() {
				return monitoredUser != null ? monitoredUser.id() : "";
			}
		});

		connectToChat();
	}

	/**
	 * When isConnected throws NullPointerException, a connect is attempted anyway, with the status
	 * set to connecting first.
	 */
	void connectToChat() throws Exception {
		if (mIsInternetConnected && PotsdamChatManager.getInstance() != null) {
			try {
				if (!PotsdamChatManager.getInstance().isConnected()) {
					setNotificationBarStatus(STATUS_CONNECTING);
					PotsdamChatManager.getInstance().connect();
				}
			} catch (NullPointerException e) {
				setNotificationBarStatus(STATUS_CONNECTING);
				PotsdamChatManager.getInstance().connect();
			}
		}
	}

	void disconnectFromChat() throws Exception {
		if (PotsdamChatManager.getInstance() != null) {
			try {
				// The connection callback is removed before disconnecting so that its disconnected
				// handler does not reconnect straight away.
				PotsdamChatManager.getInstance().registerConnectionCallback(null);
				if (PotsdamChatManager.getInstance().isConnected()) {
					PotsdamChatManager.getInstance().disconnect();
				}
			}
			catch (NullPointerException e) {
				if (PotsdamChatManager.getInstance().isConnected()) {
					PotsdamChatManager.getInstance().disconnect();
				}
			}
		}
	}

	/**
	 * Drops and restarts the session so it picks up the current user. When connected, a one-shot
	 * callback waits for disconnected and then runs the full setup; when not connected, the setup
	 * runs at once. A NullPointerException anywhere ends the attempt quietly.
	 */
	public void reconnectToChatWithNewUser() throws Exception {
		if (PotsdamChatManager.getInstance() != null) {
			try {
				PotsdamChatManager.getInstance().registerConnectionCallback(null);
				PotsdamChatManager.getInstance().registerConnectionCallback(new PotsdamConnectionCallback() {
					@Override
					public void connectionLost(Throwable cause) { }

					@Override
					public void cannotConnect(Throwable cause) { }

					@Override
					public void connectionSuccessful() { }

					@Override
					public void disconnected() {
						try {
							// Clearing the callback first makes this handler run only once before
							// connectPotsdamChatManager registers the normal callbacks.
							PotsdamChatManager.getInstance().registerConnectionCallback(null);
							PKTChatManager.getInstance().connectPotsdamChatManager();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				if (PotsdamChatManager.getInstance().isConnected()) {
					PotsdamChatManager.getInstance().disconnect();
				} else {
					PotsdamChatManager.getInstance().registerConnectionCallback(null);
					PKTChatManager.getInstance().connectPotsdamChatManager();
				}
			}
			catch (NullPointerException e) {
				// Ignored: the chat manager instance may be unavailable
			}
		}
	}

	/**
	 * Converts once and sends the message to each listener. A MessageListAdapter gets it only when
	 * its conversation owns the message; history messages are added without sound and scroll only
	 * when scrollHistoryToBottom is set. Live text and audio play the receive sound, and a sticker
	 * plays its own sound when it can, or the receive sound otherwise.
	 */
	void processIncomingMessage(PotsdamMessage message) {
		final PKTMessage pktMessage = PKTMessageUtils.potsdamMessageToPKTMessage(message);

		if (pktMessage != null && messageListeners != null) {
			for (Object messageLisener : messageListeners) {
				// An exact class match, so subclasses of MessageListAdapter are skipped here,
				// while the ContactListAdapter check below uses instanceof and accepts subclasses.
				if (messageLisener.getClass() == MessageListAdapter.class) {
					MessageListAdapter messageListAdapter = (MessageListAdapter) messageLisener;
					if (messageListAdapter.getPktConversation().isMessageFromConversation(pktMessage)) {
						if (pktMessage.getSource() == PotsdamMessageSource.HISTORY) {
							messageListAdapter.add(pktMessage, false);
							if (isScrollHistoryToBottom())
								messageListAdapter.scrollToBottom();
						} else {
							messageListAdapter.add(pktMessage);

							if (pktMessage.getKind() == PKTMessageKindText || pktMessage.getKind() == PKTMessageKindAudio) {
								PKTSoundUtils.playSound(context, com.drabeza.playkids.talk.R.raw.receive_04);
							}
							if (pktMessage.getKind() == PKTMessageKindSticker) {
								if (pktMessage.getContent().canPlaySound()) {
									pktMessage.getContent().playSound();
								} else {
									PKTSoundUtils.playSound(context, com.drabeza.playkids.talk.R.raw.receive_04);
								}
							}
						}
					}
				}
				if (messageLisener instanceof ContactListAdapter) {
					// Only update the contact list for messages that do not come from history
					if (pktMessage.getSource() != PotsdamMessageSource.HISTORY) {
						ContactListAdapter contactListAdapter = (ContactListAdapter) messageLisener;
						contactListAdapter.updateContactList();	
					}
				}
			}
		}

	}

	/**
	 * Does nothing without a toolbar. Otherwise the change is posted to the toolbar activity's UI
	 * thread, whichever thread the connection event came from.
	 */
	void setNotificationBarStatus(final CONNECTION_STATUS status) {
		if (toolbarNotification != null) {
			toolbarNotification.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toolbarNotification.setStatus(status);
				}

			});

		}
	}

	/**
	 * Returns false when there is no Potsdam instance or isConnected throws.
	 */
	public boolean isChatConnected() {
		boolean connected = false;
		if (PotsdamChatManager.getInstance() != null) {
			try {
				connected = PotsdamChatManager.getInstance().isConnected();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return connected;
	}

	/**
	 * Same case-insensitive search as getUserFromId, except that a null id returns null without
	 * scanning.
	 */
	public PKTUser getUserFromGraphId(final String id) {
		if (id != null) {
			for (PKTUser user : mChatUsersList) {
				if (user.id().equalsIgnoreCase(id)) {
					return user;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the user only once, then always removes them from the chat list, so a user is not kept
	 * in both lists by this method.
	 */
	public void addBlockedChatUsers(PKTUser user) {
		if (!mChatBlockedUsersList.contains(user)) {
			mChatBlockedUsersList.add(user);
		}

		removeChatUser(user);
	}

	public void setToolbarNotification(PKTChatToolbarNotification toolbarNotification) {
		this.toolbarNotification = toolbarNotification;
	}

	/**
	 * Duplicates are ignored, so an adapter registered twice still gets each message once.
	 */
	public void addMessageListenerAdapter(Object messageListener) {
		if (!messageListeners.contains(messageListener)) {
			messageListeners.add(messageListener);
		}
	}

	public void removeMessageListenerAdapter(Object messageListener) {
		messageListeners.remove(messageListener);
	}

	public void clearMessageListenerAdapter() {
		messageListeners.clear();
	}

	/**
	 * Clears the cached supervisor, the Potsdam session, the parent, subordinates, saved current
	 * user and both chat user lists, while listeners and the unsent message list are kept.
	 */
	public void clearLoggedUserInformation() {
		mSupervisorLoggedUser = null;
		clearLoggedUser();
		parent = null;
		subordinates.clear();
		setCurrentUser(null);
		mChatUsersList.clear();
		mChatBlockedUsersList.clear();
	}

	/**
	 * Setting true reruns the full setup with a fresh connection callback, and any failure is
	 * swallowed. Setting false only stores the flag, which makes connectToChat skip connecting.
	 */
	public void setIsInternetConnected(boolean isInternetConnected) {
		this.mIsInternetConnected = isInternetConnected;

		if (isInternetConnected) {
			try {
				PotsdamChatManager.getInstance().registerConnectionCallback(null);
				PKTChatManager.getInstance().connectPotsdamChatManager();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reports the result of sign-up and of account switches. The phase tells whether a failure
	 * came from starting registration or from the confirm or switch step.
	 */
	public static interface FullSignUpCallback {
		public static enum FullSignUpPhase {
			PRE_REGISTER, CONFIRM_REGISTER
		}

		public void onSignUpSuccess(User user);

		public void onSignUpFailed(FullSignUpPhase phase, PotsdamError error);
	}

	public void registerConversationReceivedCallback(ConversationReceivedCallback conversationReceivedCallback) {
		this.conversationReceivedCallback = conversationReceivedCallback;
	}

	public interface ConversationReceivedCallback {

		public void onConversationReceived(PotsdamMessageConversations potsdamMessageConversations);

	}

	/**
	 * A single slot: registering a new callback replaces the previous one.
	 */
	ConversationReceivedCallback conversationReceivedCallback;

	/**
	 * Sends each stored message again through the Potsdam message service; the list is not changed
	 * here.
	 */
	void resendUnsentMessages() {
		for (PKTMessage unsentMessage : unsentMessages) {
			PotsdamChatManager.getInstance().potsdamMessageBO().resendMessage(unsentMessage);
		}
	}

	/**
	 * Reads the serialized list from the app's private "data" directory. Every failure is printed
	 * and ignored, and the finally block falls back to an empty list.
	 */
	public void loadUnsentMessagesList() {
		try {

			File directory = PKTApplication.getAppContext().getDir("data", Context.MODE_PRIVATE);
			File ficheiro = new File(directory, UNSENT_MESSAGE_FILENAME);

			FileInputStream fileIn = new FileInputStream(ficheiro);
			try {
				ObjectInputStream out = new ObjectInputStream(fileIn);
				unsentMessages =(ArrayList<PKTMessage>) out.readObject();
				out.close();
			} finally {
				fileIn.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (unsentMessages == null) {
				unsentMessages = new ArrayList<PKTMessage>();
			}
		}

	}

	/**
	 * Writes the whole current list to the same file that loadUnsentMessagesList reads, replacing
	 * its contents; errors are printed only.
	 */
	public void saveUnsentMessagesList() {
		try {

			File directory = PKTApplication.getAppContext().getDir("data", Context.MODE_PRIVATE);
			File ficheiro = new File(directory, UNSENT_MESSAGE_FILENAME);

			FileOutputStream fileOut = new FileOutputStream(ficheiro);
			try {
				ObjectOutputStream out = new ObjectOutputStream(fileOut);


				out.writeObject(unsentMessages);
				out.close();
			} finally {
				fileOut.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException i) {
			i.printStackTrace();
		}
	}

	/**
	 * Deduplicates by PKTMessage equality; the addition lives only in memory until
	 * saveUnsentMessagesList is called.
	 */
	public void addMessageToUnsentList(PKTMessage unsentMessage) {
		if (!unsentMessages.contains(unsentMessage)) {
			unsentMessages.add(unsentMessage);
		}
	}

	public boolean isScrollHistoryToBottom() {
		return scrollHistoryToBottom;
	}

	public void setScrollHistoryToBottom(boolean scrollHistoryToBottom) {
		this.scrollHistoryToBottom = scrollHistoryToBottom;
	}

	public PKTUser getMonitoredUser() {
		return this.monitoredUser;
	}

	public void setMonitoredUser(PKTUser monitoredUser) {
		this.monitoredUser = monitoredUser;
	}
}
