/*
 * Holds one chat conversation and moves it between a database row and memory: the Cursor
 * constructor reads a row by column name, and toContentValues builds the row back for the
 * PotsdamEntityDatabase contract. The conversation type is stored as its numeric value in the
 * group_chat column and read back by position in the enum. toContentValues writes only fields
 * holding a set value, so an object with a few fields set can be used for a partial update.
 * Participant ids live only in memory; neither the Cursor constructor nor toContentValues touches
 * them.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Class to hold a conversation.
 *
 */
public class PotsdamConversation implements PotsdamEntityDatabase {

  public enum ConversationType {
    /**
     * Each value matches the constant's position (0, 1, 2), which the Cursor constructor relies on
     * when it indexes values() with the stored group_chat number.
     */
    PRIVATE(0), GROUP(1), PUBLIC(2);
    public int value;

    private ConversationType(int value) {
      this.value = value;
    }
  }


  private String mId;
  private String mTitle;
  private ConversationType mConversationType;
  private String mLastMessage;
  private int mUnreadCount;
  private int mFlags;
  private int mPhoto;
  private long mLastUpdate;
  private byte[] mThumbnail;
  private String mImageURL;
  private String mOwnerId;
  private int mMuted;
  private String[] mGroupParticipantIds;
  private boolean mMonitored;

  public PotsdamConversation () {
    // does nothing
  }
  
  public PotsdamConversation(String id) {
    this.mId = id;
  }

  /**
   * The cursor must already sit on a row that has every column named here.
   */
  public PotsdamConversation(Cursor cursor) {
    mId = cursor.getString(cursor.getColumnIndex("_id"));
    mTitle = cursor.getString(cursor.getColumnIndex("title"));
    // The stored number picks the constant by position, e.g. 1 gives GROUP; a number outside 0 to
    // 2 throws ArrayIndexOutOfBoundsException.
    mConversationType = ConversationType.values()[cursor.getInt(cursor.getColumnIndex("group_chat"))];
    mLastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
    mUnreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
    mFlags = cursor.getInt(cursor.getColumnIndex("flags"));
    mPhoto = cursor.getInt(cursor.getColumnIndex("photo"));
    mLastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
    mThumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
    mImageURL = cursor.getString(cursor.getColumnIndex("image_url"));
    mOwnerId = cursor.getString(cursor.getColumnIndex("owner_id"));
    mMuted = cursor.getInt(cursor.getColumnIndex("muted"));
    int monitoredFlag = cursor.getInt(cursor.getColumnIndex("monitored"));
    // Only a stored 1 counts as monitored; 0 or any other number reads as false.
    mMonitored = monitoredFlag == 1;
  }
  
  public String id() {
    return mId;
  }

  public void setId(String id) {
    this.mId = id;
  }

  public String title() {
    return mTitle;
  }

  public void setTitle(String title) {
    this.mTitle = title;
  }

  public ConversationType conversationType() {
    return mConversationType;
  }

  public void setConversationType(ConversationType conversationType) {
    this.mConversationType = conversationType;
  }

  public String lastMessage() {
    return mLastMessage;
  }

  public void setLastMessage(String lastMessage) {
    this.mLastMessage = lastMessage;
  }

  public int unreadCount() {
    return mUnreadCount;
  }

  public void setUnreadCount(int unreadCount) {
    this.mUnreadCount = unreadCount;
  }

  public int flags() {
    return mFlags;
  }

  public void setFlags(int flags) {
    this.mFlags = flags;
  }

  public int photo() {
    return mPhoto;
  }

  public void setPhoto(int photo) {
    this.mPhoto = photo;
  }

  public long lastUpdate() {
    return mLastUpdate;
  }

  public void setLastUpdate(long lastUpdate) {
    this.mLastUpdate = lastUpdate;
  }

  public byte[] thumbnail() {
    return mThumbnail;
  }

  public void setThumbnail(byte[] thumbnail) {
    this.mThumbnail = thumbnail;
  }

  public String imageURL() {
    return mImageURL;
  }

  public void setImageURL(String imageURL) {
    this.mImageURL = imageURL;
  }

  public String ownerId() {
    return mOwnerId;
  }

  public void setOwnerId(String ownerId) {
    this.mOwnerId = ownerId;
  }

  public int muted() {
    return mMuted;
  }

  public void setMuted(int muted) {
    this.mMuted = muted;
  }

  public String[] groupParticipantIds() {
    return mGroupParticipantIds;
  }
  public void setGroupParticipantIds(String[] ids) {
    this.mGroupParticipantIds = ids;
  }

  public boolean isMonitored() {
    return mMonitored;
  }

  public void setMonitored(boolean monitored) {
    this.mMonitored = monitored;
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    // Null and empty strings are skipped, so the column is left out rather than blanked.
    if (!TextUtils.isEmpty(mId)) {
      cv.put("_id", mId);
    }

    if (!TextUtils.isEmpty(mTitle)) {
      cv.put("title", mTitle);
    }

    if (mConversationType != null) {
      cv.put("group_chat", mConversationType.value);  
    }

    if (!TextUtils.isEmpty(mLastMessage)) {
      cv.put("last_message", mLastMessage);
    }

    // Unlike the other int fields, zero is written here, so an unread count can be reset to 0;
    // only a negative count is left out.
    if (mUnreadCount > -1) {
      cv.put("unread_count", mUnreadCount);
    }

    // Any non-zero value is written, negative included; photo and muted below need a positive
    // value.
    if (mFlags != 0) {
      cv.put("flags", mFlags);
    }

    if (mPhoto > 0) {
      cv.put("photo", mPhoto);
    }

    if (mLastUpdate > 0) {
      cv.put("last_update", mLastUpdate);
    }

    // An empty array is skipped just like null.
    if ((mThumbnail != null) && (mThumbnail.length > 0)) {
      cv.put("thumbnail", mThumbnail);
    }

    if (!TextUtils.isEmpty(mImageURL)) {
      cv.put("image_url", mImageURL);
    }

    if (!TextUtils.isEmpty(mOwnerId)) {
      cv.put("owner_id", mOwnerId);
    }

    if (mMuted > 0) {
      cv.put("muted", mMuted);
    }

    // Written on every call with no check, so a row updated from this object takes its monitored
    // value even when the caller never set it; SQLite stores the boolean as 1 or 0, which the
    // Cursor constructor reads back through its == 1 test.
    cv.put("monitored", mMonitored);
    return cv;
  }


  /**
   * Equality rests on the id alone; title, counts and every other field are ignored.
   */
  @Override
  public boolean equals(Object o) {
    PotsdamConversation oc = (PotsdamConversation)o;
    return (oc != null && oc.id().equals(id()));
  }
  
  @Override
  public String toString() {
    // Participant ids and the monitored flag are not printed.
    StringBuilder sb = new StringBuilder();
    sb.append(PotsdamConversation.class.getSimpleName()).append(" ").append("{");
    sb.append("muted=").append(mMuted).append(", ");
    sb.append("unreadCount=").append(mUnreadCount).append(", ");
    sb.append("flags=").append(mFlags).append(", ");
    sb.append("photo=").append(mPhoto).append(", ");
    sb.append("lastUpdate=").append(mLastUpdate).append(", ");
    sb.append("thumbnail=").append(Arrays.toString(mThumbnail)).append(", ");
    sb.append("id='").append(mId).append("', ");
    sb.append("title='").append(mTitle).append("', ");
    sb.append("lastMessage='").append(mLastMessage).append("', ");
    sb.append("imageURL='").append(mImageURL).append("', ");
    sb.append("ownerId='").append(mOwnerId).append("', ");
    sb.append("groupChat=").append(mConversationType).append("}");
    return sb.toString();
  }
}
