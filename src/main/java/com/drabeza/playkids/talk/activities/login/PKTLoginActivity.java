/*
 * Runs the login screen: it checks the email and password locally, signs in through KiwiManager on
 * a background thread, then asks PKTQuiverHelper for the account's supervisor and, when one with a
 * non-empty name exists, signs into the chat through PKTChatManager. The outcome goes back to the
 * caller through setResult with a "result_type" extra: 1 after the chat login, or 0 when sign-in
 * works but no supervisor is found. Every failure goes through handleErrorToUser, which hops to
 * the UI thread, dismisses the shared progress dialog and shows a toast. The progress dialog is
 * shown just before the background work starts, and each outcome handled below ends by dismissing
 * it.
 */
package com.drabeza.playkids.talk.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseEditTextCtrlActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.activities.forgotpassword.PKTForgotPasswordActivity;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.quiver.supervisor.QVRSupervisorModel;
import com.drabeza.playkids.talk.utils.PKTInputValidation;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PKTLoginActivity extends PKTBaseEditTextCtrlActivity {

    //--------------------------------------------------------------------

    private final String LOG_TAG = PKTLoginActivity.class.getSimpleName();

    /**
     * Singleton shared with the rest of the app; it is initialized with this activity in onCreate
     * before any other call on it, including the profile email read that follows.
     */
    private KiwiManager mKiwiManager;
    /**
     * Shown while a login is in flight and made non-cancelable in onCreate, so only goToChat,
     * handleNotGraphUser or handleErrorToUser ever close it.
     */
    private PKTProgressDialog mProgress;

    private EditText     mEmailText;
    /**
     * Validation errors are set on these TextInputLayout wrappers rather than on the EditTexts
     * themselves, so the message appears below the field.
     */
    private TextInputLayout mEmailTextWrapper;
    private EditText     mPasswordText;
    private TextInputLayout mPasswordTextWrapper;

    //--------------------------------------------------------------------

    private String mUserEmail;

    //--------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_login);

        // Shows a back arrow whose click arrives in onOptionsItemSelected as android.R.id.home.
        configureToolbar(getString(R.string.title_activity_pkt_login), PKTLayoutUtils.NavigationButtons.ArrowBack, R.id.pkt_login_header, R.id.pkt_login_elevation_header);

        mKiwiManager = KiwiManager.getInstance();
        mKiwiManager.initialize(this);
        // Read after initialize so the stored profile email can prefill the email field.
        mUserEmail = mKiwiManager.getProfileEmail();

        mProgress = new PKTProgressDialog(this);
        // Both flags are cleared so neither a back press nor a tap outside can hide the dialog
        // while the sign-in thread is still running.
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        mEmailText = (EditText) findViewById(R.id.pkt_login_email_edit_text);
        // The email field is only prefilled when an email is stored; otherwise it stays empty.
        if (!TextUtils.isEmpty(mUserEmail)) {
            mEmailText.setText(mUserEmail);
        }
        mEmailTextWrapper = (TextInputLayout) findViewById(R.id.pkt_login_email_edit_text_wrapper);

        Button loginBtn = (Button) findViewById(R.id.pkt_login_btn);
        loginBtn.setTypeface(PKTLayoutUtils.getTitleFont());

        // Change the color of the "click line"
        mEmailText.getBackground().setColorFilter(ContextCompat.getColor(PKTLoginActivity.this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);


        // This watcher only clears the error once the text becomes a valid email; it never shows
        // one. Errors are raised only in loginBtnClicked.
        mEmailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (PKTInputValidation.isEmailValid(charSequence.toString())) {
                    mEmailTextWrapper.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mPasswordText = (EditText) findViewById(R.id.pkt_login_password_edit_text);
        // The default typeface is set first and the PasswordTransformationMethod after it, so the
        // field keeps the default font while the characters stay masked.
        mPasswordText.setTypeface(Typeface.DEFAULT);
        mPasswordText.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordTextWrapper = (TextInputLayout) findViewById(R.id.pkt_login_password_edit_text_wrapper);


        // Change the color of the "click line"
        mPasswordText.getBackground().setColorFilter(ContextCompat.getColor(PKTLoginActivity.this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);

        // The && binds before the ||, so the check reads: a non-null Enter key event, or the IME
        // Done action. Either one submits exactly like the login button, with a null view.
        mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    loginBtnClicked(null);
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs after the login starts.
                return false;
            }
        });

        mPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Uses the one-argument boolean check, unlike the message-returning overload that
                // loginBtnClicked calls. It clears the password error as soon as the input passes.
                if (PKTInputValidation.isPasswordValid(charSequence.toString())) {
                    mPasswordTextWrapper.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        setupUI(findViewById(R.id.login_root_view));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the home arrow counts as handled; any other item gets the result from
        // the base class.
        boolean ret = true;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar arrow takes the same path as the hardware back key, including its
                // exit animation.
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    //--/

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed, which finishes the activity, so that this slide-out
        // replaces the default close transition.
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    //--------------------------------------------------------------------

    /**
     * Handles an error (from any thread) by showing it to the user on the UI thread
     * @param errorCode The code of the message. It can be negative, if this error isn't created by kiwi.
     * @param errorMessage The meaning of this error
     */
    private void handleErrorToUser(final int errorCode, final String errorMessage) {
        // Callers run on the sign-in thread or in network callbacks, so the dialog and the toast
        // are only touched through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.dismiss();
                Toast.makeText(PKTLoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                // errorCode is -1 for errors that do not come from a sign-in status, and otherwise
                // the ordinal of a SignInResultStatus. For example, a null response logs the
                // ordinal of SERVER_ERROR_UNEXPECTED_RESPONSE.
                Log.e(LOG_TAG, "Error ID: " + errorCode + " - " + errorMessage);
            }
        });
    }

    /**
     * Touches the window and the dialog, so both callers post it with runOnUiThread. A result_type
     * of 1 tells the caller that the chat login finished.
     */
    private void goToChat() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result_type", 1);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
        mProgress.dismiss();
    }

    /**
     * kiwiUserName is the supervisor name from findSupervisor. If the chat manager already has a
     * logged supervisor, the signup is skipped and the screen goes straight to goToChat.
     */
    private void LogIntoChat(String kiwiUserName) {
        PKTChatManager chatManager = PKTChatManager.getInstance();
        if (chatManager.getSupervisorLoggedUser() == null) {
            try {
                // Failures can arrive two ways: asynchronously through onSignUpFailed, or as an
                // exception thrown while the signup is being started, which the catch below
                // handles. Both show the same chat-server message.
                chatManager.fullSignup(kiwiUserName, new PKTChatManager.FullSignUpCallback() {
                    @Override
                    public void onSignUpSuccess(User user) {
                        Log.i(LOG_TAG, "Logged into ChatManager sucessfully: " + user.userId());
                        PKTLoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goToChat();
                            }
                        });
                    }

                    @Override
                    public void onSignUpFailed(FullSignUpPhase phase, PotsdamError error) {

                        // The user sees a generic message; the PotsdamError text is only written
                        // to the log.
                        handleErrorToUser(-1, getString(R.string.could_not_connect_to_the_chat_server));
                        Log.e(LOG_TAG, "Log into ChatManager failed: " + error.getErrorMessage());
                    }
                });
            } catch (Exception e) {
                handleErrorToUser(-1, getString(R.string.could_not_connect_to_the_chat_server));
                Log.e(LOG_TAG, "Internal error during chat sigin process: " + e.getMessage());
            }
        } else {
            PKTLoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goToChat();
                }
            });
        }
    }

    /**
     * A result_type of 0 means the Kiwi sign-in worked but no supervisor was found, either an
     * empty or null model or an HTTP 493 failure. The caller decides what to do next.
     */
    private void handleNotGraphUser() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result_type", 0);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(R.animator.stay, R.animator.slide_out);
                mProgress.dismiss();
            }
        });
    }

    //--/

    /**
     * Click callback
     */
    public void loginBtnClicked(View v) {

        // Get data in email and password fields.
        final String email = mEmailText.getText().toString();
        final String password = mPasswordText.getText().toString();

         // Get the valid status of the email field.
         String emailStatus = PKTInputValidation.isEmailValidMessage(this, email);

         // If the email is not valid, show the error message.
         if (emailStatus != null) {
             // isEmailValidMessage returns null for a valid email and an error text otherwise.
             // When the email is invalid, the password is not checked at all and its wrapper keeps
             // its current error state.
             mEmailTextWrapper.setErrorEnabled(true);
             mEmailTextWrapper.setError(emailStatus);
         }
         else {
             mEmailTextWrapper.setErrorEnabled(false);


             // This overload returns an error message, or null when the password is acceptable.
             String passStatus = PKTInputValidation.isPasswordValid(this, password);
             if (passStatus != null) {
                 mPasswordTextWrapper.setErrorEnabled(true);
                 mPasswordTextWrapper.setError(passStatus);
             }
             else {
                 mPasswordTextWrapper.setErrorEnabled(false);

                 // Shown on the UI thread before the thread starts, so the user cannot start a
                 // second login while this one runs.
                 mProgress.show();

                 // The sign-in and the calls that follow it run off the UI thread, which is why
                 // every UI change below goes through runOnUiThread.
                 new Thread(new Runnable() {
                     @Override
                     public void run() {
                         mKiwiManager.signInUnverified(email, password, new KiwiManager.SignInListener() {
                             @Override
                             public void done(SignInResponse response) {
                                 if (response != null) {
                                     switch (response.getSignInResultStatus()) {
                                         case SUCCESS:
                                         // A credential that is not yet validated is treated like
                                         // a full success, and it also goes on to the supervisor
                                         // lookup.
                                         case SUCCESS_CREDENTIAL_NOT_VALIDATED:
                                             try {
                                                 // The helper is set up with no user before
                                                 // findSupervisor. An exception thrown while it is
                                                 // set up or the lookup is started lands in the catch
                                                 // below.
                                                 PKTQuiverHelper quiverHelper = new PKTQuiverHelper(PKTLoginActivity.this);
                                                 quiverHelper.initWithNoUser();
                                                 quiverHelper.findSupervisor(new retrofit.Callback<QVRSupervisorModel>() {
                                                    @Override
                                                    public void success(QVRSupervisorModel qvrSupervisorModel, Response response) {
                                                        // A null model or an empty name means the account
                                                        // has no supervisor, so the caller gets result_type
                                                        // 0 instead of a chat login.
                                                        if (qvrSupervisorModel != null && !qvrSupervisorModel.name.isEmpty()) {
                                                            LogIntoChat(qvrSupervisorModel.name);
                                                        } else {
                                                            handleNotGraphUser();
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        // HTTP status 493 is read as "no supervisor" and
                                                        // returns early, so the Kiwi session is kept. Every
                                                        // other failure shows the general error and falls
                                                        // through to the logout below.
                                                        if(error != null && error.getResponse() != null && error.getResponse().getStatus() == 493) {
                                                            handleNotGraphUser();
                                                            return;
                                                        } else {
                                                            handleErrorToUser(-1, getString(R.string.PKT_LOGIN_GENERAL_ERROR));
                                                            Log.e(LOG_TAG, "Error trying to get supervisor");
                                                        }

                                                        // After a failed lookup, the code logs out of Kiwi
                                                        // and clears the stored Kiwi email. Errors from this
                                                        // cleanup are only logged, since the user has
                                                        // already been shown a message.
                                                        try {
                                                            KiwiManager.getInstance().logOut(true);
                                                            KiwiManager.getInstance().setKiwiEmail(null);
                                                        } catch (Exception e) {
                                                            Log.e(PKTLoginActivity.class.getSimpleName(), "Kiwi logout error");
                                                        }
                                                    }
                                                });
                                             } catch (Exception e) {
                                                 // The error code is the ordinal of the success
                                                 // status that led here, not of the exception.
                                                 handleErrorToUser(response.getSignInResultStatus().ordinal(), getString(R.string.PKT_LOGIN_GENERAL_ERROR));
                                                 Log.e(LOG_TAG, "Error trying to get user information: " + e.getMessage());
                                                 KiwiManager.getInstance().logOut(true);
                                             }
                                             break;
                                         case ERROR_CREDENTIAL_DOES_NOT_EXIST:
                                         case INVALID_PARAMETERS:
                                         case SERVER_ERROR_INVALID_CREDENTIAL:
                                             // These three statuses all mean bad credentials and
                                             // share one user-facing message.
                                             handleErrorToUser(response.getSignInResultStatus().ordinal(), getString(R.string.EMAIL_OR_PASSWORD_INVALID));
                                             break;
                                         case SERVER_ERROR_CREDENTIAL_NOT_VALIDATED:
                                             // The server says the credential is not validated,
                                             // which is shown as a token error, unlike the
                                             // SUCCESS_CREDENTIAL_NOT_VALIDATED case above, which
                                             // continues the login.
                                             handleErrorToUser(response.getSignInResultStatus().ordinal(), getString(R.string.PKT_TOKEN_ERROR));
                                             break;
                                         default:
                                             handleErrorToUser(response.getSignInResultStatus().ordinal(), getString(R.string.PKT_LOGIN_GENERAL_ERROR));
                                             break;
                                     }
                                 } else {
                                     // A null response is reported with the
                                     // SERVER_ERROR_UNEXPECTED_RESPONSE ordinal as its code.
                                     handleErrorToUser(SignInResultStatus.SERVER_ERROR_UNEXPECTED_RESPONSE.ordinal(), getString(R.string.PKT_LOGIN_GENERAL_ERROR));
                                 }
                             }

                             @Override
                             public void failed(Exception e) {
                                 // The sign-in itself threw, so the code is -1 and only the log
                                 // keeps the exception message.
                                 handleErrorToUser(-1, getString(R.string.PKT_LOGIN_GENERAL_ERROR));
                                 Log.e(LOG_TAG, "Internal error during login process: " + e.getMessage());
                             }
                         });
                     }
                 }).start();
             }

         }
    }

    public void forgotPasswordBtnClicked(View v) {
        // Started without a result request, so this login screen stays underneath and is still
        // there when the user comes back.
        startActivity(new Intent(this, PKTForgotPasswordActivity.class));
        // The new screen slides in while this one stays put, the reverse of the exit animation
        // used in onBackPressed.
        overridePendingTransition(R.animator.slide_in, R.animator.stay);
    }

    //--------------------------------------------------------------------

    @Override
    public String screenName() {
        // The name this screen reports through the base class's screenName hook.
        return "Login";
    }

}
