/*
 * Implements the analytics adapter on top of FlurryAgent. Only event logging is forwarded; tagging
 * and custom dimensions just write an info log line and drop the data. Timed events are started
 * with the flag form of logEvent and closed with endTimedEvent under the same name.
 */
package com.drabeza.playkids.talk.analytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Flurry Analytics abstraction.
 */
public class PKTFlurryAnalytics implements PKTAnalyticsAdapter {

    private static final int version = 1;

    /**
     * Tagging calls are accepted but only logged, so callers can use this adapter as primary
     * without errors, though tags are lost.
     */
    @Override
    public void tagEmail(String email) {

        Log.i("Flurry", "Unsupported operation for Flurry");
    }

    @Override
    public void tagName(String name) {
        Log.i("Flurry", "Unsupported operation for Flurry");
    }

    @Override
    public void tagScreenName(String screenName) {
        Log.i("Flurry", "Tag Screen not supported on Flurry");
    }

    @Override
    public void setValueForCustomDimension(String value, int dimension) {
        Log.i("Flurry", "Custom Dimension not supported on Flurry");
    }

    @Override
    public void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    @Override
    public void logEvent(String eventName, Map<String,String> params) {
        FlurryAgent.logEvent(eventName,params);
    }

    /**
     * The true flag marks the event as timed; endTimeEvent must use the same event name to close
     * it.
     */
    @Override
    public void logTimedEvent(String eventName, Map<String,String> params) {
        FlurryAgent.logEvent(eventName, params,true);
    }

    @Override
    public void endTimeEvent(String eventName, Map<String,String> params) {
        FlurryAgent.endTimedEvent(eventName,params);
    }

    /**
     * Returns the version constant as a string, "1".
     */
    public String version() {
        return Integer.toString(PKTFlurryAnalytics.version);
    }
}
