/*
 * Collects an email, validates it, then asks KiwiManager for a reset email on a background thread
 * and turns the returned status into on-screen feedback. onCreate must run first: it initializes
 * KiwiManager and binds the views and the non-cancelable progress dialog that sendBtnClicked shows
 * and the worker's UI-thread callback dismisses. A "credential does not exist" status becomes an
 * error on the email field, SUCCESS shows a confirmation naming the email in the info text, and
 * any other status, including null after a thrown exception, shows a general error.
 */
package com.drabeza.playkids.talk.activities.forgotpassword;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabeza.kiwi.sdk.api.model.auth.email.ForgotPasswordResultStatus;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseEditTextCtrlActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.utils.PKTInputValidation;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

/**
 * Forgot-password screen, opened over the login screen: an email form that asks Kiwi to send the
 * password reset email, then tells whether it was sent or no account has that email.
 */
public class PKTForgotPasswordActivity extends PKTBaseEditTextCtrlActivity {

    private final String LOG_TAG = PKTForgotPasswordActivity.class.getSimpleName();

    private EditText mEmailText;
    private TextInputLayout mEmailTextWrapper;
    private TextView mInfoText;
    private PKTProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_forgot_password);

        configureToolbar(getString(R.string.title_activity_pkt_forgot_password), PKTLayoutUtils.NavigationButtons.ArrowBack, R.id.pkt_forgot_password_header, R.id.pkt_forgot_password_elevation_header);
        // Initialized here, before any click can reach sendForgotPasswordEmail.
        KiwiManager.getInstance().initialize(this);

        mEmailText = (EditText) findViewById(R.id.pkt_forgot_password_email_edit_text);
        mEmailTextWrapper = (TextInputLayout) findViewById(R.id.pkt_forgot_password_email_edit_text_wrapper);
        mInfoText = (TextView) findViewById(R.id.pkt_forgot_password_info_text);
        ((Button) findViewById(R.id.pkt_forgot_password_btn)).setTypeface(PKTLayoutUtils.getTitleFont());

        // Made non-cancelable by back or outside touch, so the user waits until the worker's
        // UI-thread callback dismisses it.
        mProgress = new PKTProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        setupUI(findViewById(R.id.pkt_forgot_password_root));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow goes through onBackPressed, so it gets the same slide-out transition
        // as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so this transition replaces the default: the screen slides out while
        // the one beneath stays in place.
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    /**
     * Click callback: checks the email, then asks Kiwi off the UI thread and shows the answer.
     */
    public void sendBtnClicked(View v) {
        // Trimmed so surrounding spaces neither fail validation nor get sent to Kiwi.
        final String email = mEmailText.getText().toString().trim();
        // A non-null result is the message to show on the field; null means the email passed.
        String emailStatus = PKTInputValidation.isEmailValidMessage(this, email);
        if (emailStatus != null) {
            mEmailTextWrapper.setErrorEnabled(true);
            mEmailTextWrapper.setError(emailStatus);
            return;
        }
        // Clears any error left from an earlier attempt before the request starts.
        mEmailTextWrapper.setErrorEnabled(false);
        mProgress.show();

        // get() blocks until the reply arrives, so the request runs on its own thread to keep the
        // UI thread free.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null if the request throws, and the UI step then shows the general error.
                ForgotPasswordResultStatus status = null;
                try {
                    status = KiwiManager.getInstance().sendForgotPasswordEmail(email).get().getForgotPasswordResultStatus();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error asking for the password email: " + e.getMessage());
                }
                // Copied into a final local so the inner Runnable can capture it.
                final ForgotPasswordResultStatus result = status;
                // Views may only be changed on the UI thread, so the result is handed back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.dismiss();
                        if (result == ForgotPasswordResultStatus.ERROR_CREDENTIAL_DOES_NOT_EXIST) {
                            mEmailTextWrapper.setErrorEnabled(true);
                            mEmailTextWrapper.setError(getString(R.string.PKT_FORGOT_PASSWORD_UNKNOWN_EMAIL));
                        } else {
                            mInfoText.setText(result == ForgotPasswordResultStatus.SUCCESS
                                    ? getString(R.string.PKT_FORGOT_PASSWORD_SENT, email) : getString(R.string.PKT_LOGIN_GENERAL_ERROR));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public String screenName() {
        return "Forgot Password";
    }
}
