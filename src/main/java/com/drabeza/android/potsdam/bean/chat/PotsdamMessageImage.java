/*
 * Image message holding the picture as raw bytes, a remote URL and a local file path. New images
 * get a fresh random id, PENDING state and a conversation id equal to the recipient. Rows read
 * from a database cursor are rebuilt through the parent and then from these three columns.
 * toContentValues writes the same three column names back, so it and the cursor constructor must
 * be changed together.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;
import java.util.UUID;

public class PotsdamMessageImage extends PotsdamMessage {
	/**
	 * Raw image bytes, written to the media column as a blob and kept by reference.
	 */
	private byte[] mediaFile;
	private String mediaFileURL;
	private String localFilePath;

	public PotsdamMessageImage() {
		setType(PotsdamMessageType.IMAGE);
	}

	/**
	 * Builds a one-to-one image in which the conversation is the recipient and the type is CHAT.
	 * Each call draws a new UUID, so two images built from the same arguments still get distinct
	 * ids.
	 */
	public PotsdamMessageImage(String from, String to, Date date, byte[] mediaFile, String url) {
        super(from, to, date, PotsdamMessageType.IMAGE);
        
		this.mediaFile = mediaFile;
		this.mediaFileURL = url;
		
		setType(PotsdamMessageType.IMAGE);
        setState(PotsdamMessageState.PENDING);
        setId(UUID.randomUUID().toString());
        setConversationId(to);
        setConversationType(PotsdamConversationType.CHAT);
	}

	/**
	 * Same as the five-argument form, except that the caller picks the conversation type; the
	 * recipient is still used as the conversation id.
	 */
	public PotsdamMessageImage(String from, String to, Date date, byte[] mediaFile, String url, PotsdamConversationType conversationType) {
        super(from, to, date, PotsdamMessageType.IMAGE);

        this.mediaFile = mediaFile;
        this.mediaFileURL = url;

        setType(PotsdamMessageType.IMAGE);
        setState(PotsdamMessageState.PENDING);
        setId(UUID.randomUUID().toString());
        setConversationId(to);
        setConversationType(conversationType);
    }

	// / <summary>
    // / Gets or sets the media file.
    // / </summary>
    // / <value>The media file.</value>
	public byte[] getMediaFile() {
		return mediaFile;
	}

	public void setMediaFile(byte[] mediaFile) {
		this.mediaFile = mediaFile;
	}

	// / <summary>
	// / Gets or sets the media file URL.
	// / </summary>
	// / <value>The media file URL.</value>
	public String getMediaFileURL() {
		return mediaFileURL;
	}

	public void setMediaFileURL(String url) {
		this.mediaFileURL = url;
	}

	// / <summary>
	// / Gets or sets the local file path.
	// / </summary>
	// / <value>The local file path of the photo.</value>
	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	/**
	 * Rebuilds a stored image from the cursor's current row after the parent has read its own
	 * columns. setType runs last, so the type is IMAGE whatever the parent read.
	 */
	public PotsdamMessageImage(Cursor cursor) {
	    super(cursor);
	    
		mediaFile = cursor.getBlob(cursor.getColumnIndex("media"));
		mediaFileURL = cursor.getString(cursor.getColumnIndex("file_url"));
		localFilePath = cursor.getString(cursor.getColumnIndex("file_path"));

		setType(PotsdamMessageType.IMAGE);
	}

	@Override
	public ContentValues toContentValues() {
		// Starts from the parent's columns and adds the three image columns under the names the
		// cursor constructor reads.
		ContentValues values = super.toContentValues();

		values.put("media", mediaFile);
		values.put("file_url", mediaFileURL);
		values.put("file_path", localFilePath);

		return values;
	}
	
	@Override
	public String toString() {
	    // The mediaFile bytes are left out of the output
	    return super.toString() + " " + PotsdamMessageImage.class.getSimpleName() + " {mediaFile=[...], mediaFileURL='" + mediaFileURL + "', localFilePath='"
            	    + localFilePath + "'}";
	}
}
