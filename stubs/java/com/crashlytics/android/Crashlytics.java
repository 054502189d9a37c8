// Stand-in for the Crashlytics kit (not served by any registry here): started through Fabric.with,
// it logs the user data that would go with crash reports under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /**
     * The kit that Fabric.with started, or null before that.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id " + identifier);
    }

    public void setUserEmail(String email) {
        Log.i(TAG, "user email " + email);
    }

    public void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
