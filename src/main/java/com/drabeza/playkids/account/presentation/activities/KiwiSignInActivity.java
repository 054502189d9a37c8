/*
 * Sign-in screen driven by KiwiSignInPresenter. The activity forwards field edits and the login
 * tap to the presenter, and implements KiwiSignInView so the presenter can toggle the button, set
 * field errors, open the loading dialog and report the outcome. showLoading must run before
 * onKiwiSignInSuccess or onKiwiSignInError, because both use the dialog it creates. Both outcome
 * callbacks post their UI work through runOnUiThread, so the presenter may call them from another
 * thread. Analytics events carry the flow, credential, orientation and device type, plus error
 * counters kept for the activity's lifetime.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;
import com.drabeza.playkids.account.presentation.custom.LoadingDialog;
import com.drabeza.playkids.account.presentation.presenter.KiwiSignInPresenter;
import com.drabeza.playkids.account.presentation.view.KiwiSignInView;

import java.util.HashMap;
import java.util.Map;

/**
 * Email sign-in screen. It shares the sign-up layout, with the button labelled Log in and a link
 * to the forgot-password screen, and returns RESULT_OK with the email once signed in.
 */
public class KiwiSignInActivity extends BaseActivity implements KiwiSignInView {

    /**
     * Key under which the signed-in email is put in the result intent.
     */
    public static final String EXTRA_EMAIL = "email";
    /**
     * Intent extra naming the flow; it only changes the analytics context.
     */
    public static String FLOW_EXTRA = "flow_extra";
    /**
     * Any other flow value, or none, is reported as SESSION_1.
     */
    private final String SETTINGS_FLOW = "settings_flow";

    private KiwiSignInPresenter mKiwiSignInPresenter;
    private TextInputLayout mTextInputLayoutEmail;
    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private Button mButtonLogin;
    private Button mButtonForgotPassword;
    private CoordinatorLayout mCoordinatorLayoutSnackbarContainer;
    private LoadingDialog mLoadingDialog;
    private String mFlow;

    // Analytics counters
    private int mEmailDoesNotExistErrorCount = 0;
    /**
     * Both counters live only as long as this activity instance, and are sent with the dismiss and
     * success events.
     */
    private int mWrongCredentialErrorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the sign-up layout; configViews then relabels and reveals what sign-in needs.
        setContentView(R.layout.activity_kiwi_signup);
        mFlow = getIntent().getStringExtra(FLOW_EXTRA);
        mKiwiSignInPresenter = new KiwiSignInPresenter(this, new KiwiBOImpl(), getApplicationContext());

        mTextInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayout_user_name);
        mEditTextEmail = (EditText) findViewById(R.id.editText_user_name);
        mEditTextPassword = (EditText) findViewById(R.id.editText_password);
        mButtonLogin = (Button) findViewById(R.id.button_login);
        mButtonForgotPassword = (Button) findViewById(R.id.button_forgot_password);
        mCoordinatorLayoutSnackbarContainer = (CoordinatorLayout) findViewById(R.id.coordinatorLayout_snackbar_container);
        configBaseViews(true);
        configViews();
        configListeners();
        logEvent(AnalyticsEvents.LoginOpen.NAME, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logEvent(AnalyticsEvents.LoginDismiss.NAME, true);
    }

    private void configViews() {
        // Enabled up front so later setError calls show their text under the email field.
        mTextInputLayoutEmail.setErrorEnabled(true);
        mButtonLogin.setText(R.string.ACCOUNT_LOG_IN);
        mButtonForgotPassword.setVisibility(View.VISIBLE);
        configNormalButtonDrawable(mButtonLogin);
        configLinkedButtonDrawable(mButtonForgotPassword);
    }

    private void configListeners() {
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raw, untrimmed field text; validating it and sending the request are left to the
                // presenter.
                mKiwiSignInPresenter.onLoginClick(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString());
            }
        });
        mButtonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without asking for a result, so this screen stays below it and reacts to
                // nothing it returns.
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
            }
        });
        // One watcher serves both fields. Any edit clears the email error and has the presenter
        // re-check the whole form, which is how the login button gets enabled or disabled.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mTextInputLayoutEmail.setError(null);
                mKiwiSignInPresenter.validateFormFields(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString());
            }
        };
        mEditTextEmail.addTextChangedListener(textWatcher);
        mEditTextPassword.addTextChangedListener(textWatcher);
    }

    @Override
    public void onKiwiSignInSuccess() {
        // Captured as final so the nested runnable and callback can pass it back in the result
        // intent.
        final String email = mEditTextEmail.getText().toString();
        logEvent(AnalyticsEvents.LoginSuccess.NAME, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the done state, then the callback ends the screen 1000 ms later. Only
                // onSuccess is overridden, so if the dialog reports an error, the screen stays
                // open with no result set.
                mLoadingDialog.showFinalStateWithDelay(getString(R.string.LOADING_DONE), 1000L, new ResultCallback<Void, Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        // Keeps the base behaviour, which runs onComplete.
                        super.onSuccess(object);
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_EMAIL, email);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onKiwiSignInError(SignInResultStatus signInResultStatus) {
        final String message;
        // Only these first two statuses raise the counters. Connection failures and any other
        // status show a message but are not counted.
        if (SignInResultStatus.ERROR_CREDENTIAL_DOES_NOT_EXIST == signInResultStatus) {
            mEmailDoesNotExistErrorCount++;
            message = getString(R.string.ERROR_ACCOUNTNOTEXIST);
        } else if (SignInResultStatus.SERVER_ERROR_INVALID_CREDENTIAL == signInResultStatus) {
            mWrongCredentialErrorCount++;
            message = getString(R.string.ERROR_WRONGCREDENTIAL);
        } else if (SignInResultStatus.SERVER_ERROR_CONNECTION_FAILURE == signInResultStatus) {
            message = getString(R.string.ERROR_INTERNET);
        } else {
            message = getString(R.string.ERROR_REQUEST_GENERIC);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The form is left as typed, so the user can correct it and retry.
                mLoadingDialog.dismissWithDelay();
                showErrorMessage(message, mCoordinatorLayoutSnackbarContainer);
            }
        });
    }

    @Override
    public void showLoading() {
        // A new dialog is made on each call and only the latest is kept, which is the one the
        // outcome callbacks close.
        mLoadingDialog = new LoadingDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mLoadingDialog.showInitialState(getString(R.string.LOGIN_LOADING_TITLE), getString(R.string.LOADING_SUBTITLE));
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies its token; the login button is used here.
        imm.hideSoftInputFromWindow(mButtonLogin.getWindowToken(), 0);
    }

    @Override
    public void enableLoginButton() {
        mButtonLogin.setEnabled(true);
    }

    @Override
    public void disableLoginButton() {
        mButtonLogin.setEnabled(false);
    }

    @Override
    public void onEmailFieldValidationFailed(String error) {
        mTextInputLayoutEmail.setError(error);
    }

    @Override
    public void clearFormError() {
        mTextInputLayoutEmail.setError(null);
    }

    /**
     * The three login events share their attribute keys and values; only dismiss and success
     * carry the error counters.
     */
    private void logEvent(String eventName, boolean withErrorCounters) {
        Map<String, String> properties = new HashMap<>();
        // All three login events use LoginSuccess keys and values. The context is SETTINGS only
        // when the flow extra equals "settings_flow".
        properties.put(AnalyticsEvents.LoginSuccess.Attribute.CONTEXT, SETTINGS_FLOW.equals(mFlow) ?
                AnalyticsEvents.LoginSuccess.Value.SETTINGS : AnalyticsEvents.LoginSuccess.Value.SESSION_1);
        properties.put(AnalyticsEvents.LoginSuccess.Attribute.CREDENTIAL, AnalyticsEvents.LoginSuccess.Value.EMAIL);
        properties.put(AnalyticsEvents.LoginSuccess.Attribute.DEVICE_ORIENTATION, isLandscape() ?
                AnalyticsEvents.LoginSuccess.Value.LANDSCAPE : AnalyticsEvents.LoginSuccess.Value.PORTRAIT);
        properties.put(AnalyticsEvents.LoginSuccess.Attribute.DEVICE_TYPE, isTablet() ?
                AnalyticsEvents.LoginSuccess.Value.TABLET : AnalyticsEvents.LoginSuccess.Value.SMARTPHONE);
        if (withErrorCounters) {
            // Example: one unknown-email error and two wrong-password errors send "1" and "2".
            properties.put(AnalyticsEvents.LoginSuccess.Attribute.ERROR_EMAIL_EMAIL_DOESNT_EXISTS, String.valueOf(mEmailDoesNotExistErrorCount));
            properties.put(AnalyticsEvents.LoginSuccess.Attribute.ERROR_EMAIL_WRONG_CREDENTIALS, String.valueOf(mWrongCredentialErrorCount));
        }
        // With no host logger set, the event only goes to logcat.
        AnalyticsManager.getInstance().logEvent(eventName, properties);
    }
}
