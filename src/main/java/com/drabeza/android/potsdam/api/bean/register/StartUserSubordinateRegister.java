/*
 * Holds the pre-registration body for a subordinate account. Its builder copies six values from a
 * Subordinate. The hardware id is the one field it leaves null; updateInstallHardwareId adds it
 * afterwards on the built object.
 */
package com.drabeza.android.potsdam.api.bean.register;

import com.google.gson.annotations.SerializedName;
import com.drabeza.android.potsdam.business.auth.Subordinate;

/**
 * Body of POST /pre_register/subordinate: the child's graph id, its supervisor and the supervisor's
 * sign-in account.
 */
public class StartUserSubordinateRegister {

    @SerializedName("graph_id")
    private String mSubordinateGraphId;

    @SerializedName("supervisor_user_id")
    private String mSupervisorUserId;

    @SerializedName("kiwi_token")
    private String mKiwiToken;

    @SerializedName("kiwi_email")
    private String mKiwiEmail;

    @SerializedName("kiwi_install_id")
    private String mKiwiInstallId;

    @SerializedName("push_token")
    private String mPushToken;

    @SerializedName("hardware_id")
    private String mHardwareId;

    /**
     * The only way to set hardware_id. Until it runs the value is null, which Gson's default
     * settings omit.
     */
    public void updateInstallHardwareId(String hardwareId) {
        mHardwareId = hardwareId;
    }

    public static class SubordinateRegisterBuilder {

        private final StartUserSubordinateRegister mRegister = new StartUserSubordinateRegister();

        /**
         * Reads every value once, at construction, so later changes to the Subordinate do not
         * reach the body.
         */
        public SubordinateRegisterBuilder(Subordinate subordinate) {
            mRegister.mSubordinateGraphId = subordinate.subordinateGraphId();
            mRegister.mSupervisorUserId = subordinate.supervisorUserId();
            mRegister.mKiwiToken = subordinate.kiwiToken();
            mRegister.mKiwiEmail = subordinate.kiwiEmail();
            mRegister.mKiwiInstallId = subordinate.kiwiInstallId();
            mRegister.mPushToken = subordinate.pushToken();
        }

        /**
         * Returns the builder's own instance, not a copy.
         */
        public StartUserSubordinateRegister build() {
            return mRegister;
        }
    }
}
