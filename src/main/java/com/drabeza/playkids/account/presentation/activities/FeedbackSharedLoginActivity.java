/*
 * Shows a card confirming an account shared from another login, built from a UserAccount passed in
 * the launching Intent. onCreate reads that account first and closes the screen at once if it is
 * absent, so the view setup that follows can assume it is present. configViews pulls the
 * background, logo and button colour from the SDK theme and fills the email and subscription text
 * from the account. The close and continue buttons both just finish the activity.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.util.UiUtil;

public class FeedbackSharedLoginActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller must put a serializable UserAccount; a missing or
     * null value makes onCreate finish the screen.
     */
    public static String USER_ACCOUNT_EXTRA = "USER_ACCOUNT_EXTRA";

    private UserAccount mUserAccount;

    private RelativeLayout mRelativeLayoutFeedbackContainer;
    private ImageView mImageViewLogo;
    private ImageButton mButtonClose;
    private Button mButtonContinue;
    private TextView mTextViewEmail;
    private TextView mTextViewSubscriptionType;
    private TextView mTextViewFeedbackCardExplanation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_shared_login);

        // The extra must be present before any view is found or configured, because configViews
        // dereferences mUserAccount without its own null check.
        mUserAccount = (UserAccount) getIntent().getSerializableExtra(USER_ACCOUNT_EXTRA);
        if (mUserAccount == null) {
            // Returning straight after finish() skips view setup, the status bar colour and the
            // open event for an empty launch.
            finish();
            return;
        }

        findViews();
        configViews();
        configListeners();

        setStatusBarColor(ContextCompat.getColor(this, R.color.black_50));

        logOpenEvent();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logDismissEvent();
    }

    private void findViews() {
        mRelativeLayoutFeedbackContainer = (RelativeLayout) findViewById(R.id.relativeLayout_feedback_container);
        mImageViewLogo = (ImageView) findViewById(R.id.imageView_logo);
        mButtonClose = (ImageButton) findViewById(R.id.button_close);
        mButtonContinue = (Button) findViewById(R.id.button_continue);
        mTextViewEmail = (TextView) findViewById(R.id.textView_user_email);
        mTextViewSubscriptionType = (TextView) findViewById(R.id.textView_subscription_type);
        mTextViewFeedbackCardExplanation = (TextView) findViewById(R.id.textView_feedback_card_explanation);
    }

    private void configViews() {
        String backgroundFilenameOrUrl = null;

        // The background matches the orientation at creation time, so a landscape start uses the
        // theme's landscape image and a portrait start the portrait one.
        if (isLandscape()) {
            backgroundFilenameOrUrl = PlaykidsAccountSDK.getTheme().getCreative().getBackground().getLandscape();
        } else {
            backgroundFilenameOrUrl = PlaykidsAccountSDK.getTheme().getCreative().getBackground().getPortrait();
        }
        // A null or empty theme value leaves the container's layout background untouched, as does
        // a file that yields no drawable.
        if (!TextUtils.isEmpty(backgroundFilenameOrUrl)) {
            Drawable background = UiUtil.getLocalDrawable(backgroundFilenameOrUrl, PlaykidsAccountSDK
                    .getApplicationContext());
            if (background != null) {
                // setBackground exists only from API 16 (Jelly Bean), so older devices fall back
                // to setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mRelativeLayoutFeedbackContainer.setBackground(background);
                } else {
                    mRelativeLayoutFeedbackContainer.setBackgroundDrawable(background);
                }
            }
        }

        String logoFilenameOrUrl = PlaykidsAccountSDK.getTheme().getCreative().getLogoImage();
        if (!TextUtils.isEmpty(logoFilenameOrUrl)) {
            Drawable logo = UiUtil.getLocalDrawable(logoFilenameOrUrl, PlaykidsAccountSDK.getApplicationContext());
            // The drawable is not null-checked here; if loading fails, setImageDrawable(null)
            // leaves the logo view empty.
            mImageViewLogo.setImageDrawable(logo);
        }

        UiUtil.configViewSelector(mButtonContinue, PlaykidsAccountSDK.getTheme().getCreative().getJourneyButton()
                .getColor());

        mTextViewEmail.setText(mUserAccount.getEmail());

        // One isSubscribed flag picks both texts, so the label and the explanation always agree: a
        // subscribed account gets the two premium strings, any other account the two non-premium
        // ones.
        mTextViewSubscriptionType.setText((mUserAccount.isSubscribed()) ? getString(R.string.FEEDBACK_PREMIUM)
                                                                        : getString(R.string.FEEDBACK_NOT_PREMIUM));

        // The explanation string is parsed as HTML, so markup in that resource is rendered as
        // styled text.
        mTextViewFeedbackCardExplanation.setText(Html.fromHtml((mUserAccount.isSubscribed()) ?
                                                               getString(R.string.FEEDBACK_EXPLANATION_PREMIUM) :
                                                               getString(R.string.FEEDBACK_EXPLANATION_NOT_PREMIUM)));
    }

    private void configListeners() {
        // Both buttons only finish the activity; neither goes through onBackPressed, so they do
        // not reach the dismiss hook that the back key calls.
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            FeedbackSharedLoginActivity.this.finish();
            }
        });
        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            FeedbackSharedLoginActivity.this.finish();
            }
        });
    }

    private void logOpenEvent() {
    }

    private void logDismissEvent() {
    }

    private void logSuccessEvent() {
    }
}
