package com.drabeza.android.potsdam.data.dao.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.data.dao.PotsdamDAO;
import com.drabeza.android.potsdam.data.dao.participant.ParticipantDAO;
import com.drabeza.android.potsdam.data.dao.user.PotsdamUserDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationDAO extends PotsdamDAO<PotsdamConversation> {

	public static final String PREF_LAST_HISTORY_REQUEST_TIME = "last_history_request_time";

	private ParticipantDAO mParticipantDAO;
	private SharedPreferences mPotsdamPreferences;

	public ConversationDAO(Context pContext) {
		super(pContext);
		mParticipantDAO = new ParticipantDAO(pContext);
		mPotsdamPreferences = pContext.getSharedPreferences("PotsdamData", Context.MODE_PRIVATE);
	}

	@Override
	public void insert(PotsdamConversation pEntity) {
		getClientDatabase().getDatabaseManager().insert("conversations", pEntity.toContentValues());
	}

	@Override
	public int update(PotsdamConversation pEntity) {
		return getClientDatabase().getDatabaseManager().update("conversations", pEntity.toContentValues(), "_id = ? ", new String[] { pEntity.id() });
	}

	/**
	 * Participant rows for the conversation are removed only when the conversation row itself was
	 * deleted.
	 */
	@Override
	public boolean delete(String pId) {
		boolean deleted = getClientDatabase().getDatabaseManager().delete("conversations", new String[] { "_id" }, new String[] { pId });
		if (deleted) {
			mParticipantDAO.delete(pId);
		}
		return deleted;
	}

	@Override
	public PotsdamConversation query(String pId) {
		PotsdamConversation conversation = null;

		// An empty or null id returns null without touching the database.
		if (!TextUtils.isEmpty(pId)) {
			Cursor cursor = getClientDatabase().getDatabaseManager().query("conversations", null, "_id=?", new String[] { pId });

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					conversation = new PotsdamConversation(cursor);
				}

				cursor.close();
			}
		}

		return conversation;
	}

	@Override
	public boolean contains(String pId) {
		return getClientDatabase().getDatabaseManager().contains("conversations", new String[] { "_id" }, new String[] { pId });
	}

	@Override
	public List<PotsdamConversation> rawQuery(String pRawString) {
		List<PotsdamConversation> conversations = new ArrayList<PotsdamConversation>();

		Cursor cursor = super.raw(pRawString, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				conversations.add(new PotsdamConversation(cursor));
			}

			cursor.close();
		}

		return conversations;
	}

	/**
	 * Deletes one id at a time, so each removed conversation also has its participants removed.
	 */
	public void delete(List<String> conversations) {

		for (String deleteConversationId : conversations) {
			delete(deleteConversationId);
		}
	}

	/**
	 * Ids already stored are updated in place, and the rest are inserted in one batch. New entries
	 * are keyed by id, so if the input repeats an id, only its last occurrence is inserted.
	 */
	public void insertList(List<PotsdamConversation> conversations) {

		Map<String, ContentValues> map = new HashMap<String, ContentValues>();

		for (PotsdamConversation conversation : conversations) {

			if (contains(conversation.id())) {
				getClientDatabase().getDatabaseManager().update("conversations", conversation.toContentValues(), "_id = ? ", new String[] { conversation.id() });
				continue;
			}

			map.put(conversation.id(), conversation.toContentValues());
		}

		if (map.values().size() > 0) {
			getClientDatabase().getDatabaseManager().insertList("conversations", map.values().toArray(new ContentValues[map.values().size()]), false);
		}

		// Runs after the writes so that last_update also reflects messages stored before these
		// conversations existed.
		updateLastUpdate();
	}

	public int update(ContentValues pContentValues, String pWhere, String[] pWhereValues) {
		return getClientDatabase().getDatabaseManager().update("conversations", pContentValues, pWhere, pWhereValues);
	}

	/**
	 * Keyed by id, so a repeated conversation in the list is written once, with its last values.
	 */
	public void updateList(ArrayList<PotsdamConversation> pConversations) {
		Map<String, ContentValues> map = new HashMap<String, ContentValues>();

		for (PotsdamConversation conversation : pConversations) {
			map.put(conversation.id(), conversation.toContentValues());
		}

		if (map.values().size() > 0) {
			getClientDatabase().getDatabaseManager().updateList("conversations", map.values().toArray(new ContentValues[map.values().size()]), "_id = ?");
		}
	}

	public List<PotsdamConversation> queryUnknown() {
		List<PotsdamConversation> conversationList = new ArrayList<PotsdamConversation>();
		// A conversation counts as unknown when its title was never resolved, that is, it is null
		// or still equal to its own id.
		Cursor cursor = getClientDatabase().getDatabaseManager().query("conversations", null, "title=_id OR title IS NULL", new String[] {});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				conversationList.add(new PotsdamConversation(cursor));
			}
			cursor.close();
		}
		return conversationList;
	}

	/**
	 * Raises a conversation's last_update to the date of any joined message that is newer. Each
	 * joined row with a newer date triggers a separate query and update.
	 */
	private void updateLastUpdate() {

		Cursor c = raw("SELECT c._id, c.last_update, m.date FROM conversations c JOIN messages m "
				+ "ON m.to_id = c._id", null);

		if (c != null) {
			while (c.moveToNext()) {
				long lastUpdate = c.getLong(c.getColumnIndex("last_update"));
				long date = c.getLong(c.getColumnIndex("date"));

				if (date > lastUpdate) {
					String conversationId = c.getString(c.getColumnIndex("_id"));
					PotsdamConversation conversation = query(conversationId);
					conversation.setLastUpdate(date);
					update(conversation);
				}
			}

			c.close();
		}

	}

	public List<PotsdamConversation> query() {
		List<PotsdamConversation> conversations = new ArrayList<PotsdamConversation>();

		Cursor cursor = getClientDatabase().getDatabaseManager().queryAll("conversations");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				conversations.add(new PotsdamConversation(cursor));
			}

			cursor.close();
		}

		return conversations;
	}

	public int queryMessageCount(String pConversationId) {
		// Yields 0 when the cursor is null or returns no row.
		Cursor cursor = getClientDatabase().getDatabaseManager().query("messages", new String[] { "COUNT(_id)" }, "conversation_id=?", new String[] { pConversationId });

		int count = 0;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}

			cursor.close();
		}

		return count;
	}

	public Set<String> queryAllIdAsSet() {
		Set<String> conversationIds = new HashSet<String>();

		Cursor cursor = getClientDatabase().getDatabaseManager().queryAll("conversations");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				conversationIds.add((new PotsdamConversation(cursor)).id());
			}

			cursor.close();
		}

		return conversationIds;
	}

	/**
	 * apply() writes in the background, so a read straight after this in another process may still
	 * see the old value.
	 */
	public void saveHistoryRequestTime() {
		final SharedPreferences.Editor editor = mPotsdamPreferences.edit();
		editor.putLong(PREF_LAST_HISTORY_REQUEST_TIME, System.currentTimeMillis());
		editor.apply();
	}

	public long loadSavedHistoryRequestTime() {
		// Returns 0 until a request time has been saved.
		return mPotsdamPreferences.getLong(PREF_LAST_HISTORY_REQUEST_TIME, 0);
	}

	public PotsdamConversation updateLastMessage(String pConversationId, String pMessageText, long pDate) {
		PotsdamConversation conversation = query(pConversationId);
		if (conversation != null) {
			// Only strictly newer dates win. A message with the same timestamp as lastUpdate
			// leaves the stored text unchanged. The stored conversation is returned whether or not
			// it changed, or null if it is absent.
			if (pDate > conversation.lastUpdate()) {
				Log.i(getClass().getSimpleName(), "#OK");
				conversation.setLastMessage(pMessageText);
				conversation.setLastUpdate(pDate);

				update(conversation);
			}
		}
		return conversation;
	}

	public void updateUnknownTitles() {
		List<PotsdamConversation> unknownConversations = queryUnknown();
		PotsdamUserDAO userDAO = new PotsdamUserDAO(mContext);

		// Conversation ids are looked up as user ids. Conversations without a user or first name
		// stay unknown and are retried on the next call.
		for (PotsdamConversation conversation : unknownConversations) {
			PotsdamUser u = userDAO.query(conversation.id());

			if (u != null && !TextUtils.isEmpty(u.firstName())) {
				conversation.setTitle(u.firstName());
				conversation.setImageURL(u.photoURL());

				update(conversation);
			}
		}
	}

	public void updateUnreadCount(String pConversationId) {
		PotsdamConversation conversation = query(pConversationId);
		if (conversation != null) {
			// Adds exactly one per call, so it must run once per unread message. Does nothing if
			// the conversation is absent.
			conversation.setUnreadCount(conversation.unreadCount() + 1);

			update(conversation);
		}
	}
}
