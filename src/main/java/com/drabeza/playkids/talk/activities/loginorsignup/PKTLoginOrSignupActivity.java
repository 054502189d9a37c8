/*
 * Shows the welcome screen: at startup it checks whether a saved session lets the user skip
 * straight to the contact list or to profile setup, and otherwise shows an intro pager with login
 * and create-account buttons. onCreate calls isUserAlreadyLoggedIn, which clears local chat and
 * preference state when the account SDK has no token and starts a callback-based token sign-in. On
 * the intro path, the inner animation class moves the logo from a zoomed, lowered position up to
 * the top while the pager and buttons fade in. setIsFirstLoad keeps paging and both buttons
 * disabled until that intro ends. loginBtnClicked and createBtnClicked start child screens with
 * request codes 1 and 2, and onActivityResult sends their OK results onward and finishes this
 * screen.
 */
package com.drabeza.playkids.talk.activities.loginorsignup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.drabeza.kiwi.sdk.api.model.account.FetchAccountResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResultStatus;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.SignInWithTokenSuccessStatus;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.util.AppUtil;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.activities.login.PKTLoginActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupCreateAccountActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupSetupProfileActivity;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTNamedScreen;
import com.drabeza.playkids.talk.custom.PlaykidsWorldDialog;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTContactManager;
import com.drabeza.playkids.talk.utils.ComplexPreferences;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTLoginOrSignupActivity extends AppCompatActivity implements PKTNamedScreen{

    /**
     * Built with the background image, the animation object and the radio group, and also
     * registered as the pager's page-change listener between onStart and onStop.
     */
    private PKTLoginOrSignupViewPagerAdapter mPagerAdapter;
    private PKTLoginOrSignupViewPager mViewPager;

    private Button mCreateBtn, mLoginBtn;
    private LinearLayout mBtnLayout, mLinearLayoutMoreApps;
    private ImageView mBackgroundImageView;

    /**
     * Window size in pixels, read in onCreate before mAnim is built, because the animation
     * constructor uses mWindowHeight to place the logo.
     */
    public int mWindowHeight, mWindowWidth;

    /**
     * Logo scale after the intro ends and whenever the logo returns to the top, compared with
     * SCALE_VALUE_ZOOM at start and in the middle.
     */
    public final float SCALE_VALUE_FINAL = (float) .85;
    public final float PERCENTAGE_OF_SCREEN = (float) .35; // 0 at top of the screen, 1.0 at the bottom
    public final int LAST_PAGE_ANIM_DURATION = 200;
    public final float SCALE_VALUE_ZOOM = (float) 1.5;
    /**
     * Used both as the intro duration and as its start delay, so the logo starts moving after 800
     * ms and the fade-in starts at 1600 ms.
     */
    public final int INTRO_ANIM_DURATION = 800;
    public final float ORIGINAL_Y_POSITION = (float) 0.0;
    public final float ALPHA_VALUE = (float) 1.0;
    public final float BOUNCE_SCALE_VALUE = (float) 1.9;

    private final String LOG_TAG = PKTLoginOrSignupActivity.class.getSimpleName();

    /**
     * Values of LOGIN_RESULT_TYPE_EXTRA read for request code 1; a result without the extra counts
     * as failure.
     */
    public static final int LOGIN_RESULT_FAILURE = 0;
    public static final int LOGIN_RESULT_SUCCESS = 1;
    public static final String LOGIN_RESULT_TYPE_EXTRA = "result_type";

    private final int LOGGED_IN = 1;
    private final int SIGNED_UP = 2;

    /**
     * Stays true until the intro animation ends; while true, onResume replays the intro and paging
     * and buttons stay disabled.
     */
    private boolean mIsFirstLoad = true;

    private PKTLoginOrSignupAnimation mAnim;

    private KiwiManager mKiwiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PKTAnalyticsManager.getInstance().tagScreen(this);

        setContentView(R.layout.activity_pkt_login_or_signup);

        // Any exception from chat initialization is discarded so the welcome screen still opens.
        try {
            PKTChatManager.getInstance().initPotsdamChatManager();
        } catch(Exception ignored){

        }

        // Must be initialized before isUserAlreadyLoggedIn, which reads the Kiwi session token and
        // email.
        mKiwiManager = KiwiManager.getInstance();
        mKiwiManager.initialize(this);

        // Used for analytics
        Uri data = getIntent().getData();
        if (data != null) {
            // The "from" query value is recorded as is; an empty or missing value is recorded as
            // "none", and an intent with no URI at all as "organic".
            String firstLaunchTag = data.getQueryParameter("from");
            PKTAnalyticsManager.getInstance().setValue(TextUtils.isEmpty(firstLaunchTag) ? "none" : firstLaunchTag, 1);
        } else {
            PKTAnalyticsManager.getInstance().setValue("organic", 1);
        }

        // If user is already logged in skip the welcome screen
        if(isUserAlreadyLoggedIn()) {
            // With a supervisor user the app goes to the contact list, uploading pending avatars
            // only when a network is reported; without one it goes to profile setup.
            if (PKTChatManager.getInstance().getSupervisorLoggedUser() != null) {
                if (isNetworkConnected()) {
                    PKTContactManager.getInstance().uploadPendingAvatars();
                }

                startActivity(new Intent(this, PKTContactListActivity.class));
            } else {
                startActivity(new Intent(this, PKTSignupSetupProfileActivity.class));

                PKTAnalyticsManager.getInstance().logEnteredSetupProfileAsEmpty(true);

                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }

            // Finishing inside onCreate keeps onStart and onResume from running, which matters
            // because the views and mAnim they use are only set in the else branch.
            finish();
        } else {
            mLinearLayoutMoreApps = (LinearLayout) findViewById(R.id.linearLayout_more_apps);
            mViewPager = (PKTLoginOrSignupViewPager) findViewById(R.id.login_or_signup_view_pager);
            mCreateBtn = (Button) findViewById(R.id.login_or_signup_create_btn);
            mLoginBtn = (Button) findViewById(R.id.login_or_signup_login_btn);
            mBtnLayout = (LinearLayout) findViewById(R.id.login_or_signup_btns_layout);
            mBackgroundImageView = (ImageView) findViewById(R.id.login_or_signup_background);

            // Must come after the views are looked up, since it disables paging and both buttons.
            setIsFirstLoad(true);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The height feeds the logo's starting offset, e.g. 1920 px × 0.35 = 672 px below its
            // laid-out position.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            mWindowHeight = displayMetrics.heightPixels;
            mWindowWidth = displayMetrics.widthPixels;

            mAnim = new PKTLoginOrSignupAnimation();

            mPagerAdapter = new PKTLoginOrSignupViewPagerAdapter(
                    getSupportFragmentManager(),
                    getResources(),
                    mBackgroundImageView,
                    mAnim,
                    (RadioGroup) findViewById(R.id.login_or_signup_radio_group));
            mViewPager.setAdapter(mPagerAdapter);

            // Pager and buttons start invisible; loadAnimation fades both to full opacity.
            mViewPager.setAlpha((float) 0.0);
            mBtnLayout.setAlpha((float) 0.0);

            mCreateBtn.setTypeface(PKTLayoutUtils.getTitleFont());
            mLoginBtn.setTypeface(PKTLayoutUtils.getTitleFont());

            mLinearLayoutMoreApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlaykidsWorldDialog dialog = new PlaykidsWorldDialog(PKTLoginOrSignupActivity.this);
                    dialog.setOrigin("More apps");
                    dialog.show();
                }
            });
        }
    }

    /**
     * Only RESULT_OK is handled, and any OK result finishes this screen. Request 1 (login) goes to
     * profile setup on failure and to the contact list on success; request 2 (create account)
     * always goes to profile setup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 1) {
                int loginResult = data.getIntExtra(LOGIN_RESULT_TYPE_EXTRA, LOGIN_RESULT_FAILURE);
                if (loginResult == LOGIN_RESULT_FAILURE) {
                    Intent i = new Intent(this, PKTSignupSetupProfileActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.animator.slide_in, R.animator.stay);
                } else if (loginResult == LOGIN_RESULT_SUCCESS) {
                    Intent i = new Intent(this, PKTContactListActivity.class);
                    startActivity(i);
                }
            } else if (requestCode == 2) {
                PKTAnalyticsManager.getInstance().logEnteredSetupProfileAsEmpty(true);

                Intent i = new Intent(this, PKTSignupSetupProfileActivity.class);
                startActivity(i);
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }

            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // If the screen is left before the intro ends, returning restarts the intro from the
        // logo's current position.
        super.onResume();
        if(mIsFirstLoad) {
            mAnim.loadAnimation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so page changes only reach the adapter while the
        // screen is visible.
        mViewPager.addOnPageChangeListener(mPagerAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This clears every page-change listener on the pager, not only the adapter.
        mViewPager.clearOnPageChangeListeners();
    }

    /**
     * Returns true only when the Kiwi email and session token are both non-empty; any exception
     * along the way gives false. When the account SDK has no local token, it first clears the
     * local session (unless this is the first run) and then starts a token sign-in whose callbacks
     * only log and store the email.
     */
    private boolean isUserAlreadyLoggedIn() {

        try {
            // Check if there is a recognized user logged into the device (new sdk)
            String authToken = PlaykidsAccountSDK.getLocalAuthenticationToken();
            if (TextUtils.isEmpty(authToken)) {
                Log.d(PKTLoginOrSignupActivity.class.getSimpleName(), "Local authentication token was not found");

                // Log out the user in case it was already logged in
                if (!AppUtil.isFirstRun(getApplicationContext())) {
                    KiwiManager.getInstance().logOut(false);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                    PreferenceManager.getDefaultSharedPreferences(this).edit().remove("alreadyOpenedPlaykidsWorld").apply();
                    PKTChatManager.getInstance().logOut(this, false);
                    // Unsent messages are saved after the chat logout, and the chat manager is
                    // reinitialized last so it is ready again for a new login.
                    PKTChatManager.getInstance().saveUnsentMessagesList();

                    ComplexPreferences complexPreferences = PKTApplication.getComplexPreference();
                    // The cached contact list is removed only when the complex-preferences store
                    // exists.
                    if(complexPreferences != null) {
                        complexPreferences.remove("PKTContactListResponse");
                        complexPreferences.commit();
                    }

                    PKTChatManager.getInstance().initPotsdamChatManager();
                }

                // Try to sign in the user automatically with the new sdk
                PlaykidsAccountSDK.signInWithTokenAutomatically(false, new ResultCallback<SignInWithTokenSuccessStatus, SignInWithTokenResultStatus>() {

                    @Override
                    public void onError(SignInWithTokenResultStatus status) {
                        super.onError(status);
                        Log.i(LOG_TAG, "Error trying to signin with token: " + (status != null ? status.name() : null));
                    }

                    @Override
                    public void onSuccess(SignInWithTokenSuccessStatus status) {
                        super.onSuccess(status);
                        Log.i(LOG_TAG, "Successfully signin with token: " + (status != null ? status.name() : null));

                        // Cache the account in the new SDK
                        PlaykidsAccountSDK.fetchUserAccount(new ResultCallback<UserAccount, FetchAccountResponse>() {
                            @Override
                            public void onError(FetchAccountResponse status) {
                                super.onError(status);
                                Log.i(LOG_TAG, "Error trying to fetch user account: " + (status != null ? status.getFetchAccountStatus().name() : null));
                            }

                            @Override
                            public void onSuccess(UserAccount userAccount) {
                                super.onSuccess(userAccount);

                                if (null != userAccount) {
                                    Log.i(LOG_TAG, "Successfully fetch user account: " + userAccount.getEmail());
                                    // Save the user's e-mail in the old credentials
                                    mKiwiManager.setProfileEmail(userAccount.getEmail());

                                }
                            }
                        });
                    }
                });
            }

            String sessionToken = mKiwiManager.getSessionToken();
            // The refresh uses a default callback, so its outcome is ignored and cannot change the
            // true result returned here.
            if (!mKiwiManager.getKiwiEmail().isEmpty() && !sessionToken.isEmpty()) {
                mKiwiManager.refreshToken(new ResultCallback<>());

                Log.i(LOG_TAG, "Already logged into Kiwi.");
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting current session from Kiwi.");
        }

        return false;
    }

    /**
     * Animation helper that reads the outer activity's pager, button layout and window height, so
     * it must be built after onCreate has set them.
     */
    public class PKTLoginOrSignupAnimation {

        private final ImageView mLogo;
        /**
         * Null until goToMiddleScreen runs; goBackToScreenTop cancels this set, so it needs
         * goToMiddleScreen to have run first.
         */
        private AnimatorSet mAnimSetGoCenter;

        /**
         * The logo starts at 1.5× scale, lowered by 35% of the window height, and keeps the text
         * logo image until the intro ends.
         */
        public PKTLoginOrSignupAnimation() {
            mLogo = (ImageView) findViewById(R.id.login_or_signup_logo);
            mLogo.setImageResource(R.drawable.login_register_logo_text);
            mLogo.setScaleX(SCALE_VALUE_ZOOM);
            mLogo.setScaleY(SCALE_VALUE_ZOOM);
            mLogo.setTranslationY(mWindowHeight * PERCENTAGE_OF_SCREEN);

        }

        /**
         * The logo moves to the pager's top plus half its current Y translation (e.g. top 600 px,
         * translation 0 → 600 px) at 1.5× scale in 200 ms. It then bounces to 1.9× and back to
         * 1.5×, taking 200 ms each way, for 600 ms in all.
         */
        public void goToMiddleScreen() {

            PropertyValuesHolder logoHalfWay =
                    PropertyValuesHolder.ofFloat(ImageView.TRANSLATION_Y, (mViewPager.getTop()) + (mViewPager.getTranslationY() / 2));

            PropertyValuesHolder logoX =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_X, SCALE_VALUE_ZOOM);

            PropertyValuesHolder logoY =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, SCALE_VALUE_ZOOM);

            ObjectAnimator animMoveToCenter =
                    ObjectAnimator.ofPropertyValuesHolder(mLogo, logoHalfWay, logoX, logoY);
            animMoveToCenter.setDuration(LAST_PAGE_ANIM_DURATION);

            AnimatorSet animBounce = new AnimatorSet();

            PropertyValuesHolder increaseX =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_X, BOUNCE_SCALE_VALUE);

            PropertyValuesHolder increaseY =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, BOUNCE_SCALE_VALUE);

            ObjectAnimator animIncreaseSize =
                    ObjectAnimator.ofPropertyValuesHolder(mLogo, increaseX, increaseY);

            animIncreaseSize.setDuration(LAST_PAGE_ANIM_DURATION);

            PropertyValuesHolder decreaseX =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_X, SCALE_VALUE_ZOOM);

            PropertyValuesHolder decreaseY =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, SCALE_VALUE_ZOOM);

            ObjectAnimator animDecreaseSize =
                    ObjectAnimator.ofPropertyValuesHolder(mLogo, decreaseX, decreaseY);

            animDecreaseSize.setDuration(LAST_PAGE_ANIM_DURATION);

            animBounce.play(animIncreaseSize).before(animDecreaseSize);

            mAnimSetGoCenter = new AnimatorSet();

            mAnimSetGoCenter.play(animMoveToCenter).before(animBounce);
            mAnimSetGoCenter.start();
        }

        public void goBackToScreenTop() {

            // Stops any move or bounce still running so it cannot overwrite the return animation.
            mAnimSetGoCenter.cancel();

            PropertyValuesHolder logoOriginalPosY =
                    PropertyValuesHolder.ofFloat(ImageView.TRANSLATION_Y, ORIGINAL_Y_POSITION);

            PropertyValuesHolder logoScaleInitialX =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_X, SCALE_VALUE_FINAL);


            PropertyValuesHolder logoScaleInitialY =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, SCALE_VALUE_FINAL);

            ObjectAnimator animBackToFistScreen =
                    ObjectAnimator.ofPropertyValuesHolder(mLogo, logoOriginalPosY, logoScaleInitialX, logoScaleInitialY);
            animBackToFistScreen.setDuration(LAST_PAGE_ANIM_DURATION);

            animBackToFistScreen.start();
        }

        /**
         * The logo waits 800 ms, then moves back to Y 0 at 0.85× scale over 800 ms; only after
         * that do the pager and buttons fade in together over 800 ms, ending at about 2400 ms.
         */
        public void loadAnimation() {

            PropertyValuesHolder logoOriginalPosY =
                    PropertyValuesHolder.ofFloat(ImageView.TRANSLATION_Y, ORIGINAL_Y_POSITION);

            PropertyValuesHolder logoScaleInitialX =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_X, SCALE_VALUE_FINAL);


            PropertyValuesHolder logoScaleInitialY =
                    PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, SCALE_VALUE_FINAL);

            ObjectAnimator animationGoBackToNormal =
                    ObjectAnimator.ofPropertyValuesHolder(mLogo, logoOriginalPosY, logoScaleInitialX, logoScaleInitialY);
            animationGoBackToNormal.setDuration(INTRO_ANIM_DURATION);
            animationGoBackToNormal.setStartDelay(INTRO_ANIM_DURATION);


            ObjectAnimator animationPagerAlpha =
                    ObjectAnimator.ofFloat(mViewPager, View.ALPHA, ALPHA_VALUE);

            animationPagerAlpha.setDuration(INTRO_ANIM_DURATION);


            ObjectAnimator animationButtonAlpha =
                    ObjectAnimator.ofFloat(mBtnLayout, View.ALPHA, ALPHA_VALUE);

            animationButtonAlpha.setDuration(INTRO_ANIM_DURATION);

            AnimatorSet animationSetAlpha = new AnimatorSet();

            animationSetAlpha.play(animationButtonAlpha).with(animationPagerAlpha);

            AnimatorSet animationSet = new AnimatorSet();

            animationSet.play(animationGoBackToNormal).before(animationSetAlpha);

            animationSet.start();

            // Only the end callback does work. It unlocks paging and the buttons and swaps to the
            // logo-only image; a cancel does not unlock them.
            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setIsFirstLoad(false);
                    mLogo.setImageResource(R.drawable.login_register_logo_solo);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    }

    /**
     * One switch for the intro state: true disables paging and both buttons, false enables them.
     */
    private void setIsFirstLoad(boolean isFirstLoad) {
        mIsFirstLoad = isFirstLoad;
        mViewPager.setPagingEnabled(!isFirstLoad);
        mCreateBtn.setEnabled(!isFirstLoad);
        mLoginBtn.setEnabled(!isFirstLoad);
    }

    /**
     * Checks only that the system reports an active network, not that it is actually connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * When offline, the offline screen gets request code 1 too, so its OK result goes through the
     * login branch of onActivityResult.
     */
    public void loginBtnClicked(View v) {
        Intent i;

        if(isNetworkConnected()) {
            i = new Intent(this, PKTLoginActivity.class);
        } else {
            i = new Intent(this, PKTOfflineActivity.class);
        }

        startActivityForResult(i, 1);
        overridePendingTransition(R.animator.slide_in, R.animator.stay);
    }

    /**
     * The offline screen reuses request code 2 here, so an OK result from it leads to profile
     * setup.
     */
    public void createBtnClicked(View v) {
        Intent i;

        if(isNetworkConnected()) {
            i = new Intent(this, PKTSignupCreateAccountActivity.class);
        } else {
            i = new Intent(this, PKTOfflineActivity.class);
        }

        startActivityForResult(i, 2);
        overridePendingTransition(R.animator.slide_in, R.animator.stay);
    }

    @Override
    public String screenName() {
        // Name reported when onCreate tags this screen for analytics.
        return "Welcome";
    }
}
