/*
 * Base of the message beans: sender, recipient, id, extra text, time, type, state and conversation
 * data. New messages get an id from the current time in milliseconds and start PENDING;
 * constructors taking a Date convert it to milliseconds and pass it to the five-argument long
 * constructor, which sets the fields. A message round-trips through the database by
 * toContentValues and the Cursor constructor, which store the three enums as ordinals; subclasses
 * extend both to add their own columns. Equality and hashing rest on id, sender, recipient, extra
 * and, for equality, date.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

/**
 * Parent class of all Potsdam messages.
 *
 */
public abstract class PotsdamMessage implements PotsdamEntityDatabase {
    private String fromId;
    private String to;
    private String id;
    private String extra;
    /**
     * Milliseconds since the epoch; left at 0 by the no-argument constructor until setDate is
     * called.
     */
    private long date;
    private PotsdamMessageType type;
    private PotsdamMessageState state;
    private String conversationId;
    private PotsdamConversationType mConversationType;
    private boolean monitored;
    /**
     * Not written by toContentValues nor read from the Cursor, so it does not survive a database
     * round trip.
     */
    private PotsdamMessageSource source;

    public PotsdamMessage() {
        // The id is the creation time as text, e.g. 1234567 ms gives "1234567", so two messages
        // made in the same millisecond get the same id.
        this.id = String.valueOf(System.currentTimeMillis());
        this.state = PotsdamMessageState.PENDING;
    }

    public PotsdamMessage(String fromId, String to, Date date,
                          PotsdamMessageType type) {
        // Passing null for the conversation type means toContentValues leaves the
        // conversation_type column out.
        this(fromId, to, date, type, null);
    }

    public PotsdamMessage(String fromId, String to, long date,
                          PotsdamMessageType type) {
        this(fromId, to, date, type, null);
    }

    public PotsdamMessage(String fromId, String to, Date date,
                          PotsdamMessageType type, PotsdamConversationType conversationType) {
        // The Date is reduced to milliseconds here, so a null Date throws NullPointerException.
        this(fromId, to, date.getTime(), type, conversationType);
    }

    public PotsdamMessage(String fromId, String to, long date,
                          PotsdamMessageType type, PotsdamConversationType conversationType) {
        this.fromId = fromId;
        this.to = to;
        this.date = date;
        this.type = type;
        this.id = String.valueOf(System.currentTimeMillis());
        this.state = PotsdamMessageState.PENDING;
        this.mConversationType = conversationType;
    }

    /**
     * Enum columns are read by ordinal, matching toContentValues, so reordering constants in any
     * of the three enums changes what stored rows mean. Source is not restored.
     */
    public PotsdamMessage(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("_id"));
        fromId = cursor.getString(cursor.getColumnIndex("from_id"));
        state = PotsdamMessageState.values()[cursor.getInt(cursor.getColumnIndex("state"))];
        date = cursor.getLong(cursor.getColumnIndex("date"));
        type = PotsdamMessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
        to = cursor.getString(cursor.getColumnIndex("to_id"));
        extra = cursor.getString(cursor.getColumnIndex("extra"));
        conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
        mConversationType = PotsdamConversationType.values()[cursor.getInt(cursor.getColumnIndex("conversation_type"))];
        monitored = cursor.getInt(cursor.getColumnIndex("monitored")) == 1;
    }

    /**
     * Get the Id of the Message, can be a user or a group.
     *
     * @return
     */
    public String getFromId() {
        return fromId;
    }

    /**
     * Set the message from target id.
     *
     * @param fromId
     */
    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    /**
     * Get the id of the target message, can be a user or a group.
     *
     * @return
     */
    public String getTo() {
        return to;
    }

    /**
     * Set the message target id, this can be a user or a group.
     *
     * @param to
     */
    public void setTo(String to) {
        this.to = to;
    }


    @Override
    public String id() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * A fresh Date each call, so changing the returned object leaves the message unchanged.
     */
    public Date getDate() {
        return new Date(date);
    }

    public long getDateInMillis() {
        return date;
    }

    public void setDate(Date date) {
        // A null Date is ignored, keeping the previous time.
        if (date != null) {
            setDate(date.getTime());
        }
    }
    public void setDate(long dateInMillis) {
        date = dateInMillis;
    }

    public PotsdamMessageType getType() {
        return type;
    }

    public void setType(PotsdamMessageType type) {
        this.type = type;
    }

    public PotsdamMessageState getState() {
        return state;
    }

    public void setState(PotsdamMessageState state) {
        this.state = state;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public PotsdamConversationType getConversationType() {
        return mConversationType;
    }

    public void setConversationType(PotsdamConversationType conversationType) {
        this.mConversationType = conversationType;
    }

    public PotsdamMessageSource getSource() {
        return source;
    }

    public void setSource(PotsdamMessageSource source) {
        this.source = source;
    }

    public boolean isMonitored() {
      return monitored;
    }

    public  void setMonitored(boolean monitored) {
      this.monitored = monitored;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(PotsdamMessage.class.getSimpleName()).append(" ").append("{");
        sb.append("fromId=").append("'").append(this.fromId).append("', ");
        sb.append("to=").append("'").append(this.to).append("', ");
        sb.append("id=").append("'").append(this.id).append("', ");
        sb.append("extra=").append("'").append(this.extra).append("', ");
        sb.append("date=").append(this.date).append(", ");
        sb.append("type=").append(this.type).append(", ");
        sb.append("state=").append(this.state);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Only messages of the exact same class can be equal; they must match in date, extra, sender,
     * id and recipient, while type, state, conversation fields and the monitored flag are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PotsdamMessage that = (PotsdamMessage) o;

        if (date != that.date) return false;
        if (extra != null ? !extra.equals(that.extra) : that.extra != null)
            return false;
        // Both fromId and to may be null here and in hashCode.
        if (fromId != null ? !fromId.equals(that.fromId) : that.fromId != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;

        return true;
    }

    /**
     * Combines sender, recipient, id and extra with the usual 31 multiplier, null counting as 0,
     * so all four null gives 0; date is left out, which still keeps equal messages on equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = fromId != null ? fromId.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        // Each core column is put even when its value is null, so an update from this object
        // overwrites those stored columns with null.
        cv.put("_id", id);
        cv.put("to_id", to);
        cv.put("from_id", fromId);
        // Enums go in as ordinals, which the Cursor constructor indexes back with values().
        cv.put("state", state.ordinal());
        cv.put("date", date);
        cv.put("type", type.ordinal());
        cv.put("extra", extra);
        cv.put("conversation_id", conversationId);
        // Stored as 1 or 0, matching the Cursor constructor's == 1 test.
        cv.put("monitored", monitored ? 1 : 0);

        // Without a conversation type the column is omitted, so an update leaves the stored value
        // untouched.
        if (mConversationType != null) {
            cv.put("conversation_type",
                   mConversationType.ordinal());
        }

        return cv;
    }

}
