/*
 * Form for creating or updating the parent user from a name, nickname and avatar picture. Text
 * watchers and picture results set three validity flags and mBitmap, which changeBtnState reads to
 * style the save button. saveBtnClicked checks the same fields in order and calls
 * logIntoChatAndClose, which chains chat signup, avatar upload and a user update. On success it
 * stores the user as the parent in PKTFamilyDataHolder and finishes; each failure path posts to
 * handlerError, which dismisses the progress dialog and shows a toast. A picture comes either
 * straight from PKTAvatarImageCaptureActivity or from a gallery URI forwarded to it, and the
 * result is read from PKTImageCache's temporary avatar.
 */
package com.drabeza.playkids.talk.activities.signup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.avatarimagecapture.PKTAvatarImageCaptureActivity;
import com.drabeza.playkids.talk.activities.common.PKTAvatarPlaceholderFragment;
import com.drabeza.playkids.talk.activities.common.PKTBaseEditTextCtrlActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.helper.PKTImageCache;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTContactManager;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

/**
 * This class is used during the Sign Up steps in order to create or update the parent user.
 *
 */
public class PKTSignupUserProfileActivity extends PKTBaseEditTextCtrlActivity {
    private final static String LOG_TAG = PKTSignupUserProfileActivity.class.getSimpleName();
    /**
     * Request codes for onActivityResult; a gallery pick is re-sent to the capture activity under
     * TAKEN_PICTURE, so both picture paths end in the TAKEN_PICTURE branch.
     */
    private final static int SELECT_PICTURE = 1;
    private final static int TAKEN_PICTURE = 2;
    /**
     * Shared family singleton: its parent is read in onCreate to prefill the form and is replaced
     * on a successful save.
     */
    private PKTFamilyDataHolder mFamilyHodler = PKTFamilyDataHolder.getInstance();
    private Button mAddBtn;
    private Button mCreateBtn;
    private View mAvatarFragmentView;
    private PKTAvatarPlaceholderFragment mAvatarFragment;
    private PKTUser mParent;
    private EditText mNameText;
    private EditText mNicknameText;
    private TextInputLayout mNameTextWrapper;
    private TextInputLayout mNickameTextWrapper;
    /**
     * Set by the text watchers and setImageAlreadyTook; isButtonGreen records the save button's
     * current style so changeBtnState resets it only when it was green.
     */
    private boolean isNickameCorrect = false;
    private boolean isNameCorrect = false;
    private boolean isImageCorrect = false;
    private boolean isButtonGreen = false;
    private String [] mPictureOptions;
    /**
     * Picture picked in this session, taken from PKTImageCache; it stays null for a prefilled
     * parent, where isImageCorrect alone marks the picture as present.
     */
    private Bitmap mBitmap;
    private KiwiManager mKiwiManager;
    /**
     * Padding read from the layout in onCreate and reapplied after each setBackgroundResource,
     * because setting a background drawable replaces the view's padding with the drawable's own.
     */
    private int mBtnPaddingL;
    private int mBtnPaddingR;
    private int mBtnPaddingT;
    private int mBtnPaddingB;
    /**
     * Shown during the signup chain and dismissed by either the success callback or handlerError.
     */
    PKTProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_signup_user_profile);
        configureToolbar(getString(R.string.title_activity_pkt_signup_user_profile),PKTLayoutUtils.NavigationButtons.Close,
                R.id.configure_profile_header,R.id.configure_profile_elevation_header);

        mPictureOptions = new String[]{getString(R.string.PKT_ALERT_TAKE_PIC),getString(R.string.PKT_ALERT_CHOOSE_GALLERY)};
        mKiwiManager = KiwiManager.getInstance();
        // Initialized here because the success path later reads the email from this manager.
        mKiwiManager.initialize(this);

        mAvatarFragment = (PKTAvatarPlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.configure_profile_avatar);
        mAvatarFragmentView = mAvatarFragment.getView();
        // Avatar view stays hidden and disabled until a picture exists; setImageAlreadyTook then
        // shows it and hides the add button.
        mAvatarFragmentView.setVisibility(View.INVISIBLE);
        mAvatarFragmentView.setEnabled(false);

        mProgress = new PKTProgressDialog(this);

        mNameText = (EditText) findViewById(R.id.configure_profile_name);
        mNameTextWrapper = (TextInputLayout) findViewById(R.id.configure_profile_name_wrapper);
        // The field's background is tinted with the hint color while empty and with the correct
        // color while it has text.
        final Drawable nameTextBkg = mNameText.getBackground();
        nameTextBkg.setColorFilter(ContextCompat.getColor(this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);
        mNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text counts as valid, so a single space marks the name as correct;
                // saveBtnClicked also checks only isEmpty, so " " passes there too.
                if (s.length() > 0) {
                    nameTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupUserProfileActivity.this,R.color.edit_text_correct), PorterDuff.Mode.SRC_ATOP);
                    isNameCorrect = true;
                    // Typing clears the error that saveBtnClicked set on this field.
                    mNameTextWrapper.setErrorEnabled(false);
                } else {
                    nameTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupUserProfileActivity.this,R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);
                    isNameCorrect = false;
                }
                changeBtnState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mNicknameText = (EditText) findViewById(R.id.configure_profile_nickname);
        mNickameTextWrapper = (TextInputLayout) findViewById(R.id.configure_profile_nickname_wrapper);
        final Drawable nickameTextBkg = mNicknameText.getBackground();
        nickameTextBkg.setColorFilter(ContextCompat.getColor(this, R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);
        mNicknameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the name field: any non-empty nickname is valid, and typing clears
                // the error from saveBtnClicked.
                if (s.length() > 0) {
                    nickameTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupUserProfileActivity.this,R.color.edit_text_correct), PorterDuff.Mode.SRC_ATOP);
                    isNickameCorrect = true;
                    mNickameTextWrapper.setErrorEnabled(false);
                } else {
                    nickameTextBkg.setColorFilter(ContextCompat.getColor(PKTSignupUserProfileActivity.this,R.color.edit_text_hint), PorterDuff.Mode.SRC_ATOP);
                    isNickameCorrect = false;
                }
                changeBtnState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mAddBtn = (Button) findViewById(R.id.configure_profile_add_btn);
        mCreateBtn = (Button) findViewById(R.id.configure_profile_save_button);
        mCreateBtn.setTypeface(PKTLayoutUtils.getTitleFont());

        mBtnPaddingL = mCreateBtn.getPaddingLeft();
        mBtnPaddingR = mCreateBtn.getPaddingRight();
        mBtnPaddingT = mCreateBtn.getPaddingTop();
        mBtnPaddingB = mCreateBtn.getPaddingBottom();


        setupUI(findViewById(R.id.configure_profile_root));

        // Setup Keyboard Done Button
        mNicknameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the IME Done action on the nickname runs the same save path as the
                // button; returning false leaves the event to the editor's default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    saveBtnClicked(null);
                }
                return false;
            }
        });

        // This dialog will handle the decision of the Take or Choose Image
        final AlertDialog dialog = new AlertDialog.Builder(this)
              .setItems(mPictureOptions, decisionListener).create();
        dialog.setCanceledOnTouchOutside(true);

        mAddBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        mAvatarFragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        // Fill in the form when the parent already exists
        mParent = mFamilyHodler.getParent();
        // Prefill for an existing parent: the settings user_name is used unless it is empty, e.g.
        // "" falls back to name(). setText fires the text watchers, which set the name and
        // nickname flags, and setImageAlreadyTook sets isImageCorrect, so the save button can turn
        // green without a new picture.
        if ( mParent != null) {
            mAvatarFragment.setAvatarImageFromCache(mParent);
            String user_name = mParent.getUserSettings().getUser_name();
            String name = (user_name.isEmpty()) ? mParent.name() : user_name;
            mNameText.setText(name);
            mNicknameText.setText(mParent.getNickname());
            setImageAlreadyTook();
        }

    }

    /** Called when a menu item in the action bar is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button goes through onBackPressed so it also drops the
                // temporary avatar and plays the slide-out.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        //Remove picture
        PKTImageCache.getInstance().releaseTempNoUserAvatar();

        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    /**
     * This method is called when the sending activity has finished, with the
     * result it supplied.
     *
     * @param requestCode
     *            The request code originally supplied to startActivity()
     * @param resultCode
     *            The result code returned by the child activity
     * @param data
     *            The result data returned by the child activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored and leave the form unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                // The gallery URI is passed as intent data to the capture activity, whose result
                // returns under TAKEN_PICTURE; a failure to start it is only logged.
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    try {
                        Intent newIntent = new Intent(this, PKTAvatarImageCaptureActivity.class);
                        newIntent.setData(selectedImageUri);
                        startActivityForResult(newIntent, TAKEN_PICTURE);
                        overridePendingTransition(R.animator.slide_in, R.animator.stay);
                    } catch (Exception e) {
                        Log.e(LOG_TAG,
                                "Error retrieving picture from gallery. Error: "
                                        + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == TAKEN_PICTURE) {
                // The picture arrives through PKTImageCache, not through the result intent; if it
                // is null, only an error is logged and the form stays as it was.
                mBitmap = PKTImageCache.getInstance().getTempNoUserAvatar();
                if (mBitmap != null) {
                    mAvatarFragment.setAvatarImage(mBitmap);
                    setImageAlreadyTook();
                } else {
                    Log.e(LOG_TAG, "Error decoding the bitmap file.");
                }
            }
        }
    }

    private void changeBtnState () {
        // Green needs a non-empty name, a non-empty nickname and a picture, either newly picked or
        // already present; otherwise the grey style is restored only when the button was green.
        if (isNameCorrect && isNickameCorrect && (mBitmap != null || isImageCorrect)) {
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
     * Once a picture exists, the avatar itself becomes the tap target for changing it and the add
     * button is hidden; isImageCorrect then satisfies the picture check.
     */
    private void setImageAlreadyTook () {
        mAvatarFragmentView.setVisibility(View.VISIBLE);
        mAvatarFragmentView.setEnabled(true);
        mAddBtn.setVisibility(View.INVISIBLE);
        mAddBtn.setEnabled(false);
        isImageCorrect = true;
        changeBtnState();
    }

    /**
     * OnClickListener implementation to the alert dialog shown by the add
     * button and the avatar view.
     *
     * If TAKE PICTURE was selected, the {@link PKTAvatarImageCaptureActivity}
     * will be called waiting for a Bitmap result, SELECT IMAGE will be called
     * a Gallery android picker loading it from a gallery.
     */
    private DialogInterface.OnClickListener decisionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            // The choice is matched by comparing the option's text, not by its index; anything
            // else is treated as the gallery option.
            if (mPictureOptions[item].equalsIgnoreCase(getString(R.string.PKT_ALERT_TAKE_PIC))) { // Take Picture
                Intent newIntent = new Intent(getApplicationContext(), PKTAvatarImageCaptureActivity.class);
                startActivityForResult(newIntent, TAKEN_PICTURE);
            } else { // Choose from Gallery
                Intent pictureIntent = new Intent();
                pictureIntent.setType("image/*");
                pictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(pictureIntent, "Select Picture"), SELECT_PICTURE);
            }
            // The same slide-in transition is applied after either launch.
            overridePendingTransition(R.animator.slide_in, R.animator.stay);
        }
   };

    /**
     * The dialog cannot be cancelled, so it stays up until the success callback or handlerError
     * dismisses it.
     */
    private void logIntoChatAndClose(final String name, final String nickname) {
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.show();

        try {
            PKTChatManager.getInstance().fullSignup(name, new PKTChatManager.FullSignUpCallback() {

                @Override
                public void onSignUpSuccess(User user) {
                    Log.i(LOG_TAG, "Logged into ChatManager sucessfully: " + user
                            .userId());
                    try {
                        final String email = mKiwiManager.getKiwiEmail();
                        if (mBitmap == null) {
                            // With no newly picked picture (a prefilled parent), the image
                            // currently shown by the avatar fragment is uploaded instead.
                            mBitmap = mAvatarFragment.getBitmapFromAvatar();
                        }
                        // The upload yields a remote and a local URL; the remote one is sent in
                        // updateUser and both are stored on the returned user.
                        final PKTContactManager.AvatarUrls avatarUrls = PKTContactManager.getInstance().uploadAvatarImage(mBitmap, user.userId());
                        PKTContactManager.getInstance().updateUser(user.userId(), name, nickname, email, avatarUrls.getRemoteURL(), null, new PKTContactManager.UpdateUserCallback() {
                            @Override
                            public void success(PKTUser user) {
                                // The avatar URLs and nickname are set on the returned user before
                                // it becomes the parent that
                                // PKTSignupSetupProfileActivity.onResume reads.
                                user.setLocalAvatarImageURL(avatarUrls.getLocalURL());
                                user.setRemoteAvatarImageURL(avatarUrls.getRemoteURL());
                                user.setNickname(nickname);

                                mFamilyHodler.setParent(user);
                                // When addUrlDataToCache returns false, a key is registered for
                                // the remote URL and the avatar is loaded from it through Picasso.
                                if (!PKTPicassoHelper.addUrlDataToCache(PKTSignupUserProfileActivity.this, avatarUrls.getRemoteURL(), avatarUrls.getLocalURL())) {
                                    PKTPicassoHelper.addCryptoKey(avatarUrls.getRemoteURL(), user.id());
                                    PKTPicassoHelper.getPicassoAvatar(PKTSignupUserProfileActivity.this).load(avatarUrls.getRemoteURL());
                                }
                                // The progress dialog is dismissed and the screen finished here on
                                // success; failure paths dismiss it through handlerError.
                                mProgress.dismiss();
                                finish();
                                overridePendingTransition(R.animator.stay, R.animator.slide_out);
                            }

                            @Override
                            public void failed(Exception e) {
                                // Failures are posted to handlerError, whose dismiss and toast
                                // then run on that Handler's looper thread rather than on the
                                // thread reporting the failure.
                                Message m = handlerError.obtainMessage();
                                handlerError.sendMessage(m);
                                Log.e(LOG_TAG, "Error trying to upload avatar to Quiver: " + e.getMessage());
                            }
                        });
                    } catch (Exception e) {
                        Message m = handlerError.obtainMessage();
                        handlerError.sendMessage(m);
                        Log.e(LOG_TAG, "Error trying to upload Avatar: " + e.getMessage());
                    }
                }

                @Override
                public void onSignUpFailed(FullSignUpPhase failedPhase,
                                           PotsdamError potsdamError) {
                    Message m = handlerError.obtainMessage();
                    handlerError.sendMessage(m);
                    Log.e(LOG_TAG, "Log into ChatManager failed: " + potsdamError
                            .getErrorMessage());
                }
            });
        } catch (Exception e) {
            Message m = handlerError.obtainMessage();
            handlerError.sendMessage(m);
            Log.e(LOG_TAG, "Internal error during chat sigin process: " + e.getMessage());
        }
    }

    /**
     * Validates the name, nickname and picture inserted by the user, showing
     * an error for the first invalid one. When all are valid, signs up the
     * parent and closes the screen.
     *
     * @param v
     *            The {@link View} used as parameter (its unused).
     */
    public void saveBtnClicked(View v) {
        // Fields are checked in order and only the first empty one gets an error and an analytics
        // entry; e.g. with both name and nickname empty, only the name error is shown.
        final String name = mNameText.getText().toString();
        final String nickname = mNicknameText.getText().toString();

        if (name.isEmpty()) {
            mNameTextWrapper.setErrorEnabled(true);
            PKTAnalyticsManager.getInstance().addWrongToType(PKTAnalyticsManager.WrongType.WrongTypeName);
            mNameTextWrapper.setError(getString(R.string.PKT_SIGNUP_NAME_INVALID_ERROR));
        } else {
            mNameTextWrapper.setErrorEnabled(false);
            if (nickname.isEmpty()) {
                PKTAnalyticsManager.getInstance().addWrongToType(PKTAnalyticsManager.WrongType.WrongTypeNickname);
                mNickameTextWrapper.setErrorEnabled(true);
                mNickameTextWrapper.setError(getString(R.string.PKT_SIGNUP_NICKNAME_INVALID_ERROR));
            } else {
                mNickameTextWrapper.setErrorEnabled(false);
                // A picture is present if one was picked here (mBitmap) or the parent already had
                // one (isImageCorrect).
                if ((mBitmap == null) && !isImageCorrect) {
                    PKTAnalyticsManager.getInstance().addWrongToType(PKTAnalyticsManager.WrongType.WrongTypeAvatar);
                    Toast.makeText(this, getString(R.string.PKT_SIGNUP_PICTURE_INVALID_ERROR), Toast.LENGTH_SHORT).show();
                } else {
                    logIntoChatAndClose(name, nickname);
                }
            }
        }
    }

    /**
     * Created with the activity and bound to that thread's looper; the message content is ignored,
     * and every failure leads to the same dismiss and connection-error toast.
     */
    private final Handler handlerError = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgress.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.could_not_connect_to_the_chat_server), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public String screenName() {
        return "Update Parent";
    }
}
