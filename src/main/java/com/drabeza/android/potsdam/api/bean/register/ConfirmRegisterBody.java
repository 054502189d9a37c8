/*
 * Gathers the confirm step's body. Each public constructor fills exactly one proof field and
 * passes the shared user and application id through the private constructor.
 */
package com.drabeza.android.potsdam.api.bean.register;

import com.google.gson.annotations.SerializedName;
import com.drabeza.android.potsdam.api.bean.UserRegister;

/**
 * Body of POST /register: one proof of the account, the account with its CSR, and the
 * application id.
 */
public class ConfirmRegisterBody {

    @SerializedName("phone")
    private Phone mPhone;

    @SerializedName("email")
    private Email mEmail;

    @SerializedName("external")
    private External mExternal;

    @SerializedName("user")
    private UserRegister mUser;

    @SerializedName("application_id")
    private String mApplicationId;

    /**
     * Each instance sets one proof and the other two stay null, which Gson's default settings
     * leave out of the JSON.
     */
    public ConfirmRegisterBody(Phone phone, UserRegister user, String applicationId) {
        this(user, applicationId);
        mPhone = phone;
    }

    public ConfirmRegisterBody(Email email, UserRegister user, String applicationId) {
        this(user, applicationId);
        mEmail = email;
    }

    public ConfirmRegisterBody(External external, UserRegister user, String applicationId) {
        this(user, applicationId);
        mExternal = external;
    }

    /**
     * Every public constructor calls this first, so the user and application id are set the same
     * way whatever the proof.
     */
    private ConfirmRegisterBody(UserRegister user, String applicationId) {
        mUser = user;
        mApplicationId = applicationId;
    }
}
