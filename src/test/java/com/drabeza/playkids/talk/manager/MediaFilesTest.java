/*
 * Exercises media transfers against a local chat server started before each test, with the app's
 * services bound to the Robolectric application. The avatar test stops the server so that the
 * upload fails and stays recorded in the "pending_avatar_upload" preferences. It then restarts the
 * server and drives the retry until the record is gone. Finally it reads the image back through
 * the Picasso downloader, first fresh and then from its cache. The voice test signs up a sender,
 * connects a second peer and queues an audio message for upload, waits until the upload queue and
 * the unsent list have both drained, and then checks delivery and a decrypting download.
 */
package com.drabeza.playkids.talk.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.AppHost;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoDownloader;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.model.PKTAudioMessageContent;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.services.transfermanager.TransferRequest;
import com.drabeza.playkids.talk.services.transfermanager.TransferStatus;
import com.drabeza.playkids.talk.utils.PKTFileUtils;
import com.google.gson.JsonObject;
import com.squareup.picasso.Downloader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Avatars and the files of voice messages, encrypted into the local media file store: uploads,
 * the retry of a failed avatar upload, the download of a voice message and Picasso's decrypting
 * cache.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {

    private Application application;
    /**
     * Set only by the voice test, so tearDown disconnects it only when non-null.
     */
    private KamikazePeer kid;

    @Before
    public void setUp() throws Exception {
        // Started for every test, because the avatar test leaves the server stopped.
        ChatServer.start();
        application = RuntimeEnvironment.getApplication();
        AppHost.bindServices(application);
    }

    @After
    public void tearDown() throws Exception {
        ChatTestHelper.tearDown();
        if (kid != null) {
            kid.disconnect();
        }
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    /**
     * Where uploadAvatarImage records the local file path under the user id while the upload is
     * outstanding; the tests treat the entry's removal as proof that the store received the image.
     */
    private SharedPreferences pending() {
        return application.getSharedPreferences("pending_avatar_upload", Context.MODE_PRIVATE);
    }

    @Test
    public void avatarIsUploadedEncryptedRetriedAfterAFailureAndShownDecrypted() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // With no server, the upload attempt must fail, so the pending entry has to survive it.
        ChatServer.stop();
        PKTContactManager.AvatarUrls urls = PKTContactManager.getInstance().uploadAvatarImage(photo, "mum-id");
        // The entry already exists when uploadAvatarImage returns, before any upload attempt has
        // finished.
        assertEquals(urls.getLocalURL(), pending().getString("mum-id", null));
        // Gives the failing attempt time to end; the entry is still present afterwards, so a
        // failure does not clear it.
        Thread.sleep(500);
        assertTrue(pending().contains("mum-id"));
        // a second avatar under the same id, as for a child, waits beside the first, and the
        // first still reaches the store
        Thread.sleep(5);
        PKTContactManager.getInstance().uploadAvatarImage(photo, "mum-id");
        Thread.sleep(500);

        ChatServer.start();
        // Retries every recorded avatar; the await polls until the entry for this id disappears.
        PKTContactManager.getInstance().uploadPendingAvatars();
        ChatTestHelper.await(() -> !pending().contains("mum-id"));

        // The plain JPEG kept locally is what the downloader must return after decrypting the
        // stored copy.
        byte[] jpeg = FileUtils.readFileToByteArray(new File(urls.getLocalURL()));
        // Registers the same id the avatar was uploaded under as the key for its remote URL.
        PKTPicassoHelper.addCryptoKey(urls.getRemoteURL(), "mum-id");
        PKTPicassoDownloader downloader = new PKTPicassoDownloader(application);
        Downloader.Response shown = downloader.load(Uri.parse(urls.getRemoteURL()), 0);
        assertArrayEquals(jpeg, IOUtils.toByteArray(shown.getInputStream()));
        // With the server down, the second load can only succeed from the cache, and the private
        // "cached" flag of the response confirms this.
        ChatServer.stop();
        Downloader.Response cached = downloader.load(Uri.parse(urls.getRemoteURL()), 0);
        assertTrue(ReflectionHelpers.<Boolean>getField(cached, "cached"));
        assertArrayEquals(jpeg, IOUtils.toByteArray(cached.getInputStream()));
    }

    @Test
    public void voiceMessageIsUploadedBeforeItIsSentAndDownloadedDecrypted() throws Exception {
        // Gives the test a signed-in sender whose chat connection is awaited before anything is
        // sent.
        ChatManagerTest.kiwiSession(application, "mum@family.com");
        User mum = ChatManagerTest.signUp("Mum");
        PKTChatManager.getInstance().connectPotsdamChatManager();
        ChatTestHelper.await(PKTChatManager.getInstance()::isChatConnected);
        kid = KamikazePeer.register(application, "kid@family.com").connect();
        byte[] voice = "a recorded voice".getBytes(StandardCharsets.UTF_8);
        // The payload must later name this file, so it is created under the media store's own
        // naming.
        File recording = PKTFileUtils.mediaFileWithPrefix("PKT", ".m4a");
        FileUtils.writeByteArrayToFile(recording, voice);

        PKTMessage message = new PKTMessage(new PKTUser(mum.userId()), new PKTUser(kid.userId),
                new PKTAudioMessageContent(recording.getAbsolutePath(), 0));
        PKTUploadManager.addUpload(message);
        // Both lists are read by reflection; both being empty means the file was uploaded and the
        // message was then actually sent.
        final List<?> uploading = ReflectionHelpers.getStaticField(PKTUploadManager.class, "pending");
        final List<?> unsent = ReflectionHelpers.getField(PKTChatManager.getInstance(), "unsentMessages");
        ChatTestHelper.await(() -> uploading.isEmpty() && unsent.isEmpty());
        // The payload the peer receives carries the file name, which shows that the sent text
        // points at the uploaded copy.
        JsonObject delivered = kid.next("message");
        assertTrue(delivered.toString(), delivered.toString().contains(recording.getName()));

        File received = new File(recording.getParent(), "received.m4a");
        // A one-element array lets the listener lambda hand the finished request back to the test
        // thread.
        final TransferRequest[] done = new TransferRequest[1];
        PKTDownloadManager downloads = PKTDownloadManager.getInstance(application);
        downloads.setDownloadListener(request -> done[0] = request);
        // The key comes from the message itself, which is the sender id and receiver id joined by
        // a hyphen.
        downloads.enqueueDownloadWithURL(message.getRemoteFileURL(), received.getAbsolutePath(), null, true, message.getEncryptionKey());
        ChatTestHelper.await(() -> done[0] != null);
        // A successful status alone is not enough, so the decrypted bytes must also equal the
        // original recording.
        assertEquals(TransferStatus.FINISHED_SUCCESS, done[0].progress.getStatus());
        assertArrayEquals(voice, FileUtils.readFileToByteArray(received));
    }
}
