/*
 * Base for each table contract: a content URI built from one authority, and the createSqlQuery
 * each subclass implements.
 */
package com.drabeza.android.potsdam.data.contracts;

import android.net.Uri;

public abstract class PotsdamDatabaseContract {
	
	public static final String CONTENT_AUTHORITY = "com.drabeza.android.potsdam";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	
	public abstract String createSqlQuery() throws Exception;
}
