/*
 * Runs a parent's whole chat end to end against a local ChatServer, with Mum's app on one side and
 * Rosa as a peer that receives packages. The test opens the chat from the contact list and checks
 * the history and the connection banner. It then starts each composer from its chat button,
 * completes it, and passes its result back so the chat sends a message. nextMessage waits until
 * both PKTUploadManager's pending list and PKTChatManager's unsent list are empty before reading
 * Rosa's next package. For that reason every composer is handed back before its message is read.
 * The server is stopped once, after all tests in the class.
 */
package com.drabeza.playkids.talk.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.SignedInFamily;
import com.drabeza.playkids.talk.activities.chat.audiocomposer.AudioComposerActivity;
import com.drabeza.playkids.talk.activities.chat.audiocomposer.AudioComposerPermissionActivity;
import com.drabeza.playkids.talk.activities.chat.photocomposer.FaceStickerActivity;
import com.drabeza.playkids.talk.activities.chat.photocomposer.PhotoComposerActivity;
import com.drabeza.playkids.talk.activities.chat.stickercomposer.StickerComposerActivity;
import com.drabeza.playkids.talk.activities.chat.textcomposer.TextComposerActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.helper.PKTEncryptionHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTUploadManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** A parent's chat with a contact: the history, the connection banner and the four composers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChatWindowTest {

    /**
     * As a JUnit rule, a new family is set up before each test method; the helpers below reach Mum
     * and Rosa through this field.
     */
    @Rule
    public final SignedInFamily family = new SignedInFamily();

    /**
     * Every test in the class shares the chat server, which is shut down once at the end.
     */
    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    /** Starts the composer that a chat button opens, for a result. */
    static <T extends Activity> T composer(Activity chat, int button, Class<T> type) {
        // The click must start the expected composer for a result; the class-name check catches a
        // button that opens the wrong activity.
        chat.findViewById(button).performClick();
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The composer is built from the very intent the chat sent, so any extras the chat added
        // reach it; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands a finished composer's result back to the activity that started it. */
    static void handBack(Activity opener, Activity composer) {
        // Only a composer that has called finish() has its result passed on, so a composer that
        // stays open fails here instead of at the later message check.
        assertTrue(composer.isFinishing());
        // The result reaches the chat the way onActivityResult would get it on a device, keyed by
        // the intent that started the composer.
        shadowOf(opener).receiveResult(composer.getIntent(), shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
    }

    /** The text of the next chat message Rosa's device gets, a flat JSON map. */
    private JsonObject nextMessage() throws Exception {
        // media messages leave once their file is in the store; the device runs meanwhile
        List<?> uploading = ReflectionHelpers.getStaticField(PKTUploadManager.class, "pending");
        // Both lists are read by reflection and checked live, so the wait sees them empty out as
        // uploads finish and the chat manager sends.
        List<?> unsent = ReflectionHelpers.getField(PKTChatManager.getInstance(), "unsentMessages");
        // Without this wait, Rosa's next package could be read before a media message had even
        // been sent.
        ChatTestHelper.await(() -> uploading.isEmpty() && unsent.isEmpty());
        // The package's payload.text holds the message as a JSON string, which is parsed again
        // into a flat map such as type sticker, text :1_cat:.
        JsonObject pkg = family.rosa.next("message");
        return new JsonParser().parse(pkg.getAsJsonObject("payload").get("text").getAsString()).getAsJsonObject();
    }

    /**
     * Encodes a 320 x 240 frame of a single colour as JPEG at quality 90, the kind of bytes a
     * camera picture callback hands over.
     */
    private static byte[] jpeg(int color) {
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The colour at the top middle of a view's background picture. */
    private static int colour(View view) {
        // The cast requires a bitmap background; a colour or shape background would throw
        // ClassCastException.
        Bitmap picture = ((BitmapDrawable) view.getBackground()).getBitmap();
        // Samples x = width / 2 and y = 5; on a picture 100 pixels wide that is pixel (50, 5).
        return picture.getPixel(picture.getWidth() / 2, 5);
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are both now; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * One long scenario in which each step depends on the ones before it: the chat opened at the
     * start is reused for the banner and for all four composers.
     */
    @Test
    public void parentSendsTextStickerPhotoAndVoiceThroughTheChatServer() throws Exception {
        // Mum wrote to Rosa from another device, and Rosa answered before this chat was opened
        KamikazePeer tablet = KamikazePeer.register(family.app, SignedInFamily.EMAIL).connect();
        SignedInFamily.write(tablet, family.rosa.userId, "type", "text", "text", "FROM MY TABLET");
        // Removes the tablet's message from Rosa's queue, so that later reads see only newer
        // packages.
        family.rosa.next("message");
        tablet.disconnect();
        // Rosa's reply is the message the contact list announces on her cell.
        SignedInFamily.write(family.rosa, family.mum.userId(), "type", "text", "text", "ARE YOU THERE?");
        PKTContactListActivity home = family.launchHome();
        // Waiting for Rosa's notification layout proves that her reply reached Mum's app before
        // the chat is opened.
        ChatTestHelper.await(() -> SignedInFamily.cell(home, "Rosa").findViewById(R.id.notification_text_layout).getVisibility() == View.VISIBLE);
        ChatWindowActivity chat = family.openChat(home, "Rosa");
        // the history row, the older message from the server and the one kept on the device
        RecyclerView messages = chat.findViewById(R.id.messagesContainer);
        ChatTestHelper.await(() -> messages.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The tablet's message counts as Mum's own although another device sent it, so it sits in
        // the right-hand bubble, while Rosa's reply sits on the left.
        assertEquals("FROM MY TABLET", ((TextView) messages.getChildAt(1).findViewById(R.id.txtMessageRight)).getText().toString());
        assertEquals("ARE YOU THERE?", ((TextView) messages.getChildAt(2).findViewById(R.id.txtMessage)).getText().toString());

        // the banner tells when the device is offline
        ConnectivityManager network = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so that it can be restored after the offline check.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the device reads as offline; the focus change makes the chat
        // check again, and two seconds of looper time let the banner move into place.
        shadowOf(network).setActiveNetworkInfo(null);
        chat.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView banner = chat.findViewById(R.id.pkt_notification_message);
        View bar = chat.findViewById(R.id.pkt_notification_bar);
        assertEquals(chat.getString(R.string.PKT_BANNER_CONNECTION_NO_INTERNET), banner.getText().toString());
        // While it shows, the bar sits at or below the bottom edge of the chat header.
        assertTrue(bar.getY() >= chat.findViewById(R.id.chat_header).getBottom());
        shadowOf(network).setActiveNetworkInfo(online);
        chat.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(chat.getString(R.string.PKT_BANNER_CONNECTION_CONNECTED), banner.getText().toString());
        // After the network returns and three seconds pass, the banner reads connected and the bar
        // is back at y = 0.
        assertEquals(0, bar.getY(), 0);

        TextComposerActivity text = composer(chat, R.id.textComposerButton, TextComposerActivity.class);
        ((EditText) text.findViewById(R.id.edit_message_composer)).setText("hello rosa");
        text.findViewById(R.id.textComposerSendBtn).performClick();
        handBack(chat, text);
        // The composer sends text in capitals: hello rosa arrives as HELLO ROSA.
        assertEquals("HELLO ROSA", nextMessage().get("text").getAsString());

        StickerComposerActivity sticker = composer(chat, R.id.stickerComposerButton, StickerComposerActivity.class);
        GridView stickers = sticker.findViewById(R.id.stickerGridView);
        // Picking the grid's first item sends :1_cat:, so the cat must stay first in the sticker
        // grid.
        shadowOf(stickers).performItemClick(0);
        handBack(chat, sticker);
        JsonObject stickerMessage = nextMessage();
        assertEquals("sticker", stickerMessage.get("type").getAsString());
        assertEquals(":1_cat:", stickerMessage.get("text").getAsString());

        // photo: a camera frame, a blue line from the palette and a face sticker, saved as JPEG
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        PhotoComposerActivity photo = composer(chat, R.id.imageComposerButton, PhotoComposerActivity.class);
        // The composer's jpegHandler callback is called directly with a white frame, taking the
        // place of a real shot.
        Camera.PictureCallback camera = ReflectionHelpers.getField(photo, "jpegHandler");
        camera.onPictureTaken(jpeg(Color.WHITE), null);
        photo.findViewById(R.id.photo_composer_draw_btn).performClick();
        ((RadioGroup) photo.findViewById(R.id.photo_composer_drawing_pallet)).check(5);
        View drawing = photo.findViewById(R.id.photo_composer_special_view);
        // A horizontal stroke from (20, 40) to (200, 40); the pixel checked later, (110, 40), lies
        // midway along it in the saved image.
        touch(drawing, MotionEvent.ACTION_DOWN, 20, 40);
        touch(drawing, MotionEvent.ACTION_MOVE, 200, 40);
        touch(drawing, MotionEvent.ACTION_UP, 200, 40);
        photo.findViewById(R.id.photo_composer_draw_btn).performClick();
        photo.findViewById(R.id.photo_composer_sticker_btn).performClick();
        // The sticker button starts FaceStickerActivity for a result; the test builds it from that
        // intent and passes its result back to the photo composer itself.
        Intent pickSticker = shadowOf(photo).getNextStartedActivityForResult().intent;
        FaceStickerActivity faces = Robolectric.buildActivity(FaceStickerActivity.class, pickSticker).setup().get();
        shadowOf((GridView) faces.findViewById(R.id.face_sticker_grid_layout)).performItemClick(0);
        shadowOf(photo).receiveResult(pickSticker, shadowOf(faces).getResultCode(), shadowOf(faces).getResultIntent());
        // With a picture taken, this button saves the composed photo and puts its file path in the
        // result under IMAGE_PATH_EXTRA.
        photo.findViewById(R.id.photo_composer_take_pic_btn).performClick();
        String saved = shadowOf(photo).getResultIntent().getStringExtra(PhotoComposerActivity.IMAGE_PATH_EXTRA);
        byte[] savedJpeg = FileUtils.readFileToByteArray(new File(saved));
        Bitmap composed = BitmapFactory.decodeByteArray(savedJpeg, 0, savedJpeg.length);
        int stroke = composed.getPixel(110, 40);
        int blue = ContextCompat.getColor(chat, R.color.pkt_pallet_true_blue);
        // JPEG shifts colours, so the stroke only needs a blue channel within 40 of the palette
        // blue and a red channel below 128; the hex value is the failure message.
        assertTrue(Integer.toHexString(stroke), Math.abs(Color.blue(stroke) - Color.blue(blue)) < 40 && Color.red(stroke) < 128);
        handBack(chat, photo);
        JsonObject photoMessage = nextMessage();
        assertEquals("photo", photoMessage.get("type").getAsString());
        // the file store keeps it encrypted for this conversation
        byte[] stored = IOUtils.toByteArray(new URL(photoMessage.get("media_url").getAsString()));
        File encrypted = File.createTempFile("stored", ".enc");
        FileUtils.writeByteArrayToFile(encrypted, stored);
        String decrypted = PKTEncryptionHelper.decryptFileUsingPassword(encrypted.getAbsolutePath(), family.mum.userId() + "-" + family.rosa.userId);
        // The decrypted file must match the saved JPEG byte for byte, so nothing but encryption
        // changes the photo on its way through the store.
        assertTrue(Arrays.equals(savedJpeg, FileUtils.readFileToByteArray(new File(decrypted))));

        // voice: the microphone explainer first, then a recording with the second mouth
        AudioComposerActivity audio = composer(chat, R.id.audioComposerButton, AudioComposerActivity.class);
        // While the microphone permission is missing, the record button starts the explainer for a
        // result instead of recording.
        audio.findViewById(R.id.recordAudio_btn).performClick();
        AudioComposerPermissionActivity explainer = Robolectric.buildActivity(AudioComposerPermissionActivity.class,
                shadowOf(audio).getNextStartedActivityForResult().intent).setup().get();
        explainer.findViewById(R.id.pkt_permission_mic_agree_button).performClick();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission result is delivered directly, with grant result 0
        // (PackageManager.PERMISSION_GRANTED), after which the explainer must finish with
        // RESULT_OK.
        explainer.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertEquals(Activity.RESULT_OK, shadowOf(explainer).getResultCode());
        // The mouth picked here is what the voice message's text reports at the end.
        audio.findViewById(R.id.mouthChange_btn).performClick();
        // the record button tells recording from waiting by its colour
        View record = audio.findViewById(R.id.recordAudio_btn);
        int waiting = colour(record);
        record.performClick();
        assertNotEquals(waiting, colour(record));
        // The test writes known bytes to the file the composer named for the recording, before the
        // next click stops recording.
        String recording = ReflectionHelpers.getField(audio, "mFileName");
        FileUtils.writeByteArrayToFile(new File(recording), "a recorded voice".getBytes(StandardCharsets.UTF_8));
        audio.findViewById(R.id.recordAudio_btn).performClick();
        audio.findViewById(R.id.audioSend_btn).performClick();
        assertTrue(recording.endsWith(".m4a"));
        handBack(chat, audio);
        JsonObject voice = nextMessage();
        assertEquals("audio", voice.get("type").getAsString());
        assertEquals("0", voice.get("text").getAsString()); // the second mouth is the alien
        // The uploaded file keeps the recording's name, so media_url ends with it.
        assertTrue(voice.get("media_url").getAsString().endsWith(new File(recording).getName()));
    }
}
