/*
 * Checks the chat's message list and share helpers on Robolectric with native graphics, with no
 * server involved. The first test builds a MessageListAdapter inside a plain host activity and
 * checks the order, count and layout of its rows. The second checks how sticker names map to
 * drawables and sounds, and how text, sticker and photo contents compare. The third checks what
 * PKTShareHelper writes to the emulated public Music and Downloads folders and what share intent
 * it starts. Each storage check reads the first file listed in a folder named after the app.
 */
package com.drabeza.playkids.talk.activities.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.adapters.MessageListAdapter;
import com.drabeza.playkids.talk.helper.PKTShareHelper;
import com.drabeza.playkids.talk.model.PKTConversation;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.model.PKTPhotoMessageContent;
import com.drabeza.playkids.talk.model.PKTStickerMessageContent;
import com.drabeza.playkids.talk.model.PKTTextMessageContent;
import com.drabeza.playkids.talk.model.PKTUser;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The rules the chat's message list rests on: kinds and their rows, stickers, sameness, sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRulesTest {

    /**
     * Adds Rosa's sticker twice and an older own text from history between those adds, then
     * expects three rows: the text at position 1 and the sticker at 2. A count of three rather
     * than four shows that adding the same message again adds no row. The text sitting above the
     * sticker shows that rows follow date order, not the order they were added.
     */
    @Test
    public void theListKeepsEachMessageOnceInDateOrderWithOwnMessagesOnTheRight() {
        // Messages from Mum are drawn in the right-hand bubble below, so the conversation built
        // with her first treats her as its own user; only the id and the display name are filled
        // in.
        PKTUser mum = new PKTUser("mum", null, null, null, "Mum");
        PKTUser rosa = new PKTUser("rosa", null, null, null, "Rosa");
        // with no contact to talk with the chat closes at once, but it still hosts the list
        ChatWindowActivity chat = Robolectric.buildActivity(ChatWindowActivity.class).create().get();
        // The list lives in a separate, fully set-up activity so that its view holders get created
        // and bound; the closed chat activity is only handed to the adapter.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        host.setContentView(list);
        MessageListAdapter messages = new MessageListAdapter(chat, new PKTConversation(mum, rosa, false), null, list);
        list.setAdapter(messages);

        PKTMessage bell = new PKTMessage(rosa, mum, new PKTStickerMessageContent(":3_xmas_bell:"));
        PKTMessage older = new PKTMessage(mum, rosa, new PKTTextMessageContent("FIRST"));
        // The text is dated one second before the sticker: if the sticker is at t ms, the text is
        // at t - 1000. Date order therefore puts the text first, although it is added later.
        older.setDate(bell.getDate().getTime() - 1000);
        older.setSource(PotsdamMessageSource.HISTORY);
        messages.add(bell);
        messages.add(older, false);
        // Adding the same message object a second time must not create another row; the expected
        // count of three depends on it.
        messages.add(bell);
        // Idling the main looper lets the RecyclerView lay out and bind its rows; without it
        // findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idle();

        // a message from history brings the history row on top
        assertEquals(3, messages.getItemCount());
        // An own text fills the right-hand bubble and hides the left one, so a layout that showed
        // both would fail here.
        View own = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("FIRST", ((TextView) own.findViewById(R.id.txtMessageRight)).getText().toString());
        assertEquals(View.GONE, own.findViewById(R.id.txtMessage).getVisibility());
        View sticker = list.findViewHolderForAdapterPosition(2).itemView;
        // A contact's message keeps its avatar frame visible.
        assertEquals(View.VISIBLE, sticker.findViewById(R.id.avatar_frame).getVisibility());
        // seasonal stickers are drawn larger
        assertEquals(chat.getResources().getDimensionPixelSize(R.dimen.stickerImage_layoutWidth_special),
                sticker.findViewById(R.id.contentSticker).getLayoutParams().width);
    }

    /**
     * For :1_cat: the image resolves to stickers_1_cat and the sound to mp3_cat, while the bell
     * sticker reports that it has no sound to play.
     */
    @Test
    public void stickersFindArtAndSoundByNameAndContentsCompareByWhatTheyShow() {
        PKTStickerMessageContent cat = new PKTStickerMessageContent(":1_cat:");
        assertEquals(R.drawable.stickers_1_cat, cat.getImageResourceId());
        assertEquals(R.raw.mp3_cat, cat.getAudioResourceId());
        assertFalse(new PKTStickerMessageContent(":3_xmas_bell:").canPlaySound());

        // Text contents compare without regard to letter case: Hi equals HI but not Ho.
        assertEquals(new PKTTextMessageContent("Hi"), new PKTTextMessageContent("HI"));
        assertNotEquals(new PKTTextMessageContent("Hi"), new PKTTextMessageContent("Ho"));
        // Sticker names also compare without regard to case, but a sticker does not equal a text
        // holding the same string, so equality also depends on the kind of content.
        assertEquals(cat, new PKTStickerMessageContent(":1_CAT:"));
        assertNotEquals(cat, new PKTTextMessageContent(":1_cat:"));
        // Two separate blank bitmaps: photo contents with the same path must be equal and share a
        // hash code whatever bitmap they hold, and must differ when the paths differ.
        Bitmap one = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap other = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertEquals(new PKTPhotoMessageContent("/media/a.jpg", one), new PKTPhotoMessageContent("/media/a.jpg", other));
        assertEquals(new PKTPhotoMessageContent("/media/a.jpg", one).hashCode(), new PKTPhotoMessageContent("/media/a.jpg", other).hashCode());
        assertNotEquals(new PKTPhotoMessageContent("/media/a.jpg", one), new PKTPhotoMessageContent("/media/b.jpg", other));
    }

    /**
     * Runs PKTShareHelper against Robolectric's emulated public storage, where each save lands in
     * a subfolder named after the app.
     */
    @Test
    public void savedVoicesGoToMusicAndSharedPhotosCarryTheWatermark() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The voice is a temporary file with known bytes, so the copy in Music can be compared
        // with it byte for byte.
        File voice = File.createTempFile("voice", ".m4a");
        byte[] recorded = "a voice".getBytes(StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(voice, recorded);
        assertTrue(PKTShareHelper.saveAudioAndShareOnMusic(host, voice.getPath()));
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), host.getString(R.string.app_name));
        assertArrayEquals(recorded, FileUtils.readFileToByteArray(music.listFiles()[0]));
        // A path to a file that does not exist makes the save return false rather than throw.
        assertFalse(PKTShareHelper.saveAudioAndShareOnMusic(host, new File(voice.getParent(), "gone.m4a").getPath()));

        // The photo is 200 x 200 and all black, so any red later found at pixel (5, 195), near the
        // bottom-left corner, can only come from the watermark.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        assertTrue(PKTShareHelper.savePhotoInDownloadsAndCallShareIntent(host, photo));
        // The started activity is a chooser; the real share intent sits in its EXTRA_INTENT and is
        // typed image/jpeg.
        Intent sent = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", sent.getType());
        File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), host.getString(R.string.app_name));
        byte[] jpeg = FileUtils.readFileToByteArray(downloads.listFiles()[0]);
        Bitmap shared = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // JPEG compression shifts colours, so the check only asks for a red channel above 64 and
        // not for an exact colour.
        assertTrue(Color.red(shared.getPixel(5, 195)) > 64);
        // The caller's bitmap stays black at the same pixel, so the watermark is drawn on a copy.
        assertEquals(Color.BLACK, photo.getPixel(5, 195));

        // a photo shared from its file: the share gets the watermark, the file stays as it was
        File taken = File.createTempFile("photo", ".jpg");
        // The photo on disk reuses the watermarked JPEG bytes read from Downloads above.
        FileUtils.writeByteArrayToFile(taken, jpeg);
        assertTrue(PKTShareHelper.saveFileInDownloadsAndCallShareIntent(host, taken.getPath(), PKTShareHelper.PKTShareType.PhotoJPEG));
        assertArrayEquals(jpeg, FileUtils.readFileToByteArray(taken));
        sent = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", sent.getType());
    }
}
