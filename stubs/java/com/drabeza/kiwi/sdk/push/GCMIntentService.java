// Stand-in (Kiwi SDK): shows a Kiwi push as a notification ("title" and "message" of the push);
// the app subclasses it to style the notification.
package com.drabeza.kiwi.sdk.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class GCMIntentService extends IntentService {

    private static final int NOTIFICATION_ID = 2000;

    public GCMIntentService() {
        super("KiwiGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setSmallIcon(getApplicationInfo().icon);
        customizeNotification(builder, this, intent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    /** Called before the notification is shown; the SDK's own look is left as it is. */
    protected void customizeNotification(NotificationCompat.Builder builder, Context context, Intent intent) {
    }

    /** The app's icon. */
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
    }
}
