/*
 * Describes the conversations table: its name, the column names other code refers to through these
 * constants, and createSqlQuery. That method gives each column and its SQL type to a TableBuilder
 * and returns the builder's text.
 */
package com.drabeza.android.potsdam.data.contracts;

import android.util.Log;

import com.drabeza.android.potsdam.data.database.TableBuilder;

public class PotsdamContractConversation extends PotsdamDatabaseContract {

	private static final String LOG_TAG = PotsdamContractConversation.class.getSimpleName();

	public static final String TABLE_NAME = "conversations";

	//Columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_GROUP_CHAT = "group_chat";
	public static final String COLUMN_LAST_MESSAGE = "last_message";
	public static final String COLUMN_UNREAD_COUNT = "unread_count";
	public static final String COLUMN_FLAGS = "flags";
	public static final String COLUMN_PHOTO = "photo";
	public static final String COLUMN_LAST_UPDATE = "last_update";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_IMAGE_URL = "image_url";
	public static final String COLUMN_OWNER_ID = "owner_id";
	public static final String COLUMN_MUTED = "muted";
	public static final String COLUMN_MONITORED = "monitored";

	@Override
	public String createSqlQuery() throws Exception{
		TableBuilder table = new TableBuilder(TABLE_NAME);
		// The key column is TEXT, so rows are keyed by string ids that the inserting code must
		// supply.
		table.setPrimaryKey(COLUMN_ID, "TEXT", false);
		table.addColumn(COLUMN_TITLE, "TEXT", false);
		table.addColumn(COLUMN_GROUP_CHAT, "INTEGER", false);
		table.addColumn(COLUMN_LAST_MESSAGE, "TEXT", false);
		table.addColumn(COLUMN_UNREAD_COUNT, "INTEGER", false);
		table.addColumn(COLUMN_FLAGS, "TEXT", false);
		table.addColumn(COLUMN_PHOTO, "INTEGER", false);
		table.addColumn(COLUMN_LAST_UPDATE, "INTEGER", false);
		table.addColumn(COLUMN_THUMBNAIL, "BLOB", false);
		table.addColumn(COLUMN_IMAGE_URL, "TEXT", false);
		table.addColumn(COLUMN_OWNER_ID, "TEXT", false);
		// muted is the only column here given a default, "0", so rows inserted without a muted
		// value take that value.
		table.addColumnDefault(COLUMN_MUTED, "INTEGER", false, "0");
		table.addColumn(COLUMN_MONITORED, "INTEGER", false);

		// The same builder text is logged and returned, so the debug log shows exactly the text
		// handed back.
		Log.d(LOG_TAG, table.toString());
		return table.toString();
	}
}
