/*
 * Walks one registered user through connect, disconnect, reconnect and logout on the chat manager
 * singleton. Disconnect is asynchronous, so the test waits on the helper's disconnected flag.
 * Logout is checked at once: it must clear the stored user id to an empty string, delete local
 * contacts, drop the singleton and unregister the connectivity receiver so that a network change
 * cannot reconnect.
 */
package com.drabeza.android.potsdam.business.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.android.potsdam.business.contact.PotsdamContactBO;
import com.drabeza.android.potsdam.receivers.ConnectivityReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest extends ChatServerTest {

    @Test
    public void connectsDisconnectsAndLogsOut() throws Exception {
        User user = ChatTestHelper.registerMain("connect@example.com", "Ana");
        // Connecting returns the helper that records events, used below to wait for the
        // disconnect.
        final ChatTestHelper events = ChatTestHelper.connect();
        PotsdamChatManager manager = PotsdamChatManager.getInstance();
        assertTrue(manager.isConnected());
        assertEquals(user.userId(), manager.getUserId());

        manager.disconnect();
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.disconnected;
            }
        });

        ChatTestHelper.connect();
        manager.logout();
        assertEquals("", new AuthenticationPreferences(application).user().userId());
        assertTrue(new PotsdamContactBO(application).fetchLocalUsers().isEmpty());
        assertNull(PotsdamChatManager.getInstance());
        // nor does a later change of network connect the logged-out manager again
        for (BroadcastReceiver receiver : shadowOf(application).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            assertFalse(receiver instanceof ConnectivityReceiver);
        }
    }
}
