package com.drabeza.playkids.account.anylitics;

import java.util.Map;

/**
 * An analytics service that account events can be sent to.
 */
public interface Analytics {

    void logEvent(String identifier);

    void logEvent(String identifier, Map<String, String> attributes);
}
