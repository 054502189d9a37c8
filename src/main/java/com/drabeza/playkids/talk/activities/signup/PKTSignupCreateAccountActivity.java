/*
 * Implements the account sign-up screen: the user types an email and password, each checked on
 * every keystroke so the create button turns active only when both pass, with error text shown
 * when a field loses focus. Submitting checks both fields again and then takes one of two routes.
 * For a device whose locale country is US, it first asks for camera and then storage permission,
 * launches VCHomeActivity for an age check, and goes on only if the result says verified. Every
 * other route goes straight to KiwiManager sign-up, then an unverified sign-in, finishing with
 * RESULT_OK. The footer text gets clickable privacy-policy and terms links.
 */
package com.drabeza.playkids.talk.activities.signup;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivik.vcdemo.android.ui.VCHomeActivity;
import com.bravivik.vcdemo.AnalyticsTracker;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseEditTextCtrlActivity;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.utils.PKTInputValidation;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTSignupCreateAccountActivity extends PKTBaseEditTextCtrlActivity {

    private final String LOG_TAG = PKTSignupCreateAccountActivity.class.getSimpleName();

    private EditText mEmailText;
    private Button mCreateBtn;
    /**
     * Set by the email and password watchers on each edit; changeBtnState needs both true before
     * it shows the active button style.
     */
    private boolean isEmailCorrect = false;
    private boolean isPasswordCorrect = false;
    private EditText mPasswordText;
    /**
     * Records which style the button shows, so the inactive style is put back only once, when the
     * button leaves the active state.
     */
    private boolean isButtonGreen = false;
    private TextInputLayout mEmailTextWrapper;
    private TextInputLayout mPasswordTextWrapper;
    private TextView mInfoTextView;
    private PKTProgressDialog mProgress;


    /**
     * Padding read from the button after inflation and put back after each background swap,
     * because setBackgroundResource replaces the view's padding with the new drawable's padding.
     */
    private int mBtnPaddingL;
    private int mBtnPaddingT;
    private int mBtnPaddingB;
    private int mBtnPaddingR;

    /**
     * Shared KiwiManager instance, initialized in onCreate before any sign-up or sign-in call uses
     * it.
     */
    private KiwiManager mKiwiManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_signup_create_account);

        configureToolbar(getString(R.string.title_activity_pkt_signup_create_account), PKTLayoutUtils.NavigationButtons.ArrowBack, R.id.pkt_signup_create_account_header, R.id.pkt_signup_create_account_elevation_header);
        mKiwiManager = KiwiManager.getInstance();
        // Must run before createBtnClicked can reach signUp or verifyAge, which both use this
        // manager.
        mKiwiManager.initialize(this);

        mEmailText = (EditText) findViewById(R.id.pkt_signup_create_account_email_edit_text);
        mEmailTextWrapper = (TextInputLayout) findViewById(R.id.pkt_signup_create_account_email_edit_text_wrapper);
        // The watchers below tint this same drawable object, so the field's underline color
        // follows the validation result.
        final Drawable emailTextBkg = mEmailText.getBackground();
        emailTextBkg.setColorFilter(ContextCompat.getColor(this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);

        //FIXME: Can we add a delay to the validation?
        mEmailText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke. A valid email tints the field with the correct color
                // and hides any shown error. An invalid one only puts back the hint tint, because
                // the error text is shown on focus loss or on submit, not while typing.
                if (PKTInputValidation.isEmailValid(s.toString())) {
                    emailTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupCreateAccountActivity.this, R.color.edit_text_correct), PorterDuff.Mode.SRC_ATOP);
                    isEmailCorrect = true;
                    mEmailTextWrapper.setErrorEnabled(false);
                } else {
                    emailTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupCreateAccountActivity.this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);
                    isEmailCorrect = false;
                }
                // Re-evaluates the button after each edit so it tracks the latest state of both
                // flags.
                changeBtnState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Do nothing
                } else {
                    // A non-null message means the email failed. When it is null the error is left
                    // as it is; the text watcher clears it once the email becomes valid.
                    final String err = PKTInputValidation.isEmailValidMessage(PKTSignupCreateAccountActivity.this, mEmailText.getText().toString());
                    if (err != null) {
                        mEmailTextWrapper.setErrorEnabled(true);
                        mEmailTextWrapper.setError(err);
                    }
                }
            }
        });

        mPasswordText = (EditText) findViewById(R.id.pkt_signup_create_account_password_edit_text);
        // Typeface is set explicitly before masking, so the hidden characters use the default font
        // whatever the layout set.
        mPasswordText.setTypeface(Typeface.DEFAULT);
        mPasswordText.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordTextWrapper = (TextInputLayout) findViewById(R.id.pkt_signup_create_account_password_edit_text_wrapper);
        final Drawable passTextBkg = mPasswordText.getBackground();
        passTextBkg.setColorFilter(ContextCompat.getColor(this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);

        // FIXME: Can we add a delay to the validation?
        mPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the email watcher: the tint and isPasswordCorrect follow each
                // keystroke, and the error is cleared only on a valid value.
                if (PKTInputValidation.isPasswordValid(s.toString())) {
                    passTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupCreateAccountActivity.this, R.color.edit_text_correct), PorterDuff.Mode.SRC_ATOP);
                    isPasswordCorrect = true;
                    mPasswordTextWrapper.setErrorEnabled(false);
                } else {
                    passTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupCreateAccountActivity.this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);
                    isPasswordCorrect = false;
                }

                changeBtnState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Do nothing
                } else {
                    // This overload takes a Context and returns an error message or null, unlike
                    // the boolean one used by the watcher.
                    final String err = PKTInputValidation.isPasswordValid(PKTSignupCreateAccountActivity.this, mPasswordText.getText().toString());
                    if (err != null) {
                        mPasswordTextWrapper.setErrorEnabled(true);
                        mPasswordTextWrapper.setError(err);
                    }
                }
            }
        });

        mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The hardware Enter key or the keyboard's Done action submits through the same
                // path as the button. Returning false leaves the event unconsumed, so the default
                // editor handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    createBtnClicked(null);
                }
                return false;
            }
        });


        mCreateBtn = (Button) findViewById(R.id.pkt_signup_create_account_btn);
        mCreateBtn.setTypeface(PKTLayoutUtils.getTitleFont());

        mBtnPaddingL = mCreateBtn.getPaddingLeft();
        mBtnPaddingR = mCreateBtn.getPaddingRight();
        mBtnPaddingT = mCreateBtn.getPaddingTop();
        mBtnPaddingB = mCreateBtn.getPaddingBottom();

        // The label is shown, and the button text changes to continue, only when the age-check
        // route applies.
        TextView vericamLabelTV = (TextView) findViewById(R.id.pkt_signup_create_account_vericam_label);

        if (shouldUseVeriCam()) {
            vericamLabelTV.setVisibility(View.VISIBLE);
            mCreateBtn.setText(R.string.pkt_signup_create_account_button_continue);
        }

        mInfoTextView = (TextView) findViewById(R.id.pkt_signup_create_account_police_text);
        createPoliceAndTermsLinks();


        // Hands the root view to the base class's setupUI.
        setupUI(findViewById(R.id.create_account_root));

        // Logs entry to this screen once per onCreate.
        PKTAnalyticsManager.getInstance().logEnteredCreateAccount();
    }

    /**
     * Request codes that route replies back: the two permission codes to
     * onRequestPermissionsResult and VERICAM_RESULT to onActivityResult.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final int STORAGE_PERMISSION_REQUEST = 2;
    private static final int VERICAM_RESULT = 100;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow goes through onBackPressed, so it leaves with the same
            // slide-out animation as the system back key.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-out replaces the default exit animation of
        // the finishing activity.
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    /**
     * For example, if both flags are true, the button gets the on background and white text. If
     * the email then turns invalid, isButtonGreen is true, so it goes back to the plain background
     * and grapefruit text. Further invalid edits change nothing, because isButtonGreen is false by
     * then.
     */
    private void changeBtnState() {
        if (isPasswordCorrect && isEmailCorrect) {
            mCreateBtn.setBackgroundResource(R.drawable.action_on_button);
            mCreateBtn.setTextColor(Color.WHITE);
            mCreateBtn.setPadding(mBtnPaddingL, mBtnPaddingT, mBtnPaddingR, mBtnPaddingB);
            isButtonGreen = true;
        } else if (isButtonGreen) {
            mCreateBtn.setBackgroundResource(R.drawable.action_button);
            mCreateBtn.setTextColor(ContextCompat.getColor(this, R.color.grapefruit));
            mCreateBtn.setPadding(mBtnPaddingL, mBtnPaddingT, mBtnPaddingR, mBtnPaddingB);
            isButtonGreen = false;

        }
    }

    /**
     * Needs mProgress set. It is only called from sign-up and sign-in callbacks, which run after
     * signUpWithEmailPassword has created the dialog. The error id is only logged; the user sees
     * the toast message.
     */
    private void handleErrorToUser(int errorId, String message) {
        mProgress.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        Log.e(LOG_TAG, "Error ID: " + errorId + " - " + message);
    }

    /**
     * The view argument is not read; the password field's editor action passes null. The button's
     * color state does not gate this call, so both fields are validated again here.
     */
    public void createBtnClicked(View view) {

        final String email = mEmailText.getText().toString();
        final String password = mPasswordText.getText().toString();

        // The email is checked first, and the method returns early. With both fields bad, only the
        // email error shows and only the email mistake is counted in analytics.
        String errMsg = PKTInputValidation.isEmailValidMessage(this, email);
        if (errMsg != null) {
            mEmailTextWrapper.setErrorEnabled(true);
            mEmailTextWrapper.setError(errMsg);

            PKTAnalyticsManager.getInstance().addWrongToType(PKTAnalyticsManager.WrongType.WrongTypeEmail);
            return;
        }

        mEmailTextWrapper.setErrorEnabled(false);

        errMsg = PKTInputValidation.isPasswordValid(PKTSignupCreateAccountActivity.this, password);
        if (errMsg != null) {
            mPasswordTextWrapper.setErrorEnabled(true);
            mPasswordTextWrapper.setError(errMsg);

            PKTAnalyticsManager.getInstance().addWrongToType(PKTAnalyticsManager.WrongType.WrongTypePassword);
            return;
        }

        mPasswordTextWrapper.setErrorEnabled(false);

        // For the age-check route the steps must come in order: camera permission, then storage
        // permission, then verifyAge. A missing permission stops this call, and the permission
        // result handler continues the chain.
        if(shouldUseVeriCam()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                askCameraPermission();
            } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                askStoragePermission();
            } else {
                verifyAge(email);
            }
        } else {
            signUpWithEmailPassword(email, password);
        }
    }

    private void askCameraPermission() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference key only records that the prompt has been shown before. Its value is
        // never read.
        boolean permissionCameraEverShown = settings.contains("permissionCameraEverShown");

        // shouldShowRequestPermissionRationale is false both before the first prompt and after the
        // user has blocked further prompts. The stored key tells these apart, so only the second
        // case goes to the settings gate screen instead of a system dialog that would not appear.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && permissionCameraEverShown) {
            Intent intent = new Intent(this, PKTPermissionsGoSettingsActivity.class);
            intent.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera.toInt());
            startActivity(intent);
        } else {
            PKTAnalyticsManager.getInstance().logPermissionOpen(PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera);
            settings.edit().putBoolean("permissionCameraEverShown", true).apply();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    private void askStoragePermission() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Same logic as askCameraPermission, with its own preference key and the camera-roll gate
        // type.
        boolean permissionCameraEverShown = settings.contains("permissionStorageEverShown");

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && permissionCameraEverShown) {
            Intent intent = new Intent(this, PKTPermissionsGoSettingsActivity.class);
            intent.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCameraRoll.toInt());
            startActivity(intent);
        } else {
            PKTAnalyticsManager.getInstance().logPermissionOpen(PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCameraRoll);
            settings.edit().putBoolean("permissionStorageEverShown", true).apply();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST: {
                // grantResults can be empty when the request is interrupted, so it is checked for
                // length before reading the first entry. A denial does nothing, and the user has
                // to press the button again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    askStoragePermission();
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The email is read again from the field, because createBtnClicked's local
                    // value is gone by the time this callback runs.
                    final String email = mEmailText.getText().toString();
                    verifyAge(email);
                }
                break;
            }
            default: {
                Log.w(LOG_TAG, "Unkown permission code: " + requestCode);
                break;
            }
        }
    }

    private boolean shouldUseVeriCam() {
        // Compares the country of the app's configuration locale with US, ignoring case. For
        // example, en_US and es_US both take the age-check route, while en_GB does not.
        return "US".equalsIgnoreCase(getApplicationContext().getResources().getConfiguration().locale.getCountry());
    }

    private void verifyAge(final String email) {
        AnalyticsTracker.setLogger(PKTAnalyticsManager.primaryAnalytics);
        final Intent intent = new Intent(this, VCHomeActivity.class);

        String kiwiId = null;
        try {
            kiwiId = mKiwiManager.getUserId();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Could not retrieve Kiwi User Id");
        }

        String clientUserId = obfuscateKiwiIdWithEmail(kiwiId, email);
        intent.putExtra("VC_CLIENT_USER_ID", clientUserId);
        intent.putExtra("VC_API_KEY", "YOUR_VC_API_KEY");
        intent.putExtra("VC_SECRET_KEY", "YOUR_VC_SECRET_KEY");
        // The result comes back to onActivityResult under VERICAM_RESULT.
        startActivityForResult(intent, VERICAM_RESULT);
    }

    private String obfuscateKiwiIdWithEmail(final String kiwiID, final String email) {
        assert email != null;
        final String nonNullKiwiId = kiwiID == null ? "Unknown" : kiwiID;
        final String dirtyString = removeSlashes(nonNullKiwiId) + email;
        return Base64.encodeToString(dirtyString.getBytes(org.apache.commons.io.Charsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Removes every hyphen, and only hyphens: for example, 1a-2b-3c becomes 1a2b3c.
     */
    private String removeSlashes(final String value) {
        assert value != null;
        String result = value.replace("-", "");
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case VERICAM_RESULT:
                // Only RESULT_OK with the verified extra true goes on to sign-up. A cancelled
                // result or a false flag is logged or ignored, and the user stays on this screen.
                if(resultCode == RESULT_OK) {
                    boolean verified = data.getBooleanExtra("verified", false);

                    if (verified) {
                        // The credentials are read again from the fields, as they are when the
                        // age-check activity returns.
                        final String email = mEmailText.getText().toString();
                        final String password = mPasswordText.getText().toString();

                        signUpWithEmailPassword(email, password);
                    } else {
                        Log.d(LOG_TAG, "Failed VeriCam");
                        //FIXME: Should we do anything?
                    }
                }
                break;
            default:
                Log.w(LOG_TAG, "Unknown activity result: " + requestCode);
                break;
        }
    }

    private void signUpWithEmailPassword(final String email, final String password) {
        // A new dialog is made on each attempt. It cannot be cancelled, so the user cannot dismiss
        // it while the request is running. Every error path dismisses it through
        // handleErrorToUser, and the success path dismisses it in logIntoKiwi.
        mProgress = new PKTProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.show();

        mKiwiManager.signUp(email, password, new KiwiManager.SignUpListener() {
            @Override
            public void done(SignUpResponse signUpResponse) {
                // Starts as unexpected response, so if reading the status throws, the switch falls
                // to the generic connection-error message.
                SignUpResultStatus status = SignUpResultStatus.SERVER_ERROR_UNEXPECTED_RESPONSE;
                try {
                    status = signUpResponse.getSignUpResultStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                switch (status) {
                    case SUCCESS: {
                        // A successful sign-up signs in right away with the same credentials; the
                        // dialog stays up until that call ends.
                        logIntoKiwi(email, password);
                        break;
                    }
                    case INVALID_PARAMETERS:
                    case SERVER_ERROR_INVALID_CREDENTIAL: {
                        // The enum ordinal serves as the logged error id.
                        handleErrorToUser(status.ordinal(), getString(R.string.PKT_SIGNUP_EMAIL_INVALID_CREDENTIALS));
                        break;
                    }
                    case SERVER_ERROR_CREDENTIAL_ALREADY_EXISTS: {
                        handleErrorToUser(status.ordinal(), getString(R.string.PKT_SIGNUP_EMAIL_ALREADY_EXIST));
                        break;
                    }
                    case SERVER_ERROR_UNEXPECTED_RESPONSE:
                    default: {
                        handleErrorToUser(status.ordinal(), getString(R.string.could_not_connect_to_the_chat_server));
                        break;
                    }
                }
            }

            @Override
            public void failed(Exception e) {
                // -1 marks a transport or internal failure rather than a server status.
                handleErrorToUser(-1, getString(R.string.PKT_SIGNUP_GENERAL_ERROR));
                Log.e(LOG_TAG, "Internal error during signup process: " + e.getMessage());
            }
        });
    }

    private void logIntoKiwi(String email, String password) {

        // Both SUCCESS and SUCCESS_CREDENTIAL_NOT_VALIDATED count as done, so a new account whose
        // email is not yet confirmed still finishes this screen.
        mKiwiManager.signInUnverified(email, password, new KiwiManager.SignInListener() {

            @Override
            public void done(final SignInResponse signInResponse) {
                SignInResultStatus status = SignInResultStatus.SERVER_ERROR_UNEXPECTED_RESPONSE;
                try {
                    status = signInResponse.getSignInResultStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switch (status) {
                    case SUCCESS:
                    case SUCCESS_CREDENTIAL_NOT_VALIDATED: {
                        // setResult must come before finish so the calling activity receives
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.animator.stay, R.animator.slide_out);
                        mProgress.dismiss();
                        break;
                    }
                    case INVALID_PARAMETERS:
                    case SERVER_ERROR_INVALID_CREDENTIAL: {
                        handleErrorToUser(status.ordinal(), getString(R.string.EMAIL_OR_PASSWORD_INVALID));
                        break;
                    }
                    case SERVER_ERROR_CREDENTIAL_NOT_VALIDATED: {
                        handleErrorToUser(status.ordinal(), getString(R.string.PKT_TOKEN_ERROR));
                        break;
                    }
                    case SERVER_ERROR_UNEXPECTED_RESPONSE:
                    default: {
                        handleErrorToUser(status.ordinal(), getString(R.string.PKT_LOGIN_GENERAL_ERROR));
                        break;
                    }
                }

            }

            @Override
            public void failed(Exception e) {
                // Shows the exception's own message to the user, unlike the sign-up failure path,
                // which uses a fixed string.
                handleErrorToUser(-1, e.getMessage());
            }
        });
    }

    private void createPoliceAndTermsLinks() {
        final String bottomInfo = getString(R.string.PKT_SIGNUP_BOTTOM_INFORMATION);
        final String policeTitle = getString(R.string.PKT_PRIVACY_POLICY_TITLE);
        final String termsTitle = getString(R.string.PKT_TERMS_TITLE);

        // Both titles must occur inside bottomInfo, or indexOf gives -1 and the span range is
        // invalid. For example, in Read our Privacy Policy and Terms, Privacy Policy starts at 9
        // and ends at 9 + 14 = 23.
        final int policeSt = bottomInfo.indexOf(policeTitle);
        final int policeEn = policeSt + policeTitle.length();
        final int termsSt = bottomInfo.indexOf(termsTitle);
        final int termsEn = termsSt + termsTitle.length();

        SpannableString ss = new SpannableString(bottomInfo);

        ClickableSpan policeSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    // Opens the policy URL in whatever app handles ACTION_VIEW. When none exists,
                    // the catch shows a toast instead of crashing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.PKT_PRIVACY_POLICY_URL)));
                    startActivity(intent);
                    overridePendingTransition(R.animator.slide_in, R.animator.stay);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(PKTSignupCreateAccountActivity.this, getString(R.string.activity_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                // Forces an underline whatever the inherited paint state.
                ds.setUnderlineText(true); // set to false to remove underline
            }
        };

        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Same as the policy link, but the URL is set with setData rather than in the
                    // constructor; the result is the same intent.
                    intent.setData(Uri.parse(getString(R.string.PKT_TERMS_URL)));
                    startActivity(intent);
                    overridePendingTransition(R.animator.slide_in, R.animator.stay);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(PKTSignupCreateAccountActivity.this, getString(R.string.activity_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true); // set to false to remove underline
            }
        };

        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the link.
        ss.setSpan(policeSpan, policeSt, policeEn, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(termsSpan, termsSt, termsEn, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mInfoTextView.setText(ss);
        // Without LinkMovementMethod the ClickableSpans receive no taps. The transparent highlight
        // hides the colored block that would otherwise flash over a tapped link.
        mInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mInfoTextView.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public String screenName() {
        // Fixed screen name this activity reports to its base class.
        return "Sign up | Create Account";
    }

}
