/*
 * Simulates GCM delivery on a device with Play services. push() wraps a bundle in a RECEIVE intent
 * for the app's package, sends it as an ordered broadcast, drains the main looper so the receivers
 * run, and then runs whatever services they started. Results are read from Robolectric's shadow
 * notification manager and from the broadcasts recorded on the shadow application. The
 * chat-running flag on the contact list decides whether a chat push becomes a notification or a
 * broadcast to the open screens.
 */
package com.drabeza.playkids.talk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.playkids.talk.AppHost;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.activities.loginorsignup.PKTLoginOrSignupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Instant;

/**
 * Pushes as GCM hands them to the app on a device with Play services: an ordered broadcast to the
 * app's receivers, then the services that those start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before every test so that GCM intents reach the app's receivers.
        AppHost.installPlayServices(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // The flag is static, so it is reset to keep one test's state from leaking into the next.
        PKTContactListActivity.setIsChatRunning(false);
    }

    private void push(Bundle data) throws Exception {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(data);
        AppHost.sendOrderedBroadcast(app, gcm);
        // Receivers run only when the main looper is idled, and only then have they started the
        // services run next.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.runStartedServices(app);
    }

    /** A Parse push: an id, a time and its JSON payload under "data". */
    private void parsePush(String payload) throws Exception {
        Bundle data = new Bundle();
        // nanoTime gives every push its own id, even for pushes sent within one test.
        data.putString("push_id", "push-" + System.nanoTime());
        data.putString("time", Instant.now().toString());
        data.putString("data", payload);
        push(data);
    }

    private static String chat(String conversation) {
        // A chat push payload whose "mov" URL ends with the conversation id that the app passes
        // on.
        return "{\"title\":\"Bia\",\"alert\":\"Hi Mum\",\"mov\":{\"url\":\"talk://chat/" + conversation + "\"}}";
    }

    /**
     * True when any recorded broadcast has the action and, unless conversation is null, a matching
     * "conversation_id" extra.
     */
    private boolean broadcast(String action, String conversation) {
        // a copy: Parse's push thread may be sending one meanwhile
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction()) && (conversation == null || conversation.equals(intent.getStringExtra("conversation_id")))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chatPushShowsANotificationThatOpensHomeOnTheConversation() throws Exception {
        parsePush(chat("conv-1"));
        ChatTestHelper.await(() -> notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        // The alert becomes the content text, and tapping opens the contact list on the pushed
        // conversation.
        assertEquals("Hi Mum", shadowOf(shown).getContentText());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PKTContactListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("conv-1", open.getStringExtra("conversation_id"));
    }

    @Test
    public void eachPushGetsItsNotificationOrBroadcast() throws Exception {
        // with a chat open, the screens are told instead
        PKTContactListActivity.setIsChatRunning(true);
        parsePush(chat("conv-2"));
        ChatTestHelper.await(() -> broadcast("new_message_received", "conv-2"));
        parsePush("{\"title\":\"Dad\",\"alert\":\"Dad added you\",\"new_contacts\":true}");
        ChatTestHelper.await(() -> broadcast("update_contacts", null));
        // While a chat is open, neither push produced a notification.
        assertEquals(0, notifications.size());

        PKTContactListActivity.setIsChatRunning(false);
        parsePush("{\"title\":\"Dad\",\"alert\":\"Dad added you\",\"new_contacts\":true}");
        // With no chat open, a new-contacts push is shown under notification id 1000 and opens the
        // login or sign-up screen.
        ChatTestHelper.await(() -> notifications.getNotification(1000) != null);
        Intent open = shadowOf(notifications.getNotification(1000).contentIntent).getSavedIntent();
        assertEquals(PKTLoginOrSignupActivity.class.getName(), open.getComponent().getClassName());

        // a Kiwi push ("mov" beside the message) is shown by the app's Kiwi service, restyled
        Bundle kiwi = new Bundle();
        // Unlike a Parse push, this bundle carries "mov", "title" and "message" at the top level
        // rather than under "data".
        kiwi.putString("mov", "{}");
        kiwi.putString("title", "PlayKids Talk");
        kiwi.putString("message", "New stickers!");
        push(kiwi);
        ChatTestHelper.await(() -> notifications.size() == 2);
        Notification restyled = notifications.getAllNotifications().get(1);
        assertEquals("New stickers!", shadowOf(restyled).getContentText());
        // The restyled notification cancels itself on tap and uses the app's own small icon and
        // raw sound.
        assertTrue((restyled.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.mipmap.ic_notification, restyled.getSmallIcon().getResId());
        assertEquals("android.resource://com.drabeza.playkids.talk/" + R.raw.notification, restyled.sound.toString());
        // No notification is shown under id 0.
        assertNull(notifications.getNotification(0));
    }
}
