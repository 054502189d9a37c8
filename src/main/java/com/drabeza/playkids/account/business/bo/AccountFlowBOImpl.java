/*
 * Builds explicit intents for the account screens and launches them from the caller's activity.
 * Sign-in, sign-up, Facebook login and parental gate use startActivityForResult, so each outcome
 * comes back to that activity's onActivityResult, matched by request code. Privacy policy and
 * terms is started without a result. A flow string is attached as an extra only when it is
 * non-empty.
 */
package com.drabeza.playkids.account.business.bo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.drabeza.playkids.account.business.manager.CallbackManagerImpl;
import com.drabeza.playkids.account.presentation.activities.FacebookLoginActivity;
import com.drabeza.playkids.account.presentation.activities.KiwiSignInActivity;
import com.drabeza.playkids.account.presentation.activities.KiwiSignUpActivity;
import com.drabeza.playkids.account.presentation.activities.ParentalGateActivity;
import com.drabeza.playkids.account.presentation.activities.PrivacyPolicyAndTermsActivity;

/**
 * Business logic to data flow implementantion
 */
public class AccountFlowBOImpl implements AccountFlowBO {

    @Override
    public void openKiwiSignIn(String flow, Activity activity) {
        // The application context only resolves the target class. The launch goes through the
        // activity itself, which is what lets the result return to it.
        Intent intent = new Intent(activity.getApplicationContext(), KiwiSignInActivity.class);
        // TextUtils.isEmpty is true for both null and "", so the started screen sees no extra at
        // all rather than an empty value.
        if (!TextUtils.isEmpty(flow)) {
            intent.putExtra(KiwiSignUpActivity.FLOW_EXTRA, flow);
        }
        // The KiwiLogin request code is how the calling activity tells this screen's result apart
        // from the sign-up and Facebook results.
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.KiwiLogin.toRequestCode());
    }

    @Override
    public void openKiwiSignUp(String flow, Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), KiwiSignUpActivity.class);
        if (!TextUtils.isEmpty(flow)) {
            intent.putExtra(KiwiSignUpActivity.FLOW_EXTRA, flow);
        }
        // KiwiRegister yields a different request code from KiwiLogin, so sign-in and sign-up
        // results are not confused.
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.KiwiRegister.toRequestCode());
    }

    @Override
    public void openFacebookLogin(String flow, Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), FacebookLoginActivity.class);
        if (!TextUtils.isEmpty(flow)) {
            intent.putExtra(FacebookLoginActivity.FLOW_EXTRA, flow);
        }
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.FacebookLogin.toRequestCode());
    }

    @Override
    public void openParentalGate(Activity activity, int requestCode) {
        Intent intent = new Intent(activity.getApplicationContext(), ParentalGateActivity.class);
        // The request code is supplied by the caller, which must match it in its own result
        // handling. No flow extra is added here.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void openPrivacyPolicyAndTerms(String flow, Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), PrivacyPolicyAndTermsActivity.class);
        if (!TextUtils.isEmpty(flow)) {
            intent.putExtra(KiwiSignUpActivity.FLOW_EXTRA, flow);
        }

        // Plain startActivity: no result is delivered back, so no request code is needed.
        activity.startActivity(intent);
    }
}
