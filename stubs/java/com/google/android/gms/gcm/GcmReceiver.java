// Stand-in for Google Play services' GcmReceiver (play-services-gcm is not served by the
// registries here): a plain broadcast receiver that logs the push it gets.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GcmReceiver", "received " + intent.getAction() + " " + intent.getExtras());
    }
}
