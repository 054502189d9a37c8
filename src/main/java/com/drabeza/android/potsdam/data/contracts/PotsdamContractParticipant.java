/*
 * Describes the participants table, whose rows hold a user_id and a conversation_id under an
 * INTEGER key, and returns its TableBuilder text from createSqlQuery.
 */
package com.drabeza.android.potsdam.data.contracts;

import android.util.Log;

import com.drabeza.android.potsdam.data.database.TableBuilder;

public class PotsdamContractParticipant extends PotsdamDatabaseContract {
	
	private static final String LOG_TAG = PotsdamContractParticipant.class.getSimpleName();
	
	public static final String TABLE_NAME = "participants";
	
	// Columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_CONVERSATION_ID = "conversation_id";
	
	@Override
	public String createSqlQuery() throws Exception {
		
		TableBuilder table = new TableBuilder(TABLE_NAME);
		// Unlike the other tables, the key here is INTEGER and passes true as the third argument,
		// as do both other columns.
		table.setPrimaryKey(COLUMN_ID, "INTEGER", true);
		table.addColumn(COLUMN_USER_ID, "TEXT", true);
		table.addColumn(COLUMN_CONVERSATION_ID, "TEXT", true);
		
		Log.d(LOG_TAG, table.toString());
		return table.toString();
	}
	
	
}
