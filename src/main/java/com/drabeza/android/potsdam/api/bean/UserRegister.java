package com.drabeza.android.potsdam.api.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The account being confirmed: the ids from the start step and the CSR (base64 of its PEM) that
 * the server signs.
 */
public class UserRegister {

    @SerializedName("user_id")
    private String mUserId;

    @SerializedName("install_id")
    private String mInstallId;

    @SerializedName("csr")
    private String mCsrBase64;

    public UserRegister(String userId, String installId, String csrBase64) {
        mUserId = userId;
        mInstallId = installId;
        mCsrBase64 = csrBase64;
    }
}
