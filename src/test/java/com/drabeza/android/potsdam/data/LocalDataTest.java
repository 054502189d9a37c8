/*
 * Exercises local storage without any server traffic. PotsdamMessageProcessor is fed three
 * incoming texts directly, and the test reads back the conversation, message, contact and
 * participant data they leave behind through the manager's business objects. The manager is
 * initialised, and its user id set to "me", before any message is processed.
 */
package com.drabeza.android.potsdam.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.business.chat.PotsdamMqttChatManager;
import com.drabeza.android.potsdam.business.conversation.PotsdamConversationBO;
import com.drabeza.android.potsdam.business.conversation.PotsdamParticipantBO;
import com.drabeza.android.potsdam.business.message.PotsdamMessageProcessor;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest extends ChatServerTest {

    /**
     * Builds a text from "friend" to "me" with the given time in milliseconds and the source it is
     * treated as received from.
     */
    private PotsdamMessageText incoming(String text, long date, PotsdamMessageSource source) {
        PotsdamMessageText message = new PotsdamMessageText("friend", "me", new Date(date), text);
        message.setSource(source);
        return message;
    }

    @Test
    public void receivedMessagesFillConversationsUnreadCountsUsersAndParticipants() {
        PotsdamChatManager manager = PotsdamMqttChatManager.init(application);
        manager.setUserId("me");
        PotsdamMessageProcessor processor = new PotsdamMessageProcessor(application);

        processor.processMessage(incoming("first", 1000, PotsdamMessageSource.ONLINE), null);
        // This HISTORY text is older than the others. It is expected to be stored, but neither
        // counted as unread nor used as the last message.
        processor.processMessage(incoming("older, from history", 500, PotsdamMessageSource.HISTORY), null);
        processor.processMessage(incoming("second", 2000, PotsdamMessageSource.PENDING), null);

        PotsdamConversationBO conversations = manager.potsdamConversationBO();
        PotsdamConversation conversation = conversations.fetchLocalConversation("friend");
        // Only the ONLINE and PENDING texts count as unread, so the count is 2, and the latest one
        // at 2000 ms is the last message.
        assertEquals(2, conversation.unreadCount());
        assertEquals("second", conversation.lastMessage());
        assertEquals(1, conversations.fetchLocalConversations().size());
        // All three texts are stored and returned by date, so the history text at 500 ms comes
        // first.
        assertEquals(3, manager.potsdamMessageBO().fetchLocalMessages("friend").size());
        assertEquals("older, from history",
                ((PotsdamMessageText) manager.potsdamMessageBO().fetchLocalMessages("friend").get(0)).getText());
        // The sender, unknown until now, is stored as a FOREIGN user.
        assertEquals(PotsdamUser.UserType.FOREIGN, manager.potsdamContactBO().fetchLocalUserById("friend").type());

        conversations.updateUnreadCount("friend", 0);
        // 1500 is older than the stored last message at 2000, so this update is expected to leave
        // "second" in place.
        conversations.updateLastMessage("friend", "stale", 1500);
        assertEquals(0, conversations.fetchLocalConversation("friend").unreadCount());
        assertEquals("second", conversations.fetchLocalConversation("friend").lastMessage());

        PotsdamUser self = new PotsdamUser();
        self.setId("me");
        self.setPhone("5511999");
        manager.potsdamContactBO().saveUser(self);
        assertEquals("5511999", manager.potsdamContactBO().fetchLocalUserById("me").phone());

        PotsdamParticipantBO participants = manager.potsdamParticipantBO();
        participants.persistParticipants("g1", Arrays.asList("me", "friend"));
        // Removing one participant keeps the other, and the user record for "friend" survives the
        // participant changes.
        participants.removeParticipant("g1", "me");
        assertEquals(Collections.singletonList("friend"), participants.fetchParticipantIds("g1"));
        assertNotNull(manager.potsdamContactBO().fetchLocalUserById("friend"));
    }
}
