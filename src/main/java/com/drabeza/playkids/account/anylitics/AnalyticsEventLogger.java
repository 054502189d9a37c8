package com.drabeza.playkids.account.anylitics;

import java.util.Map;

/**
 * The host app's receiver of the SDK's analytics events, set with
 * PlaykidsAccountSDK.setAnalyticsEventLogger.
 */
public interface AnalyticsEventLogger {

    void logEvent(String eventName);

    void logEvent(String eventName, Map<String, String> parameters);
}
