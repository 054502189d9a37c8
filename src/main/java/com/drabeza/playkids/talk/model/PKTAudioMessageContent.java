/*
 * Holds the content of an audio message: a file URL and an integer composer type, reported as
 * audio media. The URL serves as both text and media file URL. Equality and hashing ignore letter
 * case in the URL, so contents whose URLs differ only in case compare equal and hash alike.
 * isPlaying is a flag the caller sets; this class never reads it, plays nothing itself and reports
 * that it cannot play sound.
 */
package com.drabeza.playkids.talk.model;

import com.drabeza.playkids.talk.utils.PKTAudioMessageUtils;

public class PKTAudioMessageContent implements PKTMessageContent {

	int audioComposerType = 0;
	String senderId;
	String fileURL;
	
	private boolean isPlaying;
	
	public PKTAudioMessageContent(String fileURL, int audioComposerType) {
		super();
		this.fileURL = fileURL;
		this.audioComposerType = audioComposerType;
		this.isPlaying = false;
	}
	
	@Override
	public boolean canPlaySound() {
		return false;
	}

	@Override
	public void playSound() {
		
	}
	
	@Override
	public boolean isMediaMessage() {
		return true;
	}

	@Override
	public PKTMediaMessageType getMediaType() {
		return PKTMediaMessageType.PKTMediaMessageTypeAudio;
	}
	
	/**
	 * returns what mouth type is associated on this type of message
	 * 
	 * @return a mouth type specified for this message
	 */
	public PKTAudioMessageUtils.PKTAudioMouthType getAudioComposerMouthType() {
		return PKTAudioMessageUtils.PKTAudioMouthType.fromInt(this.audioComposerType);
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
	public boolean equals(Object object){
	    boolean sameReference = (object == this);
	    boolean sameClass = object instanceof PKTAudioMessageContent;
	    
	    if (sameReference) return true;
	    if (object == null || !sameClass) return false;
	    
	    return isEqualToContent((PKTAudioMessageContent)object);
	}
	
	@Override
	public int hashCode(){
	    // Lowering each character after raising it mirrors how equalsIgnoreCase compares
	    // characters, keeping the hash consistent with equals; "A.mp3" and "a.MP3" hash the same.
	    // fileURL must be non-null.
	    int hash = 0;
	    for (int i = 0; i < this.fileURL.length(); i++) {
	        hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(this.fileURL.charAt(i)));
	    }
	    return hash;
	}
	
	/**
	 * A null URL on the other content makes both string checks false; this object's own fileURL
	 * must be non-null.
	 */
	boolean isEqualToContent(PKTAudioMessageContent content){
	    if (this == content) return true;
	    if (content == null) return false;
	    return this.fileURL.equals(content.getMediaFileURL()) ||  
	    		this.fileURL.equalsIgnoreCase(content.getMediaFileURL());
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
}
