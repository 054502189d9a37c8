/*
 * removeAuthToken asks the PackageManager for the services that answer ACTION and binds each one
 * by its explicit component. Each bind gets its own RemoveServiceConnection, which sends one
 * transaction once connected and then unbinds itself. Binding is asynchronous, so removeAuthToken
 * returns before any service is reached. Failures are only logged and are never reported to the
 * caller.
 */
package com.drabeza.playkids.account.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

/**
 * Removes the shared authentication token: every service that answers ACTION, this app's own
 * RemoveUserAuthTokenReceiver included, is bound and asked to delete the token it keeps.
 */
public class IntentRemoveAuthTokenProvider {

    public static final String ACTION = "com.drabeza.playkids.REMOVEAUTHTOKEN";
    private static final String TAG = IntentRemoveAuthTokenProvider.class.getSimpleName();

    private final Context context;

    public IntentRemoveAuthTokenProvider(Context context) {
        this.context = context;
    }

    public void removeAuthToken() {
        // An empty result means no service answers, and the loop does nothing.
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentServices(new Intent(ACTION), 0)) {
            ServiceInfo service = resolveInfo.serviceInfo;
            Intent intent = new Intent();
            // An explicit component is needed because Android 5.0 and later reject bindService
            // with an implicit intent.
            intent.setComponent(new ComponentName(service.applicationInfo.packageName, service.name));
            try {
                // A SecurityException, such as from a service that is not exported or needs a
                // permission, is logged and the loop goes on to the next service.
                context.bindService(intent, new RemoveServiceConnection(), Context.BIND_AUTO_CREATE);
            } catch (SecurityException err) {
                Log.e(TAG, "Unable to bind to service " + service.name + " of package " + service.applicationInfo.packageName + " Error: " + err.getMessage());
            }
        }
    }

    /**
     * One instance per bind, so each connection unbinds exactly itself after its single
     * transaction.
     */
    private class RemoveServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The receiver echoes this int before the token it removed.
                data.writeInt(0);
                // Flags 0 is not FLAG_ONEWAY, so the call waits for the service's reply on the
                // thread that delivered onServiceConnected. The reply is never read.
                iBinder.transact(1, data, reply, 0);
            } catch (Exception err) {
                Log.e(TAG, "Error trying to remove the AuthenticationToken of other services. message=" + err.getMessage());
            } finally {
                // The finally block recycles both parcels and unbinds whether or not transact
                // threw, so no service stays bound.
                data.recycle();
                reply.recycle();
                try {
                    context.unbindService(this);
                } catch (Exception err) {
                    Log.e(TAG, "Error trying unbind service. message=" + err.getMessage());
                }
            }
        }

        /**
         * Nothing is kept here, because the connection is unbound right after its transaction.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }
}
