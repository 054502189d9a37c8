/*
 * Handles the email sign-in form. validateFormFields gates the button on both fields being
 * non-empty, and onLoginClick checks the email format before calling Kiwi. The SignInResultStatus
 * is passed to the view as is, leaving its wording to the view.
 */
package com.drabeza.playkids.account.presentation.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.business.bo.KiwiBO;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.presentation.view.KiwiSignInView;
import com.drabeza.playkids.account.util.AppUtil;

/**
 * Email sign-in: a well-formed email and any password are sent to Kiwi, which tells an unknown
 * account from a wrong password.
 */
public class KiwiSignInPresenter {
    private final KiwiSignInView mKiwiSignInView;
    private final KiwiBO mKiwiBO;
    private final Context mContext;

    public KiwiSignInPresenter(KiwiSignInView kiwiSignInView, KiwiBO kiwiBO, Context context) {
        mKiwiSignInView = kiwiSignInView;
        mKiwiBO = kiwiBO;
        mContext = context;
    }

    public void onLoginClick(String email, String password) {
        mKiwiSignInView.hideKeyboard();
        // Only the email's format is checked here; the password goes to Kiwi as typed.
        if (!AppUtil.isEmailFieldValid(email)) {
            mKiwiSignInView.onEmailFieldValidationFailed(mContext.getString(R.string.ERROR_EMAIL));
            return;
        }
        mKiwiSignInView.clearFormError();
        mKiwiSignInView.showLoading();
        // The email is sent as typed, without the lower-casing that the forgot-password request
        // applies.
        mKiwiBO.signIn(email, password, new ResultCallback<Void, SignInResultStatus>() {
            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                mKiwiSignInView.onKiwiSignInSuccess();
            }

            @Override
            public void onError(SignInResultStatus signInResultStatus) {
                super.onError(signInResultStatus);
                mKiwiSignInView.onKiwiSignInError(signInResultStatus);
            }
        });
    }

    public void validateFormFields(String email, String password) {
        // Both fields must be non-empty: "a" and "x" enable the button, while an empty password
        // disables it even with a valid email.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            mKiwiSignInView.enableLoginButton();
        } else {
            mKiwiSignInView.disableLoginButton();
        }
    }
}
