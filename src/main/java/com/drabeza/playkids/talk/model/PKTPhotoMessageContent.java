/*
 * Holds a photo message as a file path and a thumbnail that PKTMessage reads directly from the
 * field. It reports the image media type with no sound, and returns the path as both its text and
 * its media file. Equality compares paths with null-safe checks.
 */
package com.drabeza.playkids.talk.model;

import android.graphics.Bitmap;

public class PKTPhotoMessageContent implements PKTMessageContent {
    String fileURL;
    Bitmap thumbnail;

    public PKTPhotoMessageContent(String url, Bitmap thumb) {
        fileURL = url;
        thumbnail = thumb;
    }

    @Override
    public boolean isMediaMessage() {
        return true;
    }

    @Override
    public PKTMediaMessageType getMediaType() {
        return PKTMediaMessageType.PKTMediaMessageTypeImage;
    }

    @Override
    public String getText() {
        return fileURL;
    }

    @Override
    public String getMediaFileURL() {
        return fileURL;
    }

    @Override
    public boolean canPlaySound() { return false; }
    @Override
    public void playSound() {}

    /**
     * Equality and hash come from the file path alone; the thumbnail is ignored.
     */
    @Override
    public int hashCode() {
        // A null path hashes to 0, matching isEqualToContent, which treats two null paths as
        // equal.
        return fileURL == null ? 0 : fileURL.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (this == o) {
            isEqual = true;
        } else if (PKTPhotoMessageContent.class.isInstance(o)) {
            // isInstance rejects null, so equals(null) is false.
            isEqual = isEqualToContent((PKTPhotoMessageContent)o);
        }

        return isEqual;
    }

    boolean isEqualToContent(PKTPhotoMessageContent aMessageContent) {
        boolean boolReturn = true;

        if(this == aMessageContent) {
            return true;
        }

        // Equal when both paths are the same reference, including both null, or are equal strings.
        // A null path against a non-null one is unequal.
        if ((aMessageContent == null) ||
        !((this.fileURL == aMessageContent.fileURL) || (this.fileURL != null && this.fileURL.equals(aMessageContent.fileURL)))
        ) {
            boolReturn = false;
        }

        return boolReturn;
    }
}
