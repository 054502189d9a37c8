/*
 * Audio message that adds a local media file path and its URL to the base message. Both main
 * constructors file the message under the recipient's conversation id, and the Cursor constructor
 * plus toContentValues carry the two extra columns, file_path and file_url, through the database
 * on top of the parent's columns.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

/**
 * <p>
 * Potsdam audio message Bean
 * </p>
 *
 */
public class PotsdamMessageAudio extends PotsdamMessage {

  private String mediaFile;
  private String mediaFileURL;

  public PotsdamMessageAudio() {
    super();

    setType(PotsdamMessageType.AUDIO);
  }

  /**
   * Audio message in a chat conversation.
   *
   * @param fromTarget
   * @param toTarget
   * @param date
   * @param mediaFile
   * @param mediaFileURL
   */
  public PotsdamMessageAudio(String fromTarget, String toTarget, Date date,
      String mediaFile, String mediaFileURL) {
    // The conversation id is the recipient target and the type defaults to CHAT; the next
    // constructor takes the type as an argument instead.
    super(fromTarget, toTarget, date, PotsdamMessageType.AUDIO);

    this.mediaFile = mediaFile;
    this.mediaFileURL = mediaFileURL;
    setConversationId(toTarget);
    setConversationType(PotsdamConversationType.CHAT);
  }

  public PotsdamMessageAudio(String fromTarget, String toTarget, Date date,
      String mediaFile, String mediaFileURL, PotsdamConversationType type) {
    super(fromTarget, toTarget, date, PotsdamMessageType.AUDIO);

    this.mediaFile = mediaFile;
    this.mediaFileURL = mediaFileURL;
    setConversationId(toTarget);
    setConversationType(type);
  }

  public PotsdamMessageAudio(Cursor cursor) {
    // Parent columns are read first, then the two file columns.
    super(cursor);

    this.mediaFile = cursor.getString(cursor.getColumnIndex("file_path"));
    this.mediaFileURL = cursor.getString(cursor.getColumnIndex("file_url"));

    // The type is forced to AUDIO whatever the stored type column held.
    setType(PotsdamMessageType.AUDIO);
  }

  public String getMediaFile() {
    return mediaFile;
  }

  public void setMediaFile(String mediaFile) {
    this.mediaFile = mediaFile;
  }

  public String getMediaFileURL() {
    return mediaFileURL;
  }

  public void setMediaFileURL(String mediaFileURL) {
    this.mediaFileURL = mediaFileURL;
  }

  /**
   * The conversation type is the parent's, so it is stored and loaded with the message.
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
    // Starts from the parent's row so the file columns are added to, not instead of, the core
    // columns.
    ContentValues cv = super.toContentValues();

    cv.put("file_path", mediaFile);
    cv.put("file_url", mediaFileURL);

    return cv;
  }

  @Override
  public String toString() {
    // The parent's text comes first, with the media fields appended after it.
    return super.toString() + " " + PotsdamMessageAudio.class.getSimpleName() + " {mediaFile='"
        + mediaFile + "', mediaFileURL='" + mediaFileURL + "'}";
  }
}
