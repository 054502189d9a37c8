/*
 * Each manager tracks its current file name and handle, and getDb opens the main file on first use
 * or reopens a handle another manager closed. Handles are shared through a static map keyed by
 * path. clearDatabases closes and deletes the chat files under the same lock, then points this
 * manager back at the main file. All reads, writes and transactions go through getDb, so they act
 * on the file configured last.
 */
package com.drabeza.android.potsdam.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.drabeza.android.potsdam.data.contracts.PotsdamContractConversation;
import com.drabeza.android.potsdam.data.contracts.PotsdamContractMessage;
import com.drabeza.android.potsdam.data.contracts.PotsdamContractParticipant;
import com.drabeza.android.potsdam.data.contracts.PotsdamContractUser;
import com.drabeza.android.potsdam.data.contracts.PotsdamDatabaseContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the chat databases and runs the DAOs' statements on the current one. Database 1 is the
 * main (supervisor) one, potsdam.db; any other id names its own file, potsdam_NAME.db (a
 * subordinate's user id, or monitored_USERID). Every database opened gets the four tables of
 * data/contracts. One handle per file is shared by all managers.
 */
public class DatabaseManager {

    /**
     * clearDatabases deletes every database file that starts with this prefix and ends in .db, so
     * no other database of the app may use it.
     */
    private static final String PREFIX = "potsdam";
    private static final int MAIN_DATABASE = 1;
    /**
     * Guarded by its own monitor in open and clearDatabases. It is keyed by full path, so two
     * managers on one file get the same handle.
     */
    private static final Map<String, SQLiteDatabase> sOpenDatabases = new HashMap<String, SQLiteDatabase>();

    private final Context mContext;
    private volatile SQLiteDatabase mDb;
    /**
     * Kept alongside mDb so getDb can reopen the same file after its handle was closed.
     */
    private volatile String mFileName;

    public DatabaseManager(Context context) {
        mContext = context;
    }

    public SQLiteDatabase getDb() {
        if (mDb == null) {
            configDatabase(MAIN_DATABASE, null);
        } else if (!mDb.isOpen()) {
            // closed by clearDatabases through another manager: reopen this manager's own file
            mDb = open(mFileName);
        }
        return mDb;
    }

    public void configDatabase(int id, String dbName) {
        // Example: (1, "x") gives potsdam.db, (2, "abc") gives potsdam_abc.db, and (2, null) falls
        // back to potsdam.db.
        mFileName = id == MAIN_DATABASE || dbName == null ? PREFIX + ".db" : PREFIX + "_" + dbName + ".db";
        mDb = open(mFileName);
    }

    public void switchDatabase(int id, String dbName) {
        configDatabase(id, dbName);
    }

    private SQLiteDatabase open(String fileName) {
        synchronized (sOpenDatabases) {
            String path = mContext.getDatabasePath(fileName).getPath();
            SQLiteDatabase db = sOpenDatabases.get(path);
            // A cached handle that was closed is replaced, and the table statements run again on
            // the new one, so they must not fail on tables that already exist.
            if (db == null || !db.isOpen()) {
                db = mContext.openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
                try {
                    for (PotsdamDatabaseContract contract : new PotsdamDatabaseContract[] {
                            new PotsdamContractConversation(), new PotsdamContractMessage(),
                            new PotsdamContractParticipant(), new PotsdamContractUser()}) {
                        db.execSQL(contract.createSqlQuery());
                    }
                } catch (Exception e) {
                    // On failure nothing is put in the map, so the next open of this file tries
                    // again.
                    throw new IllegalStateException("Cannot create the tables of " + fileName, e);
                }
                sOpenDatabases.put(path, db);
            }
            return db;
        }
    }

    /**
     * Empties the four tables of the current database.
     */
    public void clearDatabase() {
        // Each delete runs on its own, outside any transaction, so a failure partway through
        // leaves the earlier tables already emptied.
        for (String table : new String[] {PotsdamContractConversation.TABLE_NAME, PotsdamContractMessage.TABLE_NAME,
                PotsdamContractParticipant.TABLE_NAME, PotsdamContractUser.TABLE_NAME}) {
            getDb().delete(table, null, null);
        }
    }

    /**
     * Deletes every chat database file (main, subordinates, monitored) and opens an empty main one.
     */
    public void clearDatabases() {
        synchronized (sOpenDatabases) {
            for (String fileName : mContext.databaseList()) {
                if (fileName.startsWith(PREFIX) && fileName.endsWith(".db")) {
                    // Closing the shared handle makes every other manager on this file see it
                    // closed. Their next getDb reopens the file by name, which creates it again,
                    // empty.
                    SQLiteDatabase db = sOpenDatabases.remove(mContext.getDatabasePath(fileName).getPath());
                    if (db != null) {
                        db.close();
                    }
                    mContext.deleteDatabase(fileName);
                }
            }
        }
        // Runs after the lock is released; this manager ends up on the main file whatever it used
        // before.
        configDatabase(MAIN_DATABASE, null);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert reports an error instead of
     * throwing.
     */
    public long insert(String table, ContentValues values) {
        return getDb().insert(table, null, values);
    }

    public long insertOrIgnore(String table, ContentValues values) {
        return noTransactionInsertOrIgnore(table, values);
    }

    public long noTransactionInsertOrIgnore(String table, ContentValues values) {
        return getDb().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertList(String table, ContentValues[] values, boolean inTransaction) {
        if (!inTransaction) {
            noTransactionInsertList(table, values);
            return;
        }
        // Begin, mark-successful and end each go through getDb, so no database switch may happen
        // between them. A row that insert rejects only returns -1 and does not stop the loop, so
        // the other rows still commit.
        beginTransaction();
        try {
            noTransactionInsertList(table, values);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void noTransactionInsertList(String table, ContentValues[] values) {
        for (ContentValues value : values) {
            insert(table, value);
        }
    }

    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        return getDb().update(table, values, where, whereArgs);
    }

    /**
     * The where clause takes one argument, each row's own _id.
     */
    public void updateList(String table, ContentValues[] values, String where) {
        for (ContentValues value : values) {
            // Each row must hold _id, and _id is written back along with the other values.
            // Example: where "_id = ?" updates, for each value, the row with that value's _id.
            update(table, value, where, new String[] {value.getAsString("_id")});
        }
    }

    public boolean delete(String table, String[] columns, String[] values) {
        // True when at least one row was removed; values are matched to columns by position.
        return getDb().delete(table, whereEquals(columns), values) > 0;
    }

    public boolean contains(String table, String[] columns, String[] values) {
        return DatabaseUtils.queryNumEntries(getDb(), table, whereEquals(columns), values) > 0;
    }

    public Cursor query(String table, String[] projection, String where, String[] whereArgs) {
        return query(table, projection, where, whereArgs, null);
    }

    public Cursor query(String table, String[] projection, String where, String[] whereArgs, String orderBy) {
        return getDb().query(table, projection, where, whereArgs, null, null, orderBy);
    }

    public Cursor queryAll(String table) {
        return query(table, null, null, null);
    }

    /**
     * A non-null option is the ORDER BY clause of the statement.
     */
    public Cursor rawQuery(String sql, String[] args, String option) {
        // Example: option "date DESC" appends " ORDER BY date DESC" to sql.
        return getDb().rawQuery(option == null ? sql : sql + " ORDER BY " + option, args);
    }

    public void beginTransaction() {
        getDb().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDb().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDb().endTransaction();
    }

    private static String whereEquals(String[] columns) {
        // Example: {"user_id", "conversation_id"} gives "user_id = ? AND conversation_id = ?". An
        // empty array gives only " = ?", so at least one column is needed.
        return TextUtils.join(" = ? AND ", columns) + " = ?";
    }
}
