/*
 * Holds the start-registration body, filled in two stages. A register builder sets email, install
 * id and push token, then setApplicationId and setHardwareId add the rest to the built object
 * before it is sent.
 */
package com.drabeza.android.potsdam.api.bean.register;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /register/{type}. Built by a builder of the register type; the authentication BO
 * adds the application and hardware ids.
 */
public class StartUserRegister {

    @SerializedName("email")
    private String mEmail;

    @SerializedName("app_install_id")
    private String mAppInstallId;

    @SerializedName("push_token")
    private String mPushToken;

    @SerializedName("application_id")
    private String mApplicationId;

    @SerializedName("hardware_id")
    private String mHardwareId;

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    public void setHardwareId(String hardwareId) {
        mHardwareId = hardwareId;
    }

    /**
     * build returns the one instance the builder owns, not a copy, so later setter calls change
     * every reference to it.
     */
    public static class RegisterBuilder {

        protected final StartUserRegister mRegister = new StartUserRegister();

        public StartUserRegister build() {
            return mRegister;
        }
    }

    public static class EmailRegisterBuilder extends RegisterBuilder {

        /**
         * Being nested, it writes the outer class's private fields directly; these three have no
         * setters.
         */
        public EmailRegisterBuilder(String email, String appInstallId, String pushToken) {
            mRegister.mEmail = email;
            mRegister.mAppInstallId = appInstallId;
            mRegister.mPushToken = pushToken;
        }
    }
}
