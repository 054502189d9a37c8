/*
 * Holds a plain text message with no media and no sound. Its text comes back unchanged from
 * getText. Equality and hashing ignore letter case.
 */
package com.drabeza.playkids.talk.model;

public class PKTTextMessageContent implements PKTMessageContent {
    String text;

    public PKTTextMessageContent(String text) {
        this.text = text;
    }

    @Override
    public boolean isMediaMessage() {
        return false;
    }

    @Override
    public PKTMediaMessageType getMediaType() {
        return PKTMediaMessageType.PKTMediaMessageTypeNone;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getMediaFileURL() {
        return null;
    }

    @Override
    public boolean canPlaySound() { return false; }
    @Override
    public void playSound() {}

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (this == o) {
            isEqual = true;
        } else if (PKTTextMessageContent.class.isInstance(o)) {
            isEqual = isEqualToContent((PKTTextMessageContent)o);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < text.length(); i++) {
            // Folds each character to upper case and then to lower case before hashing, so texts
            // equal under equalsIgnoreCase hash the same. For example, "Hi" and "hI" both give
            // 31*104+105=3329. A null text throws here.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
        }
        return hash;
    }

    boolean isEqualToContent(PKTTextMessageContent aMessageContent) {
        boolean boolReturn = true;

        if(this == aMessageContent) {
            return true;
        }

        // Same reference covers both texts being null. If this text is null and the other is not,
        // equalsIgnoreCase throws NullPointerException.
        if ( (aMessageContent == null) ||
        !((this.text == aMessageContent.text) || (this.text.equalsIgnoreCase(aMessageContent.text))) ) {
            boolReturn = false;
        }

        return boolReturn;
    }
}
