/*
 * Carries the new push token for one install and its user, serialized by Gson under the snake_case
 * keys.
 */
package com.drabeza.android.potsdam.api.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Body of PUT /installs/push_token.
 */
public class UpdatePushToken {

    @SerializedName("install_id")
    public String installId;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("push_token")
    public String pushToken;
}
