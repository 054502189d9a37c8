/*
 * Message access pointed at a per-user monitored database. The constructor configures a
 * PotsdamMonitoredDatabase named from the user id, and the getClientDatabase override makes every
 * inherited MessageDAO operation use it instead of the shared client instance.
 */
package com.drabeza.android.potsdam.data.dao.message;

import android.content.Context;

import com.drabeza.android.potsdam.data.database.client.ClientDatabase;
import com.drabeza.android.potsdam.data.database.client.PotsdamMonitoredDatabase;

public class MessageMonitoredDAO extends MessageDAO {

	private static final String DB_USER_PATH = "{user_id}";
	
	private static final String DB_SUFFIX_NAME = "monitored_{user_id}";
	
	
	private PotsdamMonitoredDatabase mPotsdamMonitoredDatabase;
	
	public MessageMonitoredDAO(Context pContext, String pUserId) {
		super(pContext);
	
		mPotsdamMonitoredDatabase = new PotsdamMonitoredDatabase(pContext, 0);
		// The user id replaces {user_id}, so abc gives monitored_abc, the same suffix
		// ConversationMonitoredDAO builds for that user.
		mPotsdamMonitoredDatabase.configDatabase(2, DB_SUFFIX_NAME.replace(DB_USER_PATH, pUserId));
	}
	
	@Override
	public ClientDatabase getClientDatabase() {
		return mPotsdamMonitoredDatabase;
	}
	
}
