package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the participants table: a user taking part in a conversation.
 */
public class PotsdamParticipant implements PotsdamEntityDatabase {

    private String mId;
    private String mConversationId;
    private String mUserId;

    public PotsdamParticipant(String conversationId, String userId) {
        mConversationId = conversationId;
        mUserId = userId;
    }

    public PotsdamParticipant(Cursor cursor) {
        mId = cursor.getString(cursor.getColumnIndex("_id"));
        mUserId = cursor.getString(cursor.getColumnIndex("user_id"));
        mConversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public String id() {
        return mId;
    }

    /**
     * The row id is left to the table's autoincrement key.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", mUserId);
        values.put("conversation_id", mConversationId);
        return values;
    }
}
