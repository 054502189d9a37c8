/*
 * A subclass whose target version comes from the caller. Its hooks are empty, so a version change
 * only rewrites the stored version number.
 */
package com.drabeza.android.potsdam.data.database.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PotsdamMonitoredDatabase extends ClientDatabase {

    public PotsdamMonitoredDatabase(Context context, int version) {
        super(context, version);

    }

    @Override
    public void onClientCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onClientUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public void onClientDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }


}
