/*
 * Runs a Facebook sign-in screen driven by a presenter. onCreate creates the Facebook
 * CallbackManager, builds the presenter with it and a FacebookBOImpl, and starts login at once.
 * Activity results go to the callback manager, and the presenter reports back through the
 * FacebookLoginView methods here: a Facebook token and email lead to a sign-up request, errors
 * show a toast or dialog, and success logs analytics, updates the account for new users and
 * finishes with RESULT_OK. Two error counters reset in onStart and feed the dismiss and success
 * events, whose context attribute depends on the flow extra.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;
import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.bo.FacebookBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;
import com.drabeza.playkids.account.presentation.custom.LoadingDialog;
import com.drabeza.playkids.account.presentation.presenter.FacebookLoginPresenter;
import com.drabeza.playkids.account.presentation.view.FacebookLoginView;

import java.util.HashMap;
import java.util.Map;

public class FacebookLoginActivity extends BaseActivity implements FacebookLoginView {

    /**
     * Intent extra key. A value equal to SETTINGS_FLOW marks the settings context in analytics;
     * any other value, or none, gives the SESSION_1 context.
     */
    public static String FLOW_EXTRA = "flow_extra";
    private final String SETTINGS_FLOW = "settings_flow";
    private LoadingDialog mLoadingDialog;
    private FacebookLoginPresenter mFacebookLoginPresenter;
    private CallbackManager callbackManager;
    /**
     * Counts email-permission dialogs shown since the last onStart; reported in the dismiss and
     * success events.
     */
    private int mFacebookRemovedEmailErrorCount = 0;
    /**
     * Reported as the not-logged count in the dismiss and success events; reset with the other
     * counter in onStart.
     */
    private int mFacebookNotLogged = 0;
    /**
     * Replaced in onCreate by the extra, which is null when absent. The analytics checks call
     * equals on the constant, so a null here is handled.
     */
    private String mFlow = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_login);

        // The callback manager must exist before the presenter is built because it is passed to
        // the constructor.
        mFlow = getIntent().getStringExtra(FLOW_EXTRA);
        configureFacebookCallback();

        mFacebookLoginPresenter = new FacebookLoginPresenter(this, this,
                callbackManager, new FacebookBOImpl());
        mFacebookLoginPresenter.login();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counters are reset on every start, so each return to the screen begins a fresh count
        // before the open event is logged.
        resetEventsCounter();
        logOpenEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK's CallbackManager deliver the login outcome; without it
        // the login result never reaches the presenter.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void configureFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onFacebookLoginSuccess(String accessToken,String email) {
        mFacebookLoginPresenter.onKiwiSignUp(accessToken,email);
    }

    @Override
    public void onFacebookLoginError(FacebookException exception) {
        // Falls back to the generic error text when the exception has no message, then closes the
        // screen without setting a result.
        Toast.makeText(FacebookLoginActivity.this, TextUtils.isEmpty(exception.getMessage()) ?
                getString(R.string.ERROR_REQUEST_GENERIC) :
                        exception.getMessage(), Toast.LENGTH_LONG
        ).show();
        finish();
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread so it can be called from any thread. Each call builds a new
        // dialog and replaces the field.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingDialog = new LoadingDialog(FacebookLoginActivity.this,
                        android.R.style.Theme_Translucent_NoTitleBar);
                mLoadingDialog.showInitialState(getString(R.string.LOGIN_LOADING_TITLE),
                        getString(R.string.LOADING_SUBTITLE));
            }
        });
    }

    @Override
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Relies on showLoading having run first, since mLoadingDialog is null until then.
                mLoadingDialog.dismissWithDelay();
            }
        });
    }

    @Override
    public void onKiwiSignUpWithFacebookError(final SignUpResultStatus resultStatus) {

        final String errorMessage;

        // Only a connection failure gets the internet message; any other status, and null, get the
        // generic text.
        if (resultStatus != null) {
            if (SignUpResultStatus.SERVER_ERROR_CONNECTION_FAILURE == resultStatus) {
                errorMessage = getString(R.string.ERROR_INTERNET);
            } else {
                errorMessage = getString(R.string.ERROR_REQUEST_GENERIC);
            }
        } else {
            errorMessage = getString(R.string.ERROR_REQUEST_GENERIC);
        }

        // Unlike onFacebookLoginError, the screen stays open after this toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Toast.makeText(FacebookLoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onKiwiSignInWithFacebookError(final SignInResultStatus resultStatus) {
        final String errorMessage;

        // Same mapping as the sign-up error, for sign-in statuses.
        if (resultStatus != null) {
            if (SignInResultStatus.SERVER_ERROR_CONNECTION_FAILURE == resultStatus) {
                errorMessage = getString(R.string.ERROR_INTERNET);
            } else {
                errorMessage = getString(R.string.ERROR_REQUEST_GENERIC);
            }
        } else {
            errorMessage = getString(R.string.ERROR_REQUEST_GENERIC);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Toast.makeText(FacebookLoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onKiwiSignInWithFacebookSuccess(String email,final boolean isNewUser) {

        // New users are logged as a sign-up success and returning users as a login success;
        // logging happens before the account update.
        logSignUpEvent((isNewUser) ? AnalyticsEvents.SignUpSuccess.NAME :
                AnalyticsEvents.LoginSuccess.NAME);

        if (isNewUser) {
            // Only a newly created user gets the account update with the Facebook email.
            mFacebookLoginPresenter.updateUserAccount(email);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes 1000 as the delay. The callback sets RESULT_OK and finishes, and it
                // depends on the dialog created in showLoading.
                mLoadingDialog.showFinalStateWithDelay(getString(R.string.LOADING_DONE), 1000,
                        new ResultCallback<Void, Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                super.onSuccess(result);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });

            }
        });
    }

    @Override
    public void onFacebookPermissionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FacebookLoginActivity.this);
        builder.setMessage(R.string.FACEBOOK_ERROR_EMAILPERMISSION);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK restarts the whole Facebook login, which can lead back to this dialog.
                mFacebookLoginPresenter.login();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                logDismissEvent();
            }
        });

        // Incremented each time the dialog is shown, so refusing the email permission twice and
        // then cancelling reports 2.
        mFacebookRemovedEmailErrorCount ++;

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onFacebookCanceledError() {
        // A canceled login finishes without a result and without an analytics event.
        finish();
    }

    private void resetEventsCounter() {
        mFacebookRemovedEmailErrorCount = 0;
        mFacebookNotLogged = 0;
    }

    private void logOpenEvent() {
        Map<String, String> eventAttributes = new HashMap<>();
        String orientation = (isLandscape()) ? AnalyticsEvents.SignUpOpen.Value.LANDSCAPE :
                AnalyticsEvents.SignUpOpen.Value.PORTRAIT;
        // The context attribute is settings only when the flow extra equals SETTINGS_FLOW;
        // otherwise it is SESSION_1.
        String context = (SETTINGS_FLOW.equals(mFlow)) ?
                AnalyticsEvents.SignUpOpen.Value.SETTINGS :
                AnalyticsEvents.SignUpOpen.Value.SESSION_1;
        String deviceType = (isTablet()) ? AnalyticsEvents.SignUpOpen.Value.TABLET :
                AnalyticsEvents.SignUpOpen.Value.SMARTPHONE;
        eventAttributes.put(AnalyticsEvents.SignUpOpen.Attribute.CONTEXT, context);
        eventAttributes.put(AnalyticsEvents.SignUpOpen.Attribute.CREDENTIAL,
                AnalyticsEvents.SignUpOpen.Value.FACEBOOK);
        eventAttributes.put(AnalyticsEvents.SignUpOpen.Attribute.DEVICE_ORIENTATION, orientation);
        eventAttributes.put(AnalyticsEvents.SignUpOpen.Attribute.DEVICE_TYPE, deviceType);
        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.SignUpOpen.NAME, eventAttributes);
    }

    private void logDismissEvent() {
        Map<String, String> eventAttributes = new HashMap<>();
        String orientation = (isLandscape()) ? AnalyticsEvents.SignUpDismiss.Value.LANDSCAPE :
                AnalyticsEvents.SignUpDismiss.Value.PORTRAIT;
        String context = (SETTINGS_FLOW.equals(mFlow)) ?
                AnalyticsEvents.SignUpDismiss.Value.SETTINGS :
                AnalyticsEvents.SignUpDismiss.Value.SESSION_1;
        String deviceType = (isTablet()) ? AnalyticsEvents.SignUpDismiss.Value.TABLET :
                AnalyticsEvents.SignUpDismiss.Value.SMARTPHONE;
        eventAttributes.put(AnalyticsEvents.SignUpDismiss.Attribute.CONTEXT,context);
        eventAttributes.put(AnalyticsEvents.SignUpDismiss.Attribute.CREDENTIAL,
                AnalyticsEvents.SignUpDismiss.Value.FACEBOOK);
        eventAttributes.put(AnalyticsEvents.SignUpDismiss.Attribute.DEVICE_ORIENTATION, orientation);
        eventAttributes.put(AnalyticsEvents.SignUpDismiss.Attribute.DEVICE_TYPE, deviceType);
        // Email, password and account-exists error counts are fixed at "0"; only the two Facebook
        // counters carry tracked values.
        eventAttributes.put(AnalyticsEvents.SignUpDismiss.Attribute.ERROR_EMAIL_NOT_VALID, "0");
        eventAttributes.put(AnalyticsEvents.SignUpDismiss.Attribute.ERROR_PASSWORD_NOT_VALID, "0");
        eventAttributes.put(
                AnalyticsEvents.SignUpDismiss.Attribute.ERROR_ACCOUNT_ALREADY_EXISTS, "0");
        eventAttributes.put(
                AnalyticsEvents.SignUpDismiss.Attribute.ERROR_FACEBOOK_REMOVED_EMAIL,
                String.valueOf(mFacebookRemovedEmailErrorCount));
        eventAttributes.put(
                AnalyticsEvents.SignUpDismiss.Attribute.ERROR_FACEBOOK_NOT_LOGGED,
                String.valueOf(mFacebookNotLogged));
        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.SignUpDismiss.NAME, eventAttributes);
    }

    /**
     * Attribute keys and values always come from SignUpSuccess, even when eventName is the
     * login-success name.
     */
    private void logSignUpEvent(String eventName) {
        Map<String, String> eventAttributes = new HashMap<>();
        String orientation = (isLandscape()) ? AnalyticsEvents.SignUpSuccess.Value.LANDSCAPE :
                AnalyticsEvents.SignUpSuccess.Value.PORTRAIT;
        String context = (SETTINGS_FLOW.equals(mFlow)) ?
                AnalyticsEvents.SignUpSuccess.Value.SETTINGS :
                AnalyticsEvents.SignUpSuccess.Value.SESSION_1;
        String deviceType = (isTablet()) ? AnalyticsEvents.SignUpSuccess.Value.TABLET :
                AnalyticsEvents.SignUpSuccess.Value.SMARTPHONE;
        eventAttributes.put(AnalyticsEvents.SignUpSuccess.Attribute.CONTEXT, context);
        eventAttributes.put(AnalyticsEvents.SignUpSuccess.Attribute.CREDENTIAL,
                AnalyticsEvents.SignUpSuccess.Value.FACEBOOK);
        eventAttributes.put(AnalyticsEvents.SignUpSuccess.Attribute.DEVICE_ORIENTATION, orientation);
        eventAttributes.put(AnalyticsEvents.SignUpSuccess.Attribute.DEVICE_TYPE, deviceType);
        eventAttributes.put(AnalyticsEvents.SignUpSuccess.Attribute.ERROR_EMAIL_NOT_VALID, "0");
        eventAttributes.put(AnalyticsEvents.SignUpSuccess.Attribute.ERROR_PASSWORD_NOT_VALID,
                "0");
        eventAttributes.put(
                AnalyticsEvents.SignUpSuccess.Attribute.ERROR_ACCOUNT_ALREADY_EXISTS, "0");
        eventAttributes.put(
                AnalyticsEvents.SignUpSuccess.Attribute.ERROR_FACEBOOK_REMOVED_EMAIL,
                String.valueOf(mFacebookRemovedEmailErrorCount));
        eventAttributes.put(
                AnalyticsEvents.SignUpSuccess.Attribute.ERROR_FACEBOOK_NOT_LOGGED,
                String.valueOf(mFacebookNotLogged));
        AnalyticsManager.getInstance().logEvent(eventName, eventAttributes);
    }
}
