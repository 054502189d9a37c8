/*
 * Drives a sign-up screen. validateFormFields enables the button when both fields are non-empty.
 * onSignUpClick validates email and password, then chains three asynchronous KiwiBO calls: sign-up
 * must succeed before sign-in is tried, and sign-in must succeed before the account is updated
 * with the email and the view is told of success. Sign-up and sign-in failures each reach the view
 * through their own error method with the returned status.
 */
package com.drabeza.playkids.account.presentation.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.drabeza.kiwi.sdk.api.model.account.UpdateAccountContextResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;
import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.business.bo.KiwiBO;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.presentation.view.KiwiSignUpView;
import com.drabeza.playkids.account.util.AppUtil;

import java.util.Locale;

public class KiwiSignUpPresenter {
    private final KiwiSignUpView mKiwiSignUpView;
    private final KiwiBO mKiwiBO;
    private final Context mContext;

    public KiwiSignUpPresenter(KiwiSignUpView kiwiSignUpView, KiwiBO kiwiBO, Context context) {
        mKiwiSignUpView = kiwiSignUpView;
        mKiwiBO = kiwiBO;
        mContext = context;
    }

    /**
     * Only a valid form clears errors, shows loading and starts the chain. Otherwise the click
     * just hides the keyboard and leaves the field messages set by the validators.
     */
    public void onSignUpClick(String email, String password) {

        mKiwiSignUpView.hideKeyboard();
        if (validateFormWithRegex(email, password)) {
            mKiwiSignUpView.clearFormError();
            mKiwiSignUpView.showLoading();
            mKiwiBO.signUp(email.toLowerCase(Locale.ROOT), password, new ResultCallback<Void, SignUpResultStatus>() {
                @Override
                public void onError(SignUpResultStatus creationResultStatus) {
                    super.onError(creationResultStatus);
                    mKiwiSignUpView.onKiwiSignUpError(creationResultStatus);
                }

                @Override
                public void onSuccess(Void result) {
                    super.onSuccess(result);
                    final UserAccount userAccount = new UserAccount();
                    userAccount.setEmail(email);
                    mKiwiBO.signIn(email, password, new ResultCallback<Void, SignInResultStatus>() {
                        @Override
                        public void onError(SignInResultStatus signInResultStatus) {
                            super.onError(signInResultStatus);
                            mKiwiSignUpView.onKiwiSignInError(signInResultStatus);
                        }

                        @Override
                        public void onSuccess(Void accountUser) {
                            super.onSuccess(accountUser);
                            // The update result is not awaited: onKiwiSignUpSuccess runs right
                            // after the request is issued, and both update callbacks only call the
                            // base implementation.
                            mKiwiBO.updateAccount(userAccount, new ResultCallback<Void, UpdateAccountContextResultStatus>() {
                                @Override
                                public void onSuccess(Void result) {
                                    super.onSuccess(result);
                                }

                                @Override
                                public void onError(UpdateAccountContextResultStatus status) {
                                    super.onError(status);
                                }
                            });
                            mKiwiSignUpView.onKiwiSignUpSuccess();
                        }
                    });
                }
            });

        }
    }

    /**
     * Checks emptiness only, not format, so the button can be enabled for input that onSignUpClick
     * will still reject; e.g. "a" and "b" enable it.
     */
    public void validateFormFields(String email, String password) {
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            mKiwiSignUpView.enableSignUpButton();
        } else {
            mKiwiSignUpView.disableSignUpButton();
        }
    }

    /**
     * Both validators are called before their results are combined, so the view gets feedback for
     * email and password in the same click even when the email is already invalid.
     */
    private boolean validateFormWithRegex(String email, String senha) {
        boolean validEmail = validateEmail(email);
        boolean validPassword = validatePassword(senha);

        return (validEmail && validPassword) ? true : false;
    }

    /**
     * An empty email returns false without calling any view method, so a previous field message
     * stays as it was. A non-empty one triggers exactly one success or failure callback.
     */
    private boolean validateEmail(String email) {
        String messageError = "";
        boolean isValidEmail = false;

        if (email.length() != 0) {
            if (!AppUtil.isEmailFieldValid(email)) {
                messageError = mContext.getString(R.string.ERROR_EMAIL);
                mKiwiSignUpView.onEmailFieldValidationFailed(messageError);
            } else {
                mKiwiSignUpView.onEmailFieldValidationSucceeded();
                isValidEmail = true;
            }
        }

        return isValidEmail;
    }

    /**
     * Accepts 6 to 30 characters with no space, checked in that order so only the first failing
     * rule is shown; e.g. "ab c" (4 chars) reports too short, not the space. Empty input returns
     * false silently, as in validateEmail.
     */
    private boolean validatePassword(String password) {
        String messageError = "";
        boolean isValidPassword = false;

        if (password.length() != 0) {
            if (password.length() < 6) {
                messageError = mContext.getString(R.string.ERROR_PASSWORD_TOOSHORT);
                mKiwiSignUpView.onPasswordFieldValidationFailed(messageError);
            } else if (password.length() > 30) {
                messageError = mContext.getString(R.string.ERROR_PASSWORD_TOOLONG);
                mKiwiSignUpView.onPasswordFieldValidationFailed(messageError);
            } else if (password.contains(" ")) {
                messageError = mContext.getString(R.string.ERROR_PASSWORD_SPACE);
                mKiwiSignUpView.onPasswordFieldValidationFailed(messageError);
            } else {
                mKiwiSignUpView.onPasswordFieldValidationSucceeded();
                isValidPassword = true;
            }
        }

        return isValidPassword;
    }

}
