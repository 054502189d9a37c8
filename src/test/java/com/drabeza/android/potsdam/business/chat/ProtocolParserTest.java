/*
 * Checks PotsdamProtocolParser in both directions. Incoming JSON packages, first read by
 * KamikazeProtocolUtils, become typed PotsdamMessage objects. Outgoing messages become packages
 * whose Gson form is compared as exact strings. The incoming cases cover each package type and the
 * fields it maps, and a separate test repeats parsing under a Turkish locale to catch case
 * conversions that depend on the default locale.
 */
package com.drabeza.android.potsdam.business.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageDelivered;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGetHistory;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupCreate;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageImage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessagePresence;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageUserSettings;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageVideo;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageWelcome;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageActions;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;
import com.drabeza.android.potsdam.enums.PotsdamStatus;
import com.drabeza.chat.kamikaze.utils.KamikazeProtocolUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProtocolParserTest {

    /**
     * Wraps a payload in a fixed envelope (from u1, to u2, timestamp 42, source history), so tests
     * can tell which message fields come from the envelope rather than the payload; pass the text
     * null for packages without a payload.
     */
    private static PotsdamMessage parse(String type, String payload) {
        return PotsdamProtocolParser.parsePotsdamMessage(KamikazeProtocolUtils.parseKamikazePayloadResponse(
                "{\"type\":\"" + type + "\",\"from\":\"u1\",\"to\":\"u2\",\"timestamp\":42,\"source\":\"history\","
                        + "\"payload\":" + payload + "}"));
    }

    @Test
    public void packagesAreReadUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        // In Turkish, upper-casing i gives a dotted capital I, so turning public or online into an
        // enum name with the default locale would not match PUBLIC or ONLINE.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            PotsdamMessageImage image = (PotsdamMessageImage) parse("message",
                    "{\"id\":\"m2\",\"message_type\":\"image\",\"conversation_type\":\"public\",\"url\":\"u\"}");
            assertEquals(PotsdamConversationType.PUBLIC, image.getConversationType());
            assertEquals(PotsdamStatus.ONLINE, ((PotsdamMessagePresence) parse("presence", "{\"status\":\"online\"}")).getStatus());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void eachIncomingPackageTypeBecomesItsMessage() {
        PotsdamMessageText text = (PotsdamMessageText) parse("message",
                "{\"id\":\"m1\",\"message_type\":\"text\",\"conversation_type\":\"group\",\"text\":\"hi\"}");
        assertEquals("hi", text.getText());
        assertEquals(PotsdamConversationType.GROUP, text.getConversationType());
        // Source, date and sender come from the envelope: history maps to HISTORY, and the
        // timestamp 42 is kept as the millisecond value given.
        assertEquals(PotsdamMessageSource.HISTORY, text.getSource());
        assertEquals(42, text.getDateInMillis());
        assertEquals("u1", text.getFromId());

        PotsdamMessageImage image = (PotsdamMessageImage) parse("message",
                "{\"id\":\"m2\",\"message_type\":\"image\",\"url\":\"http://x/i.jpg\",\"thumbnail\":\"AQID\"}");
        assertArrayEquals(new byte[] {1, 2, 3}, image.getMediaFile());
        assertEquals("http://x/i.jpg", image.getMediaFileURL());
        assertEquals(PotsdamMessageType.AUDIO, parse("message", "{\"id\":\"m3\",\"message_type\":\"audio\",\"url\":\"u\"}").getType());
        // A video package without an id still parses into its type.
        assertEquals("v", ((PotsdamMessageVideo) parse("message", "{\"message_type\":\"video\",\"url\":\"v\"}")).getMediaFileURL());

        assertEquals("m1", ((PotsdamMessageDelivered) parse("delivered", "{\"id\":\"m1\"}")).id());
        PotsdamMessageGroupCreate group = (PotsdamMessageGroupCreate) parse("group",
                "{\"subject\":\"Family\",\"owners\":[\"u1\"],\"participants\":[\"u1\",\"u2\"]}");
        assertEquals("Family", group.getSubject());
        assertEquals("u2", group.getTo());
        PotsdamMessageConversations conversations = (PotsdamMessageConversations) parse("conversations",
                "{\"items\":[{\"user_id\":\"u3\",\"conversation_type\":\"chat\"},{\"conversation_type\":\"group\","
                        + "\"group_info\":{\"group_id\":\"g1\",\"created_at\":7,\"participants\":[\"u2\"]}}]}");
        assertEquals("u3", conversations.getMessageChatConversationList().get(0).id());
        assertEquals("g1", conversations.getMessageGroupCreateList().get(0).getTo());

        PotsdamMessagePresence presence = (PotsdamMessagePresence) parse("presence", "{\"status\":\"offline\",\"last_sync_timestamp\":9}");
        assertEquals(PotsdamStatus.OFFLINE, presence.getStatus());
        assertEquals(9, presence.getLastSyncTimestamp());
        assertEquals(5, ((PotsdamMessageWelcome) parse("welcome", "{\"last_sync_timestamp\":5}")).getLastSyncTimestamp());
        PotsdamMessageAction action = (PotsdamMessageAction) parse("message_action", "{\"action\":\"cancel\",\"conversation_type\":\"chat\"}");
        assertEquals(PotsdamMessageActions.CANCEL, action.getAction());
        assertArrayEquals(new String[] {"g1"}, ((PotsdamMessageUserSettings) parse("user_settings",
                "{\"muted_conversations\":[\"g1\"]}")).getMutedConversations());
        // leave_group, mute_conversation and unmute_conversation packages carry a JSON null
        // payload and are recognised from the type alone; the group left is the envelope's to.
        assertEquals("u2", ((PotsdamMessageGroupLeave) parse("leave_group", "null")).getTo());
        assertEquals(PotsdamMessageType.MUTE_CONVERSATION, parse("mute_conversation", "null").getType());
        assertEquals(PotsdamMessageType.UNMUTE_CONVERSATION, parse("unmute_conversation", "null").getType());
    }

    @Test
    public void outgoingReceiptsActionsAndHistoryRequestsCarryTheirFields() {
        Gson gson = new Gson();
        // The expected strings fix Gson's output exactly: fields in the order payload, to, type,
        // and nothing else, such as a sender or date. The receipt built with u2 and then u1 is
        // addressed to u1.
        assertEquals("{\"payload\":{\"id\":\"m1\"},\"to\":\"u1\",\"type\":\"delivered\"}", gson.toJson(
                PotsdamProtocolParser.parseKamikazePackage(new PotsdamMessageDelivered("u2", "u1", new Date(), "m1"))));
        assertTrue(gson.toJson(PotsdamProtocolParser.parseKamikazePackage(
                new PotsdamMessageAction("u1", PotsdamMessageActions.CANCEL))).contains("\"action\":\"cancel\""));
        // Only direction is set, so the history payload holds only direction, written in lower
        // case as before.
        PotsdamMessageGetHistory history = new PotsdamMessageGetHistory();
        history.setTo("u1");
        history.setDirection(PotsdamMessageGetHistory.Direction.BEFORE);
        assertEquals("{\"payload\":{\"direction\":\"before\"},\"to\":\"u1\",\"type\":\"get_history\"}",
                gson.toJson(PotsdamProtocolParser.parseKamikazePackage(history)));
    }
}
