/*
 * Sign-up screen that collects an email and password, hands validation and submission to
 * KiwiSignUpPresenter, and lets the presenter drive the UI back through the KiwiSignUpView
 * callbacks (button state, field errors, loading dialog, success and failure). onCreate must read
 * the flow extra and build the presenter before the views are found and the listeners wired,
 * because every listener calls into the presenter. The activity counts email-validation,
 * password-validation and account-exists errors as it runs, and sends those counts with the
 * dismiss and success analytics events. On success it returns the entered email in a RESULT_OK
 * intent and finishes.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;
import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;
import com.drabeza.playkids.account.presentation.custom.EditTextBackEvent;
import com.drabeza.playkids.account.presentation.custom.LoadingDialog;
import com.drabeza.playkids.account.presentation.presenter.KiwiSignUpPresenter;
import com.drabeza.playkids.account.presentation.view.KiwiSignUpView;

import java.util.HashMap;
import java.util.Map;

/**
 * This class displays the Sign Up Screen.
 *
 */
public class KiwiSignUpActivity extends BaseActivity implements KiwiSignUpView {
    //=============================================================================
    // Constants
    //=============================================================================
    public static final String EXTRA_EMAIL = "email";
    /**
     * Compared with mFlow in each analytics method; any other flow value, including null when the
     * extra is absent, is reported as SESSION_1.
     */
    private final String SETTINGS_FLOW = "settings_flow";
    /**
     * Intent extra key whose string value onCreate stores in mFlow.
     */
    public static String FLOW_EXTRA = "flow_extra";
    //=============================================================================
    // Attributes
    //=============================================================================
    private EditTextBackEvent mEditTextEmail;
    private EditTextBackEvent mEditTextPassword;
    private KiwiSignUpPresenter mKiwiSignUpPresenter;
    private ImageView mImageViewEmptyPlaceHolder;
    private Button mButtonSignUp;
    private ScrollView mScrollView;
    private TextInputLayout mTextInputLayoutEmail;
    private TextInputLayout mTextInputLayoutPassword;
    private CoordinatorLayout mCoordinatorLayoutSnackbarContainer;
    // Loading Dialog
    private LoadingDialog mLoadingDialog;

    // Analytics counters
    private int mPasswordNotValidErrorCount = 0;
    /**
     * Incremented once per onEmailFieldValidationFailed call. Because the text watchers revalidate
     * on every edit, one invalid entry can add several counts.
     */
    private int mEmailNotValidErrorCount = 0;
    private int mEmailAccountAlreadyExistsErrorCount = 0;

    /**
     * Starts as "" but onCreate replaces it with getStringExtra, which is null when the caller set
     * no FLOW_EXTRA. The analytics checks call SETTINGS_FLOW.equals(mFlow), so a null value does
     * not throw.
     */
    private String mFlow = "";
    //=============================================================================
    // Override Methods
    //=============================================================================

    /**
     * Sets the View layout informing the view it's layout.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiwi_signup);
        mFlow = getIntent().getStringExtra(FLOW_EXTRA);
        // The presenter receives this activity as its view, so its callbacks below are how
        // validation and network results reach the screen.
        mKiwiSignUpPresenter = new KiwiSignUpPresenter(this, new KiwiBOImpl(), getApplicationContext());
        // findViews must run before configViews and configListeners, since both dereference the
        // fields it assigns.
        findViews();
        configBaseViews(true);
        configViews();
        configListeners();
        // Logged last so the event can use the flow value read above.
        logOpenEvent();
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar home button both end here, so the dismiss event is logged whichever
        // way the user leaves without signing up.
        super.onBackPressed();
        logDismissEvent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar up arrow is routed through onBackPressed so that it also logs the
            // dismiss event; the event is consumed by returning true.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    //=============================================================================
    // Methods
    //=============================================================================

    /**
     * Initializing the view components.
     */
    private void findViews() {
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        // May be absent from a given layout variant; configViews null-checks it before use.
        mImageViewEmptyPlaceHolder = (ImageView) findViewById(R.id.imageView_mock);
        mTextInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayout_user_name);
        mTextInputLayoutPassword = (TextInputLayout) findViewById(R.id.textInputLayout_password);
        mEditTextEmail = (EditTextBackEvent) findViewById(R.id.editText_user_name);
        mEditTextPassword = (EditTextBackEvent) findViewById(R.id.editText_password);
        // The sign-up button uses the button_login id; the click listener and the keyboard token
        // both come from this view.
        mButtonSignUp = (Button) findViewById(R.id.button_login);
        mCoordinatorLayoutSnackbarContainer = (CoordinatorLayout) findViewById(R.id.coordinatorLayout_snackbar_container);
    }

    /**
     * Components listeners configuration.
     */
    private void configListeners() {
        // When the layout changes (for example, when the soft keyboard resizes the window), the
        // view scrolls to the bottom of whichever field's input layout is focused. The scroll is
        // posted so it runs after the layout pass, when getBottom reflects the new positions.
        mScrollView.addOnLayoutChangeListener(new ScrollView.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                KiwiSignUpActivity.this.mScrollView.post(new Runnable() {
                    public void run() {
                        if( mEditTextPassword.isFocused() ) {
                            mScrollView.smoothScrollTo(0, mTextInputLayoutPassword.getBottom());
                        }
                        if( mEditTextEmail.isFocused() ) {
                            mScrollView.smoothScrollTo(0, mTextInputLayoutEmail.getBottom());
                        }
                    }
                });
            }
        });

        mButtonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current field text at click time; the presenter decides whether to
                // validate, show loading and submit.
                final String email = mEditTextEmail.getText().toString();
                final String password = mEditTextPassword.getText().toString();
                mKiwiSignUpPresenter.onSignUpClick(email, password);
            }
        });

        // Scrolls to the email field's layout on every focus change, both when it gains and when
        // it loses focus.
        mEditTextEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                KiwiSignUpActivity.this.mScrollView.post(new Runnable() {
                    public void run() {
                        mScrollView.smoothScrollTo(0, mTextInputLayoutEmail.getBottom());
                    }
                });
            }
        });


        mEditTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the email field, this acts only when the field gains focus.
                if(hasFocus) {
                    KiwiSignUpActivity.this.mScrollView.post(new Runnable() {
                        public void run() {
                            mScrollView.smoothScrollTo(0, mTextInputLayoutPassword.getBottom());
                        }
                    });

                    // When the field regains focus while an error is shown, the password text is
                    // cleared. The clear fires the password TextWatcher, which removes the error
                    // and revalidates the form.
                    if (mTextInputLayoutPassword.getError() != null){
                        mEditTextPassword.getText().clear();
                    }
                }
            }
        });

        mEditTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error is cleared before revalidation; the presenter can set it again through
                // onEmailFieldValidationFailed, and may enable or disable the button.
                mTextInputLayoutEmail.setError(null);
                mKiwiSignUpPresenter.validateFormFields(mEditTextEmail.getText().toString(),
                        mEditTextPassword.getText().toString());
            }
        });


        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same order as the email watcher: clear this field's error, then revalidate both
                // fields with their current text.
                mTextInputLayoutPassword.setError(null);
                mKiwiSignUpPresenter.validateFormFields(mEditTextEmail.getText().toString(),
                        mEditTextPassword.getText().toString());
            }
        });

        mEditTextEmail.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent editText, String text) {
                // Restores immersive mode (from BaseActivity) when the keyboard is closed with the
                // back key while this field has focus.
                enableImmersiveMode();
            }
        });

        mEditTextPassword.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent editText, String text) {
                enableImmersiveMode();
            }
        });
    }

    /**
     * View components configuration.
     */
    private void configViews() {
        // Enables the error area on both layouts so that setError calls from validation show text
        // under the fields.
        mTextInputLayoutEmail.setErrorEnabled(true);
        mTextInputLayoutPassword.setErrorEnabled(true);

        if (mImageViewEmptyPlaceHolder != null) {
            mImageViewEmptyPlaceHolder.setBackgroundColor(getAuxiliaryColor());
        }

        configNormalButtonDrawable(mButtonSignUp);
    }

    //=============================================================================
    // KiwiSignUpView Interface methods implementation
    //=============================================================================
    @Override
    public void onKiwiSignUpSuccess() {
        // The email is captured here so the delayed callback below can place it in the result
        // intent under EXTRA_EMAIL.
        final String email = mEditTextEmail.getText().toString();
        // Logged before the dialog delay, so it carries the error counts accumulated so far.
        logSignUpEvent();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Relies on showLoading having created mLoadingDialog. The dialog shows its done
                // text, and after 1000 ms the callback sets RESULT_OK with the email and finishes
                // the activity.
                mLoadingDialog.showFinalStateWithDelay(getString(R.string.LOADING_DONE), 1000L,
                        new ResultCallback<Void, Void>() {
                            @Override
                            public void onSuccess(Void object) {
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
    public void onKiwiSignUpError(SignUpResultStatus errorSignUpResultStatus) {
        String errorMessage;
        // Maps the status to a message: account-exists, connection failure, and everything else
        // (including null) falls back to the generic request error.
        if (errorSignUpResultStatus != null) {
            if (SignUpResultStatus.SERVER_ERROR_CREDENTIAL_ALREADY_EXISTS == errorSignUpResultStatus) {
                errorMessage = getString(R.string.ERROR_ACCOUNTEXISTS);
                // Only this server error is counted; the count is sent with the dismiss and
                // success events.
                mEmailAccountAlreadyExistsErrorCount++;
            } else if (SignUpResultStatus.SERVER_ERROR_CONNECTION_FAILURE == errorSignUpResultStatus) {
                errorMessage = getString(R.string.ERROR_INTERNET);
            }else {
                errorMessage = getString(R.string.ERROR_REQUEST_GENERIC);
            }
        }else {
            errorMessage = getString(R.string.ERROR_REQUEST_GENERIC);
        }

        // A final copy is needed for the anonymous Runnable to capture it.
        final String message = errorMessage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hideLoading posts its own runnable to dismiss the dialog. The error is then
                // shown in the coordinator layout so that it appears above the form.
                hideLoading();
                showErrorMessage(message, mCoordinatorLayoutSnackbarContainer);
            }
        });
    }

    @Override
    public void onKiwiSignInError(SignInResultStatus errorSignInResultStatus) {
        String errorMessage;
        // These are plain == checks, so a null status matches none of them and falls through to
        // the generic message.
        if (SignInResultStatus.ERROR_CREDENTIAL_DOES_NOT_EXIST == errorSignInResultStatus) {
            errorMessage = getString(R.string.ERROR_ACCOUNTNOTEXIST);
        } else if (SignInResultStatus.SERVER_ERROR_CONNECTION_FAILURE == errorSignInResultStatus) {
            errorMessage = getString(R.string.ERROR_INTERNET);
        } else if (SignInResultStatus.SERVER_ERROR_INVALID_CREDENTIAL == errorSignInResultStatus) {
            errorMessage = getString(R.string.ERROR_WRONGCREDENTIAL);
        } else {
            errorMessage = getString(R.string.ERROR_REQUEST_GENERIC);
        }
        final String message = errorMessage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                showErrorMessage(message, mCoordinatorLayoutSnackbarContainer);
            }
        });
    }

    @Override
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A new dialog is built on every call and replaces the previous reference, so
                // hideLoading only dismisses the most recent one.
                mLoadingDialog = new LoadingDialog(KiwiSignUpActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                mLoadingDialog.showInitialState(getString(R.string.SIGNUP_LOADING_TITLE), getString(R.string.LOADING_SUBTITLE));
            }
        });
    }

    @Override
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes showLoading has already run; mLoadingDialog is null until then.
                mLoadingDialog.dismissWithDelay();
            }
        });
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view attached to this window supplies a valid token; the sign-up button is used
        // here.
        imm.hideSoftInputFromWindow(mButtonSignUp.getWindowToken(), 0);
    }

    @Override
    public void enableSignUpButton() {
        // Called by the presenter, presumably after it validates both fields.
        mButtonSignUp.setEnabled(true);
    }

    @Override
    public void disableSignUpButton() {
        mButtonSignUp.setEnabled(false);
    }

    @Override
    public void onEmailFieldValidationFailed(String error) {
        mEmailNotValidErrorCount++;
        mTextInputLayoutEmail.setError(error);
    }

    @Override
    public void onPasswordFieldValidationFailed(String error) {
        // Reported as ERROR_PASSWORD_NOT_VALID.
        mPasswordNotValidErrorCount++;
        mTextInputLayoutPassword.setError(error);
    }

    /**
     * Clears both fields' errors by reusing the per-field success callbacks.
     */
    @Override
    public void clearFormError() {
        onPasswordFieldValidationSucceeded();
        onEmailFieldValidationSucceeded();
    }

    @Override
    public void onPasswordFieldValidationSucceeded() {
        mTextInputLayoutPassword.setError(null);
    }

    @Override
    public void onEmailFieldValidationSucceeded() {
        mTextInputLayoutEmail.setError(null);
    }

    private void resetEventsCounter() {
        mPasswordNotValidErrorCount = 0;
        mEmailNotValidErrorCount = 0;
        mEmailAccountAlreadyExistsErrorCount = 0;
    }

    /**
     * The open event has no error counts, since none can have accumulated yet; the credential is
     * always EMAIL on this screen.
     */
    private void logOpenEvent() {
        Map<String, String> properties = new HashMap<>();

        String deviceOrientation;
        if (isLandscape()){
            deviceOrientation = AnalyticsEvents.SignUpOpen.Value.LANDSCAPE;
        } else {
            deviceOrientation = AnalyticsEvents.SignUpOpen.Value.PORTRAIT;
        }

        String flow;
        if (SETTINGS_FLOW.equals(mFlow)){
            flow = AnalyticsEvents.SignUpOpen.Value.SETTINGS;
        }else {
            flow = AnalyticsEvents.SignUpOpen.Value.SESSION_1;
        }

        String deviceType;
        if (isTablet()){
            deviceType = AnalyticsEvents.SignUpOpen.Value.TABLET;
        } else {
            deviceType = AnalyticsEvents.SignUpOpen.Value.SMARTPHONE;
        }

        properties.put(AnalyticsEvents.SignUpOpen.Attribute.CONTEXT, flow);
        properties.put(AnalyticsEvents.SignUpOpen.Attribute.CREDENTIAL, AnalyticsEvents.SignUpOpen.Value.EMAIL);
        properties.put(AnalyticsEvents.SignUpOpen.Attribute.DEVICE_ORIENTATION, deviceOrientation);
        properties.put(AnalyticsEvents.SignUpOpen.Attribute.DEVICE_TYPE, deviceType);
        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.SignUpOpen.NAME, properties);
    }

    /**
     * Same context, orientation and device-type mapping as the open event, plus the three error
     * counters as decimal strings. The last two error attributes are always sent as "0".
     */
    private void logDismissEvent() {
        Map<String, String> properties = new HashMap<>();

        String deviceOrientation;
        if (isLandscape()){
            deviceOrientation = AnalyticsEvents.SignUpDismiss.Value.LANDSCAPE;
        } else {
            deviceOrientation = AnalyticsEvents.SignUpDismiss.Value.PORTRAIT;
        }

        String flow;
        if (SETTINGS_FLOW.equals(mFlow)){
            flow = AnalyticsEvents.SignUpDismiss.Value.SETTINGS;
        }else {
            flow = AnalyticsEvents.SignUpDismiss.Value.SESSION_1;
        }

        String deviceType;
        if (isTablet()){
            deviceType = AnalyticsEvents.SignUpDismiss.Value.TABLET;
        } else {
            deviceType = AnalyticsEvents.SignUpDismiss.Value.SMARTPHONE;
        }

        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.CONTEXT, flow);
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.CREDENTIAL, AnalyticsEvents.SignUpDismiss.Value.EMAIL);
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.DEVICE_ORIENTATION, deviceOrientation);
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.DEVICE_TYPE, deviceType);
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.ERROR_EMAIL_NOT_VALID, String.valueOf(mEmailNotValidErrorCount));
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.ERROR_PASSWORD_NOT_VALID, String.valueOf(mPasswordNotValidErrorCount));
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.ERROR_ACCOUNT_ALREADY_EXISTS, String.valueOf(mEmailAccountAlreadyExistsErrorCount));
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.ERROR_FACEBOOK_REMOVED_EMAIL, "0");
        properties.put(AnalyticsEvents.SignUpDismiss.Attribute.ERROR_FACEBOOK_NOT_LOGGED, "0");
        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.SignUpDismiss.NAME, properties);
    }

    /**
     * Has the same property layout as the dismiss event under SignUpSuccess keys, and is sent from
     * onKiwiSignUpSuccess before the activity finishes.
     */
    private void logSignUpEvent() {
        Map<String, String> properties = new HashMap<>();

        String deviceOrientation;
        if (isLandscape()){
            deviceOrientation = AnalyticsEvents.SignUpSuccess.Value.LANDSCAPE;
        } else {
            deviceOrientation = AnalyticsEvents.SignUpSuccess.Value.PORTRAIT;
        }

        String flow;
        if (SETTINGS_FLOW.equals(mFlow)){
            flow = AnalyticsEvents.SignUpSuccess.Value.SETTINGS;
        }else {
            flow = AnalyticsEvents.SignUpSuccess.Value.SESSION_1;
        }

        String deviceType;
        if (isTablet()){
            deviceType = AnalyticsEvents.SignUpSuccess.Value.TABLET;
        } else {
            deviceType = AnalyticsEvents.SignUpSuccess.Value.SMARTPHONE;
        }

        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.CONTEXT, flow);
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.CREDENTIAL, AnalyticsEvents.SignUpSuccess.Value.EMAIL);
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.DEVICE_ORIENTATION, deviceOrientation);
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.DEVICE_TYPE, deviceType);
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.ERROR_EMAIL_NOT_VALID, String.valueOf(mEmailNotValidErrorCount));
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.ERROR_PASSWORD_NOT_VALID, String.valueOf(mPasswordNotValidErrorCount));
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.ERROR_ACCOUNT_ALREADY_EXISTS, String.valueOf(mEmailAccountAlreadyExistsErrorCount));
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.ERROR_FACEBOOK_REMOVED_EMAIL, "0");
        properties.put(AnalyticsEvents.SignUpSuccess.Attribute.ERROR_FACEBOOK_NOT_LOGGED, "0");
        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.SignUpSuccess.NAME, properties);
    }


}
