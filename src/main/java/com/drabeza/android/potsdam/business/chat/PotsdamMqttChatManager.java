/*
 * Chat manager backed by MQTT. init creates the singleton once. connect builds connection settings
 * from the stored user and an SSL socket factory from that user's certificate and private key. It
 * then creates a new KamikazeMqttConnection that reports back to the base class. Sending converts
 * each message to a package on the current connection, and typing actions are never sent. The
 * connection field is replaced on every connect, while logout clears the stored user, the
 * databases and the singleton.
 */
package com.drabeza.android.potsdam.business.chat;

import android.content.Context;

import com.drabeza.android.potsdam.R;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;
import com.drabeza.android.potsdam.mqtt.bean.MqttConnectionProperties;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazeMessagePackage;
import com.drabeza.chat.kamikaze.connection.KamikazeMqttConnection;
import com.drabeza.chat.kamikaze.crypto.cert.CertificateAuthority;

import javax.net.ssl.SSLSocketFactory;

public class PotsdamMqttChatManager extends PotsdamChatManager {
	
	private MqttConnectionProperties mMqttConnectionProperties;
	
	/**
	 * Private, so init is the only way to create an instance.
	 */
	private PotsdamMqttChatManager(Context context) {
		super(context);
	}
	
	public static PotsdamChatManager init(Context context) {
		
		// Later calls ignore their context and return the first instance until logout sets
		// sInstance back to null.
		if (sInstance == null) {
			sInstance = new PotsdamMqttChatManager(context);
		}

		return sInstance;
	}
	
	public MqttConnectionProperties loadConnectionProperties() {
		// The URI is the scheme string from resources followed directly by the broker hostname;
		// the port stays a separate string.
		User user = new AuthenticationPreferences(mContext).user();
		
		String uri = mContext.getResources().getString(R.string.potsdam_scheme)
				+ user.credentials().brokerHostname();
		
		String port = user.credentials().brokerPort();

		String certificate = user.credentials().certificate();
		String privateKey = user.credentials().privateKey();
		
		return new MqttConnectionProperties(mContext, uri, port, user.userId(),
				user.installId(), certificate, privateKey);
	}
	
	@Override
	public boolean hasValidCredentials() {
		// Valid means the port, URI and certificate are all non-empty strings; the private key and
		// user id are not checked.
		MqttConnectionProperties mcp = loadConnectionProperties();
		
		return mcp != null
				&& !mcp.getPort().equals("")
				&& !mcp.getUri().equals("")
				&& !mcp.getCertificate().equals("");
	}

	@Override
	public void connect() throws Exception {
		mMqttConnectionProperties = loadConnectionProperties();
		// The user id comes from the stored user on each connect, overwriting any value set
		// through setUserId.
		mUserId = mMqttConnectionProperties.getUserId();

		// Prepare SSL socket
		CertificateAuthority mCertificate = new CertificateAuthority();
		// The stored certificate and private key form the SSL socket factory, which is attached to
		// the properties before the connection is built.
		SSLSocketFactory socketFactory = mCertificate.getSocketFactory(
				mMqttConnectionProperties.getCertificate(),
				mMqttConnectionProperties.getPrivateKey());
		this.mMqttConnectionProperties.setSocketFactory(socketFactory);

		// Prepare Connection
		this.mKamikazeConnection = new KamikazeMqttConnection(
				this.mContext, mMqttConnectionProperties, this);

		// Create Connection
		this.mKamikazeConnection.connect();
	}

	@Override
	public void disconnect() throws Exception {
		// Disconnects only an open connection and keeps the connection object, so isConnected
		// still reports its state afterwards.
		if(mKamikazeConnection != null && mKamikazeConnection.isConnected()) {
			mKamikazeConnection.disconnect();
		}
	}
	
	@Override
	public void sendMessage(PotsdamMessage potsdamMessage) throws Exception {
		// Public and regular messages take the same path: both are parsed into a package and sent
		// on the connection that connect created.
		KamikazeMessagePackage kmp = PotsdamProtocolParser
				.parseKamikazePackage(potsdamMessage);

		mKamikazeConnection.sendMessage(kmp);
	}
	
	/**
	 * Typing actions are accepted and dropped without sending anything.
	 */
	@Override
	public void sendTyping(PotsdamMessageAction potsdamMessageAction) throws Exception {
		// Do nothing
	}
	
	@Override
	public void sendPublicMessage(PotsdamMessage potsdamMessage)
			throws Exception {
		KamikazeMessagePackage kmp = PotsdamProtocolParser
				.parseKamikazePackage(potsdamMessage);

		mKamikazeConnection.sendMessage(kmp);
	}
	
	@Override
	public boolean isConnected() throws Exception {
		// False before the first connect, when no connection object exists yet.
		return this.mKamikazeConnection != null ? this.mKamikazeConnection.isConnected() : false;
	}
	
	@Override
	public void logout() throws Exception {
		// Logout first tells the server, then stops listening for connectivity changes, which
		// would otherwise connect this manager again, and clears the stored user and databases.
		// It drops the singleton last.
		if(this.mKamikazeConnection != null) {
			this.mKamikazeConnection.logout();
		}
		unregisterBroadcastReceivers();
		
		potsdamUserAuthenticationBO().clearUserdata();
		PotsdamClientDatabase.getInstance().clearDatabases();
		
		sInstance = null;
	}
	
}
