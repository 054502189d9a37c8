/*
 * Assembles the subordinate confirm body from flat values; the constructor is its only writer.
 */
package com.drabeza.android.potsdam.api.bean.register;

import com.google.gson.annotations.SerializedName;
import com.drabeza.android.potsdam.api.bean.UserRegister;

/**
 * Body of POST /register/subordinate: the supervisor's sign-in account and user id, and the
 * subordinate account with its CSR.
 */
public class ConfirmSubordinateRegisterBody {

    @SerializedName("kiwi_token")
    private String mKiwiToken;

    @SerializedName("kiwi_email")
    private String mKiwiEmail;

    @SerializedName("supervisor_user_id")
    private String mSupervisorUserId;

    @SerializedName("user")
    private UserRegister mUser;

    /**
     * Takes the user fields loose and wraps them in a UserRegister itself, so the JSON nests them
     * under the user key while the supervisor's values stay at the top level.
     */
    public ConfirmSubordinateRegisterBody(String kiwiToken, String kiwiEmail, String supervisorUserId,
                                          String userId, String installId, String csrBase64) {
        mKiwiToken = kiwiToken;
        mKiwiEmail = kiwiEmail;
        mSupervisorUserId = supervisorUserId;
        mUser = new UserRegister(userId, installId, csrBase64);
    }
}
