package com.drabeza.android.potsdam.business.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.drabeza.android.potsdam.ChatServerTest;
import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAudio;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageImage;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.message.MessageDAO;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MediaMessagesTest extends ChatServerTest {

    @Test
    public void mediaIsUploadedAndSentWithItsUrl() throws Exception {
        User a = ChatTestHelper.registerMain("photographer@example.com", "A");
        peer = KamikazePeer.register(application, "viewer@example.com").connect();
        ChatTestHelper.connect();
        PotsdamMessageBO messages = PotsdamChatManager.getInstance().potsdamMessageBO();
        File picture = new File(application.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File voice = new File(application.getCacheDir(), "voice.aac");
        Files.write(voice.toPath(), "voice bytes".getBytes("UTF-8"));

        messages.persistAndSendImageMessage(new PotsdamMessageImage(a.userId(), peer.userId, new Date(), null, null),
                picture.getPath());
        JsonObject image = peer.next("message").getAsJsonObject("payload");
        assertEquals("image", image.get("message_type").getAsString());
        assertTrue(image.get("url").getAsString().startsWith("http://127.0.0.1:8182/image/"));
        assertTrue(download(image.get("url").getAsString()).length > 0);
        assertTrue(image.get("thumbnail").getAsString().length() > 0);

        final PotsdamMessageAudio audio = new PotsdamMessageAudio(a.userId(), peer.userId, new Date(), null, null);
        messages.persistAndSendAudioMessage(audio, voice.getPath());
        JsonObject sent = peer.next("message").getAsJsonObject("payload");
        assertEquals("audio", sent.get("message_type").getAsString());
        assertArrayEquals("voice bytes".getBytes("UTF-8"), download(sent.get("url").getAsString()));
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() {
                PotsdamMessageState state = new MessageDAO(application).query(audio.id()).getState();
                return state == PotsdamMessageState.SENT_TO_SERVER || state == PotsdamMessageState.DELIVERED;
            }
        });
        assertEquals(PotsdamConversationType.CHAT, new MessageDAO(application).query(audio.id()).getConversationType());

        peer.send("{\"to\":\"" + a.userId() + "\",\"type\":\"message\",\"payload\":{\"id\":\"in-audio\",\"message_type\":"
                + "\"audio\",\"conversation_type\":\"chat\",\"url\":\"" + sent.get("url").getAsString() + "\"}}");
        final File audioDir = new File(Environment.getExternalStorageDirectory(), application.getPackageName() + "/Audio");
        ChatTestHelper.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                File[] files = audioDir.listFiles();
                return files != null && files.length == 1 && files[0].length() == "voice bytes".length();
            }
        });
    }

    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }
}
