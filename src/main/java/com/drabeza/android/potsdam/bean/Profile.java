package com.drabeza.android.potsdam.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A user's public profile, as the server sends and stores it.
 */
public class Profile {

  @SerializedName("name")
  private String mName;

  @SerializedName("picture")
  private String mPictureUrl;

  public String name() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String pictureUrl() {
    return mPictureUrl;
  }

  public void setPictureUrl(String pictureUrl) {
    mPictureUrl = pictureUrl;
  }
}
