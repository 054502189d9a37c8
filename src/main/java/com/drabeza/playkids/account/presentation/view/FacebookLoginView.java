/*
 * Callbacks a Facebook login screen implements: loading toggles, Facebook-side outcomes (success
 * with user id and token, error, cancel, missing permission) and Kiwi sign-up or sign-in outcomes.
 * Sign-in success also carries whether this is the first login.
 */
package com.drabeza.playkids.account.presentation.view;

import com.facebook.FacebookException;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;

public interface FacebookLoginView {

    void showLoading();

    void hideLoading();

    void onFacebookLoginSuccess(String userId, String facebookToken);

    void onFacebookLoginError(FacebookException error);

    void onKiwiSignUpWithFacebookError(SignUpResultStatus signUpResultStatus);

    void onFacebookCanceledError();

    void onFacebookPermissionError();

    void onKiwiSignInWithFacebookError(SignInResultStatus signInResultStatus);

    void onKiwiSignInWithFacebookSuccess(String userId, boolean isFirstLogin);

}
