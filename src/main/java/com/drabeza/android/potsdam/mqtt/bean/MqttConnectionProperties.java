/*
 * Holds the settings a client needs to open an MQTT connection to the chat server: URI and port,
 * user and install ids, application and company ids read from string resources, an optional
 * username and password, and a certificate, private key and socket factory. The constructor sets
 * fixed timeout defaults and reads the three resource strings, so it needs a Context; the other
 * values come from its arguments or from setters. Username, password and socket factory stay null
 * until set.
 */
package com.drabeza.android.potsdam.mqtt.bean;

import android.content.Context;

import com.drabeza.android.potsdam.mqtt.R;

import javax.net.SocketFactory;

/**
 * This class hold all the properties for the connection with the
 * chat system. It is uses to provide/access the necessary parameter to make the
 * connection.
 * 
 */
public class MqttConnectionProperties {
    /**
     * Timeout and keep-alive start at 60 and 15 in the constructor; both are boxed Integers, so a
     * setter can store null.
     */
    private Integer mTimeout;
    private Integer mKeepAliveTimeout;

    private String mUserId;
    private String mInstallId;
    private String mUri;
    private String mPort;

    private String mApplicationName;
    private String mApplicationId;
    private String mCompanyId;
    
    private String mUserName;
    /**
     * Stored and returned as the same array reference, so a caller that clears the returned array
     * also clears the stored password.
     */
    private char[] mPassword;
    
    private SocketFactory mSocketFactory;
    private String mPrivateKey;
    private String mCertificate;
    
    /**
     * The three resource strings are read once here, so context must be non-null; later resource
     * changes are not picked up by this instance.
     */
    public MqttConnectionProperties(Context context, String uri, String port, String userId, String installId, String certificate, String privateKey) {
        mTimeout = 60;
        mKeepAliveTimeout = 15;
        mUserId = userId;
        mInstallId = installId;
        mApplicationName = context.getResources().getString(R.string.potsdam_application_name);
        mCompanyId = context.getResources().getString(R.string.potsdam_company_id);
        mApplicationId = context.getResources().getString(R.string.potsdam_application_id);
        
        mUri = uri;
        mPort = port;
        mCertificate = certificate;
        mPrivateKey = privateKey;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public void setTimeout(Integer timeout) {
        this.mTimeout = timeout;
    }

    public Integer getKeepAliveTimeout() {
        return mKeepAliveTimeout;
    }

    public void setKeepAliveTimeout(Integer keepAliveTimeout) {
        this.mKeepAliveTimeout = keepAliveTimeout;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }

    public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public char[] getPassword() {
		return mPassword;
	}

	public void setPassword(char[] password) {
		this.mPassword = password;
	}
	
	/**
	 * Application name, install id, application id, certificate and port have no setters and keep
	 * their constructor values, while company id can be overridden through setCompanyId.
	 */
	public String getApplicationName() {
        return mApplicationName;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public void setCompanyId(String companyId) {
        this.mCompanyId = companyId;
    }

    public String getInstallId() {
        return mInstallId;
    }

	public String getApplicationId() {
	    return mApplicationId;
	}

    public String getCertificate() {
        return mCertificate;
    }

    /**
     * Port is kept as the string passed in; nothing here checks that it is numeric.
     */
    public String getPort() {
        return mPort;
    }

    /**
     * Returns null until setSocketFactory is called, because the constructor does not set it.
     */
    public SocketFactory getSocketFactory() {
        return mSocketFactory;
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        this.mSocketFactory = socketFactory;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }
    
    public void setPrivateKey(String privateKey) {
    	this.mPrivateKey = privateKey;
    }
}
