package com.drabeza.playkids.talk.analytics;

import com.bravivik.vcdemo.AnalyticsLogger;

/**
 * Base Analytics Adapter. All services must implement it if they wants to
 * be recognized as Analytics Tools.
 */
public interface PKTAnalyticsAdapter extends AnalyticsLogger {
}
