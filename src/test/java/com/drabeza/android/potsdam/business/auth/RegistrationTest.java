/*
 * Exercises registration and account switching against the test chat server. It covers a main
 * account, a child account that is switched to and back, and a child registration split across two
 * BO instances. The active account is told by the path of the open client database: potsdam.db for
 * the main user and potsdam_<id>.db for a child. Assertions that follow switchToSubordinate
 * without waiting rely on that call completing synchronously when the child is already known.
 */
package com.drabeza.android.potsdam.business.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.callback.RegisterCallback;
import com.drabeza.android.potsdam.business.auth.callback.SwitchCallback;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.business.contact.PotsdamContactBO;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.chat.server.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ChatServerTest {

    @Test
    public void mainAccountIsSavedWithCredentialsAndSelfUser() throws Exception {
        User user = ChatTestHelper.registerMain("parent@example.com", "Paula");

        // Reads back what registration persisted, apart from the in-memory manager, including the
        // broker host and port the server handed out.
        User saved = new AuthenticationPreferences(application).user();
        assertEquals(user.userId(), saved.userId());
        assertEquals("127.0.0.1", saved.credentials().brokerHostname());
        assertEquals("1883", saved.credentials().brokerPort());
        assertFalse(saved.credentials().certificate().isEmpty());
        assertFalse(saved.credentials().privateKey().isEmpty());
        assertTrue(PotsdamChatManager.getInstance().hasValidCredentials());
        // The registering user is also stored as a local contact of type SELF, with the first name
        // given to registerMain.
        PotsdamUser self = new PotsdamContactBO(application).fetchLocalUserById(user.userId());
        assertEquals(PotsdamUser.UserType.SELF, self.type());
        assertEquals("Paula", self.firstName());
        assertTrue(dbPath().endsWith("/potsdam.db"));
    }

    @Test
    public void childAccountIsRegisteredOnceAndSwitchedTo() throws Exception {
        User parent = ChatTestHelper.registerMain("family@example.com", "Paula");
        PotsdamUserSupervisorBO supervisorBO = PotsdamChatManager.getInstance().potsdamUserSupervisorBO();
        final User[] switched = new User[1];
        supervisorBO.registerSwitchCallback(new SwitchCallback() {
            public void onSwitchSuccess(int id, User user) {
                switched[0] = user;
            }

            public void onSwitchFailed(int id) {
            }
        });
        // The fifth argument, kid-1, is the child's user id, as the assertions below show; the
        // first ties the child to the parent.
        Subordinate child = new Subordinate(parent.userId(), "kiwi-install", "kiwi-token", "family@example.com", "kid-1", null);

        supervisorBO.switchToSubordinate(child);
        // The first switch has to register the child with the server, so its result arrives
        // asynchronously and the test polls for it.
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return switched[0] != null;
            }
        });
        assertEquals("kid-1", switched[0].userId());
        assertEquals("kid-1", supervisorBO.getCurrentUser().userId());
        assertEquals(parent.userId(), supervisorBO.getSupervisor().userId());
        assertEquals("kid-1", supervisorBO.getSubordinate("kid-1").userId());
        assertTrue(dbPath().endsWith("/potsdam_kid-1.db"));
        assertEquals(PotsdamUser.UserType.SELF, new PotsdamContactBO(application).fetchLocalUserById("kid-1").type());

        // Switching back is asserted immediately, so it completes before returning and reopens the
        // main database.
        supervisorBO.switchToSupervisor();
        assertEquals(parent.userId(), supervisorBO.getCurrentUser().userId());
        assertTrue(dbPath().endsWith("/potsdam.db"));

        // Cleared so the next assertion proves the callback fired again; it is read without
        // waiting because switching to a child registered earlier completes before
        // switchToSubordinate returns.
        switched[0] = null;
        supervisorBO.switchToSubordinate(child);
        assertEquals("kid-1", switched[0].userId());
        // The server records the parent as the child's supervisor.
        assertEquals(parent.userId(), ChatServer.get().supervisorOf("kid-1"));
    }

    @Test
    public void aChildRegistrationStartedBeforeARestartIsConfirmedAfterIt() throws Exception {
        User parent = ChatTestHelper.registerMain("family@example.com", "Paula");
        Subordinate child = new Subordinate(parent.userId(), "kiwi-install", "kiwi-token", "family@example.com", "kid-2", null);
        final User[] results = new User[2];
        RegisterCallback callback = new RegisterCallback() {
            public void onStartRegisterSuccess(User user) {
                results[0] = user;
            }

            public void onStartRegisterFailed(PotsdamError error) {
            }

            public void onRegisterSuccess(User user) {
                results[1] = user;
            }

            public void onRegisterFailed(PotsdamError error) {
            }
        };
        // Start and confirm go through two separate BO instances, so whatever confirm needs from
        // the start step must survive outside the instance, as it would across an app restart.
        new PotsdamUserSubordinateAuthenticationBO(application).startRegistration(child, callback);
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return results[0] != null;
            }
        });

        new PotsdamUserSubordinateAuthenticationBO(application).confirmRegistration(child, callback);
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return results[1] != null;
            }
        });
        assertEquals("kid-2", results[1].userId());
        assertEquals(parent.userId(), ChatServer.get().supervisorOf("kid-2"));
    }

    /**
     * Path of the client database currently open through the singleton, which shows which account
     * is active.
     */
    private static String dbPath() {
        return PotsdamClientDatabase.getInstance().getDatabaseManager().getDb().getPath();
    }
}
