// Stand-in for the Facebook SDK's entry class. The app's Facebook login answers with a local
// identity (see com.facebook.login.LoginManager) and its app events only go to the log, so there
// is nothing to set up beyond the log line.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "Facebook stand-in initialized for " + context.getPackageName());
    }
}
