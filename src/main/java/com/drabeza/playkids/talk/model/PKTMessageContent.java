/*
 * Declares the contract for message content: whether it is media, its media type, its text and
 * file path, and optional sound playback. PKTMediaMessageType pairs each media kind with a fixed
 * integer code, with -1 for none.
 */
package com.drabeza.playkids.talk.model;

public interface PKTMessageContent {
    enum PKTMediaMessageType {

        PKTMediaMessageTypeNone(-1),
        PKTMediaMessageTypeImage(0),
        PKTMediaMessageTypeAudio(1),
        PKTMediaMessageTypeVideo(2),
        PKTMediaMessageTypePaint(3);

        private int value;

        PKTMediaMessageType(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public boolean isMediaMessage();
    public PKTMediaMessageType getMediaType();
    public String getText();
    public String getMediaFileURL();
    public boolean canPlaySound();
    public void playSound();
}
