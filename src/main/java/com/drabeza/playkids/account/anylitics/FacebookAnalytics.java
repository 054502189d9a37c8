/*
 * Forwards analytics events to Facebook App Events and echoes each one to Logcat, with the second
 * overload first copying string attributes into a Bundle.
 */
package com.drabeza.playkids.account.anylitics;

import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;

import java.util.Map;

public class FacebookAnalytics implements Analytics {

    @Override
    public void logEvent(String identifier) {
        // Builds a fresh logger on each call from the SDK's static application context, so
        // sdkInitialize must have run first.
        AppEventsLogger.newLogger(PlaykidsAccountSDK.getApplicationContext()).logEvent(identifier);
        Log.d(AnalyticsManager.class.getSimpleName(), "Logging facebook event: " + identifier);
    }

    @Override
    public void logEvent(String identifier, Map<String, String> attributes) {
        Bundle bundle = new Bundle();

        // A null map throws here; an empty map sends the event with an empty Bundle, and
        // {"plan":"kids"} becomes the string parameter plan=kids.
        for(Map.Entry<String, String> entry : attributes.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        AppEventsLogger.newLogger(PlaykidsAccountSDK.getApplicationContext()).logEvent(identifier, bundle);
        Log.d(AnalyticsManager.class.getSimpleName(), "Logging facebook event: " + identifier);
        Log.d(AnalyticsManager.class.getSimpleName(), "With this attributes: " + attributes);
    }
}
