package com.bravivik.vcdemo;

import java.util.Map;

/**
 * Logger for the AnalyticsTracker
 */
public interface AnalyticsLogger {

    /**
     * Tag the email for analytics identification
     */
    public void tagEmail(String email);

    /**
     * Tag the name for analytics identification
     */
    public void tagName(String name);

    /**
     * Tag the screen name for analytics tracking
     */
    public void tagScreenName(String screenName);

    /**
     * Log an event
     */
    public void logEvent(String name);

    /**
     * Log an event with parameters.
     */
    public void logEvent(String name, Map<String, String> params);

    /**
     * Sets a value for a custom dimension
     */
    public void setValueForCustomDimension(String dimension, int value);

    /**
     * Logs an event that we want to know how long it takes
     */
    public void logTimedEvent(String event, Map<String, String> params);

    /**
     * Ends the timed event
     */
    public void endTimeEvent(String event, Map<String, String> params);
}
