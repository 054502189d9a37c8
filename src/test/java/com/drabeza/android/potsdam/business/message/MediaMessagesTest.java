/*
 * Drives media messages end to end against the local chat server. The library, registered as the
 * main user, sends an image, an audio clip and a video to a KamikazePeer that is connected as the
 * other user, and the test reads each payload the peer receives. For each kind it checks the
 * message type and that the payload's url downloads bytes from the upload server. It also checks
 * that a thumbnail travels inline for image and video. In the audio case the peer then sends the
 * same url back, so the library's own download and save path runs as well.
 */
package com.drabeza.android.potsdam.business.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAudio;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageImage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageVideo;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.message.MessageDAO;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MediaMessagesTest extends ChatServerTest {

    @Test
    public void mediaIsUploadedAndSentWithItsUrl() throws Exception {
        User a = ChatTestHelper.registerMain("photographer@example.com", "A");
        // The peer is connected before the library, so it is online and receives each message as
        // soon as it is sent.
        peer = KamikazePeer.register(application, "viewer@example.com").connect();
        ChatTestHelper.connect();
        PotsdamMessageBO messages = PotsdamChatManager.getInstance().potsdamMessageBO();
        File picture = new File(application.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A real 300x200 PNG gives the image path actual pixels to work on; the quality value of
        // 100 is ignored, because PNG is lossless.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File voice = new File(application.getCacheDir(), "voice.aac");
        // The audio is arbitrary text bytes, so after download the round trip can be compared byte
        // for byte.
        Files.write(voice.toPath(), "voice bytes".getBytes("UTF-8"));

        // The url and thumbnail arguments are null; the test expects persistAndSendImageMessage to
        // fill both from the file before the peer sees the payload.
        messages.persistAndSendImageMessage(new PotsdamMessageImage(a.userId(), peer.userId, new Date(), null, null),
                picture.getPath());
        JsonObject image = peer.next("message").getAsJsonObject("payload");
        assertEquals("image", image.get("message_type").getAsString());
        assertTrue(image.get("url").getAsString().startsWith("http://127.0.0.1:8182/image/"));
        // This only checks that some bytes come back from the url, not that they equal the written
        // file.
        assertTrue(download(image.get("url").getAsString()).length > 0);
        assertTrue(image.get("thumbnail").getAsString().length() > 0);

        final PotsdamMessageAudio audio = new PotsdamMessageAudio(a.userId(), peer.userId, new Date(), null, null);
        messages.persistAndSendAudioMessage(audio, voice.getPath());
        JsonObject sent = peer.next("message").getAsJsonObject("payload");
        assertEquals("audio", sent.get("message_type").getAsString());
        assertArrayEquals("voice bytes".getBytes("UTF-8"), download(sent.get("url").getAsString()));
        // State changes asynchronously, so it is polled. Either SENT_TO_SERVER or DELIVERED
        // passes, because the online peer's delivery may already have moved it past
        // SENT_TO_SERVER.
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                PotsdamMessageState state = new MessageDAO(application).query(audio.id()).getState();
                return state == PotsdamMessageState.SENT_TO_SERVER || state == PotsdamMessageState.DELIVERED;
            }
        });
        // An outgoing message to a single user is stored with conversation type CHAT.
        assertEquals(PotsdamConversationType.CHAT, new MessageDAO(application).query(audio.id()).getConversationType());

        // The peer sends an incoming audio message to A carrying the same url, so the library has
        // to fetch the file itself.
        peer.send("{\"to\":\"" + a.userId() + "\",\"type\":\"message\",\"payload\":{\"id\":\"in-audio\",\"message_type\":"
                + "\"audio\",\"conversation_type\":\"chat\",\"url\":\"" + sent.get("url").getAsString() + "\"}}");
        // Incoming audio is expected under external storage at <package name>/Audio. The poll
        // passes only when exactly one file there has the 11-byte length of "voice bytes".
        final File audioDir = new File(Environment.getExternalStorageDirectory(), application.getPackageName() + "/Audio");
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                File[] files = audioDir.listFiles();
                return files != null && files.length == 1 && files[0].length() == "voice bytes".length();
            }
        });
    }

    @Test
    public void videoMessageReachesThePeerWithItsThumbnailInline() throws Exception {
        User a = ChatTestHelper.registerMain("filmmaker@example.com", "A");
        peer = KamikazePeer.register(application, "audience@example.com").connect();
        ChatTestHelper.connect();
        File clip = new File(application.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "video bytes".getBytes("UTF-8"));
        // the device decodes the clip (Robolectric decodes no video): a 64x64 frame of noise
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The fixed seed makes the noise the same on every run; noise compresses poorly, which
        // keeps the encoded thumbnail large for the check below.
        Random random = new Random(7);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // 0xFF000000 sets full alpha, and nextInt(0x1000000) picks any 24-bit RGB value.
                frame.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        // The shadow answers width and height of 64 and a duration of 2000 ms for this path.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds, so the same noise frame is returned at 0 and at one
        // second, half of the 2000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, frame);
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, frame);

        PotsdamChatManager.getInstance().potsdamMessageBO().persistAndSendVideoMessage(
                new PotsdamMessageVideo(a.userId(), peer.userId, new Date(), null, null), clip.getPath());
        JsonObject video = peer.next("message").getAsJsonObject("payload");
        assertEquals("video", video.get("message_type").getAsString());
        // The video file is expected to be uploaded unchanged, so its download equals the written
        // bytes.
        assertArrayEquals("video bytes".getBytes("UTF-8"), download(video.get("url").getAsString()));
        // larger than the 8,092 bytes that a broker takes by default
        assertTrue(video.get("thumbnail").getAsString().length() > 8092);
    }

    /**
     * Reads the full body of a plain GET on the url into memory, so uploaded files can be compared
     * with what was written.
     */
    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }
}
