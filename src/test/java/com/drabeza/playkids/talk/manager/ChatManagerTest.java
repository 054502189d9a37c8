/*
 * Tests PKTChatManager against the local chat server, with a Kiwi session and a bound MQTT service
 * set up for every test. Its static kiwiSession and signUp also prepare a signed-in parent for
 * SettingsTest and FamilyOnQuiverTest. One test switches the logged user to a child and back. The
 * other signs up, connects, sends through the unsent queue to a KamikazePeer, receives into a
 * ContactListAdapter and logs out.
 */
package com.drabeza.playkids.talk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.mqtt.MqttServiceHost;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.playkids.talk.adapters.ContactListAdapter;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.model.PKTTextMessageContent;
import com.drabeza.playkids.talk.model.PKTUser;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chat through the app's managers on the local chat server: registration from the Kiwi session,
 * connection, sending with the unsent queue, receiving into a registered adapter, and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {

    private Application application;
    /**
     * Set only by the sending test; tearDown disconnects it when present.
     */
    private KamikazePeer kid;

    /** Signs up and in on the Kiwi stand-in, as the login screen leaves the device. */
    public static void kiwiSession(Application application, String email) throws Exception {
        KiwiSDK kiwi = KiwiSDKBuilder.create().withContext(application).build();
        // get() blocks on each future, so the account exists and is signed in before KiwiManager
        // is initialized.
        kiwi.auth().signUpWithEmailAndPassword(email, "secret1").get();
        kiwi.auth().signInWithEmailAndPasswordSkipValidation(email, "secret1").get();
        KiwiManager.getInstance().initialize(application);
        // KiwiManager's email is what later calls act on; FamilyOnQuiverTest changes it to act as
        // another parent.
        KiwiManager.getInstance().setKiwiEmail(email);
    }

    /** Registers the supervisor with PKTChatManager.fullSignup and returns the chat user. */
    public static User signUp(String name) throws Exception {
        // One-element arrays let the anonymous callback write results that the method reads after
        // waiting.
        final User[] user = new User[1];
        final PotsdamError[] error = new PotsdamError[1];
        PKTChatManager.getInstance().fullSignup(name, new PKTChatManager.FullSignUpCallback() {
            @Override
            public void onSignUpSuccess(User registered) {
                user[0] = registered;
            }

            @Override
            public void onSignUpFailed(FullSignUpPhase phase, PotsdamError e) {
                error[0] = e;
            }
        });
        // Waits for either callback, then assertNull turns a reported error into a test failure.
        ChatTestHelper.await(() -> user[0] != null || error[0] != null);
        assertNull(error[0]);
        return user[0];
    }

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
        application = RuntimeEnvironment.getApplication();
        MqttServiceHost.bind(application);
        kiwiSession(application, "mum@family.com");
    }

    @After
    public void tearDown() throws Exception {
        ChatTestHelper.tearDown();
        if (kid != null) {
            kid.disconnect();
        }
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    /** Waits for a FullSignUpCallback and returns the user it got, or fails with the phase. */
    static class Switch implements PKTChatManager.FullSignUpCallback {
        /**
         * Volatile because the callbacks may run on another thread while await polls from the test
         * thread.
         */
        volatile User user;
        volatile FullSignUpPhase failed;

        @Override
        public void onSignUpSuccess(User switched) {
            user = switched;
        }

        @Override
        public void onSignUpFailed(FullSignUpPhase phase, PotsdamError error) {
            failed = phase;
        }

        /**
         * Works like signUp but holds the failing phase, which assertNull shows when the switch
         * fails.
         */
        User await() throws Exception {
            ChatTestHelper.await(() -> user != null || failed != null);
            assertNull(failed);
            return user;
        }
    }

    @Test
    public void supervisorSwitchesToAChildAndBack() throws Exception {
        PKTChatManager chat = PKTChatManager.getInstance();
        User mum = signUp("Mum");
        Switch toChild = new Switch();
        chat.subordinatefullSignin("bia-graph", "Bia", null, toChild);
        User bia = toChild.await();
        // The child gets a chat user id of its own, different from the parent's.
        assertEquals(bia.userId(), chat.getCurrentLoggedUser().userId());
        assertFalse(mum.userId().equals(bia.userId()));

        Switch back = new Switch();
        chat.switchBackToSupervisor(back);
        assertEquals(mum.userId(), back.await().userId());
        assertEquals(mum.userId(), chat.getCurrentLoggedUser().userId());
    }

    @Test
    public void signedUpSupervisorSendsAndReceivesThroughTheManagers() throws Exception {
        final PKTChatManager chat = PKTChatManager.getInstance();
        User mum = signUp("Mum");
        assertEquals(mum.userId(), chat.getSupervisorLoggedUser().userId());

        chat.connectPotsdamChatManager();
        // Connection is asynchronous; sending waits until the manager reports it connected.
        ChatTestHelper.await(chat::isChatConnected);
        kid = KamikazePeer.register(application, "kid@family.com").connect();

        PKTUser me = new PKTUser(mum.userId(), "mum@family.com", null, null, "Mum");
        PKTUser child = new PKTUser(kid.userId, null, null, null, "Kid");
        PKTMessage hello = new PKTMessage(me, child, new PKTTextMessageContent("Hello"));
        // The message is queued as unsent before sending; the private unsentMessages list is read
        // by reflection and polled until it empties.
        chat.addMessageToUnsentList(hello);
        PotsdamChatManager.getInstance().potsdamMessageBO().persistAndSendMessage(hello);
        final List<?> unsent = ReflectionHelpers.getField(chat, "unsentMessages");
        ChatTestHelper.await(unsent::isEmpty);
        // The peer's next "message" event must carry the text.
        JsonObject delivered = kid.next("message");
        assertTrue(delivered.toString(), delivered.toString().contains("Hello"));

        // The sender is added to the chat users before the adapter is built.
        chat.addChatUsers(child);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContactListAdapter contacts = new ContactListAdapter(home, me);
        final AtomicInteger changes = new AtomicInteger();
        // Any onChanged call shows the incoming message reached the adapter registered with the
        // manager.
        contacts.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        chat.addMessageListenerAdapter(contacts);
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("text", "Hi Mum");
        text.addProperty("name_from", "Kid");
        // Each quote becomes backslash-quote before sending, so {"type":"text"} is sent as
        // {\"type\":\"text\"}.
        kid.sendText(mum.userId(), text.toString().replace("\"", "\\\""));
        ChatTestHelper.await(() -> changes.get() > 0);

        // After logout the connection is closed, the Kiwi email is cleared and no supervisor
        // remains.
        chat.logOut(application, false);
        assertFalse(chat.isChatConnected());
        assertNull(KiwiManager.getInstance().getKiwiEmail());
        assertNull(chat.getSupervisorLoggedUser());
    }
}
