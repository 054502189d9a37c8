/*
 * Builds the app's own notifications for Parse pushes in place of the base receiver's.
 * getNotification parses the JSON under the "com.parse.Data" extra and sends it to the invite path
 * or the chat path, chosen by the new_contacts flag. Each path either posts a system notification
 * through the shared NotificationManager or, when the chat screen reports it is running, sends an
 * in-app broadcast instead. Chat notifications take an id from a static per-process list of
 * conversation ids, so repeat messages in one conversation replace each other.
 */
package com.drabeza.playkids.talk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.activities.loginorsignup.PKTLoginOrSignupActivity;
import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PKTCustomParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

    private final String LOG_TAG = PKTCustomParsePushBroadcastReceiver.class.getSimpleName();

    /**
     * Assigned in getNotification before either send method runs, and both send methods rely on it
     * being set.
     */
    private NotificationManager mNotificationManager;
    /**
     * A single fixed id for all invite notifications, so a new invite replaces the previous one
     * instead of stacking.
     */
    private final int NEW_CONTACT_NOTIFICATION = 1000;
    /**
     * Static, so the mapping outlives each receiver instance for as long as the process lives; a
     * conversation's position in this list is its notification id.
     */
    private static List<String> mConversationsId;

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        int largeIconId = R.mipmap.ic_launcher;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        // Falls back to the base class icon only when the launcher mipmap cannot be decoded.
        if (bitmap == null) {
            return super.getLargeIcon(context, intent);
        }
        return bitmap;
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {

        Bundle pushData = intent.getExtras();

        // Without extras the base class builds the notification; with extras this method posts or
        // broadcasts on its own and then returns null.
        if (pushData != null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // A malformed payload throws here; the exception is caught below and only logged,
                // so nothing is shown.
                JSONObject jsData = new JSONObject(pushData.getString("com.parse.Data"));
                if (isInviteNotification(jsData)) {
                    sendInviteNotification(context, jsData);
                } else {
                    sendChatNotification(context, jsData);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error extracting JSon from push notification.");
            }
        } else {
            return super.getNotification(context, intent);
        }

        // Reached after both a handled push and a logged error whenever extras were present.
        return null;
    }

    private void sendChatNotification(Context context, JSONObject jsData) {
        try {
            String title = jsData.getString("title");
            String alert = jsData.getString("alert");
            JSONObject jsonMov = jsData.getJSONObject("mov");
            String url = jsonMov.getString("url");
            // Takes the text after the last slash, so a url ending in /chats/42 gives 42; a url
            // with no slash gives the whole string.
            String conversationId = url.substring(url.lastIndexOf("/") + 1);
            Intent resultIntent = new Intent(context, PKTContactListActivity.class);
            resultIntent.putExtra("conversation_id", conversationId);
            // NEW_TASK together with CLEAR_TASK starts the contact list in a fresh task and drops
            // any activities already in it.
            resultIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if(!PKTContactListActivity.isChatRunning()){
                // The request code is the low 28 bits of the current time, so it is a positive int
                // that differs from one message to the next. This keeps a new chat PendingIntent
                // from being matched to an earlier one that carries an older conversation_id.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffffL), resultIntent, 0);
                Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(alert)
                        .setContentIntent(resultPendingIntent)
                        .setSound(Uri.parse("android.resource://com.drabeza.playkids.talk/" + R.raw.notification))
                        .setAutoCancel(true)
                        .setLargeIcon(getLargeIcon(context, null))
                        .setGroup(conversationId)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .build();
                // The same conversation always maps to the same id, so a newer message replaces
                // that conversation's earlier notification.
                mNotificationManager.notify(getNotificationIdByConversation(conversationId), notification);
            }else{
                Intent updateChactIntent = new Intent("new_message_received");
                updateChactIntent.putExtra("conversation_id",conversationId);
                context.sendBroadcast(updateChactIntent);
            }
        }catch (Exception e) {
            Log.e(LOG_TAG, "Error extracting JSon from chat notification.");
        }
    }

    private void sendInviteNotification(Context context, JSONObject jsData) {
        // Invites received while the chat screen is running only trigger a contacts refresh
        // broadcast.
        if(!PKTContactListActivity.isChatRunning()) {
            try {
                String title = jsData.getString("title");
                String alert = jsData.getString("alert");
                Intent resultIntent = new Intent(context, PKTLoginOrSignupActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
                Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(alert)
                        .setContentIntent(resultPendingIntent)
                        .setSound(Uri.parse("android.resource://com.drabeza.playkids.talk/" + R.raw.notification))
                        .setAutoCancel(true)
                        .setLargeIcon(getLargeIcon(context, null))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .build();
                mNotificationManager.notify(NEW_CONTACT_NOTIFICATION, notification);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error extracting JSon from chat notification.");
            }
        }else{
            Intent updateContactsIntent = new Intent("update_contacts");
            context.sendBroadcast(updateContactsIntent);
        }
    }

    /**
     * A missing or unreadable new_contacts key is swallowed and treated as a chat message.
     */
    private boolean isInviteNotification(JSONObject jsData){
        boolean isInvite = false;

        try{
            isInvite = jsData.getBoolean("new_contacts");
        }catch (JSONException e){}

        return isInvite;
    }

    /**
     * Returns the notification id associated with the conversationId
     * If there is not a notification for the conversationId, a new
     * one is created
     * @param conversationId
     * @return notification ID
     */
    private int getNotificationIdByConversation(String conversationId){
        if(mConversationsId == null){
            mConversationsId = new ArrayList<>();
        }

        // Ids are handed out in order of first sight: conversations a, b, then a again give 0, 1,
        // 0. The list never shrinks.
        if(!mConversationsId.contains(conversationId)) mConversationsId.add(conversationId);

        return mConversationsId.indexOf(conversationId);
    }
}
