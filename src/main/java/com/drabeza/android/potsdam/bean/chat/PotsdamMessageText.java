/*
 * Text message whose body is stored in the message column. New texts get PENDING state, a random
 * UUID id and the recipient as conversation id. Stored texts come back from a cursor, and
 * toContentValues adds the body to the parent's columns under the same name.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;
import java.util.UUID;

public class PotsdamMessageText extends PotsdamMessage implements PotsdamEntityDatabase{

    private String text;

    public PotsdamMessageText() {
        setType(PotsdamMessageType.TEXT);
    }
	
	/**
	 * Defaults to a CHAT conversation; the overload below takes any other conversation type.
	 */
	public PotsdamMessageText(String from, String to, Date date, String text) {
		super(from, to, date, PotsdamMessageType.TEXT);
		this.text = text;

        setState(PotsdamMessageState.PENDING);
        setId(UUID.randomUUID().toString());
        setConversationId(to);
        setConversationType(PotsdamConversationType.CHAT);
	}
	
	public PotsdamMessageText(String from, String to, Date date, String text, PotsdamConversationType conversationType) {
	    super(from, to, date, PotsdamMessageType.TEXT);
	    this.text = text;
	    
        setState(PotsdamMessageState.PENDING);
	    setId(UUID.randomUUID().toString());
	    setConversationId(to);
	    setConversationType(conversationType);
	}
	
	/**
	 * The parent reads the shared columns first, and the type is forced to TEXT after them.
	 */
	public PotsdamMessageText(Cursor cursor) {
	    super(cursor);

	    text = cursor.getString(cursor.getColumnIndex("message"));

	    setType(PotsdamMessageType.TEXT);
	}

	public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		// This name must match the column read in the cursor constructor, or a saved body would
		// not load back.
		values.put("message", text);

		return values;
	}
}
