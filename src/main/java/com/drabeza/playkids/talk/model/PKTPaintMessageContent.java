/*
 * Holds a drawn-picture message as a file path and a thumbnail, plus a sender identifier that
 * equality ignores. It reports the paint media type with no sound, and returns the path as both
 * its text and its media file. Equality compares paths with null-safe checks.
 */
package com.drabeza.playkids.talk.model;

import android.graphics.Bitmap;

public class PKTPaintMessageContent implements PKTMessageContent {
    String fileURL;
    Bitmap thumbnail;
    String senderIdentifier;

    public PKTPaintMessageContent(String url, Bitmap thumb, String senderIdentifier) {
        fileURL = url;
        thumbnail = thumb;
        this.senderIdentifier = senderIdentifier;
    }

    @Override
    public boolean isMediaMessage() {
        return true;
    }

    @Override
    public PKTMediaMessageType getMediaType() {
        return PKTMediaMessageType.PKTMediaMessageTypePaint;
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
        // Consistent with isEqualToContent: two null paths compare equal and both hash to 0.
        return fileURL == null ? 0 : fileURL.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (this == o) {
            isEqual = true;
        } else if (PKTPaintMessageContent.class.isInstance(o)) {
            // isInstance is false for null, so equals(null) returns false without reaching the
            // null check below.
            isEqual = isEqualToContent((PKTPaintMessageContent)o);
        }

        return isEqual;
    }

    boolean isEqualToContent(PKTPaintMessageContent aMessageContent) {
        boolean boolReturn = true;

        if(this == aMessageContent) {
            return true;
        }

        // Paths match if they are the same reference, which covers both being null, or equal
        // strings. One null path and one non-null path never match.
        if ((aMessageContent == null) ||
                    !((this.fileURL == aMessageContent.fileURL) || (this.fileURL != null && this.fileURL.equals(aMessageContent.fileURL)))
          ) {
                    boolReturn = false;
              }

                return boolReturn;
            }
}
