/*
 * Checks how Mum's chat shows and handles each kind of message from Rosa. upload() encrypts a
 * photo and a voice and puts them in the store; Rosa then sends a text, a sticker, a photo and a
 * voice through the chat server, and Mum's app opens the chat. Each row is then tapped, played,
 * shown full screen, saved or shared. Media playback is replaced by Robolectric shadows set up in
 * setUp and DeviceVisualizer. The storage permission is switched between refused and granted to
 * reach both paths of each share button. The chat server stops once, after the class.
 */
package com.drabeza.playkids.talk.activities.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.SignedInFamily;
import com.drabeza.playkids.talk.activities.chat.photocomposer.PhotoComposerActivity;
import com.drabeza.playkids.talk.activities.common.PKTMomentsDialog;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.helper.PKTEncryptionHelper;
import com.drabeza.playkids.talk.manager.PKTUploadManager;
import com.drabeza.playkids.talk.utils.PKTAudioMessageUtils;
import com.drabeza.playkids.talk.utils.PKTUrlUtils;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rows of a chat: text, sticker, photo and voice messages from a contact, and the history row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp", shadows = MessageListTest.DeviceVisualizer.class)
public class MessageListTest {

    /** The device's audio visualizer, with the capture sizes an Android device offers. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }
    }

    @Rule
    public final SignedInFamily family = new SignedInFamily();
    /**
     * Every data source handed to a media player, in order; the sticker check reads the last
     * entry.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the device's media player plays whatever it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Sources opened from a file descriptor all map to the same key, so the player shadow can
        // build a DataSource for them.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "file descriptor");
        // Storage starts out granted; refuseStorage() switches it off partway through the test.
        shadowOf(family.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    /** Rosa's app puts a file in the store, encrypted for her chat with Mum; returns its address. */
    private String upload(String name, byte[] content) throws Exception {
        // The file gets the exact name given inside the temp folder, because the store address
        // below is built from that name.
        File plain = new File(File.createTempFile("rosa", "").getParentFile(), name);
        FileUtils.writeByteArrayToFile(plain, content);
        // Encrypted with Rosa's id first, the sender-first order used for a message from Rosa to
        // Mum; Mum's app must decrypt with the same string.
        String encrypted = PKTEncryptionHelper.encryptFileUsingPassword(plain.getAbsolutePath(), family.rosa.userId + "-" + family.mum.userId());
        String url = PKTUploadManager.getRemoteMediaURL(name);
        // The encrypted bytes are sent with PUT directly to the store address; any answer other
        // than HTTP 200 fails the test.
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(FileUtils.readFileToByteArray(new File(encrypted)));
        }
        assertEquals(200, put.getResponseCode());
        return url;
    }

    /**
     * The type code the settings screen receives for storage; both share checks compare against
     * it.
     */
    private static final int CAMERA_ROLL = PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCameraRoll.toInt();

    /** The storage permission refused after it was asked once. */
    private void refuseStorage() {
        // Denies the permission and records that its request was shown before, which sends the
        // share buttons to the settings screen instead of asking again.
        shadowOf(family.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(family.app).edit().putBoolean("permissionExternalEverShown", true).apply();
    }

    private static View row(RecyclerView messages, int position) {
        // The row must already be laid out, so callers idle the looper first; otherwise the view
        // holder is null.
        return messages.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void messagesOfEachKindAreShownPlayedAndSaved() throws Exception {
        // A 64 x 48 red JPEG serves both as the stored photo and, base64-encoded, as the message's
        // thumbnail.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String photoUrl = upload("rosa-photo.jpg", jpeg.toByteArray());
        byte[] voice = "Rosa's voice".getBytes(StandardCharsets.UTF_8);
        String voiceUrl = upload("rosa-voice.m4a", voice);
        String mum = family.mum.userId();
        SignedInFamily.write(family.rosa, mum, "type", "text", "text", "HI MUM");
        SignedInFamily.write(family.rosa, mum, "type", "sticker", "text", ":1_cat:");
        SignedInFamily.write(family.rosa, mum, "type", "photo", "media_url", photoUrl,
                "thumbnail", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        SignedInFamily.write(family.rosa, mum, "type", "audio", "text", "2", "media_url", voiceUrl);

        PKTContactListActivity home = family.launchHome();
        // Waits until Rosa's cell shows 4 unread messages, so all of them are on the device before
        // the chat opens.
        ChatTestHelper.await(() -> "4".equals(((TextView) SignedInFamily.cell(home, "Rosa").findViewById(R.id.contact_list_unread_count_text)).getText().toString()));
        ChatWindowActivity chat = family.openChat(home, "Rosa");
        RecyclerView messages = chat.findViewById(R.id.messagesContainer);
        // the history row, then the four messages, kept on the device before the chat opened
        ChatTestHelper.await(() -> messages.getAdapter().getItemCount() == 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HI MUM", ((TextView) row(messages, 1).findViewById(R.id.txtMessage)).getText().toString());

        // a tap on the sticker plays its sound
        row(messages, 2).findViewById(R.id.stickerImage).performClick();
        assertEquals(DataSource.toDataSource("android.resource://" + chat.getPackageName() + "/" + R.raw.mp3_cat), played.get(played.size() - 1));

        // the photo comes decrypted from the store; a tap shows it over the chat, with the moments
        // dialog on the first time, and it can be saved
        ImageView photo = row(messages, 3).findViewById(R.id.photoReceiver);
        // The photo is fetched from the store in the background, so the test waits for a click
        // listener before tapping it.
        ChatTestHelper.await(() -> photo.hasOnClickListeners());
        photo.performClick();
        View fullscreen = chat.findViewById(R.id.fullscreen_image);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        // Samples pixel (30, 20) of the full-screen picture; red above 200 and green below 60
        // leave room for JPEG colour shifts.
        int shown = ((BitmapDrawable) ((ImageView) fullscreen).getDrawable()).getBitmap().getPixel(30, 20);
        assertTrue(Integer.toHexString(shown), Color.red(shown) > 200 && Color.green(shown) < 60);
        // The newest dialog must be the moments dialog, shown on this first full-screen view.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PKTMomentsDialog);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.fullscreen_image_composer_btn).getVisibility());
        // storage refused for good: the share button leads to the storage's settings
        refuseStorage();
        chat.findViewById(R.id.fullscreen_image_share_btn_btn).performClick();
        // With storage refused, the share button starts the settings screen with type CAMERA_ROLL
        // instead of sharing.
        assertEquals(CAMERA_ROLL, shadowOf(chat).getNextStartedActivity().getIntExtra("type", -1));
        shadowOf(family.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.fullscreen_image_share_btn_btn).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // With storage granted, the share button asks first; confirming saves exactly one file
        // under Pictures in a folder named after the app.
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), chat.getString(R.string.app_name));
        assertEquals(1, pictures.list().length);
        // or drawn on again in the photo composer, which takes it from the store
        chat.findViewById(R.id.fullscreen_image_composer_btn).performClick();
        // The composer is given the photo's store address, not a local file, as
        // IMAGE_ALREADY_EXIST_EXTRA; one second later the full-screen view has closed.
        assertEquals(photoUrl, shadowOf(chat).getNextStartedActivity().getStringExtra(PhotoComposerActivity.IMAGE_ALREADY_EXIST_EXTRA));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, fullscreen.getVisibility());
        // shown again, it stays shown when its row is bound anew, as when a message comes in:
        // Back closes the photo and the chat stays open
        photo.performClick();
        // Rebinds the photo row while the picture is shown; 100 ms lets the rebind run before Back
        // is pressed.
        messages.getAdapter().notifyItemChanged(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        chat.onBackPressed();
        assertFalse(chat.isFinishing());

        // the voice is downloaded and decrypted, then played with the mouth moving to the sound
        File downloaded = new File(PKTUrlUtils.getMediaDirectory() + "rosa-voice.m4a");
        ChatTestHelper.await(downloaded::exists);
        assertArrayEquals(voice, FileUtils.readFileToByteArray(downloaded));
        View voiceRow = row(messages, 4);
        // The tap starts playback; 100 ms of looper time lets it begin before the visualizer is
        // read.
        voiceRow.findViewById(R.id.audioBalloon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AnimationDrawable mouth = (AnimationDrawable) voiceRow.findViewById(R.id.audioMouth).getBackground();
        // The visualizer is read from a static field of PKTAudioMessageUtils once playback is
        // under way.
        Visualizer visualizer = ReflectionHelpers.getStaticField(PKTAudioMessageUtils.class, "mVisualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Fills every sample with one fixed byte, so the capture does not report silence.
                Arrays.fill(waveform, (byte) 0xE0);
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        // After one capture the mouth animation has left its first frame.
        assertTrue(mouth.getCurrent() != mouth.getFrame(0));
        // shared from the button beside the balloon, which also leads to the storage's settings
        refuseStorage();
        voiceRow.findViewById(R.id.audioShareButton).performClick();
        assertEquals(CAMERA_ROLL, shadowOf(chat).getNextStartedActivity().getIntExtra("type", -1));
        shadowOf(family.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        voiceRow.findViewById(R.id.audioShareButton).performClick();
        // The share dialog first offers a list; item 1 is picked and confirmed, and the result is
        // a chooser wrapping an audio/mp4 intent with a stream attached.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mp4", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // the history row asks for older messages and goes away
        row(messages, 0).findViewById(R.id.history_image).performClick();
        assertEquals(4, messages.getAdapter().getItemCount());
    }
}
