/*
 * Turns a sticker code such as ":12:" into a resource name, then looks up a drawable and a raw
 * sound by name in the app package. A name with no match yields id 0, which the sound methods
 * treat as having no sound. getText turns the name back into the code, and equality ignores case.
 */
package com.drabeza.playkids.talk.model;

import android.content.Context;

import java.util.Locale;

import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.utils.PKTSoundUtils;

public class PKTStickerMessageContent implements PKTMessageContent {
    String imageName;
    int imageResourceId;
    int audioResourceId;
    /**
     * Set only as a side effect of looking up the image id, which the constructor does.
     */
    boolean isSpecial = false;

    /**
     * Field initializers run before the constructor body, so the context is ready for the resource
     * lookups there.
     */
    Context context = PKTApplication.getAppContext();

    public PKTStickerMessageContent(String jsonText) {
        // ":12:" loses its colons and becomes "stickers_12".
        imageName = "stickers_" + jsonText.replaceAll(":","");
        imageResourceId = getStickerImageResourceID(imageName);
        audioResourceId = getStickerAudioResourceID(imageName);
    }

    int getStickerImageResourceID (String stickerName) {
        // Names containing any of these markers are flagged as special, for example
        // "stickers_xmas3".
        if (stickerName.contains("xmas") || stickerName.contains("cny")|| stickerName.contains("easter") || stickerName.contains("turma")) {
            isSpecial = true;
        }

        return this.context.getResources().getIdentifier(stickerName, "drawable", this.context.getPackageName());
    }

    int getStickerAudioResourceID(String stickerName) {
        // Replaces the prefix and its digits with "mp3": "stickers_12" becomes "mp3" and
        // "stickers_12_xmas" becomes "mp3_xmas". A name with no digits after the prefix is
        // unchanged.
        String audioFileName = stickerName.replaceAll("stickers_[0-9]+", "mp3");

        return this.context.getResources().getIdentifier(audioFileName, "raw", this.context.getPackageName());
    }

    @Override
    public boolean canPlaySound() {
        return !(audioResourceId == 0);
    }

    @Override
    public boolean isMediaMessage() {
        return true;
    }

    @Override
    public PKTMediaMessageType getMediaType() {
        // Reports itself as media but with no media type, and with no file path.
        return PKTMediaMessageType.PKTMediaMessageTypeNone;
    }

    @Override
    public String getText() {
        // Reverses the constructor naming: "stickers_12" gives ":12:".
        return ":" + imageName.replace("stickers_", "") + ":";
    }

    @Override
    public String getMediaFileURL() {
        return null;
    }

    @Override
    public void playSound() {
        if (getAudioResourceId() != 0) {
            PKTSoundUtils.playSound(context, getAudioResourceId());
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (this == o) {
            isEqual = true;
        } else if (PKTStickerMessageContent.class.isInstance(o)) {
            isEqual = isEqualToContent((PKTStickerMessageContent)o);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Lowercases with Locale.ROOT so names that are equal ignoring case, which equals accepts,
        // produce the same hash.
        return imageName.toLowerCase(Locale.ROOT).hashCode();
    }

    boolean isEqualToContent(PKTStickerMessageContent aMessageContent) {
        boolean boolReturn = true;

        if(this == aMessageContent) {
            return true;
        }

        // A null name on this side with a non-null name on the other throws NullPointerException
        // from equalsIgnoreCase.
        if ((aMessageContent == null) ||
        !((this.imageName == aMessageContent.imageName) || (this.imageName.equalsIgnoreCase(aMessageContent.imageName)))
        ) {
            boolReturn = false;
        }

        return boolReturn;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public int getAudioResourceId() {
        return audioResourceId;
    }

    public boolean isSpecial() { return  isSpecial; }
}
