/*
 * Screen driven by KiwiSignInPresenter. Sign-in failures arrive as the raw SignInResultStatus, for
 * the view to turn into text.
 */
package com.drabeza.playkids.account.presentation.view;

import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;

public interface KiwiSignInView {

    void onKiwiSignInSuccess();

    void onKiwiSignInError(SignInResultStatus signInResultStatus);

    void showLoading();

    void hideKeyboard();

    void enableLoginButton();

    void disableLoginButton();

    void onEmailFieldValidationFailed(String error);

    void clearFormError();
}
