package com.drabeza.android.potsdam.business.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.android.potsdam.business.contact.PotsdamContactBO;
import com.drabeza.chat.server.ChatServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = ChatTestHelper.setUp();
    }

    @After
    public void tearDown() throws Exception {
        ChatTestHelper.tearDown();
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    @Test
    public void connectsDisconnectsAndLogsOut() throws Exception {
        User user = ChatTestHelper.registerMain("connect@example.com", "Ana");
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
    }
}
