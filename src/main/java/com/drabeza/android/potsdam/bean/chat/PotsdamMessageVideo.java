/*
 * Video message carrying raw bytes, a remote URL and a local file path, persisted in the media,
 * file_url and file_path columns next to the parent's. Its constructors set the conversation id to
 * the recipient, with CHAT as the default type. Unlike the image and text messages they set no
 * state and no id, so those stay as the parent constructor leaves them. Rows read back from a
 * cursor go through the parent first and end with the type forced to VIDEO.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

/**
 * Video message. Its conversation type is the parent's, through the overridden accessors.
 */
public class PotsdamMessageVideo extends PotsdamMessage {

  /**
   * Raw video bytes, written to the media column as a blob and kept by reference.
   */
  private byte[] mMediaFile;

  private String mLocalFilePath;
    
  private String mMediaFileURL;

  public PotsdamMessageVideo() {
    setType(PotsdamMessageType.VIDEO);
  }

  /**
   * Video in a CHAT conversation whose id is the recipient.
   */
  public PotsdamMessageVideo(String from, String to, Date date, byte[] mediaFile, String url) {
    super(from, to, date, PotsdamMessageType.VIDEO);
    mMediaFile = mediaFile;
    mMediaFileURL = url;

    setConversationId(to);
    setConversationType(PotsdamConversationType.CHAT);
  }

  public PotsdamMessageVideo(String from, String to, Date date, byte[] mediaFile, String url, PotsdamConversationType conversationType) {
    super(from, to, date, PotsdamMessageType.VIDEO);
    mMediaFile = mediaFile;
    mMediaFileURL = url;

    setConversationId(to);
    setConversationType(conversationType);
  }

  /**
   * The column names read here must match those written in toContentValues.
   */
  public PotsdamMessageVideo(Cursor cursor) {
    super(cursor);

    mMediaFile = cursor.getBlob(cursor.getColumnIndex("media"));
    mMediaFileURL = cursor.getString(cursor.getColumnIndex("file_url"));
    mLocalFilePath = cursor.getString(cursor.getColumnIndex("file_path"));

    setType(PotsdamMessageType.VIDEO);
  }

  public byte[] getMediaFile() {
    return mMediaFile;
  }

  public void setMediaFile(byte[] mediaFile) {
    this.mMediaFile = mediaFile;
  }

  public String getLocalFilePath() {
    return mLocalFilePath;
  }

  public void setLocalFilePath(String localFilePath) {
    this.mLocalFilePath = localFilePath;
  }

  public String getMediaFileURL() {
    return mMediaFileURL;
  }

  public void setMediaFileURL(String url) {
    this.mMediaFileURL = url;
  }

  /**
   * Reads the value held by the base class, which is stored and loaded with the message.
   */
  @Override
  public PotsdamConversationType getConversationType() {
    return super.getConversationType();
  }

  @Override
  public void setConversationType(PotsdamConversationType conversationType) {
    super.setConversationType(conversationType);
  }

  @Override
  public ContentValues toContentValues() {
    // Adds the three video columns on top of the parent's values, under the names the cursor
    // constructor reads.
    ContentValues values = super.toContentValues();

    values.put("media", mMediaFile);
    values.put("file_url", mMediaFileURL);
    values.put("file_path", mLocalFilePath);

    return values;
  }

  @Override
  public String toString() {
      // The mediaFile bytes are left out of the output
      return super.toString() + " " + PotsdamMessageVideo.class.getSimpleName() + " {mediaFile=[...], mediaFileURL='" + mMediaFileURL + "', localFilePath='"
              + mLocalFilePath + "'}";
  }
}
