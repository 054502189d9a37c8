package com.drabeza.playkids.talk.analytics;

/**
 * Every screen that wants to be tracked must implement this interface.
 */
public interface PKTNamedScreen {

    /**
     * Return null to skip tagging; otherwise " screen" is appended to the name before it is sent.
     */
    public String screenName();

}
