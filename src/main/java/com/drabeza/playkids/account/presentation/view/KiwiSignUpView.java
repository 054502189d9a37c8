/*
 * Callbacks of an email sign-up screen: loading, keyboard, button state, a failed or passed result
 * for each field, and the raw SignUpResultStatus and SignInResultStatus errors, which the view
 * turns into text itself.
 */
package com.drabeza.playkids.account.presentation.view;

import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;

public interface KiwiSignUpView {

    void onKiwiSignUpSuccess();

    void onKiwiSignUpError(SignUpResultStatus signUpResultStatus);

    void onKiwiSignInError(SignInResultStatus signInResultStatus);

    void showLoading();

    void hideLoading();

    void hideKeyboard();

    void enableSignUpButton();

    void disableSignUpButton();

    void onEmailFieldValidationFailed(String error);

    void onPasswordFieldValidationFailed(String error);

    void clearFormError();

    void onEmailFieldValidationSucceeded();

    void onPasswordFieldValidationSucceeded();
}
