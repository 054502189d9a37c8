/*
 * Collects request headers in a HashMap; adding a name again replaces its earlier value, and map
 * returns the live map the client iterates.
 */
package com.drabeza.android.potsdam.utils.http;

import java.util.HashMap;
import java.util.Map;

public class PotsdamHeader {
    private Map<String, String> mHeaders;

    public PotsdamHeader() {
        mHeaders = new HashMap<>();
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    public Map<String, String> map() {
        return mHeaders;
    }
}
