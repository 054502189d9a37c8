/*
 * Maps each connectivity broadcast onto one of three callback calls.
 */
package com.drabeza.android.potsdam.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.drabeza.android.potsdam.business.callback.PotsdamDeviceConnectionCallback;

/**
 * Tells the chat manager about connectivity changes: lost, back, or moved to another network
 * (failover), where the connection is made again.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private final PotsdamDeviceConnectionCallback mCallback;

    public ConnectivityReceiver(PotsdamDeviceConnectionCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action that reaches this receiver is ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // Checked first, so a broadcast that is both a failover and without connectivity reports
        // offline rather than a reconnect.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            mCallback.deviceOffline();
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)) {
            mCallback.tryToConnect();
        } else {
            // Any other connectivity broadcast, including one with neither extra set, counts as
            // online.
            mCallback.deviceOnline();
        }
    }
}
