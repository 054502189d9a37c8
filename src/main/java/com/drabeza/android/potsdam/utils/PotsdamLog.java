/*
 * Logs errors at error level as "method: message" under the tag.
 */
package com.drabeza.android.potsdam.utils;

import android.util.Log;

public class PotsdamLog {

    public static void e(String tag, String method, String message) {
        Log.e(tag, method + ": " + message);
    }
}
