/*
 * Receives GCM broadcasts and passes each one unchanged to Google Play services' GcmReceiver; the
 * override adds no behavior of its own.
 */
package com.drabeza.playkids.talk.services;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

/**
 * Receives GCM push notifications
 */
public class GcmBroadcastReceiver extends GcmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
