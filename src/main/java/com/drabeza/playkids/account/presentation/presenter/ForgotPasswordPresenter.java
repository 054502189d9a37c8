/*
 * Validates and submits the forgot-password form. validateFormFields toggles the button only on
 * whether the field is empty, while onSendClick checks the format through AppUtil before calling
 * recoverPassword. Result statuses come back as messages already resolved from mContext, so the
 * view shows text and never sees a status.
 */
package com.drabeza.playkids.account.presentation.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.drabeza.kiwi.sdk.api.model.auth.email.ForgotPasswordResultStatus;
import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.business.bo.KiwiBO;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.presentation.view.ForgotPasswordView;
import com.drabeza.playkids.account.util.AppUtil;

import java.util.Locale;

/**
 * Asks Kiwi to send the password reset email to a well-formed address.
 */
public class ForgotPasswordPresenter {
    private final ForgotPasswordView mForgotPasswordView;
    private final KiwiBO mKiwiBO;
    private final Context mContext;

    public ForgotPasswordPresenter(ForgotPasswordView forgotPasswordView, KiwiBO kiwiBO, Context context) {
        mForgotPasswordView = forgotPasswordView;
        mKiwiBO = kiwiBO;
        mContext = context;
    }

    public void onSendClick(String email) {
        mForgotPasswordView.hideKeyboard();
        // An invalid address returns before showLoading, so the loading state is never entered for
        // it.
        if (!AppUtil.isEmailFieldValid(email)) {
            mForgotPasswordView.onEmailFieldValidationFailed(mContext.getString(R.string.ERROR_EMAIL));
            return;
        }
        mForgotPasswordView.clearFormError();
        mForgotPasswordView.showLoading();
        // Lower-cased with Locale.ROOT so the result does not depend on the device language; under
        // a Turkish locale, for example, "I" would otherwise become a dotless i.
        mKiwiBO.recoverPassword(email.toLowerCase(Locale.ROOT), new ResultCallback<Void, ForgotPasswordResultStatus>() {
            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                mForgotPasswordView.onSendEmailSuccess();
            }

            @Override
            public void onError(ForgotPasswordResultStatus status) {
                super.onError(status);
                // An unknown account gets its own message and a connection failure gets the
                // internet message. Any other status gets the generic one.
                if (ForgotPasswordResultStatus.ERROR_CREDENTIAL_DOES_NOT_EXIST == status) {
                    mForgotPasswordView.onSendEmailCredentialDoesNotExistError(mContext.getString(R.string.ERROR_ACCOUNTNOTEXIST));
                } else if (ForgotPasswordResultStatus.SERVER_ERROR_CONNECTION_FAILURE == status) {
                    mForgotPasswordView.onSendEmailGenericError(mContext.getString(R.string.ERROR_INTERNET));
                } else {
                    mForgotPasswordView.onSendEmailGenericError(mContext.getString(R.string.ERROR_REQUEST_GENERIC));
                }
            }
        });
    }

    public void validateFormFields(String email) {
        // TextUtils.isEmpty treats null and "" alike, so both disable the button. Any non-empty
        // text enables it, and the format is only checked on send.
        if (!TextUtils.isEmpty(email)) {
            mForgotPasswordView.enableLoginButton();
        } else {
            mForgotPasswordView.disableLoginButton();
        }
    }
}
