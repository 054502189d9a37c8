/*
 * A single shared instance targets client version 0 and leaves all three hooks empty. After the
 * version check it configures database id 1 with a null name.
 */
package com.drabeza.android.potsdam.data.database.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PotsdamClientDatabase extends ClientDatabase {

    private static PotsdamClientDatabase mInstance;

    private PotsdamClientDatabase(Context context) {
        super(context, 0);
        configDatabase(1, null);
    }

    /**
     * Only the first call builds the instance. Later calls ignore their context.
     */
    public static void init(Context context) {
        if(mInstance == null)
            mInstance = new PotsdamClientDatabase(context);
    }

    /**
     * Null until init has run.
     */
    public static PotsdamClientDatabase getInstance() {
        return mInstance;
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
