/*
 * Checks the message model's payload round trip. Each content kind, written with the two-user
 * constructor and parsed back from getText(), keeps its kind and content. Conversion from library
 * messages accepts only the app's JSON text payloads. The chat manager's unsent list survives
 * saveUnsentMessagesList and is reloaded when the singleton is rebuilt. The rebuild works by
 * nulling the static "instance" field through reflection, so the next getInstance() constructs a
 * fresh manager.
 */
package com.drabeza.playkids.talk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessageImage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTUploadManager;
import com.drabeza.playkids.talk.utils.PKTMessageUtils;
import com.drabeza.playkids.talk.utils.PKTUrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The app's message payload (a flat JSON map in the chat text) read back as it was written, what
 * the library hands over that is not such a payload, and the unsent queue kept across restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private final PKTUser mum = new PKTUser("mum-id", null, null, null, "Mum");
    private final PKTUser kid = new PKTUser("kid-id", null, null, null, "Kid");

    @Test
    public void payloadsComeBackAsTheyWereWritten() {
        // Quotes and a non-ASCII heart must survive JSON escaping, and the sender's name is
        // written under "name_from".
        PKTMessage text = new PKTMessage(new PKTMessage(mum, kid, new PKTTextMessageContent("Oi, \"filho\" \u2764")).getText());
        assertEquals(PKTMessage.PKTMessageKind.PKTMessageKindText, text.getKind());
        assertEquals("Oi, \"filho\" \u2764", text.getContent().getText());
        assertTrue(text.getText().contains("\"name_from\":\"Mum\""));

        PKTMessage sticker = new PKTMessage(new PKTMessage(kid, mum, new PKTStickerMessageContent(":7:")).getText());
        assertEquals(PKTMessage.PKTMessageKind.PKTMessageKindSticker, sticker.getKind());
        assertEquals(":7:", sticker.getContent().getText());

        // Only the file name survives parsing: "/data/Media/PKTabc.m4a" comes back as
        // getMediaDirectory() plus "PKTabc.m4a", and its remote URL is built from "PKTabc.m4a"
        // alone.
        PKTMessage voice = new PKTMessage(mum, kid, new PKTAudioMessageContent("/data/Media/PKTabc.m4a", 2));
        PKTMessage heard = new PKTMessage(voice.getText());
        assertEquals(PKTMessage.PKTMessageKind.PKTMessageKindAudio, heard.getKind());
        assertEquals(PKTUploadManager.getRemoteMediaURL("PKTabc.m4a"), heard.getRemoteFileURL());
        assertEquals(PKTUrlUtils.getMediaDirectory() + "PKTabc.m4a", heard.getLocalFilePath());
        // The sender id, a hyphen and the receiver id: "mum-id" and "kid-id" give "mum-id-kid-id".
        assertEquals("mum-id-kid-id", voice.getEncryptionKey());

        // A 20 by 10 thumbnail that still has width 20 after parsing shows that the bitmap itself
        // is carried inside the payload.
        Bitmap thumbnail = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.BLUE);
        PKTMessage photo = new PKTMessage(new PKTMessage(mum, kid, new PKTPhotoMessageContent("/data/Media/temp/PKTp.jpg", thumbnail)).getText());
        assertEquals(PKTMessage.PKTMessageKind.PKTMessageKindPhoto, photo.getKind());
        assertEquals(20, photo.getThumbnail().getWidth());
    }

    @Test
    public void onlyTheAppsTextPayloadsBecomeMessages() {
        // A library text message whose body is a sticker payload converts, keeping the library
        // message id and the sticker text ":3:".
        PotsdamMessageText received = new PotsdamMessageText("kid-id", "mum-id", new Date(), "{\"type\":\"sticker\",\"text\":\":3:\"}");
        PKTMessage message = PKTMessageUtils.potsdamMessageToPKTMessage(received);
        assertEquals(received.id(), message.id());
        assertEquals(":3:", message.getContent().getText());

        // Plain words and image messages are not app payloads, so each converts to null.
        assertNull(PKTMessageUtils.potsdamMessageToPKTMessage(new PotsdamMessageText("kid-id", "mum-id", new Date(), "plain words")));
        assertNull(PKTMessageUtils.potsdamMessageToPKTMessage(new PotsdamMessageImage("kid-id", "mum-id", new Date(), new byte[0], "http://x/y.jpg")));
    }

    @Test
    public void unsentMessagesAreKeptAcrossRestarts() {
        PKTMessage hello = new PKTMessage(mum, kid, new PKTTextMessageContent("Hello"));
        PKTMessage sticker = new PKTMessage(mum, kid, new PKTStickerMessageContent(":1:"));
        PKTChatManager chat = PKTChatManager.getInstance();
        chat.addMessageToUnsentList(hello);
        chat.addMessageToUnsentList(sticker);
        // The repeated add of the same message does not create a second entry: two are restored,
        // in first-insertion order.
        chat.addMessageToUnsentList(hello);
        chat.saveUnsentMessagesList();

        // Dropping the singleton forces getInstance() to build a manager that loads the saved
        // list.
        ReflectionHelpers.setStaticField(PKTChatManager.class, "instance", null);
        List<PKTMessage> restored = ReflectionHelpers.getField(PKTChatManager.getInstance(), "unsentMessages");
        assertEquals(2, restored.size());
        assertEquals(hello, restored.get(0));
        assertEquals("Hello", restored.get(0).getContent().getText());
        assertEquals("kid-id", restored.get(0).getTo());
        assertEquals(":1:", restored.get(1).getContent().getText());
        assertNotNull(restored.get(1).getDate());
    }

    @Test
    public void unsentMessagesKeepTheirDateOutsideUsTimeZones() {
        TimeZone zone = TimeZone.getDefault();
        // A zone outside the US, under which the date must still round-trip.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            PKTMessage hello = new PKTMessage(mum, kid, new PKTTextMessageContent("Hello"));
            PKTChatManager.getInstance().addMessageToUnsentList(hello);
            PKTChatManager.getInstance().saveUnsentMessagesList();

            ReflectionHelpers.setStaticField(PKTChatManager.class, "instance", null);
            List<PKTMessage> restored = ReflectionHelpers.getField(PKTChatManager.getInstance(), "unsentMessages");
            // Dividing by 1000 compares whole seconds, so a sub-second difference such as 1000999
            // against 1000000 milliseconds still matches as 1000.
            assertEquals(hello.getDate().getTime() / 1000, restored.get(0).getDate().getTime() / 1000);
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
