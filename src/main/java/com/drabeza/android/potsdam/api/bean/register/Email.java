package com.drabeza.android.potsdam.api.bean.register;

import com.google.gson.annotations.SerializedName;

/**
 * Proof of an e-mail account: the sign-in token of that account, the address and the user's name.
 */
public class Email {

    @SerializedName("kiwi_token")
    private String mKiwiToken;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("name")
    private String mUserName;

    public Email(String kiwiToken, String email, String userName) {
        mKiwiToken = kiwiToken;
        mEmail = email;
        mUserName = userName;
    }
}
