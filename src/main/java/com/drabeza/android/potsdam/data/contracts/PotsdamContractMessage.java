/*
 * Describes the messages table and builds its definition through TableBuilder in createSqlQuery.
 * The constants hold the column names. The order of the addColumn calls, not of the declarations,
 * decides the order in which columns reach the builder: date is declared before state but added
 * after it.
 */
package com.drabeza.android.potsdam.data.contracts;

import android.util.Log;

import com.drabeza.android.potsdam.data.database.TableBuilder;

public class PotsdamContractMessage extends PotsdamDatabaseContract {
	
	private static final String LOG_TAG = PotsdamContractMessage.class.getSimpleName();
	
	public static final String TABLE_NAME = "messages";
	
	// Columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_MEDIA = "media";
	public static final String COLUMN_FROM_ID = "from_id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_FILE_URL = "file_url";
	public static final String COLUMN_FILE_PATH = "file_path";
	public static final String COLUMN_TO = "to_id";
	public static final String COLUMN_CONVERSATION_ID = "conversation_id";
	public static final String COLUMN_CONVERSATION_TYPE = "conversation_type";	
	public static final String COLUMN_EXTRA = "extra";	
	public static final String COLUMN_MONITORED = "monitored";
	
	@Override
	public String createSqlQuery()  throws Exception {
		
		TableBuilder table = new TableBuilder(TABLE_NAME);
		// Message ids are TEXT keys, the same type as the conversation ids stored in
		// conversation_id.
		table.setPrimaryKey(COLUMN_ID, "TEXT", false);
		table.addColumn(COLUMN_MESSAGE, "TEXT", false);
		table.addColumn(COLUMN_MEDIA, "BLOB", false);
		table.addColumn(COLUMN_FROM_ID, "TEXT", false);
		table.addColumn(COLUMN_STATE, "INTEGER", false);
		table.addColumn(COLUMN_DATE, "INTEGER", false);
		table.addColumn(COLUMN_THUMBNAIL, "BLOB", false);
		table.addColumn(COLUMN_TYPE, "INTEGER", false);
		table.addColumn(COLUMN_FILE_URL, "TEXT", false);
		table.addColumn(COLUMN_FILE_PATH, "TEXT", false);
		// to_id, conversation_id and conversation_type are the only columns that pass true as the
		// third argument; every other column here passes false.
		table.addColumn(COLUMN_TO, "TEXT", true);
		table.addColumn(COLUMN_CONVERSATION_ID, "TEXT", true);
		table.addColumn(COLUMN_CONVERSATION_TYPE, "INTEGER", true);
		table.addColumn(COLUMN_EXTRA, "TEXT", false);
		table.addColumn(COLUMN_MONITORED, "INTEGER", false);
		
		// The logged text and the return value both come from the builder after all columns have
		// been added.
		Log.d(LOG_TAG, table.toString());
		return table.toString();
 	}
}
