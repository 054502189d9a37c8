package com.drabeza.playkids.account.business;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.model.account.FetchAccountResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResultStatus;
import com.drabeza.playkids.account.anylitics.AnalyticsEventLogger;
import com.drabeza.playkids.account.business.bo.AuthenticationBO;
import com.drabeza.playkids.account.business.bo.AuthenticationBOImpl;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.business.manager.KiwiManager;
import com.drabeza.playkids.account.data.model.ChildPreference;
import com.drabeza.playkids.account.data.model.LocalInformation;
import com.drabeza.playkids.account.data.model.PreferenceApplicationID;
import com.drabeza.playkids.account.data.model.SignInWithTokenSuccessStatus;
import com.drabeza.playkids.account.data.model.Theme;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.presentation.activities.AccountFlowActivity;
import com.drabeza.playkids.account.presentation.activities.FeedbackSharedLoginActivity;
import com.drabeza.playkids.account.presentation.activities.ParentalGateActivity;
import com.drabeza.playkids.account.presentation.activities.ProfilesInfoActivity;
import com.drabeza.playkids.account.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class PlaykidsAccountSDK {
    private static String country;
    private static String language;
    /**
     * Set only by sdkInitialize and never cleared in this class, logoutSDK included.
     */
    private static boolean sdkInitialized = false;
    /**
     * Read by every flow starter and parser, so it must be set through sdkInitialize or
     * setApplicationContext before they run.
     */
    private static Context applicationContext;
    private static ChildPreference childPreference;
    private static Theme theme;
    private static String themePath;
    private static String childPreferencePath;
    private static PreferenceApplicationID preferenceApplicationID;
    private static AnalyticsEventLogger analyticsEventLogger;
    private static final int callbackRequestCodeOffset = 2764;

    /**
     * The PlaykidsSDK is based on @applicationContext to get all resources and to be able to get
     * all the information necessary to be able to make all its executions; that is why it is based
     * on a "static" application context.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The PlaykidsSDK is based on @applicationContext to get all resources and to be able to get
     * all the information necessary to be able to make all its executions; that is why it is based
     * on a "static" application context.
     */
    public static void setApplicationContext(Context applicationContext) {
        // Stores the context as given; unlike sdkInitialize it does not switch to the application
        // context or set the initialized flag.
        PlaykidsAccountSDK.applicationContext = applicationContext;
    }

    /**
     * The PlaykidsAccountSDK needs to be initialized before anything should be called out of it.
     *
     * @param applicationContext Needs a "context" object to give access to some apis including th context of the app
     */
    synchronized public static void sdkInitialize(Context applicationContext) {
        // Only the first call does any work. Later calls, with either overload, return at once and
        // keep the first context and Kiwi setup. The flag is set before the steps run, so a step
        // that throws is not run again on a later call.
        if (!sdkInitialized) {
            sdkInitialized = true;
            // The app-wide context is kept rather than the one passed in, so this static field
            // never holds an Activity.
            PlaykidsAccountSDK.applicationContext = applicationContext.getApplicationContext();
            initializeKiwiSDK();
            initializeFacebookSDK();

            // Only the default theme is loaded here. A path already stored through setTheme is not
            // parsed again.
            if (TextUtils.isEmpty(themePath))
                parseTheme();
        }
    }

    /**
     * The PlaykidsAccountSDK needs to be initialized before anything should be called out of it.
     *
     * @param applicationContext Needs a "context" object to give access to some apis including th context of the app
     * @param kiwiSDK            The instance of the KiwiSDK client
     */
    synchronized public static void sdkInitialize(Context applicationContext, KiwiSDK kiwiSDK) {
        // Same guard as the one-argument overload: whichever overload runs first wins.
        if (!sdkInitialized) {
            sdkInitialized = true;
            PlaykidsAccountSDK.applicationContext = applicationContext.getApplicationContext();
            initializeKiwiSDK(kiwiSDK);
            initializeFacebookSDK();

            if (TextUtils.isEmpty(themePath))
                parseTheme();
        }
    }


    /**
     * An empty or null themePath selects the bundled default theme. If parsing throws JSONException, the
     * error is logged and theme keeps its previous value, which may be null.
     */
    private static synchronized void parseTheme() {
        try {
            if (TextUtils.isEmpty(themePath)) {
                JSONObject themeJson = new JSONObject(AppUtil.readDefaultThemeFromRawFile(applicationContext));

                theme = new Theme(themeJson);
            } else {
                JSONObject themeJson = new JSONObject(AppUtil.readJsonFromExternalRawFile(themePath, applicationContext.getPackageName(), applicationContext));

                theme = new Theme(themeJson);
            }

        } catch (JSONException e) {
            Log.e(PlaykidsAccountSDK.class.getSimpleName(), TextUtils.isEmpty(e.getMessage()) ? "Error trying to parse SDK theme" : e.getMessage());
        }
    }

    /**
     * An empty or null path sets childPreference to null. A JSONException during parsing is logged and
     * leaves the previous value in place.
     */
    private static synchronized void parseChildPreference() {
        try {
            if (!TextUtils.isEmpty(childPreferencePath)) {
                JSONObject childPreferenceJson = new JSONObject(AppUtil.readJsonFromExternalRawFile(childPreferencePath, applicationContext.getPackageName(), applicationContext));

                childPreference = new ChildPreference(childPreferenceJson);
            } else {
                childPreference = null;
            }

        } catch (JSONException e) {
            Log.e(PlaykidsAccountSDK.class.getSimpleName(), TextUtils.isEmpty(e.getMessage()) ? "Error trying to parse SDK theme" : e.getMessage());
        }
    }

    /**
     * Starts the account flow.
     */
    synchronized public static void startAccountFlow() {
        Validate.sdkInitialized();
        Validate.hasAccountFlowActivity(applicationContext);

        final Context context = applicationContext.getApplicationContext();
        Intent signUpLoginProfileIntent = new Intent(context, AccountFlowActivity.class);
        // Needed because the start comes from the application context, not an Activity; Android
        // rejects such starts unless a new task is requested.
        signUpLoginProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(signUpLoginProfileIntent);
    }

    /**
     * Starts the account flow from the settings.
     */
    synchronized public static void startAccountFlowFromSettings() {
        Validate.sdkInitialized();
        Validate.hasAccountFlowActivity(applicationContext);

        final Context context = applicationContext.getApplicationContext();
        Intent signUpLoginProfileIntent = new Intent(context, AccountFlowActivity.class);
        signUpLoginProfileIntent.putExtra(AccountFlowActivity.FLOW_EXTRA, AccountFlowActivity.SETTINGS_FLOW);
        signUpLoginProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(signUpLoginProfileIntent);
    }

    /**
     * Starts the profiles flow in login mode.
     */
    synchronized public static void startProfilesFlow() {
        Validate.sdkInitialized();
        Validate.hasProfilesInfoActivity(applicationContext);

        final Context context = applicationContext.getApplicationContext();
        Intent flowIntent = new Intent(context, ProfilesInfoActivity.class);
        flowIntent.putExtra(ProfilesInfoActivity.FLOW_EXTRA, ProfilesInfoActivity.LOGIN_FLOW);
        flowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(flowIntent);
    }

    /**
     * Starts the profiles flow from the settings.
     */
    synchronized public static void startProfilesFromSettings() {
        Validate.sdkInitialized();
        Validate.hasProfilesInfoActivity(applicationContext);

        final Context context = applicationContext.getApplicationContext();
        Intent flowIntent = new Intent(context, ProfilesInfoActivity.class);
        flowIntent.putExtra(ProfilesInfoActivity.FLOW_EXTRA, ProfilesInfoActivity.SETTINGS_FLOW);
        flowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(flowIntent);
    }

    /**
     * Starts the parental gate flow.
     */
    synchronized public static void startParentalGate() {
        Validate.sdkInitialized();

        final Context context = applicationContext.getApplicationContext();
        Intent parentalGateIntent = new Intent(context, ParentalGateActivity.class);
        parentalGateIntent.putExtra(ParentalGateActivity.FLOW_EXTRA, ParentalGateActivity.ACCOUNT_SDK_FLOW);
        parentalGateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(parentalGateIntent);
    }

    /**
     * Starts the feedback shared login flow with the fetched user account.
     */
    synchronized public static void startFeedbackSharedLogin() {
        Validate.sdkInitialized();

        // Only onSuccess is overridden, so the activity starts only after a successful fetch. That
        // may happen after this method has returned and released the lock.
        fetchUserAccount(new ResultCallback<UserAccount, FetchAccountResponse>() {
            @Override
            public void onSuccess(final UserAccount userAccount) {
                super.onSuccess(userAccount);
                final Context context = applicationContext.getApplicationContext();
                Intent feedbackSharedLoginIntent = new Intent(context, FeedbackSharedLoginActivity.class);
                feedbackSharedLoginIntent.putExtra(FeedbackSharedLoginActivity.USER_ACCOUNT_EXTRA, userAccount);
                feedbackSharedLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(feedbackSharedLoginIntent);
            }
        });

    }

    synchronized public static void logoutSDK(ResultCallback<Void, Void> logoutCallback) {
        Validate.sdkInitialized();

        // The callback goes only to the Kiwi logout. The Facebook logout and local token removal
        // run right after, whatever that logout's result.
        logoutKiwiSDK(logoutCallback);
        logoutFacebookSDK();
        clearAuthenticationToken();
    }

    /**
     * This method lets get the KiwiSDK object to make the direct calls to its interface.
     *
     * @return an instance of the authentication KiwiSDK client
     */
    public static KiwiSDK getKiwiSDK() {
        // KiwiManager is set up in sdkInitialize, so the check comes before the read.
        Validate.sdkInitialized();
        return KiwiManager.getKiwiSDK();
    }

    /**
     * @return true in the case the SDK has been initialized, false otherwise
     */
    synchronized public static boolean isInitialized() {
        // Synchronized so callers on other threads see the flag written inside sdkInitialize.
        return sdkInitialized;
    }

    public static int getCallbackRequestCodeOffset() {
        // Guarded like the other entry points, even though the value is a constant.
        Validate.sdkInitialized();
        return callbackRequestCodeOffset;
    }

    private static void initializeKiwiSDK() {
        // Both Kiwi activities are checked before KiwiManager is initialized with the stored
        // application context.
        Validate.hasKiwiSignInActivity(applicationContext);
        Validate.hasKiwiSignUpActivity(applicationContext);

        KiwiManager.getInstance().initialize(applicationContext);

    }

    private static void initializeKiwiSDK(KiwiSDK kiwiSDK) {
        Validate.hasKiwiSignInActivity(applicationContext);
        Validate.hasKiwiSignUpActivity(applicationContext);

        KiwiManager.getInstance().initialize(kiwiSDK);
    }

    private static void initializeFacebookSDK() {
        Validate.hasFacebookLoginActivity(applicationContext);

        // Both calls receive the context stored by sdkInitialize, so this must run after that
        // assignment.
        FacebookSdk.sdkInitialize(applicationContext);
        AppEventsLogger.activateApp(applicationContext);
    }

    public static void logoutKiwiSDK(ResultCallback<Void, Void> logoutCallback) {
        KiwiManager.getInstance().logout(logoutCallback);
    }

    private static void clearAuthenticationToken() {
        // Runs last in logoutSDK, after both logouts have been started.
        AuthenticationBO authenticationBo = new AuthenticationBOImpl();
        authenticationBo.removeAuthenticationToken(applicationContext);
    }

    public static void logoutFacebookSDK() {
        LoginManager.getInstance().logOut();
    }

    public static void fetchUserAccount(ResultCallback<UserAccount, FetchAccountResponse> fetchUserAccountCallback) {
        Validate.sdkInitialized();
        KiwiBOImpl kiwiBO = new KiwiBOImpl();
        kiwiBO.fetchAccount(fetchUserAccountCallback);
    }

    /**
     * Not guarded by Validate. Returns null when there is no local information or when reading it
     * throws JSONException.
     */
    public static String getLocalAuthenticationToken() {
        AuthenticationBO authenticationBO = new AuthenticationBOImpl();
        try {
            final LocalInformation localInformation = authenticationBO.getLocalUserInformation(getApplicationContext());
            return localInformation != null ? localInformation.getAuthToken() : null;
        } catch (JSONException e) {
            Log.e(PlaykidsAccountSDK.class.getSimpleName(), !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "No error message");
        }
        return null;
    }

    /**
     * This method, refreshToken and signInWithTokenAutomatically skip the Validate check. Before
     * initialization the context passed on is whatever setApplicationContext stored, possibly
     * null.
     */
    public static void fetchAuthenticationToken(ResultCallback<LocalInformation, Void> resultCallback) {
        final AuthenticationBO authenticationBO = new AuthenticationBOImpl();
        authenticationBO.getUserInformation(getApplicationContext(), resultCallback);
    }

    public static void signInWithToken(final String authToken, final ResultCallback<Void, SignInWithTokenResultStatus> resultCallback) {
        Validate.sdkInitialized();
        final KiwiBOImpl kiwiBO = new KiwiBOImpl();
        kiwiBO.signInWithAuthToken(authToken, resultCallback);
    }

    public static void refreshToken(ResultCallback<String, Void> resultCallback) {
        KiwiBOImpl kiwiBO = new KiwiBOImpl();
        kiwiBO.refreshAuthToken(resultCallback);
    }

    public static void signInWithTokenAutomatically(boolean isSSO, ResultCallback<SignInWithTokenSuccessStatus, SignInWithTokenResultStatus> callback) {
        AuthenticationBOImpl authenticationBO = new AuthenticationBOImpl();
        authenticationBO.signInWithTokenAutomatically(isSSO, callback);
    }

    /**
     * No default is set, so this returns null until setAnalyticsEventLogger is called.
     */
    public static AnalyticsEventLogger getAnalyticsEventLogger() {
        return analyticsEventLogger;
    }

    public static void setAnalyticsEventLogger(AnalyticsEventLogger analyticsEventLogger) {
        PlaykidsAccountSDK.analyticsEventLogger = analyticsEventLogger;
    }

    public static Theme getTheme() {
        return theme;
    }

    /**
     * The path is stored before parsing so that parseTheme reads it. An empty or null path reloads
     * the default theme.
     */
    public synchronized static void setTheme(String themePath) {
        PlaykidsAccountSDK.themePath = themePath;
        parseTheme();
    }

    public static ChildPreference getChildPreference() {
        return childPreference;
    }

    /**
     * Same pattern as setTheme; an empty or null path sets childPreference to null.
     */
    public synchronized static void setChildPreference(String childPreferencePath) {
        PlaykidsAccountSDK.childPreferencePath = childPreferencePath;
        parseChildPreference();
    }

    synchronized public static PreferenceApplicationID getPreferenceApplicationID() {
        return preferenceApplicationID;
    }

    synchronized public static void setPreferenceApplicationID(PreferenceApplicationID preferenceApplicationID) {
        PlaykidsAccountSDK.preferenceApplicationID = preferenceApplicationID;
    }

    public static String getCountry() {
        return country;
    }

    synchronized public static void setCountry(String country) {
        // Stored upper-case under the default locale's rules; a null country throws
        // NullPointerException.
        PlaykidsAccountSDK.country = country.toUpperCase(Locale.ROOT);
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        // Stored lower-case under the default locale's rules; a null language throws
        // NullPointerException.
        PlaykidsAccountSDK.language = language.toLowerCase(Locale.ROOT);
    }
}
