/*
 * Shows the account entry screen: themed creative cards that page by themselves, plus buttons for
 * login, sign-up, Facebook login and the privacy terms, each handed to AccountFlowPresenter.
 * onCreate reads the flow extra and builds the presenter, then runs findViews, configViews,
 * configListeners and configAdapter in that order, because each step relies on views or the
 * bottom-sheet behavior set up by an earlier one. onActivityResult sends parental-gate results
 * back to the presenter and forwards registration and Facebook results to ProfilesInfoActivity. It
 * passes login and profile results to the shared CallbackManager and then closes. Swipe counts and
 * a start time kept in fields feed the open, next and dismiss analytics events.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.bo.AccountFlowBOImpl;
import com.drabeza.playkids.account.business.manager.AccountFlowManager;
import com.drabeza.playkids.account.business.manager.CallbackManager;
import com.drabeza.playkids.account.business.manager.CallbackManagerImpl;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;
import com.drabeza.playkids.account.presentation.adapter.CreativeCardAdapter;
import com.drabeza.playkids.account.presentation.presenter.AccountFlowPresenter;
import com.drabeza.playkids.account.presentation.view.AccountFlowView;
import com.drabeza.playkids.account.util.AppUtil;
import com.drabeza.playkids.account.util.UiUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the AccountFlowView for its presenter, so the presenter drives navigation while this
 * class owns the views, the card timer and the analytics counters.
 */
public class AccountFlowActivity extends BaseActivity implements AccountFlowView {

    /**
     * Intent extra key for the flow name; its value is stored in mFlow, given to the presenter,
     * and compared with SETTINGS_FLOW to pick the analytics context.
     */
    public static String FLOW_EXTRA = "flow_extra";
    public static String SETTINGS_FLOW = "settings_flow";

    /**
     * Request codes for the parental gate steps; onActivityResult passes the matching code to the
     * presenter only when the result is RESULT_OK.
     */
    public static final int PARENTAL_GATE_KIWI_REGISTER = 31;
    public static final int PARENTAL_GATE_FACEBOOK_LOGIN = 35;
    public static final int PARENTAL_GATE_KIWI_LOGIN = 39;

    /**
     * Used as both the first delay and the period of the card timer, so the first auto-advance
     * comes after 5 seconds and then one every 5 seconds.
     */
    private static final long CARD_SWIPE_DELAY_IN_MS = 5000;

    private AccountFlowPresenter mAccountFlowPresenter;

    private RelativeLayout mRelativeLayoutBlackContainer;
    private View mRelativeLayoutCreativeContainer;
    private ImageView mImageViewLogo;
    private TextView mTextViewTitle;
    private TextView mTextViewSubTitle;
    private RecyclerViewPager mRecyclerViewPagerCreativeCards;
    private ImageButton mImageButtonClose;
    private LinearLayout mLinearLayoutButtonContainer;
    private Button mButtonStartJourney;
    private Button mButtonFacebookLogin;
    private Button mButtonKiwiLogin;
    private Button mButtonKiwiSignUp;
    private Button mButtonPrivacyPolicyAndTerms;
    private CreativeCardAdapter mCreativeCardAdapter;
    /**
     * Null while auto-advance is stopped; startCardChange assigns a new Timer and stopCardChange
     * cancels it and sets it back to null.
     */
    private Timer mCardTimer;
    private String mFlow = null;
    /**
     * Start time and swipe counters are reset by resetEventsCounter on every resume and on every
     * non-OK activity result, and are read by the dismiss and next events.
     */
    private long mInitialTimeInMillis = 0;
    private int mSwipeManual = 0;
    private int mSwipeAuto = 0;
    /**
     * Set by ACTION_DOWN and ACTION_UP on the card pager; a page change with both flags set counts
     * as manual, any other page change counts as auto, and both flags are cleared after each page
     * change.
     */
    private boolean mCardWasTouchedDown = false;
    private boolean mCardWasTouchedUp = false;

    /**
     * Decided once in onCreate; when false, configViews hides the Facebook button.
     */
    private boolean mIsFacebookAvailable = true;

    /**
     * Assigned only on phones in configViews; the tablet paths never read it.
     */
    private BottomSheetBehavior mBottomSheetBehavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with the SDK theme.
        setTheme(R.style.AccountSDKTheme);
        setContentView(R.layout.activity_account_flow);
        mFlow = getIntent().getStringExtra(FLOW_EXTRA);
        // The presenter is created before any view exists, so it must not touch views from its
        // constructor; it gets this activity, the flow name and a new AccountFlowBOImpl.
        mAccountFlowPresenter = new AccountFlowPresenter(this, this, mFlow, new AccountFlowBOImpl());
        //hide or show facebook button
        String country = PlaykidsAccountSDK.getCountry();
        // Falls back to the device country when the SDK country is null or empty, e.g. no SDK
        // country on a device set to Brazil uses the Brazilian device country.
        mIsFacebookAvailable = AppUtil.isFacebookAvailable((TextUtils.isEmpty(country) ? AppUtil.getDeviceCountry(getApplicationContext()) : country));
        // Order matters: configViews needs the found views, the phone listeners in configListeners
        // use the mBottomSheetBehavior made in configViews, and configAdapter starts the card
        // timer last.
        findViews();
        configViews();
        configListeners();
        configAdapter();

        // Alterando cor da barra de status de acordo com o tema
        if (!AppUtil.isImmersiveModeEnabled(this)) {
            setStatusBarColor(UiUtil.getColorFromString(PlaykidsAccountSDK.getTheme().getFlowUI().getBasicColor().getSecondaryColor()));
        } else {
            setStatusBarColor(ContextCompat.getColor(this, R.color.black_50));
        }
    }

    @Override
    protected void onResume() {
        // Each resume, including a return from a child activity, starts a new measurement window
        // and logs an open event.
        super.onResume();
        resetEventsCounter();
        logOpenEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results move the flow forward; any other result resets the counters so
        // later events measure from the return to this screen.
        if (RESULT_OK == resultCode) {
            if (requestCode == PARENTAL_GATE_KIWI_LOGIN) {
                mAccountFlowPresenter.onParentalGateResult(PARENTAL_GATE_KIWI_LOGIN);
            } else if (requestCode == PARENTAL_GATE_KIWI_REGISTER) {
                mAccountFlowPresenter.onParentalGateResult(PARENTAL_GATE_KIWI_REGISTER);
            } else if (requestCode == PARENTAL_GATE_FACEBOOK_LOGIN) {
                mAccountFlowPresenter.onParentalGateResult(PARENTAL_GATE_FACEBOOK_LOGIN);
            } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.KiwiLogin.toRequestCode()) {
                CallbackManager callbackManager = AccountFlowManager.getInstance().getCallbackManager();
                if (callbackManager != null) {
                    callbackManager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.AccountFlow.toRequestCode(), resultCode, data);
                }
                finish();
            } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.KiwiRegister.toRequestCode()) {
                Intent intent = new Intent(getApplicationContext(), ProfilesInfoActivity.class);
                if (data != null && data.hasExtra("email")) {
                    intent.putExtra("email", data.getStringExtra("email"));
                }
                intent.putExtra(ProfilesInfoActivity.FLOW_EXTRA, ProfilesInfoActivity.LOGIN_FLOW);
                startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.ProfileFlow.toRequestCode());
            } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.FacebookLogin.toRequestCode()) {
                Intent intent = new Intent(getApplicationContext(), ProfilesInfoActivity.class);
                intent.putExtra(ProfilesInfoActivity.FLOW_EXTRA, ProfilesInfoActivity.LOGIN_FLOW);
                startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.ProfileFlow.toRequestCode());
            } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.ProfileFlow.toRequestCode()) {
                CallbackManager callbackManager = AccountFlowManager.getInstance().getCallbackManager();
                if (callbackManager != null) {
                    callbackManager.onActivityResult(
                            CallbackManagerImpl.RequestCodeOffset.AccountFlow.toRequestCode(), resultCode, data);
                }
                finish();
            }
        } else {
            // Restart swipe counter
            resetEventsCounter();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer here stops its background thread from posting further scrolls once
        // the activity is gone.
        stopCardChange();
    }

    @Override
    public void onBackPressed() {
        // The dismiss event is logged after super, which closes the activity, so the back key and
        // the close button both report a dismiss.
        super.onBackPressed();
        logDismissEvent();
    }

    private void findViews() {
        // The creative container is kept as a plain View because only its background is changed.
        mRelativeLayoutCreativeContainer = findViewById(R.id.relativeLayout_creative_container);
        mImageViewLogo = (ImageView) findViewById(R.id.imageView_logo);
        mLinearLayoutButtonContainer = (LinearLayout) findViewById(R.id.linearLayout_buttons);
        mRelativeLayoutBlackContainer = (RelativeLayout) findViewById(R.id.relativeLayout_black_container);
        mTextViewTitle = (TextView) findViewById(R.id.textView_creative_title);
        mTextViewSubTitle = (TextView) findViewById(R.id.textView_sub_title);
        mRecyclerViewPagerCreativeCards = (RecyclerViewPager) findViewById(R.id.recyclerView_creative_card);
        mImageButtonClose = (ImageButton) findViewById(R.id.button_close);
        mButtonStartJourney = (Button) findViewById(R.id.button_start_journey);
        mButtonKiwiLogin = (Button) findViewById(R.id.button_kiwi_login);
        mButtonKiwiSignUp = (Button) findViewById(R.id.button_kiwi_signup);
        mButtonFacebookLogin = (Button) findViewById(R.id.button_facebook_login);
        mButtonPrivacyPolicyAndTerms = (Button) findViewById(R.id.button_privacy_police_and_terms);
    }

    private void configListeners() {
        // Logs the dismiss before finishing so the time and swipe counts cover the whole visit.
        mImageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logDismissEvent();
                finish();
            }
        });

        // Only phones use the bottom sheet: the dark overlay collapses it on tap and the
        // start-journey button expands it; tablets get neither listener.
        if (!isTablet()) {
            mRelativeLayoutBlackContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // collapse the button sheet
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });

            mButtonStartJourney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The overlay is shown at alpha 0 before expanding so the slide callback can
                    // fade it in with the sheet, and the collapsed-state callback hides it again.
                    mRelativeLayoutBlackContainer.setVisibility(View.VISIBLE);
                    mRelativeLayoutBlackContainer.setAlpha(0);
                    // expand the button sheet
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }

        // Every action button logs a next event before calling the presenter, so the counters
        // reflect the moment of the tap.
        mButtonKiwiLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logNextEvent();
                mAccountFlowPresenter.onKiwiLoginClick();
            }
        });
        mButtonKiwiSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logNextEvent();
                mAccountFlowPresenter.onKiwiSignUpClick();
            }
        });
        mButtonFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logNextEvent();
                mAccountFlowPresenter.onFacebookLoginClick();
            }
        });
        mButtonPrivacyPolicyAndTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logNextEvent();
                mAccountFlowPresenter.onPrivacyPolicyAndTermsClick();
            }
        });
    }

    private void configViews() {
        String imageURI = null;
        // The background image follows the current orientation; an empty URI or a null drawable
        // leaves the layout's own background in place.
        if (isLandscape()) {
            imageURI = PlaykidsAccountSDK.getTheme().getCreative().getBackground().getLandscape();
        } else {
            imageURI = PlaykidsAccountSDK.getTheme().getCreative().getBackground().getPortrait();
        }
        if (!TextUtils.isEmpty(imageURI)) {
            Drawable drawable = UiUtil.getLocalDrawable(imageURI, PlaykidsAccountSDK.getApplicationContext());
            if (drawable != null) {
                // setBackground exists from API 16 on; older devices use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mRelativeLayoutCreativeContainer.setBackground(drawable);
                } else {
                    mRelativeLayoutCreativeContainer.setBackgroundDrawable(drawable);
                }
            }
        }

        String logoImage = PlaykidsAccountSDK.getTheme().getCreative().getLogoImage();
        if (!TextUtils.isEmpty(logoImage)) {
            Drawable drawable = UiUtil.getLocalDrawable(logoImage, PlaykidsAccountSDK.getApplicationContext());
            mImageViewLogo.setImageDrawable(drawable);
        }

        // Theme texts are looked up by the upper-cased language code of the default locale, e.g. a
        // Portuguese locale gives "pt" and looks up "PT".
        mTextViewTitle.setText(PlaykidsAccountSDK.getTheme().getCreative().getTitle(Locale.getDefault().getLanguage().toUpperCase()));
        mTextViewTitle.setTextColor(UiUtil.getColorFromString(PlaykidsAccountSDK.getTheme().getCreative().getTitleColor()));
        mTextViewSubTitle.setText(PlaykidsAccountSDK.getTheme().getCreative().getSubTitle(Locale.getDefault().getLanguage().toUpperCase()));
        mTextViewSubTitle.setTextColor(UiUtil.getColorFromString(PlaykidsAccountSDK.getTheme().getCreative().getSubTitleColor()));

        if (!isTablet()) {
            // BottomSheetBehavior.from needs the button container to carry a bottom-sheet behavior
            // inside a CoordinatorLayout, which holds in the phone layout this branch runs for.
            mBottomSheetBehavior = BottomSheetBehavior.from(mLinearLayoutButtonContainer);
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                        mRelativeLayoutBlackContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    // The slide offset goes from 0 when collapsed to 1 when expanded, so the
                    // overlay darkens as the sheet rises.
                    mRelativeLayoutBlackContainer.setAlpha(slideOffset);
                }
            });
        }

        if (!isTablet()) {
            mButtonStartJourney.setText(PlaykidsAccountSDK.getTheme().getCreative().getJourneyButton().getText(Locale.getDefault().getLanguage().toUpperCase()));
            UiUtil.configViewSelector(mButtonStartJourney, PlaykidsAccountSDK.getTheme().getCreative().getJourneyButton().getColor());
        }

        // Only visibility depends on availability; the Facebook button still receives its text and
        // selector below.
        if (!mIsFacebookAvailable) mButtonFacebookLogin.setVisibility(View.GONE);
        mButtonKiwiSignUp.setText(PlaykidsAccountSDK.getTheme().getCreative().getRegisterButton().getText(Locale.getDefault().getLanguage().toUpperCase()));
        mButtonFacebookLogin.setText(PlaykidsAccountSDK.getTheme().getCreative().getFacebookButton().getText(Locale.getDefault().getLanguage().toUpperCase()));
        mButtonKiwiLogin.setText(PlaykidsAccountSDK.getTheme().getCreative().getLoginButton().getText(Locale.getDefault().getLanguage().toUpperCase()));
        // The argument button text is parsed as HTML so markup in the theme string shows as styled
        // text.
        mButtonPrivacyPolicyAndTerms.setText(Html.fromHtml(PlaykidsAccountSDK.getTheme().getCreative().getArgumentButton().getText(Locale.getDefault().getLanguage().toUpperCase())));

        UiUtil.configViewSelector(mButtonKiwiSignUp, PlaykidsAccountSDK.getTheme().getCreative().getRegisterButton().getColor());
        UiUtil.configViewSelector(mButtonFacebookLogin, PlaykidsAccountSDK.getTheme().getCreative().getFacebookButton().getColor());
        UiUtil.configViewSelector(mButtonKiwiLogin, PlaykidsAccountSDK.getTheme().getCreative().getLoginButton().getColor());
        UiUtil.configViewSelector(mButtonPrivacyPolicyAndTerms, PlaykidsAccountSDK.getTheme().getCreative().getArgumentButton().getColor());
    }

    private void configAdapter() {
        LinearLayoutManager layoutManager = null;
        // Landscape pages the cards vertically and portrait pages them horizontally.
        if (isLandscape()) {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        }
        mRecyclerViewPagerCreativeCards.setLayoutManager(layoutManager);
        mCreativeCardAdapter = new CreativeCardAdapter(PlaykidsAccountSDK.getTheme().getCreative().getCardList());
        mRecyclerViewPagerCreativeCards.setAdapter(mCreativeCardAdapter);
        // Returning false lets the pager still handle the gesture; touch-down pauses auto-advance
        // and touch-up starts it again.
        mRecyclerViewPagerCreativeCards.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCardWasTouchedDown = true;
                    stopCardChange();
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    mCardWasTouchedUp = true;
                    startCardChange();
                } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                    // A cancelled gesture also lifts the pause on auto-advance.
                    startCardChange();
                }
                return false;
            }
        });
        // The touch flags separate user swipes from timer scrolls: a drag sets both flags and
        // counts as manual, while a timer scroll with no touch counts as auto.
        mRecyclerViewPagerCreativeCards.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                if (mCardWasTouchedDown && mCardWasTouchedUp) {
                    mSwipeManual++;
                } else {
                    mSwipeAuto++;
                }
                mCardWasTouchedDown = false;
                mCardWasTouchedUp = false;
            }
        });
        startCardChange();
    }

    private void startCardChange() {
        // TimerTask runs on the timer's own thread, so the scroll is posted with runOnUiThread
        // because views may only change on the main thread.
        mCardTimer = new Timer();
        mCardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The next position wraps around, e.g. with 4 cards position 3 gives (3 +
                        // 1) % 4 = 0 and scrolls back to the first card.
                        mRecyclerViewPagerCreativeCards.smoothScrollToPosition((mRecyclerViewPagerCreativeCards.getCurrentPosition() + 1) % mCreativeCardAdapter.getItemCount());
                    }
                });
            }
        }, CARD_SWIPE_DELAY_IN_MS, CARD_SWIPE_DELAY_IN_MS);
    }

    private void stopCardChange() {
        // The null check lets this be called again without harm, e.g. onDestroy after a touch-down
        // has already stopped the timer.
        if (mCardTimer!= null) {
            mCardTimer.cancel();
            mCardTimer = null;
        }
    }

    private void resetEventsCounter() {
        // Every time spent reported from this is in milliseconds.
        mInitialTimeInMillis = System.currentTimeMillis();
        // Both swipe counters restart at zero together with the start time, so a following event
        // only counts swipes since the latest resume or non-OK result.
        mSwipeManual = 0;
        mSwipeAuto = 0;
    }

    /**
     * The open event always reports a time spent of "0" and carries no swipe counts, since it
     * marks the start of the window.
     */
    private void logOpenEvent() {
        Map<String, String> attributes = new HashMap<>();
        String orientation = isLandscape() ? AnalyticsEvents.CreativeCardsOpen.Value.LANDSCAPE : AnalyticsEvents.CreativeCardsOpen.Value.PORTRAIT;
        String type = isTablet() ? AnalyticsEvents.CreativeCardsOpen.Value.TABLET : AnalyticsEvents.CreativeCardsOpen.Value.SMARTPHONE;
        // SETTINGS_FLOW.equals also handles a null mFlow: a null or any other flow name gives
        // SESSION_1, and only the settings flow gives SETTINGS.
        String context = SETTINGS_FLOW.equals(mFlow) ? AnalyticsEvents.CreativeCardsOpen.Value.SETTINGS : AnalyticsEvents.CreativeCardsOpen.Value.SESSION_1;

        attributes.put(AnalyticsEvents.CreativeCardsOpen.Attribute.NAME, PlaykidsAccountSDK.getTheme().getCreative().getName());
        attributes.put(AnalyticsEvents.CreativeCardsOpen.Attribute.CONTEXT, context);
        attributes.put(AnalyticsEvents.CreativeCardsOpen.Attribute.DEVICE_ORIENTATION, orientation);
        attributes.put(AnalyticsEvents.CreativeCardsOpen.Attribute.DEVICE_TYPE, type);
        attributes.put(AnalyticsEvents.CreativeCardsOpen.Attribute.TIME_SPENT, "0");

        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.CreativeCardsOpen.NAME, attributes);
    }

    private void logDismissEvent() {
        Map<String, String> attributes = new HashMap<>();
        String orientation = isLandscape() ? AnalyticsEvents.CreativeCardsDismiss.Value.LANDSCAPE : AnalyticsEvents.CreativeCardsDismiss.Value.PORTRAIT;
        String type = isTablet() ? AnalyticsEvents.CreativeCardsDismiss.Value.TABLET : AnalyticsEvents.CreativeCardsDismiss.Value.SMARTPHONE;
        String context = SETTINGS_FLOW.equals(mFlow) ? AnalyticsEvents.CreativeCardsDismiss.Value.SETTINGS : AnalyticsEvents.CreativeCardsDismiss.Value.SESSION_1;
        // Elapsed milliseconds since the last reset, e.g. a reset at 1,000,000 and a dismiss at
        // 1,012,500 report "12500".
        long timeSpent = System.currentTimeMillis() - mInitialTimeInMillis;
        // The total is the sum of auto and manual page changes, e.g. 3 auto plus 2 manual reports
        // 5.
        int swipeTotal = mSwipeAuto + mSwipeManual;

        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.NAME, PlaykidsAccountSDK.getTheme().getCreative().getName());
        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.CONTEXT, context);
        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.DEVICE_ORIENTATION, orientation);
        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.DEVICE_TYPE, type);
        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.TIME_SPENT, String.valueOf(timeSpent));
        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.SWIPE_TOTAL, String.valueOf(swipeTotal));
        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.SWIPE_MANUAL, String.valueOf(mSwipeManual));
        attributes.put(AnalyticsEvents.CreativeCardsDismiss.Attribute.SWIPE_AUTO, String.valueOf(mSwipeAuto));

        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.CreativeCardsDismiss.NAME, attributes);
    }

    /**
     * Sends the same attributes as the dismiss event under the next-event name, once for each tap
     * on an action button.
     */
    private void logNextEvent() {
        Map<String, String> attributes = new HashMap<>();
        String orientation = isLandscape() ? AnalyticsEvents.CreativeCardsNext.Value.LANDSCAPE : AnalyticsEvents.CreativeCardsNext.Value.PORTRAIT;
        String type = isTablet() ? AnalyticsEvents.CreativeCardsNext.Value.TABLET : AnalyticsEvents.CreativeCardsNext.Value.SMARTPHONE;
        String context = SETTINGS_FLOW.equals(mFlow) ? AnalyticsEvents.CreativeCardsNext.Value.SETTINGS : AnalyticsEvents.CreativeCardsNext.Value.SESSION_1;
        long timeSpent = System.currentTimeMillis() - mInitialTimeInMillis;
        int swipeTotal = mSwipeAuto + mSwipeManual;

        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.NAME, PlaykidsAccountSDK.getTheme().getCreative().getName());
        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.CONTEXT, context);
        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.DEVICE_ORIENTATION, orientation);
        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.DEVICE_TYPE, type);
        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.TIME_SPENT, String.valueOf(timeSpent));
        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.SWIPE_TOTAL, String.valueOf(swipeTotal));
        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.SWIPE_MANUAL, String.valueOf(mSwipeManual));
        attributes.put(AnalyticsEvents.CreativeCardsNext.Attribute.SWIPE_AUTO, String.valueOf(mSwipeAuto));

        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.CreativeCardsNext.NAME, attributes);
    }

}
