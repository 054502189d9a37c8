/*
 * Signup screen that shows the parent's avatar and, once a parent has been saved in the shared
 * PKTFamilyDataHolder, reveals the Done and Add-child actions. onCreate hides those controls and
 * makes a tap on the avatar open PKTSignupUserProfileActivity. onResume reads the holder's parent
 * each time the screen returns, so a parent saved there fills in the welcome text, nickname,
 * avatar and check bullet here. From that point, profileDone clears the family data and moves to
 * the contact list, while addChildBtnClicked opens family creation; both finish this activity.
 */
package com.drabeza.playkids.talk.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTAvatarPlaceholderFragment;
import com.drabeza.playkids.talk.activities.common.PKTAvatarSignFragment;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

/**
 * {@link PKTBaseActivity} used during the Sign Up in order to create the
 * Parent/Supervisor user. If he/(she) has specified already the Family, the
 * app will show the resume.
 *
 */
public class PKTSignupSetupProfileActivity extends PKTBaseActivity {
    /**
     * Avatar fragment that is tapped to edit the parent profile; its notification bullet starts as
     * "add" and becomes "check" once a parent exists.
     */
    private PKTAvatarPlaceholderFragment mAvatarFragment;
    private PKTAvatarSignFragment mAvatarSignFragment;
    private Button mDoneBtn;
    private Button mAddChildBtn;
    private TextView mTextInfo;
    private View mLine;
    private ImageView mSuccessImg;

    /**
     * Called when an activity is being created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_signup_setup_profile);

        // No navigation buttons are shown, so leaving this screen goes through the Done or
        // Add-child actions or the system back button.
        configureToolbar(getString(R.string.title_activity_pkt_signup_setup_profile),PKTLayoutUtils.NavigationButtons.None,R.id.pkt_signup_setup_profile_header,R.id.pkt_signup_setup_profile_elevation_header);
        mTextInfo = (TextView) findViewById(R.id.pkt_signup_setup_profile_info_text);
        mTextInfo.setText(R.string.PKT_SIGNUP_UPDATE_SUPERVISOR_SUBTITLE);

        mAvatarFragment = (PKTAvatarPlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.pkt_signup_setup_profile_avatar);
        // getView returns null when the fragment has no view, so the touch listener is attached
        // only when one exists.
        View fragmentView = mAvatarFragment.getView();

        if (fragmentView != null) {
            // A tap opens the profile once, on its first MotionEvent. Returning false leaves the
            // event unconsumed, so the view's own touch handling still runs.
            fragmentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
                    PKTAnalyticsManager.getInstance().logEnteredUpdateParent();
                    Intent signupProfileIntent = new Intent(
                            PKTSignupSetupProfileActivity.this, PKTSignupUserProfileActivity.class);
                    startActivity(signupProfileIntent);
                    return false;
                }
            });
        }

        // Starts with the "add" bullet; onResume swaps it for the "check" bullet after a parent is
        // saved.
        mAvatarFragment.setNotificationImage(R.drawable.home_contacts_bullet_profile_add);
        mAvatarSignFragment = (PKTAvatarSignFragment) getSupportFragmentManager().findFragmentById(R.id.pkt_signup_setup_profile_avatar_sign);

        mDoneBtn = (Button) findViewById(R.id.pkt_signup_setup_profile_button_done);
        // Done, Add-child, the separator line and the success image stay hidden and disabled until
        // onResume finds a parent, so signup cannot be finished before the parent profile is
        // created.
        mDoneBtn.setVisibility(View.INVISIBLE);
        mDoneBtn.setEnabled(false);

        mAddChildBtn = (Button) findViewById(R.id.pkt_signup_setup_profile_button_add);
        mAddChildBtn.setVisibility(View.INVISIBLE);
        mAddChildBtn.setEnabled(false);
        mAddChildBtn.setTypeface(PKTLayoutUtils.getTitleFont());
        mLine = findViewById(R.id.pkt_signup_setup_profile_line);
        mLine.setVisibility(View.INVISIBLE);

        mSuccessImg = (ImageView) findViewById(R.id.pkt_signup_setup_profile_success_image);
        mSuccessImg.setVisibility(View.INVISIBLE);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume: the profile screen stores the new parent in the holder and then
        // finishes, so coming back here shows it; with no parent, the controls keep their state
        // from onCreate.
        PKTUser parent = PKTFamilyDataHolder.getInstance().getParent();
        if (parent != null) {
            mDoneBtn.setVisibility(View.VISIBLE);
            mDoneBtn.setEnabled(true);
            mAddChildBtn.setVisibility(View.VISIBLE);
            mAddChildBtn.setEnabled(true);
            mLine.setVisibility(View.VISIBLE);
            mSuccessImg.setVisibility(View.VISIBLE);

            String nickname = parent.getNickname();
            // The parent's nickname is substituted into the welcome format string.
            String welcomeText = getString(R.string.PKT_HOME_WELCOME, nickname);
            mTextInfo.setText(welcomeText);

            mAvatarSignFragment.setIdentifierName(nickname);
            mAvatarSignFragment.setIdentifierTextColor(R.color.sun_yellow);

            mAvatarFragment.setAvatarImageFromCache(parent);
            mAvatarFragment.setNotificationImage(R.drawable.home_contacts_bullet_profile_check);
            PKTAnalyticsManager.getInstance().logEnteredSetupProfileAsEmpty(false);
        }
    }

    /**
     * Logs the sign up as finished in the short flow and calls the {@link #goToChat()} method.
     * @param view
     */
    public void profileDone(View view) {
        // Finishing from this screen is logged as the short flow with zero child profiles.
        PKTAnalyticsManager.getInstance().logFinishedSignUpWithChildProfiles(0, false, PKTAnalyticsManager.FlowType.ShortFlowType);
        goToChat();
    }

    /**
     * If the button "Add more Children" has been clicked on, calls the PKTSignupCreateFamilyActivity.
     * @param view
     */
    public void addChildBtnClicked(View view) {
        PKTAnalyticsManager.getInstance().logEnteredAddChildren();
        Intent addIntent = new Intent(this, PKTSignupCreateFamilyActivity.class);
        startActivity(addIntent);
        // This screen is finished so it does not stay on the back stack; the transition slides the
        // family screen in over it.
        finish();
        overridePendingTransition(R.animator.slide_in, R.animator.stay);
    }

    /**
     * @return the screen name.
     */
    @Override
    public String screenName() {
        return "Sign up | Setup Profile";
    }

    /**
     * This method go to the Chat {@link PKTBaseActivity}.
     * The user will be thrown into ContactList screen and the
     * {@link PKTFamilyDataHolder#clearData()} is called.
     */
    private void goToChat() {
        // The screen name is logged before the shared family data is cleared; the contact list is
        // then started and this activity finished with a slide-out.
        PKTAnalyticsManager.getInstance().logEnteredEmptyHomeFromLastScreen(this.screenName());
        PKTFamilyDataHolder.getInstance().clearData();
        Intent contactListIntent = new Intent(this, PKTContactListActivity.class);
        startActivity(contactListIntent);
        finish();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }
}
