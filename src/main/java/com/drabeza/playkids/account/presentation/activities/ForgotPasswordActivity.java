/*
 * Runs the forgot-password screen as the view half of ForgotPasswordPresenter, which receives this
 * activity, a KiwiBOImpl and the application context. Each edit to the email field asks the
 * presenter to revalidate, and its callbacks enable or disable the send button and set or clear
 * the field error. A send click passes the typed email to the presenter, which reports back
 * through the loading and result callbacks. Those callbacks wrap their UI work in runOnUiThread,
 * so the presenter can invoke them from any thread. mLoadingDialog is shared by showLoading,
 * hideLoading and the success path, and a count of unknown-email errors goes into the dismiss and
 * reset analytics events.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;
import com.drabeza.playkids.account.presentation.custom.EditTextBackEvent;
import com.drabeza.playkids.account.presentation.custom.LoadingDialog;
import com.drabeza.playkids.account.presentation.presenter.ForgotPasswordPresenter;
import com.drabeza.playkids.account.presentation.view.ForgotPasswordView;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordActivity extends BaseActivity implements ForgotPasswordView {

    private ForgotPasswordPresenter mForgotPasswordPresenter;

    private CoordinatorLayout mCoordinatorLayoutSnackbarContainer;
    private TextInputLayout mTextInputLayoutEmail;
    private EditTextBackEvent mEditTextEmail;
    private Button mButtonSend;

    private LoadingDialog mLoadingDialog;

    /**
     * Counts unknown-email failures during this activity instance. It starts at 0 and is only
     * changed on the UI thread, then sent as a decimal string, so two such failures report "2".
     */
    private int mEmailDoesntExistsErrorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // The presenter must exist before configListeners runs, because the click and text
        // listeners call it directly.
        mForgotPasswordPresenter = new ForgotPasswordPresenter(this, new KiwiBOImpl(), getApplicationContext());

        // findViews has to come before configViews and configListeners, since both dereference the
        // view fields it assigns.
        findViews();
        configBaseViews(true);
        configViews();
        configListeners();

        logOpenEvent();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logDismissEvent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The toolbar up arrow goes through onBackPressed, so it closes the screen and logs
            // the dismiss event just like the hardware back key.
            onBackPressed();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    private void findViews() {
        mTextInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayout_user_name);
        mEditTextEmail = (EditTextBackEvent) findViewById(R.id.editText_email);
        mButtonSend = (Button) findViewById(R.id.button_send);
        mCoordinatorLayoutSnackbarContainer = (CoordinatorLayout) findViewById(R.id.coordinatorLayout_snackbar_container);
    }

    private void configViews() {
        mTextInputLayoutEmail.setErrorEnabled(true);
        configNormalButtonDrawable(mButtonSend);
    }

    private void configListeners() {
        mButtonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mForgotPasswordPresenter.onSendClick(mEditTextEmail.getText().toString());
            }
        });

        mEditTextEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the error first means a stale message vanishes on every keystroke,
                // before the presenter judges the new text.
                mTextInputLayoutEmail.setError(null);
                mForgotPasswordPresenter.validateFormFields(mEditTextEmail.getText().toString());
            }
        });

        mEditTextEmail.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {

            @Override
            public void onImeBack(EditTextBackEvent editTextBackEvent, String text) {
                // Re-applies immersive mode after the keyboard is closed with the back key.
                ForgotPasswordActivity.this.enableImmersiveMode();
            }
        });
    }

    @Override
    public void onSendEmailSuccess() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This reuses the dialog made by showLoading, so showLoading must have run first;
                // the message embeds the email text as it stands in the field at this moment.
                mLoadingDialog.showFinalStateWithButton(
                        getString(R.string.FORGOTPASS_SENT_TITLE),
                        getString(R.string.FORGOTPASS_SENT_ARGUMENT, mEditTextEmail.getText().toString()));
            }
        });

        // Logged on the calling thread, outside the runnable, with the unknown-email count as it
        // stands at that moment.
        logResetEvent();
    }

    @Override
    public void onSendEmailGenericError(final String errorMessage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A generic failure closes the loading dialog and shows a snackbar but leaves the
                // unknown-email count unchanged.
                hideLoading();
                showErrorMessage(errorMessage, mCoordinatorLayoutSnackbarContainer);
            }
        });
    }

    @Override
    public void onSendEmailCredentialDoesNotExistError(final String errorMessage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideLoading();
                // Only this error type increments the counter reported in the dismiss and reset
                // events.
                mEmailDoesntExistsErrorCount++;
                showErrorMessage(errorMessage, mCoordinatorLayoutSnackbarContainer);
            }
        });
    }

    @Override
    public void showLoading() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A new dialog is built on every call and replaces the stored reference, so
                // hideLoading always dismisses the most recent one.
                mLoadingDialog = new LoadingDialog(ForgotPasswordActivity.this,
                        android.R.style.Theme_Translucent_NoTitleBar);
                mLoadingDialog.showInitialState(getString(R.string.FORGOTPASS_LOADING_TITLE),
                        getString(R.string.LOADING_SUBTITLE));
            }
        });
    }

    @Override
    public void hideLoading() {
        // When called from the runnables above, this is already on the UI thread, and
        // runOnUiThread then runs the dismissal immediately instead of queueing it. It needs
        // showLoading to have set mLoadingDialog first.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLoadingDialog.dismiss();
            }
        });
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // The send button's window token identifies this window to the input method manager; flag
        // 0 requests no special hide behaviour.
        inputManager.hideSoftInputFromWindow(mButtonSend.getWindowToken(), 0);
    }

    @Override
    public void enableLoginButton() {
        mButtonSend.setEnabled(true);
    }

    @Override
    public void disableLoginButton() {
        mButtonSend.setEnabled(false);
    }

    @Override
    public void onEmailFieldValidationFailed(String errorMessage) {
        mTextInputLayoutEmail.setError(errorMessage);
    }

    @Override
    public void clearFormError() {
        // Clearing the form error does the same thing as a successful validation, which removes
        // the field's error text.
        onEmailFieldValidationSucceeded();
    }

    @Override
    public void onEmailFieldValidationSucceeded() {
        mTextInputLayoutEmail.setError(null);
    }

    private void logOpenEvent() {
        Map<String, String> attributes = new HashMap<String, String>();
        // Each event records orientation and device type; for example, a tablet held sideways
        // sends the LANDSCAPE and TABLET values.
        String orientation = (isLandscape()) ? AnalyticsEvents.ForgotPasswordOpen.Value.LANDSCAPE :
                                               AnalyticsEvents.ForgotPasswordOpen.Value.PORTRAIT;
        String deviceType = (isTablet()) ? AnalyticsEvents.ForgotPasswordOpen.Value.TABLET :
                                           AnalyticsEvents.ForgotPasswordOpen.Value.SMARTPHONE;
        attributes.put(AnalyticsEvents.ForgotPasswordOpen.Attribute.DEVICE_ORIENTATION, orientation);
        attributes.put(AnalyticsEvents.ForgotPasswordOpen.Attribute.DEVICE_TYPE, deviceType);
        AnalyticsManager anyliticsManager = AnalyticsManager.getInstance();
        anyliticsManager.logEvent(AnalyticsEvents.ForgotPasswordOpen.NAME, attributes);
    }

    private void logDismissEvent() {
        Map<String, String> attributes = new HashMap<String, String>();
        String orientation = (isLandscape()) ? AnalyticsEvents.ForgotPasswordDismiss.Value.LANDSCAPE :
                                               AnalyticsEvents.ForgotPasswordDismiss.Value.PORTRAIT;
        String deviceType = (isTablet()) ? AnalyticsEvents.ForgotPasswordDismiss.Value.TABLET :
                                           AnalyticsEvents.ForgotPasswordDismiss.Value.SMARTPHONE;
        attributes.put(AnalyticsEvents.ForgotPasswordDismiss.Attribute.DEVICE_ORIENTATION, orientation);
        attributes.put(AnalyticsEvents.ForgotPasswordDismiss.Attribute.DEVICE_TYPE, deviceType);
        // The dismiss event also carries how many unknown-email errors occurred before the user
        // left.
        attributes.put(AnalyticsEvents.ForgotPasswordDismiss.Attribute.ERROR_EMAIL_EMAIL_DOESNT_EXISTS,
                String.valueOf(mEmailDoesntExistsErrorCount));
        AnalyticsManager anyliticsManager = AnalyticsManager.getInstance();
        anyliticsManager.logEvent(AnalyticsEvents.ForgotPasswordDismiss.NAME, attributes);
    }

    private void logResetEvent() {
        Map<String, String> attributes = new HashMap<String, String>();
        String orientation = (isLandscape()) ? AnalyticsEvents.ForgotPasswordReset.Value.LANDSCAPE :
                                               AnalyticsEvents.ForgotPasswordReset.Value.PORTRAIT;
        String deviceType = (isTablet()) ? AnalyticsEvents.ForgotPasswordReset.Value.TABLET :
                                           AnalyticsEvents.ForgotPasswordReset.Value.SMARTPHONE;
        attributes.put(AnalyticsEvents.ForgotPasswordReset.Attribute.DEVICE_ORIENTATION, orientation);
        attributes.put(AnalyticsEvents.ForgotPasswordReset.Attribute.DEVICE_TYPE, deviceType);
        // The reset event reports the same counter, here showing how many unknown-email attempts
        // came before a successful send.
        attributes.put(AnalyticsEvents.ForgotPasswordReset.Attribute.ERROR_EMAIL_EMAIL_DOESNT_EXISTS,
                String.valueOf(mEmailDoesntExistsErrorCount));
        AnalyticsManager anyliticsManager = AnalyticsManager.getInstance();
        anyliticsManager.logEvent(AnalyticsEvents.ForgotPasswordReset.NAME, attributes);
    }
}
