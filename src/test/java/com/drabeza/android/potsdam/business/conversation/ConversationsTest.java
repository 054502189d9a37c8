/*
 * Covers conversation features end to end, with a KamikazePeer as the other user. In the first
 * test the parent switches to a child and back, connects, and registers a
 * PotsdamSupervisorVerifier that marks kid-2 as monitored. A message the peer then sends to kid-2
 * must land in kid-2's monitored store, not in the parent's own messages. The second test creates
 * a group, edits its subject, adds and removes a participant and leaves, checking each step
 * through the peer's inbox, the library's events and the server.
 */
package com.drabeza.android.potsdam.business.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.Subordinate;
import com.drabeza.android.potsdam.business.auth.callback.SwitchCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamSupervisorVerifier;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationMonitoredDAO;
import com.drabeza.android.potsdam.data.dao.message.MessageMonitoredDAO;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.chat.server.ChatServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends ChatServerTest {

    @Test
    public void parentWatchesChildConversations() throws Exception {
        User parent = ChatTestHelper.registerMain("watcher@example.com", "Paula");
        final boolean[] switched = new boolean[1];
        PotsdamChatManager.getInstance().potsdamUserSupervisorBO().registerSwitchCallback(new SwitchCallback() {
            public void onSwitchSuccess(int id, User user) {
                switched[0] = true;
            }

            public void onSwitchFailed(int id) {
            }
        });
        // Switching to kid-2 once makes the server know it as the parent's child, as
        // RegistrationTest checks, so the peer can address it later; the test waits for the switch
        // callback before going on.
        PotsdamChatManager.getInstance().potsdamUserSupervisorBO().switchToSubordinate(
                new Subordinate(parent.userId(), "kiwi-install", "kiwi-token", "watcher@example.com", "kid-2", null));
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return switched[0];
            }
        });
        // Back on the parent before connecting, so the chat connection and the local stores
        // checked below belong to the parent.
        PotsdamChatManager.getInstance().potsdamUserSupervisorBO().switchToSupervisor();
        peer = KamikazePeer.register(application, "friend@example.com").connect();
        final ChatTestHelper events = ChatTestHelper.connect();
        // Only kid-2 counts as monitored, so traffic for it goes to the monitored stores checked
        // below.
        PotsdamChatManager.getInstance().registerSupervisorCallback(new PotsdamSupervisorVerifier() {
            public boolean isMonitored(String userId) {
                return "kid-2".equals(userId);
            }

            public String onGetFromTargetConversation() {
                return "kid-2";
            }
        });

        peer.sendText("kid-2", "hi kid");
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                // Polls kid-2's monitored message store until it holds exactly one message from
                // the peer; the parent's own message list must stay empty.
                return new MessageMonitoredDAO(application, "kid-2").query(peer.userId, true).size() == 1;
            }
        });
        assertTrue(PotsdamChatManager.getInstance().potsdamMessageBO().fetchLocalMessages(peer.userId).isEmpty());

        // Fetching conversations for kid-2 emits a PotsdamMessageConversations event and also
        // stores the conversation in kid-2's own monitored database file.
        PotsdamChatManager.getInstance().potsdamConversationBO().fetchConversations(PotsdamConversationType.CHAT, "kid-2");
        PotsdamMessageConversations conversations = events.event(PotsdamMessageConversations.class);
        assertEquals(peer.userId, conversations.getMessageChatConversationList().get(0).id());
        assertNotNull(new ConversationMonitoredDAO(application, "kid-2").query(peer.userId));
        assertTrue(application.getDatabasePath("potsdam_monitored_kid-2.db").exists());
    }

    @Test
    public void groupsAreCreatedEditedAndLeft() throws Exception {
        User a = ChatTestHelper.registerMain("group-owner@example.com", "A");
        peer = KamikazePeer.register(application, "group-member@example.com").connect();
        final ChatTestHelper events = ChatTestHelper.connect();
        PotsdamConversationBO conversations = PotsdamChatManager.getInstance().potsdamConversationBO();
        PotsdamUser member = new PotsdamUser();
        member.setId(peer.userId);

        // The owner is not in the list passed in, yet the participant ids below hold a's id after
        // the peer's, so the library adds the creator itself.
        conversations.createGroup("Family", Collections.singletonList(member), null);
        // The test takes the group id from the to field of the group package the peer receives.
        JsonObject group = peer.next("group");
        String groupId = group.get("to").getAsString();
        assertEquals("Family", group.getAsJsonObject("payload").get("subject").getAsString());
        assertEquals(PotsdamConversation.ConversationType.GROUP, events.event(PotsdamConversation.class).conversationType());
        assertEquals(Arrays.asList(peer.userId, a.userId()),
                PotsdamChatManager.getInstance().potsdamParticipantBO().fetchParticipantIds(groupId));

        conversations.editGroup(groupId, "Our family", null);
        // Each edit sends a fresh group package to the peer, and next takes them in order, so the
        // subject, added and removed checks each read the package from the step just above.
        assertEquals("Our family", peer.next("group").getAsJsonObject("payload").get("subject").getAsString());
        conversations.addParticipants(groupId, Collections.singletonList("grandma"));
        assertTrue(peer.next("group").getAsJsonObject("payload").get("participants").toString().contains("grandma"));
        conversations.removeParticipants(groupId, Collections.singletonList("grandma"));
        assertFalse(peer.next("group").getAsJsonObject("payload").get("participants").toString().contains("grandma"));

        conversations.leaveGroup(groupId);
        // Leaving emits a PotsdamMessageGroupLeave for the group and deletes the local
        // conversation, and on the server it leaves only the peer as a participant.
        assertEquals(groupId, events.event(PotsdamMessageGroupLeave.class).getTo());
        assertNull(conversations.fetchLocalConversation(groupId));
        assertEquals(Collections.singleton(peer.userId), ChatServer.get().groupParticipants(groupId));
    }
}
