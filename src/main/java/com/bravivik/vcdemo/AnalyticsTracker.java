package com.bravivik.vcdemo;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to track screens through the configured analytics logger
 */
public class AnalyticsTracker {

    /**
     * Never null. It starts as the no-op logger, and setLogger swaps null for it, so callers need
     * no null check.
     */
    private static AnalyticsLogger logger = NoOpAnalyticsLogger.INSTANCE;

    /**
     * Sets the logger for this to track events; null falls back to the no-op logger
     */
    public static void setLogger(AnalyticsLogger logger){
        // The parameter shadows the static field. This only changes the local value; the
        // class-qualified assignment below stores it.
        if(logger == null){
            logger = NoOpAnalyticsLogger.INSTANCE;
        }

        AnalyticsTracker.logger = logger;
    }

    /**
     * Logs an event with the given parameters
     */
    public static void logSignUpEvent(String name, Map<String, String> params) {
        // Every track*Screen method below sends this same "Sign Up" event, told apart only by its
        // "Screen" parameter.
        logger.logEvent(name, params);
    }

    /**
     * Track the screen
     *
     * @param screenName the name of the screen
     */
    public static void trackScreen(String screenName) {
        // Unlike the track*Screen methods, this tags the screen name rather than logging an event.
        logger.tagScreenName(screenName);
    }

    ////////////////////////////////////
    // Track screen
    //////////////////////////////////////

    /**
     * Track the HomeScreen
     */
    public static void trackHomeScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | Home");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Instructions Screen
     */
    public static void trackInstructionsScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | Instructions");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Coppa Screen
     */
    public static void trackCoppaScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | COPPA Privacy");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Privacy Screen
     */
    public static void trackPrivacyScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | Privacy Notice");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Camera Screen
     */
    public static void trackCameraScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | Camera");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Pass Screen
     */
    public static void trackPassedScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | Passed");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Not Passed Glasses
     */
    public static void trackNotPassedGlassesScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | Not passed Glasses");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Not Pass Screen
     */
    public static void trackNotPassedScreen(boolean firstAttempt) {

        // For example, true gives "Vericam | Not passed - First attempt" and false gives "Vericam
        // | Not passed - Other attempts".
        String screenName = "Vericam | Not passed - ";
        if(firstAttempt){
            screenName += "First attempt";
        }else {
            screenName += "Other attempts";
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", screenName);

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }

    /**
     * Track the Mail Composer
     */
    public static void trackMailComposerScreen() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Screen", "Vericam | Not passed - Mail composer");

        AnalyticsTracker.logSignUpEvent("Sign Up", map);
    }
}
