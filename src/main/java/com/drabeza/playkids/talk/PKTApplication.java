/*
 * Android application class that initializes the app's SDKs and managers in a fixed order when the
 * process starts, and tracks analytics sessions. onCreate stores the application context, creates
 * the shared preferences store, starts crash reporting, push, analytics, chat, upload and account
 * services, and records whether this is the first launch. Session timing is kept in static fields:
 * callers report each activity start and stop, and when the started-activity count falls to zero a
 * 15-second countdown begins. If no activity starts before the countdown ends, the session length
 * is logged and the session is cleared.
 */
package com.drabeza.playkids.talk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.drabeza.playkids.account.anylitics.AnalyticsEventLogger;
import com.drabeza.playkids.account.anylitics.FacebookAnalytics;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.analytics.PKTFlurryAnalytics;
import com.drabeza.playkids.talk.analytics.PKTLocalyticsAnalytics;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTUploadManager;
import com.drabeza.playkids.talk.utils.ComplexPreferences;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main Application that initializations some
 * SDKs loading.
 */
public class PKTApplication extends Application {
    private static final String TAG = "PKTApplication";

    /**
     * Set only by getInstance, which creates an instance with new on its first call; onCreate does
     * not assign it.
     */
    private static PKTApplication pktApplication;
    private static Context context;
    /**
     * Start of the current session, or null when no session is open; set by onStartActivity and
     * cleared by finalizeLocalyticsSession.
     */
    private static Date sessionInitialTime;
    /**
     * Session length in whole seconds, computed when the last activity stops or when a session is
     * restarted.
     */
    private static long sessionDuration = 0;

    private static ComplexPreferences complexPreferences = null;

    /**
     * Non-null while the background countdown is pending; onFinish sets it back to null.
     */
    private CountDownTimer sessionCountDownTimer;
    /**
     * Number of started activities; onStopActivity never lets it go below zero.
     */
    private static int sActivityCount;

    public static Context getAppContext() {
        return context;
    }

    public static PKTApplication getInstance() {
        if (pktApplication == null) {
            pktApplication = new PKTApplication();
        }

        return pktApplication;
    }

    /**
     * Returns null until onCreate has run initializePreferences.
     */
    public static ComplexPreferences getComplexPreference() {
        if (complexPreferences != null) {
            return complexPreferences;
        }

        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so classes in secondary dex files can be loaded before onCreate starts
        // any SDK.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so getAppContext returns a non-null context for everything that runs after
        // this line.
        context = getApplicationContext();

        // Set custom preference manager
        initializePreferences();

        // Initialize Kiwi Manager
        initializeKiwi();

        // Initialize Fabric
        initializeFabric();

        // Initialize Parse
        initializeParse();

        // Initialize Flurry
        initializeFlurry();

        // Initialize Localytics
        initializeLocalytics();

        // Initialize Chat Manager
        initializeChatManager();

        // Initialize Upload Manager
        initializeUploadManager();

        // Initialize PlayKids Account
        initializeAccountSDK();

        // Check if it is the first time executing
        // the application
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is absent only before the first launch finishes this check, so the first run
        // sets firstUse to true and stores the key; every later run sets firstUse to false.
        if (! prefs.contains("alreadyExecuted")) {
            PKTAppSessionData.firstUse = true;
            prefs.edit().putBoolean("alreadyExecuted", true).apply();
        } else {
            PKTAppSessionData.firstUse = false;
        }
    }

    private void initializeFabric() {
        int appFlags = getApplicationInfo().flags;
        // Crashlytics is started only when the build is not debuggable.
        boolean debug = ( appFlags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;

        if (!debug) {
            Fabric.with(this, new Crashlytics());
        }
    }

    private void initializePreferences() {
        // Private preference file named "PKTChat", opened through the base context.
        complexPreferences = ComplexPreferences.getComplexPreferences(getBaseContext(), "PKTChat", MODE_PRIVATE);
        Log.d(TAG, "Preference created.");
    }

    private void initializeParse() {
        // The Parse SDK requires the local datastore to be enabled before Parse.initialize is
        // called.
        Parse.enableLocalDatastore(this);
        Parse.initialize(this, getString(R.string.parse_application_id), getString(R.string.parse_client_key));
        registerParse();
    }

    /**
     * Subscribe to Parse push
     */
    private void registerParse() {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        Log.i(TAG, "DeviceToken do application: " + parseInstallation.get("deviceToken"));

        // Stores the sender id on the installation and saves it asynchronously, so onCreate does
        // not block on the network.
        parseInstallation.put("GCMSenderId", getResources().getString(R.string.parse_sender_id));
        parseInstallation.saveInBackground();
    }

    private void initializeLocalytics() {
        // These callbacks let Localytics see activity lifecycle events without extra calls from
        // each activity.
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        // Reads the push registration id off the main thread, only to log it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String regId = Localytics.getPushRegistrationId();
                Log.d(TAG, "Localytics device token: " + regId);
                return null;
            }
        }.execute();

        PKTAnalyticsManager.primaryAnalytics = new PKTLocalyticsAnalytics();
    }

    private void initializeKiwi() {
        KiwiManager.getInstance().initialize(this);
    }

    private void initializeFlurry() {
        // Configure Flurry
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getString(R.string.flurry_app_key));

        //create our secondary analytics implementation
        PKTAnalyticsManager.secondaryAnalytics = new PKTFlurryAnalytics();
    }

    private void initializeChatManager() {
        try {
            // Any exception is caught so that a chat failure does not stop the upload manager and
            // account SDK from initializing.
            PKTChatManager.getInstance().initPotsdamChatManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeUploadManager() {
        PKTUploadManager.init();
    }

    private void initializeAccountSDK() {
        PlaykidsAccountSDK.sdkInitialize(getApplicationContext());
        // Each account SDK event is sent to both Flurry and Facebook, with a new FacebookAnalytics
        // created for every call.
        PlaykidsAccountSDK.setAnalyticsEventLogger(new AnalyticsEventLogger() {
            @Override
            public void logEvent(String eventName) {
                FacebookAnalytics facebook = new FacebookAnalytics();
                // Flurry sdk
                FlurryAgent.logEvent(eventName);
                // Facebook sdk
                facebook.logEvent(eventName);
            }

            @Override
            public void logEvent(String eventName, Map<String, String> parameters) {
                FacebookAnalytics facebook = new FacebookAnalytics();
                // Flurry sdk
                FlurryAgent.logEvent(eventName, parameters);
                // Facebook sdk
                facebook.logEvent(eventName, parameters);
            }
        });
    }

    @Override
    public void onTerminate() {
        // Android only calls onTerminate in emulated environments, so the upload manager is not
        // stopped on real devices.
        super.onTerminate();
        Log.d(TAG, "Playkids talk was finished...");

        PKTUploadManager.stop();
    }

    /**
     * Called when an activity stops. When the count reaches zero, the session length is measured
     * now, before any countdown starts. For example, 90,500 ms since sessionInitialTime gives 90
     * seconds, because toSeconds truncates. The session is logged only if the 15-second timer,
     * ticking every second, runs to the end.
     */
    public void onStopActivity() {
        if (sActivityCount > 0) {
            sActivityCount--;
        }

        if (sActivityCount == 0) {
            Log.d(TAG, "Playkids talk is going to bg...");

            // Update the total time
            sessionDuration = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - sessionInitialTime.getTime());

            // Start timer to close session
            sessionCountDownTimer = new CountDownTimer(15000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    sessionCountDownTimer = null;
                    Log.d(TAG, "Too much time (15seg) in bg, ending localytics session");
                    finalizeLocalyticsSession();
                }
            };
            sessionCountDownTimer.start();
        }
    }

    /**
     * A null start time means no session is open, so a new one begins here. skipCount leaves the
     * count unchanged but still cancels the timer. The timer is also cancelled when the count goes
     * from 0 to 1, so returning within 15 seconds keeps the same session and start time.
     */
    public void onStartActivity(boolean skipCount) {

        if (sessionInitialTime == null) {
            sessionInitialTime = new Date();
        }

        if (!skipCount) {
            sActivityCount++;
        }

        if (sActivityCount == 1 || skipCount) {
            Log.d(TAG, "Playkids talk is coming back from bg...");
            if (sessionCountDownTimer != null) {
                sessionCountDownTimer.cancel();
            }
        }
    }

    /**
     * Logs the stored duration and clears the start time, so the next onStartActivity opens a new
     * session.
     */
    public void finalizeLocalyticsSession() {
        PKTAnalyticsManager.getInstance().logSession(sessionDuration);
        Log.d(TAG, "Session total time: " + sessionDuration + " seg");
        sessionInitialTime = null;
    }

    /**
     * Only acts while a session is open. It measures the duration up to now, logs it, and starts a
     * new session at once. The new start time has to be set after finalizeLocalyticsSession,
     * because that method clears it.
     */
    public void finalizeAndRestartLocalyticsSession() {
        if (sessionInitialTime != null) {
            sessionDuration = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - sessionInitialTime.getTime());
            finalizeLocalyticsSession();

            sessionInitialTime = new Date();
        }
    }
}
