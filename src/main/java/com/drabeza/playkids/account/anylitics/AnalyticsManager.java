/*
 * A single shared instance forwards events to the logger the SDK holds at call time. The logger is
 * looked up on every call, so one that is set later takes effect from then on.
 */
package com.drabeza.playkids.account.anylitics;

import android.util.Log;

import com.drabeza.playkids.account.business.PlaykidsAccountSDK;

import java.util.Map;

/**
 * Hands the screens' events to the host's AnalyticsEventLogger; without one they are only logged.
 */
public class AnalyticsManager {

    private static final AnalyticsManager instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void logEvent(String eventName, Map<String, String> attributes) {
        AnalyticsEventLogger logger = PlaykidsAccountSDK.getAnalyticsEventLogger();
        if (logger != null) {
            logger.logEvent(eventName, attributes);
        } else {
            // Debug-level logcat fallback. The attribute map is printed through its toString, and
            // a null map prints as "null".
            Log.d(AnalyticsManager.class.getSimpleName(), eventName + " " + attributes);
        }
    }
}
