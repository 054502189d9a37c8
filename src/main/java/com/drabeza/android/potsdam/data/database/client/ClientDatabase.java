/*
 * Keeps a client schema version in shared preferences. On construction, if the stored version
 * differs from the requested one, it runs one of three subclass hooks inside a transaction on the
 * DatabaseManager's database. The remaining public methods pass straight through to that
 * DatabaseManager.
 */
package com.drabeza.android.potsdam.data.database.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drabeza.android.potsdam.data.database.DatabaseManager;

public abstract class ClientDatabase {

    private DatabaseManager mDatabaseManager;
    private static final String TAG = ClientDatabase.class.getSimpleName();
    private static final String PREFS_NAME = "prefs_db";
    private static final String PREF_CLIENT_DB_VERSION = "pref_client_db_version";
    /**
     * All subclasses share this store, because the version sits under one fixed key, so every
     * instance reads and overwrites the same value.
     */
    private final SharedPreferences mPreferences;

    private int mNewVersion;

    /**
     * The check runs inside this constructor, so the subclass hooks are called before any subclass
     * constructor body runs.
     */
    protected ClientDatabase(Context context, int newVersion) {
        mNewVersion = newVersion;
        mDatabaseManager = new DatabaseManager(context);
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        checkClientVersion();
    }

    public void configDatabase(int id, String dbName) {
        mDatabaseManager.configDatabase(id, dbName);
    }


    public void clearDatabase() {
        mDatabaseManager.clearDatabase();
    }

    public void clearDatabases() {
        mDatabaseManager.clearDatabases();
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    public void switchDatabase(int id, String dbName) {
        mDatabaseManager.switchDatabase(id, dbName);
    }

    private void checkClientVersion() {

        Log.i(TAG, "checkClientVersion");
        final SQLiteDatabase db = mDatabaseManager.getDb();
        final int oldVersion = getVersion();
        if(oldVersion != mNewVersion) {
            // Create, upgrade or downgrade database
            db.beginTransaction();
            try {

            // A missing key reads as 0, and 0 always means create, even for a target of 5. A
            // stored 2 with a target of 3 calls onClientUpgrade(db, 2, 3), and a stored 3 with a
            // target of 2 downgrades.
            if(oldVersion == 0) {
                // Creating
                onClientCreate(db);
            } else if(oldVersion < mNewVersion) {
                // Upgrading
                onClientUpgrade(db, oldVersion, mNewVersion);
            } else {
                // Downgrading
                onClientDowngrade(db, oldVersion, mNewVersion);
            }

            // Save db version on the shared preferences
            saveNewVersion(mNewVersion);

            // Reached only when the hook returned normally. If a hook throws, the version is not
            // saved and the transaction ends unmarked, so the same hook runs again at the next
            // construction.
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private int getVersion() {
        return mPreferences.getInt(PREF_CLIENT_DB_VERSION, 0);
    }

    private void saveNewVersion(int newVersion) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_CLIENT_DB_VERSION, newVersion);
        // commit writes synchronously, so the new version is stored before the transaction is
        // marked successful.
        editor.commit();
    }


    public abstract void onClientCreate(SQLiteDatabase db);
    public abstract void onClientUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    public abstract void onClientDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
