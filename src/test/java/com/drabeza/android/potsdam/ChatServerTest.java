package com.drabeza.android.potsdam;

import android.app.Application;

import com.drabeza.chat.server.ChatServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;

/**
 * Base of the tests that run the library against the local chat server: a fresh library before
 * each test, its connection and the peer's closed after it, the server stopped after the class.
 */
public abstract class ChatServerTest {

    protected Application application;
    protected KamikazePeer peer;

    @Before
    public void setUpChat() throws Exception {
        application = ChatTestHelper.setUp();
    }

    @After
    public void tearDownChat() throws Exception {
        ChatTestHelper.tearDown();
        if (peer != null) {
            peer.disconnect();
        }
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }
}
