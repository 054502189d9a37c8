/*
 * Stores chat messages in the messages table and rebuilds them from cursors. Writes go through
 * each message's toContentValues. Every read, whether by id, by conversation, of all rows or by
 * raw SQL, maps rows through getPotsdamMessageFromCursor, which picks the concrete subclass from
 * the stored type column. Each cursor is closed after reading.
 */
package com.drabeza.android.potsdam.data.dao.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAudio;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageImage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageVideo;
import com.drabeza.android.potsdam.data.dao.PotsdamDAO;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDAO extends PotsdamDAO<PotsdamMessage> {

	public MessageDAO(Context pContext) {
		super(pContext);
	}

	@Override
	public void insert(PotsdamMessage pEntity) {
		getClientDatabase().getDatabaseManager().insert("messages", pEntity.toContentValues());
	}

	@Override
	public int update(PotsdamMessage pEntity) {
		// Matches the row on the message's own id and returns the count reported by the database
		// manager.
		return getClientDatabase().getDatabaseManager().update("messages", pEntity.toContentValues(), "_id = ? ", new String[] { pEntity.id() });
	}

	@Override
	public PotsdamMessage query(String pId) {
		PotsdamMessage m = null;
		// Null columns selects every column; an unknown id leaves m null instead of throwing.
		Cursor cursor = getClientDatabase().getDatabaseManager().query("messages", null, "_id= ? ", new String[] { pId });
		if (cursor != null) {
			// A fresh cursor sits before the first row, so moveToFirst is needed, and only the
			// first match is read.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				m = getPotsdamMessageFromCursor(cursor);
			}
			cursor.close();
		}

		return m;
	}

	@Override
	public boolean delete(String pId) {
		// Column names and values go as parallel arrays, here the single pair _id equal to pId.
		return getClientDatabase().getDatabaseManager().delete("messages", new String[] { "_id" }, new String[] { pId });
	}

	@Override
	public boolean contains(String pId) {
		return false;
	}

	@Override
	public List<PotsdamMessage> rawQuery(String pRawString) {
		List<PotsdamMessage> messages = new ArrayList<PotsdamMessage>();

		Cursor cursor = super.raw(pRawString, null);

		if (cursor != null) {
			// Starting before the first row, moveToNext visits every row, so an empty result gives
			// an empty list, never null.
			while (cursor.moveToNext()) {
				messages.add(getPotsdamMessageFromCursor(cursor));
			}

			cursor.close();
		}

		return messages;
	}

	public int update(ContentValues pContentValues, String pWhere, String[] pWhereValues) {
		return getClientDatabase().getDatabaseManager().update("messages", pContentValues, pWhere, pWhereValues);
	}

	/**
	 * Reloads the stored copy so that only the state changes and the other persisted fields are
	 * rewritten as they are. An empty id skips all database work and returns the argument
	 * untouched. If no stored copy exists, the state is still set on the given message and update
	 * is attempted. Callers should use the returned instance.
	 */
	public PotsdamMessage updateState(PotsdamMessage pMessage, PotsdamMessageState pState) {
		if (!TextUtils.isEmpty(pMessage.id())) {
			PotsdamMessage storedMessage = query(pMessage.id());
			if (storedMessage != null) {
				pMessage = storedMessage;
			}
			pMessage.setState(pState);
			update(pMessage);
		}

		return pMessage;
	}

	public List<PotsdamMessage> query(String pConversationId, boolean pOrderAsc) {
		List<PotsdamMessage> messagesList = new ArrayList<PotsdamMessage>();
		// True orders by date ascending; false sends no ordering clause at all, not a descending
		// one.
		Cursor cursor = getClientDatabase().getDatabaseManager().query("messages", null, "conversation_id=? ", new String[] { pConversationId }, pOrderAsc ? "date ASC " : null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				messagesList.add(getPotsdamMessageFromCursor(cursor));
			}
			cursor.close();
		}
		return messagesList;
	}

	public List<PotsdamMessage> queryAll() {
		List<PotsdamMessage> messagesList = new ArrayList<PotsdamMessage>();
		Cursor cursor = getClientDatabase().getDatabaseManager().query("messages", null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				messagesList.add(getPotsdamMessageFromCursor(cursor));
			}
			cursor.close();
		}
		return messagesList;
	}

	public void insertList(List<PotsdamMessage> messages) {
		List<ContentValues> contents = new ArrayList<ContentValues>();

		for (PotsdamMessage message : messages) {
			Date now = new Date();
			// Future timestamps are clamped to the current time, and the message object itself is
			// changed. For example, a message dated one hour ahead is stored with now, while past
			// dates are kept.
			if (now.getTime() < message.getDate().getTime()) {
				message.setDate(now);
			}
			contents.add(message.toContentValues());
		}

		getClientDatabase().getDatabaseManager().insertList("messages", contents.toArray(new ContentValues[contents.size()]), false);
	}

	private PotsdamMessage getPotsdamMessageFromCursor(Cursor cursor) {
		PotsdamMessage m = null;

		// The stored integer indexes PotsdamMessageType in declaration order, so reordering the
		// enum misreads existing rows. An out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		PotsdamMessageType type = PotsdamMessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
		switch (type) {
			case TEXT:
				m = new PotsdamMessageText(cursor);
				break;
			case IMAGE:
				m = new PotsdamMessageImage(cursor);
				break;
			case AUDIO:
				m = new PotsdamMessageAudio(cursor);
				break;
			case VIDEO:
				m = new PotsdamMessageVideo(cursor);
				break;
			// Any other type yields null, which the query and list methods pass on to callers
			// unchanged.
			default:
				break;
		}
		return m;
	}

}
