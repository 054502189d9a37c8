/*
 * Describes the users table. It holds column-name constants for other code to use, and
 * createSqlQuery adds each column with its SQL type to a TableBuilder, logs the resulting text and
 * returns it.
 */
package com.drabeza.android.potsdam.data.contracts;

import android.util.Log;

import com.drabeza.android.potsdam.data.database.TableBuilder;

public class PotsdamContractUser extends PotsdamDatabaseContract {

	private static final String LOG_TAG = PotsdamContractUser.class.getSimpleName();

	public static final String TABLE_NAME = "users";

	// Columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FIRST_NAME = "first_name";
	public static final String COLUMN_LAST_NAME = "last_name";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_PHOTO_URL = "photo_url";
	public static final String COLUMN_LAST_SEEN = "last_seen";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_PHONE = "phone";

	@Override
	public String createSqlQuery() throws Exception{
		TableBuilder table = new TableBuilder(TABLE_NAME);
		// Users are keyed by TEXT ids, the same type stored in messages.from_id and
		// participants.user_id.
		table.setPrimaryKey(COLUMN_ID, "TEXT", false);
		table.addColumn(COLUMN_FIRST_NAME, "TEXT", false);
		table.addColumn(COLUMN_LAST_NAME, "TEXT", false);
		table.addColumn(COLUMN_GENDER, "INTEGER", false);
		table.addColumn(COLUMN_PHOTO_URL, "TEXT", false);
		table.addColumn(COLUMN_LAST_SEEN, "INTEGER", false);
		table.addColumn(COLUMN_TYPE, "INTEGER", false);
		// Every column in this table passes false as the third argument.
		table.addColumn(COLUMN_PHONE, "INTEGER", false);
		
		Log.d(LOG_TAG, table.toString());
		return table.toString();
	}

}
