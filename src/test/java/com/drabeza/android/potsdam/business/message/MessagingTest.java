/*
 * Covers text messaging between the library and a KamikazePeer: sending, failing to send while
 * disconnected, and receiving through the pending, online and history sources. Each test registers
 * the main user and connects through a ChatTestHelper, whose lists and flags record the callbacks
 * the library fires. It then polls those records or the database through MessageDAO, because sends
 * and deliveries complete on other threads. States are read back from storage by id, so the
 * assertions check what was persisted.
 */
package com.drabeza.android.potsdam.business.message;

import static org.junit.Assert.assertEquals;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGetHistory;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.message.MessageDAO;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A and B on the local chat server; the library is one of them, a plain MQTT peer the other.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends ChatServerTest {

    @Test
    public void sentTextIsStoredSentToServerThenDelivered() throws Exception {
        User a = ChatTestHelper.registerMain("a-send@example.com", "A");
        // The peer is registered but not connected yet, so the text can only reach it later as a
        // pending message.
        peer = KamikazePeer.register(application, "b-send@example.com");
        final ChatTestHelper events = ChatTestHelper.connect();
        PotsdamMessageBO messages = PotsdamChatManager.getInstance().potsdamMessageBO();
        final PotsdamMessageText text = new PotsdamMessageText(a.userId(), peer.userId, new Date(), "hello B");

        // The conversation's last message is expected to be updated at once, before the server has
        // acknowledged anything.
        messages.persistAndSendMessage(text);
        assertEquals("hello B", PotsdamChatManager.getInstance().potsdamConversationBO()
                .fetchLocalConversation(peer.userId).lastMessage());
        awaitState(text.id(), PotsdamMessageState.SENT_TO_SERVER);
        // events.sent records callbacks in order, and the first must be this text.
        assertEquals(text.id(), events.sent.get(0).id());

        // Connecting and sending get_pending makes the server hand over what was held while the
        // peer was offline, marked with source pending.
        peer.connect().send("{\"type\":\"get_pending\"}");
        JsonObject received = peer.next("message");
        assertEquals("pending", received.get("source").getAsString());
        assertEquals(a.userId(), received.get("from").getAsString());
        assertEquals("hello B", received.getAsJsonObject("payload").get("text").getAsString());
        // Once the peer has taken the message, the sender's stored copy is expected to move on to
        // DELIVERED.
        awaitState(text.id(), PotsdamMessageState.DELIVERED);
    }

    @Test
    public void sendingWithoutConnectionFails() throws Exception {
        User a = ChatTestHelper.registerMain("a-offline@example.com", "A");
        final ChatTestHelper events = ChatTestHelper.connect();
        // Waiting for the disconnect callback makes sure the send below really happens with no
        // connection.
        PotsdamChatManager.getInstance().disconnect();
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.disconnected;
            }
        });
        PotsdamMessageText text = new PotsdamMessageText(a.userId(), "someone", new Date(), "lost");
        // The flag is cleared so the final wait can only pass on a new connect, which comes
        // without the test calling connect again.
        events.connected = false;

        PotsdamChatManager.getInstance().potsdamMessageBO().persistAndSendMessage(text);
        // With no connection, the failure is reported through events.failed and stored as FAILED
        // before the call returns.
        assertEquals(text.id(), events.failed.get(0).id());
        assertEquals(PotsdamMessageState.FAILED, new MessageDAO(application).query(text.id()).getState());
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.connected;
            }
        });
    }

    @Test
    public void receivesPendingOnlineAndHistory() throws Exception {
        User b = ChatTestHelper.registerMain("b-receive@example.com", "B");
        peer = KamikazePeer.register(application, "a-receive@example.com").connect();
        // B's library is not connected yet, so this text waits on the server; the presence query
        // confirms B is offline at that point.
        peer.sendText(b.userId(), "while you were away");
        peer.send("{\"type\":\"get_presence\",\"to\":\"" + b.userId() + "\"}");
        assertEquals("offline", peer.next("presence").getAsJsonObject("payload").get("status").getAsString());

        // Connecting delivers the held text through the pending callback.
        final ChatTestHelper events = ChatTestHelper.connect();
        PotsdamMessage pending = awaitFirst(events.pending);
        assertEquals("while you were away", ((PotsdamMessageText) pending).getText());
        assertEquals(PotsdamMessageSource.PENDING, pending.getSource());

        peer.sendText(b.userId(), "now online");
        PotsdamMessage online = awaitFirst(events.online);
        assertEquals("now online", ((PotsdamMessageText) online).getText());
        PotsdamConversation conversation = PotsdamChatManager.getInstance().potsdamConversationBO()
                .fetchLocalConversation(peer.userId);
        // Both received texts count as unread, which gives 2.
        assertEquals(2, conversation.unreadCount());
        assertEquals("now online", conversation.lastMessage());
        assertEquals(2, PotsdamChatManager.getInstance().potsdamMessageBO().fetchLocalMessages(peer.userId).size());

        // The history reply arrives asynchronously in events.history; both earlier texts are
        // expected, oldest first.
        PotsdamChatManager.getInstance().potsdamConversationBO()
                .fetchConversationMessageHistory(conversation, PotsdamMessageGetHistory.Direction.BEFORE, 0, 10);
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.history.size() == 2;
            }
        });
        assertEquals("while you were away", ((PotsdamMessageText) events.history.get(0)).getText());
        // Messages fetched as history do not add to the unread count, which stays at 2.
        assertEquals(2, PotsdamChatManager.getInstance().potsdamConversationBO()
                .fetchLocalConversation(peer.userId).unreadCount());
    }

    /**
     * Polls until the callback list has an entry, then returns its first element.
     */
    private static PotsdamMessage awaitFirst(final List<PotsdamMessage> list) throws Exception {
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return !list.isEmpty();
            }
        });
        return list.get(0);
    }

    /**
     * Queries the stored message again on every poll, so it sees a state written by other threads.
     */
    private void awaitState(final String id, final PotsdamMessageState state) throws Exception {
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return new MessageDAO(application).query(id).getState() == state;
            }
        });
    }
}
