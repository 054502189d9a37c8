/*
 * Turns account-screen clicks into AccountFlowBO calls, each given the activity and, for screen
 * openings, the flow string fixed at construction. The gated clicks open the gate under
 * request-code constants from AccountFlowActivity, and onParentalGateResult maps such a code back
 * to the screen it guards. The view reference is stored but not called here.
 */
package com.drabeza.playkids.account.presentation.presenter;

import android.app.Activity;

import com.drabeza.playkids.account.business.bo.AccountFlowBO;
import com.drabeza.playkids.account.presentation.activities.AccountFlowActivity;
import com.drabeza.playkids.account.presentation.view.AccountFlowView;

/**
 * Login, sign-up and Facebook each pass the parental gate first; the gate's request code tells
 * which screen to open once it is passed. The privacy screen needs no gate.
 */
public class AccountFlowPresenter {

    private final Activity mActivity;
    private final AccountFlowView mAccountFlowView;
    /**
     * Passed unchanged to each screen the BO opens, so the next screen knows which flow it belongs
     * to.
     */
    private final String mFlow;
    private final AccountFlowBO mAccountFlowBO;

    public AccountFlowPresenter(Activity activity, AccountFlowView accountFlowView, String flow, AccountFlowBO accountFlowBO) {
        mActivity = activity;
        mAccountFlowView = accountFlowView;
        mFlow = flow;
        mAccountFlowBO = accountFlowBO;
    }

    public void onKiwiLoginClick() {
        mAccountFlowBO.openParentalGate(mActivity, AccountFlowActivity.PARENTAL_GATE_KIWI_LOGIN);
    }

    public void onKiwiSignUpClick() {
        mAccountFlowBO.openParentalGate(mActivity, AccountFlowActivity.PARENTAL_GATE_KIWI_REGISTER);
    }

    public void onFacebookLoginClick() {
        mAccountFlowBO.openParentalGate(mActivity, AccountFlowActivity.PARENTAL_GATE_FACEBOOK_LOGIN);
    }

    public void onPrivacyPolicyAndTermsClick() {
        mAccountFlowBO.openPrivacyPolicyAndTerms(mFlow, mActivity);
    }

    /**
     * A request code matching none of the three constants opens nothing.
     */
    public void onParentalGateResult(int requestCode) {
        if (requestCode == AccountFlowActivity.PARENTAL_GATE_KIWI_LOGIN) {
            mAccountFlowBO.openKiwiSignIn(mFlow, mActivity);
        } else if (requestCode == AccountFlowActivity.PARENTAL_GATE_KIWI_REGISTER) {
            mAccountFlowBO.openKiwiSignUp(mFlow, mActivity);
        } else if (requestCode == AccountFlowActivity.PARENTAL_GATE_FACEBOOK_LOGIN) {
            mAccountFlowBO.openFacebookLogin(mFlow, mActivity);
        }
    }
}
