/*
 * Every logger callback has an empty body, so calls made through this class record nothing and
 * cannot throw; AnalyticsTracker starts with it and falls back to it when given null.
 */
package com.bravivik.vcdemo;

import java.util.Map;

/**
 * Logger that does nothing
 */
public class NoOpAnalyticsLogger implements AnalyticsLogger {

    /**
     * The single shared instance; the class holds no state, so one object can serve every caller.
     */
    public static final NoOpAnalyticsLogger INSTANCE = new NoOpAnalyticsLogger();

    @Override
    public void tagEmail(String email) {

    }

    @Override
    public void tagName(String name) {

    }

    @Override
    public void tagScreenName(String screenName) {

    }

    @Override
    public void logEvent(String name) {

    }

    @Override
    public void logEvent(String name, Map<String, String> params) {

    }

    @Override
    public void setValueForCustomDimension(String dimension, int value) {

    }

    @Override
    public void logTimedEvent(String event, Map<String, String> params) {

    }

    @Override
    public void endTimeEvent(String event, Map<String, String> params) {

    }
}
