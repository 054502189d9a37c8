// Stand-in for the Localytics SDK (not served by any registry here): the members the app calls,
// each writing what it would send to the log under the tag "Localytics".
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";

    private Localytics() {
    }

    /**
     * No push registration takes place here, so there is no id.
     */
    public static String getPushRegistrationId() {
        return null;
    }

    public static void setCustomerId(String customerId) {
        Log.i(TAG, "customer id " + customerId);
    }

    public static void setProfileAttribute(String attribute, String value) {
        Log.i(TAG, "profile " + attribute + "=" + value);
    }

    public static void setCustomDimension(int dimension, String value) {
        Log.i(TAG, "dimension " + dimension + "=" + value);
    }

    public static void tagScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void tagEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.i(TAG, "event " + eventName + " " + attributes);
    }

    public static void openSession() {
        Log.i(TAG, "open session");
    }

    public static void closeSession() {
        Log.i(TAG, "close session");
    }

    public static void upload() {
        Log.i(TAG, "upload");
    }
}
