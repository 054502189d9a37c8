/*
 * Runs the chat library's setup, registration and connection the way the app does them, and blocks
 * until each one finishes by polling in await while Robolectric's main looper runs. Each flow
 * makes a new ChatTestHelper as its callback object. Callbacks write its volatile fields and
 * copy-on-write lists, possibly from other threads, and the test thread reads them. setUp has to
 * run before registerMain or connect: it starts the chat server and clears the library's
 * singletons, so the next init builds them again. tearDown disconnects a connected manager before
 * the next test's setUp.
 */
package com.drabeza.android.potsdam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.drabeza.android.potsdam.api.bean.register.Email;
import com.drabeza.android.potsdam.api.bean.register.StartUserRegister;
import com.drabeza.android.potsdam.bean.RegisterType;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.business.auth.callback.RegisterCallback;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessagePresence;
import com.drabeza.android.potsdam.business.callback.PotsdamClientCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamConnectionCallback;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.business.chat.PotsdamMqttChatManager;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;
import com.drabeza.android.potsdam.mqtt.MqttServiceHost;
import com.drabeza.android.potsdam.mqtt.bo.MqttChatManager;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.chat.server.ChatServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared steps of the chat tests: a fresh library on the local chat server, registration and
 * connection as the app does them, and waiting on conditions while the main looper runs.
 */
public final class ChatTestHelper implements RegisterCallback, PotsdamConnectionCallback, PotsdamClientCallback {

    /**
     * Set when the first registration step succeeds; registerMain waits on it.
     */
    public volatile User started;
    public volatile User registered;
    /**
     * Shared by both registration steps and never cleared. After a failed first step, the second
     * wait therefore ends at once, and registerMain fails with the first error.
     */
    public volatile PotsdamError error;
    public volatile boolean connected;
    public volatile boolean disconnected;
    /**
     * Copy-on-write, so a test can iterate over these lists while callbacks add more.
     */
    public final List<PotsdamMessage> sent = new CopyOnWriteArrayList<PotsdamMessage>();
    public final List<PotsdamMessage> failed = new CopyOnWriteArrayList<PotsdamMessage>();
    /**
     * Live messages only; history and pending messages go to their own lists.
     */
    public final List<PotsdamMessage> online = new CopyOnWriteArrayList<PotsdamMessage>();
    public final List<PotsdamMessage> pending = new CopyOnWriteArrayList<PotsdamMessage>();
    public final List<PotsdamMessage> history = new CopyOnWriteArrayList<PotsdamMessage>();
    /**
     * Actions, group changes, presence and conversation lists share this one list in arrival
     * order; event picks one by class.
     */
    public final List<Object> events = new CopyOnWriteArrayList<Object>();

    /** Starts the servers, forgets the previous test's library singletons and binds MqttService. */
    public static Application setUp() throws Exception {
        ChatServer.start();
        // Each pair is a class and the name of its static instance field, which is set to null by
        // reflection; a renamed field fails here with NoSuchFieldException.
        for (Object[] field : new Object[][] {{PotsdamChatManager.class, "sInstance"},
                {MqttChatManager.class, "sInstance"}, {PotsdamClientDatabase.class, "mInstance"}}) {
            Field singleton = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        Application application = RuntimeEnvironment.getApplication();
        // Binds MqttService to this test's application before any connect.
        MqttServiceHost.bind(application);
        return application;
    }

    /** Disconnects the library, so no client of this test stays on the broker. */
    public static void tearDown() throws Exception {
        PotsdamChatManager manager = PotsdamChatManager.getInstance();
        // getInstance may give null when this test never called init after setUp cleared the
        // singleton.
        if (manager != null && manager.isConnected()) {
            // A fresh helper, so its disconnected flag starts false and only this disconnect can
            // set it.
            final ChatTestHelper callback = new ChatTestHelper();
            manager.registerConnectionCallback(callback);
            manager.disconnect();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return callback.disconnected;
                }
            });
        }
    }

    /** Registers a main account by e-mail as the app does, and returns the saved user. */
    public static User registerMain(String email, String name) throws Exception {
        final ChatTestHelper callback = new ChatTestHelper();
        PotsdamChatManager manager = PotsdamMqttChatManager.init(RuntimeEnvironment.getApplication());
        manager.potsdamUserAuthenticationBO().startRegistration(RegisterType.EMAIL,
                new StartUserRegister.EmailRegisterBuilder(email, "app-install-" + email, null).build(), callback);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return callback.started != null || callback.error != null;
            }
        });
        // The confirmation step uses a fixed token together with the same e-mail and the display
        // name.
        manager.potsdamUserAuthenticationBO().confirmRegistration(new Email("kiwi-token", email, name), callback);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return callback.registered != null || callback.error != null;
            }
        });
        // Checked only after both waits, so a timeout in either wait fails through await instead.
        if (callback.error != null) {
            fail("registration failed: " + callback.error.getErrorMessage());
        }
        return callback.registered;
    }

    /**
     * Connects the library (init, then connect) and waits for the connection callback; the returned
     * helper records the client callbacks.
     */
    public static ChatTestHelper connect() throws Exception {
        final ChatTestHelper callback = new ChatTestHelper();
        PotsdamChatManager manager = PotsdamMqttChatManager.init(RuntimeEnvironment.getApplication());
        // Both callbacks are registered before connect, so no early callback is missed.
        manager.registerConnectionCallback(callback);
        manager.registerClientCallback(callback);
        manager.connect();
        // Only success is awaited; cannotConnect records nothing, so a failed connection shows up
        // as await's 20-second timeout.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return callback.connected;
            }
        });
        return callback;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 20,000 ms ahead. Each round idles the main looper, checks the condition,
        // then sleeps 10 ms, so the condition is checked at least once.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    @Override
    public void onStartRegisterSuccess(User user) {
        started = user;
    }

    @Override
    public void onStartRegisterFailed(PotsdamError e) {
        error = e;
    }

    @Override
    public void onRegisterSuccess(User user) {
        registered = user;
    }

    @Override
    public void onRegisterFailed(PotsdamError e) {
        error = e;
    }

    @Override
    public void connectionSuccessful() {
        connected = true;
    }

    /**
     * Records nothing, as does connectionLost below.
     */
    @Override
    public void cannotConnect(Throwable e) {
    }

    @Override
    public void connectionLost(Throwable e) {
    }

    @Override
    public void disconnected() {
        disconnected = true;
    }

    @Override
    public void onMessageSent(PotsdamMessage message) {
        sent.add(message);
    }

    @Override
    public void onMessageDeliveryFailed(PotsdamMessage message) {
        failed.add(message);
    }

    @Override
    public void onMessageReceived(PotsdamConversation conversation, PotsdamMessage message) {
        online.add(message);
    }

    @Override
    public void onMessageHistoryReceived(PotsdamConversation conversation, PotsdamMessage message) {
        history.add(message);
    }

    @Override
    public void onMessagePendingReceived(PotsdamConversation conversation, PotsdamMessage message) {
        pending.add(message);
    }

    @Override
    public void onMessageAction(PotsdamMessageAction action) {
        events.add(action);
    }

    @Override
    public void onGroupCreated(PotsdamConversation conversation) {
        events.add(conversation);
    }

    @Override
    public void onGroupRemoved(PotsdamMessageGroupLeave groupLeave) {
        events.add(groupLeave);
    }

    @Override
    public void onPresenceReceived(PotsdamMessagePresence presence) {
        events.add(presence);
    }

    @Override
    public void onConversationsReceived(PotsdamMessageConversations conversations) {
        events.add(conversations);
    }

    /** The first recorded event of that class, waiting for it. */
    public <T> T event(final Class<T> type) throws Exception {
        // Waits up to 20 seconds; repeated calls with the same class return the same first match,
        // never a later one.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return first(type) != null;
            }
        });
        return first(type);
    }

    /**
     * Scans in arrival order; isInstance lets subclasses of the type match too.
     */
    private <T> T first(Class<T> type) {
        for (Object event : events) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        return null;
    }
}
