// Stand-in (Kiwi SDK): receives the SDK's pushes and hands each one to the app's push services,
// those of the app that answer ACTION_RECEIVE (subclasses of GCMIntentService).
package com.drabeza.kiwi.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.drabeza.kiwi.sdk.push.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("KiwiPush", "received " + intent.getExtras());
        Intent service = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(service, 0)) {
            Intent push = new Intent(service).putExtras(intent).setClassName(context, info.serviceInfo.name);
            context.startService(push);
        }
    }
}
