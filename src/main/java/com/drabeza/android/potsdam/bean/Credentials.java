/*
 * Holds what the Potsdam server returns on authentication for later broker communication: a broker
 * host and port, a certificate and an auth token, each bound by Gson to the JSON key named in its
 * @SerializedName. The private key is kept alongside them but is filled through its setter. The
 * accessors are plain reads and writes with no checks.
 */
package com.drabeza.android.potsdam.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Potsdam bean to represent the authentication return of Potsdam server, it has
 * all the data to be used as credentials on Potsdam communication.
 *
 */
public class Credentials {

  @SerializedName("broker_hostname")
  private String mBrokerHostname;

  @SerializedName("broker_port")
  private String mBrokerPort;

  @SerializedName("crt")
  private String mCertificate;

  @SerializedName("auth_token")
  private String mAuthToken;

  private String mPrivateKey;

  public String brokerHostname() {
    return mBrokerHostname;
  }

  public void setBrokerHostName(String brokerHostName) {
    this.mBrokerHostname = brokerHostName;
  }

  /**
   * The port stays a String as received, so callers must convert it before using it as a number.
   */
  public String brokerPort() {
    return mBrokerPort;
  }

  public void setBrokerPort(String brokerPort) {
    this.mBrokerPort = brokerPort;
  }

  public String certificate() {
    return mCertificate;
  }

  public void setCertificate(String certificate) {
    this.mCertificate = certificate;
  }

  public String authToken() {
    return mAuthToken;
  }

  public void setAuthToken(String authToken) {
    this.mAuthToken = authToken;
  }

  public String privateKey() {
    return mPrivateKey;
  }

  public void setPrivateKey(String mPrivateKey) {
    this.mPrivateKey = mPrivateKey;
  }
}
