/*
 * Screen driven by ForgotPasswordPresenter: loading, keyboard, button state, field errors and send
 * results, each message already localized.
 */
package com.drabeza.playkids.account.presentation.view;

public interface ForgotPasswordView {

    void showLoading();

    void hideLoading();

    void hideKeyboard();

    void enableLoginButton();

    void disableLoginButton();

    void onEmailFieldValidationFailed(String errorMessage);

    void clearFormError();

    void onEmailFieldValidationSucceeded();

    void onSendEmailSuccess();

    void onSendEmailGenericError(String errorMessage);

    void onSendEmailCredentialDoesNotExistError(String errorMessage);
}
