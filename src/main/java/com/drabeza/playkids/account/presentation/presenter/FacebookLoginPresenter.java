/*
 * Drives a Facebook login and the Kiwi account steps that follow it. login asks the FacebookBO for
 * a Facebook session and hands the view either the access token and email or a sorted error. The
 * view then calls onKiwiSignUp, which tries to create the Kiwi account and continues to signIn
 * both after a new account and after one that already existed. signIn tells the view whether the
 * account was new. Each callback calls its super method first, so ResultCallback's onComplete runs
 * before the view hears anything.
 */
package com.drabeza.playkids.account.presentation.presenter;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.drabeza.kiwi.sdk.api.model.account.UpdateAccountContextResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;
import com.drabeza.playkids.account.business.bo.FacebookBO;
import com.drabeza.playkids.account.business.bo.KiwiBO;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.exception.FacebookCanceledException;
import com.drabeza.playkids.account.exception.FacebookPermissionException;
import com.drabeza.playkids.account.presentation.view.FacebookLoginView;

import java.util.Map;

/**
 * Logs in with Facebook, then creates the Kiwi account of that Facebook token and signs in with
 * it; when the account already exists it only signs in.
 */
public class FacebookLoginPresenter {

    private final Activity mActivity;
    private final FacebookLoginView mFacebookLoginView;
    private final CallbackManager mCallbackManager;
    private final FacebookBO mFacebookBO;
    /**
     * Built here rather than passed in like mFacebookBO, so callers cannot swap it through the
     * constructor.
     */
    private final KiwiBO mKiwiBO = new KiwiBOImpl();

    public FacebookLoginPresenter(Activity activity, FacebookLoginView facebookLoginView, CallbackManager callbackManager, FacebookBO facebookBO) {
        mActivity = activity;
        mFacebookLoginView = facebookLoginView;
        mCallbackManager = callbackManager;
        mFacebookBO = facebookBO;
    }

    public void login() {
        // The success map is read only by the keys "accessToken" and "email"; Map.get gives null
        // for a key the FacebookBO did not fill.
        mFacebookBO.login(mActivity, mCallbackManager, new ResultCallback<Map<String, String>, RuntimeException>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                super.onSuccess(data);
                // The view takes the token first, then the email.
                mFacebookLoginView.onFacebookLoginSuccess(data.get("accessToken"), data.get("email"));
            }

            @Override
            public void onError(RuntimeException error) {
                super.onError(error);
                // Permission and cancel errors get their own view methods. Any other error reaches
                // onFacebookLoginError as a FacebookException: it is passed through when it
                // already is one, and otherwise a new one is built from its message alone.
                if (error instanceof FacebookPermissionException) {
                    mFacebookLoginView.onFacebookPermissionError();
                } else if (error instanceof FacebookCanceledException) {
                    mFacebookLoginView.onFacebookCanceledError();
                } else {
                    mFacebookLoginView.onFacebookLoginError(error instanceof FacebookException ? (FacebookException) error : new FacebookException(error.getMessage()));
                }
            }
        });
    }

    /**
     * Shows loading before the request. No branch here hides it, so ending the loading state is
     * left to the view methods that are called.
     */
    public void onKiwiSignUp(final String facebookToken, final String email) {
        mFacebookLoginView.showLoading();
        mKiwiBO.signUpWithFacebook(facebookToken, new ResultCallback<Void, SignUpResultStatus>() {
            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                // A fresh account, so the view is told with isNewUser true.
                signIn(facebookToken, email, true);
            }

            @Override
            public void onError(SignUpResultStatus status) {
                super.onError(status);
                // An existing credential for this Facebook token is not a failure: the account is
                // there, so it signs in with isNewUser false. Every other status is reported to
                // the view as a sign-up error.
                if (SignUpResultStatus.SERVER_ERROR_CREDENTIAL_ALREADY_EXISTS == status) {
                    signIn(facebookToken, email, false);
                } else {
                    mFacebookLoginView.onKiwiSignUpWithFacebookError(status);
                }
            }
        });
    }

    /**
     * Only the email is set on the sent account. The plain ResultCallback ignores both the result
     * and the error.
     */
    public void updateUserAccount(String email) {
        UserAccount userAccount = new UserAccount();
        userAccount.setEmail(email);
        mKiwiBO.updateAccount(userAccount, new ResultCallback<Void, UpdateAccountContextResultStatus>());
    }

    /**
     * The email is not sent to Kiwi; it is only handed back to the view on success, together with
     * isNewUser.
     */
    private void signIn(String facebookToken, final String email, final boolean isNewUser) {
        mKiwiBO.signInWithFacebook(facebookToken, new ResultCallback<Void, SignInResultStatus>() {
            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                mFacebookLoginView.onKiwiSignInWithFacebookSuccess(email, isNewUser);
            }

            @Override
            public void onError(SignInResultStatus status) {
                super.onError(status);
                mFacebookLoginView.onKiwiSignInWithFacebookError(status);
            }
        });
    }
}
