/*
 * Runs typing, presence and mute between the library and a connected KamikazePeer. Outgoing typing
 * is checked in the peer's inbox. Incoming cancel and presence are checked through events recorded
 * by the helper. Mute and unmute are checked by polling the server's muted list, since the server
 * applies them after the send returns. The test ends by asserting that no failure events were
 * recorded along the way.
 */
package com.drabeza.android.potsdam.business.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGetPresence;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageMuteConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessagePresence;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageUnmuteConversation;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.enums.PotsdamMessageActions;
import com.drabeza.android.potsdam.enums.PotsdamStatus;
import com.drabeza.chat.server.ChatServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Typing, presence and mute, as far as the library goes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends ChatServerTest {

    @Test
    public void typingPresenceAndMuteTravel() throws Exception {
        final User a = ChatTestHelper.registerMain("typist@example.com", "A");
        peer = KamikazePeer.register(application, "reader@example.com").connect();
        ChatTestHelper events = ChatTestHelper.connect();
        PotsdamMessageBO messages = PotsdamChatManager.getInstance().potsdamMessageBO();

        messages.sendTyping(new PotsdamMessageAction(peer.userId, PotsdamMessageActions.TYPING));
        JsonObject typing = peer.next("message_action");
        assertEquals("typing", typing.getAsJsonObject("payload").get("action").getAsString());
        // The package's from must be the logged-in user even though the action was built with only
        // the recipient.
        assertEquals(a.userId(), typing.get("from").getAsString());
        // The raw package carries no from field, yet the resulting event's sender must be the
        // peer's id.
        peer.send("{\"to\":\"" + a.userId() + "\",\"type\":\"message_action\",\"payload\":"
                + "{\"action\":\"cancel\",\"conversation_type\":\"chat\"}}");
        PotsdamMessageAction cancel = events.event(PotsdamMessageAction.class);
        assertEquals(PotsdamMessageActions.CANCEL, cancel.getAction());
        assertEquals(peer.userId, cancel.getFromId());

        // The peer is connected at this point, so the presence answer reports it ONLINE and
        // carries the peer's id as sender.
        messages.requestPresence(new PotsdamMessageGetPresence(a.userId(), peer.userId, new Date()));
        PotsdamMessagePresence presence = events.event(PotsdamMessagePresence.class);
        assertEquals(PotsdamStatus.ONLINE, presence.getStatus());
        assertEquals(peer.userId, presence.getFromId());

        // Muting is checked on the server by polling until a's muted list contains the peer;
        // unmuting must then empty that list.
        messages.sendMessage(new PotsdamMessageMuteConversation(a.userId(), peer.userId, new Date()));
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChatServer.get().mutedConversations(a.userId()).contains(peer.userId);
            }
        });
        messages.sendMessage(new PotsdamMessageUnmuteConversation(a.userId(), peer.userId, new Date(), peer.userId));
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChatServer.get().mutedConversations(a.userId()).isEmpty();
            }
        });
        // The helper's failed collection must be empty, so no failure was reported during any of
        // the exchanges above.
        assertTrue(events.failed.isEmpty());
    }
}
