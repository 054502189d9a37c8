/*
 * Lets the user create a child profile or edit an existing one, made of a nickname and an avatar
 * picture. onCreate wires the views, then looks up a child from the index passed in the intent; if
 * one is found, it prefills the name and cached avatar and switches to edit mode. A shared dialog
 * offers camera or gallery. A gallery pick is forwarded to the capture screen, and after an OK
 * capture the bitmap is read from the image cache's temporary no-user slot. changeBtnState
 * restyles the create button from isNameCorrect and mBitmap, and createBtnClicked validates both
 * before saving and finishing with RESULT_OK.
 */
package com.drabeza.playkids.talk.activities.kidsprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.avatarimagecapture.PKTAvatarImageCaptureActivity;
import com.drabeza.playkids.talk.activities.common.PKTAvatarPlaceholderFragment;
import com.drabeza.playkids.talk.activities.common.PKTBaseEditTextCtrlActivity;
import com.drabeza.playkids.talk.helper.PKTImageCache;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTKidsProfileActivity extends PKTBaseEditTextCtrlActivity {

    private final static String LOG_TAG = PKTKidsProfileActivity.class.getSimpleName();

    /**
     * Intent extra holding the index handed to getChildByIndex; when it is absent, -1 is used.
     */
    public final static String CHILD_INDEX_EXTRA = "child_index";

    /**
     * Request codes told apart in onActivityResult; TAKEN_PICTURE covers both a direct capture and
     * a gallery image forwarded to the capture screen.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int TAKEN_PICTURE = 2;

    private Button mCreateBtn;
    private Button mAddBtn;
    private EditText mNameText;
    private TextInputLayout mNameTextWrapper;
    private View mAvatarFragmentView;
    private PKTAvatarPlaceholderFragment mAvatarFragment;
    /**
     * Dialog labels; decisionListener matches the clicked label's text against the take-picture
     * string, so the two strings must differ.
     */
    private String[] mPictureOptions;

    /**
     * Create button padding read once in onCreate and reapplied after each background change,
     * because setBackgroundResource can replace the padding with the drawable's own.
     */
    private int mBtnPaddingL, mBtnPaddingR, mBtnPaddingT, mBtnPaddingB;

    private PKTUser mChild;
    private PKTFamilyDataHolder mfamilyHolder;
    /**
     * True only when the intent index resolved to an existing child; createBtnClicked then updates
     * that child instead of adding one.
     */
    private boolean isToEdit = false;
    /**
     * Records whether the "on" style is applied, so changeBtnState restores the "off" style only
     * on an on-to-off transition.
     */
    private boolean isButtonGreen = false;
    private boolean isNameCorrect = false;

    /**
     * Current avatar; null means no picture yet, which keeps the button off and makes
     * createBtnClicked show a toast.
     */
    private Bitmap mBitmap;
    private PKTImageCache mImageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_kids_profile);
        configureToolbar(getString(R.string.title_activity_pkt_kids_profile), PKTLayoutUtils.NavigationButtons.Close, R.id.pkt_kids_profile_header, R.id.pkt_kids_profile_elevation_header);

        mPictureOptions = new String[] {
                getString(R.string.PKT_ALERT_TAKE_PIC),
                getString(R.string.PKT_ALERT_CHOOSE_GALLERY)
        };

        mAddBtn = (Button) findViewById(R.id.add_child_profile_add_btn);
        mCreateBtn = (Button) findViewById(R.id.pkt_kids_profile_create_button);
        mNameText = (EditText) findViewById(R.id.pkt_kids_profile_name);
        mNameTextWrapper = (TextInputLayout) findViewById(R.id.pkt_kids_profile_name_wrapper);
        mfamilyHolder = PKTFamilyDataHolder.getInstance();

        // Get image cache
        mImageCache = PKTImageCache.getInstance();

        // Tint EditText underline with hint color until user enters a nickname
        final Drawable nameTextBkg = mNameText.getBackground();
        // The drawable is held in a final local so the text watcher below can retint the same
        // underline.
        nameTextBkg.setColorFilter(ContextCompat.getColor(PKTKidsProfileActivity.this, R.color.edit_text_hint),
                PorterDuff.Mode.SRC_ATOP);

        /** Update button state each time user enters a character or erases one **/
        mNameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Change underline color based on whether string is empty or not
                if (s.length() > 0) {
                    nameTextBkg.setColorFilter(
                            ContextCompat.getColor(PKTKidsProfileActivity.this, R.color.edit_text_correct),
                            PorterDuff.Mode.SRC_ATOP);

                    // Typing clears any error shown by a previous empty submit; erasing back to
                    // empty does not re-show it.
                    isNameCorrect = true;
                    mNameTextWrapper.setErrorEnabled(false);
                } else {
                    nameTextBkg.setColorFilter(
                            ContextCompat.getColor(PKTKidsProfileActivity.this, R.color.edit_text_hint),
                            PorterDuff.Mode.SRC_ATOP);

                    isNameCorrect = false;
                }

                // Runs on every keystroke, so the button style follows the name immediately, e.g.
                // deleting the last character of "Ana" with a picture set turns the button off.
                changeBtnState();
            }
        });

        /** Trigger the create button handler when user presses Enter or Done **/
        mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Fires on a hardware Enter key (event non-null) or the IME Done action; returning
                // false leaves the default editor handling in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {

                    createBtnClicked(null);
                }
                return false;
            }
        });

        // The avatar view starts hidden and disabled while the add button is shown;
        // setImageAlreadyTook swaps them once a picture exists.
        mAvatarFragment = (PKTAvatarPlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.pkt_kids_profile_avatar);

        mAvatarFragmentView = mAvatarFragment.getView();
        if (mAvatarFragmentView != null) {
            mAvatarFragmentView.setVisibility(View.INVISIBLE);
            mAvatarFragmentView.setEnabled(false);
        }

        // If no child is found for the index, the screen stays in create mode with an empty name.
        int child_index = getIntent().getIntExtra(CHILD_INDEX_EXTRA, -1);
        mChild = mfamilyHolder.getChildByIndex(child_index);

        if (mChild != null) {
            mNameText.setText(mChild.getNickname());
            // The avatar is looked up by child id; setImageAlreadyTook runs even when this is
            // null, so the avatar view is shown and the button stays off until a picture is set.
            mBitmap = mImageCache.getUserAvatar(mChild.id());
            if (mBitmap != null) {
                mAvatarFragment.setAvatarImage(mBitmap);
            }
            setImageAlreadyTook();
            isToEdit = true;
        }

        // Set font for create button
        mCreateBtn.setTypeface(PKTLayoutUtils.getTitleFont());

        mBtnPaddingL = mCreateBtn.getPaddingLeft();
        mBtnPaddingR = mCreateBtn.getPaddingRight();
        mBtnPaddingT = mCreateBtn.getPaddingTop();
        mBtnPaddingB = mCreateBtn.getPaddingBottom();

        // Set up touch listener for non-text entry views to hide keyboard
        setupUI(findViewById(R.id.add_child_profile_root));

        // Set alert dialog with right strings for its options and right listener for its buttons
        AlertDialog dialog = new AlertDialog.Builder(PKTKidsProfileActivity.this)
                .setItems(mPictureOptions, decisionListener)
                .create();
        // One dialog instance serves both the add button and the avatar view, so tapping an
        // existing avatar re-opens the same choice.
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
    }

    /**
     * Listener for the AlertDialog with its options to add a new photo
     */
    public DialogInterface.OnClickListener decisionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Choosing by label text means index 0 (take picture) opens the capture screen, and
            // any other option falls to the gallery branch.
            if (mPictureOptions[which].equalsIgnoreCase(getString(R.string.PKT_ALERT_TAKE_PIC))) {
                Intent intent = new Intent(getApplicationContext(), PKTAvatarImageCaptureActivity.class);
                startActivityForResult(intent, TAKEN_PICTURE);
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The gallery result comes back under SELECT_PICTURE and is then routed through
                // the capture screen, not used directly.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }
        }
    };

    @Override
    public String screenName() {
        // The same name is reported whether the screen is creating or updating a child.
        return "Update Child";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up is routed through onBackPressed so the slide-out transition applies; any other
        // item goes to the superclass.
        boolean isHandled = false;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                isHandled = true;
                break;
        }

        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so it overrides the default exit animation of the finishing activity.
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    /**
     * Show the avatar view in place of the add button once a photo is set
     */
    private void setImageAlreadyTook() {
        // Change view to display image
        mAvatarFragmentView.setVisibility(View.VISIBLE);
        mAvatarFragmentView.setEnabled(true);
        mAddBtn.setVisibility(View.INVISIBLE);
        mAddBtn.setEnabled(false);

        // Update button state
        changeBtnState();
    }

    /**
     * Example: name "Leo" with mBitmap set applies the on style; clearing the name with
     * isButtonGreen true restores the grapefruit off style; with both already off nothing is
     * redone.
     */
    private void changeBtnState() {
        // Change button to show valid state if name is filled and a picture is set, invalid if otherwise
        if (isNameCorrect && mBitmap != null) {
            mCreateBtn.setBackgroundResource(R.drawable.action_on_button);
            mCreateBtn.setTextColor(Color.WHITE);
            mCreateBtn.setPadding(mBtnPaddingL, mBtnPaddingT, mBtnPaddingR, mBtnPaddingB);
            isButtonGreen = true;
        } else if (isButtonGreen){
            mCreateBtn.setBackgroundResource(R.drawable.action_button);
            mCreateBtn.setTextColor(ContextCompat.getColor(PKTKidsProfileActivity.this,
                    R.color.grapefruit));
            mCreateBtn.setPadding(mBtnPaddingL, mBtnPaddingT, mBtnPaddingR, mBtnPaddingB);
            isButtonGreen = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so any previous mBitmap and view state remain.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                //the selected photo's URI
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    try {
                        Intent intent = new Intent(PKTKidsProfileActivity.this,
                                PKTAvatarImageCaptureActivity.class);
                        intent.setData(selectedImageUri);
                        // The chosen URI becomes the capture intent's data, and its OK result
                        // lands in the TAKEN_PICTURE branch below.
                        startActivityForResult(intent, TAKEN_PICTURE);
                        overridePendingTransition(R.animator.slide_in, R.animator.stay);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error retrieving picture from gallery. Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == TAKEN_PICTURE) {
                // The bitmap is read from the cache's temporary slot; if it is null, the view and
                // button are left unchanged.
                mBitmap = mImageCache.getTempNoUserAvatar();
                if (mBitmap != null) {
                    mAvatarFragment.setAvatarImage(mBitmap);
                    setImageAlreadyTook();
                }
            }
        }
    }

    public void createBtnClicked(View view) {
        String nickname = mNameText.getText().toString();
        // Only emptiness is checked, so a name of spaces passes.
        if (nickname.isEmpty()) {
            mNameTextWrapper.setErrorEnabled(true);
            mNameTextWrapper.setError(getString(R.string.PKT_SIGNUP_NAME_INVALID_ERROR));
        } else {
            // Remove all error messages
            mNameTextWrapper.setErrorEnabled(false);

            // A name without a picture shows a toast and keeps the activity open.
            if (mBitmap == null) {
                Toast.makeText(PKTKidsProfileActivity.this,
                        getString(R.string.PKT_SIGNUP_PICTURE_INVALID_ERROR), Toast.LENGTH_SHORT)
                        .show();
            } else {

                // Edit path: the existing user object gets the new nickname, the bitmap is cached
                // under the child's id, and the temporary slot is released.
                if (isToEdit) {
                    // Update registry
                    mChild.setNickname(mNameText.getText().toString());

                    // Update cache
                    mImageCache.insertAvatarCache(mChild.id(), mBitmap);
                    mImageCache.releaseTempNoUserAvatar();
                } else {
                    // Create new child and add it to the list...
                    String id = java.util.UUID.randomUUID().toString();
                    mChild = new PKTUser(id, null, null , null, nickname);
                    mfamilyHolder.addChild(mChild);

                    // Child has no real id yet, so hold this bitmap temporarily
                    // until it can be associated with the child
                    mImageCache.holdTempBitmapWithNoUser(mBitmap);
                }

                // RESULT_OK is set only here, after both checks pass; back navigation finishes
                // without setting it.
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.animator.stay, R.animator.slide_out);
            }
        }
    }
}
