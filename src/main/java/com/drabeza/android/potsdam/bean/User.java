/*
 * Models the user record parsed from server JSON by Gson, keyed through @SerializedName; the
 * nested profile and credentials objects are parsed in the same pass, so one User carries both
 * identity and connection data. The e164 value has a getter but no setter, so in the code shown it
 * comes from parsing.
 */
package com.drabeza.android.potsdam.bean;

import com.google.gson.annotations.SerializedName;

public class User {

  @SerializedName("user_id")
  private String mUserId;

  @SerializedName("install_id")
  private String mInstallId;

  @SerializedName("e164")
  private String mE164;

  /**
   * A primitive boolean, so when the new_user key is absent it stays false.
   */
  @SerializedName("new_user")
  private boolean mNewUser;

  @SerializedName("profile")
  private Profile mProfile;

  @SerializedName("credentials")
  private Credentials mCredentials;

  public String userId() {
    return mUserId;
  }

  public void setUserId(String userId) {
    mUserId = userId;
  }

  public boolean newUser() {
    return mNewUser;
  }

  public void setNewUSer(boolean newUSer) {
    mNewUser = newUSer;
  }

  public Profile profile() {
    return mProfile;
  }

  public void setProfile(Profile profile) {
    mProfile = profile;
  }

  public Credentials credentials() {
    return mCredentials;
  }

  public void setCredentials(Credentials credentials) {
    mCredentials = credentials;
  }

  public String e164() {
    return mE164;
  }

  public String installId() {
    return mInstallId;
  }

  public void setInstallId(String installId) {
    mInstallId = installId;
  }

}
