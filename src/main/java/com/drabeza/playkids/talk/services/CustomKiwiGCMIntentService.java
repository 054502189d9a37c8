/*
 * Styles the push notifications built by the Kiwi SDK's GCM service: its customizeNotification
 * hook adds the app's raw notification sound, auto-cancel on tap, the large icon and the small
 * notification icon.
 */
package com.drabeza.playkids.talk.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.drabeza.kiwi.sdk.push.GCMIntentService;
import com.drabeza.playkids.talk.R;

/**
 * We just customize the push notification style
 */
public class CustomKiwiGCMIntentService extends GCMIntentService{

    @Override
    protected void customizeNotification(NotificationCompat.Builder builder, Context context, Intent intent) {
        builder.setSound(Uri.parse("android.resource://com.drabeza.playkids.talk/" + R.raw.notification))
                .setAutoCancel(true)
                .setLargeIcon(getLargeIcon(context, null))
                .setSmallIcon(R.mipmap.ic_notification);
    }
}
