/*
 * Stores and reads rows of the "users" table, keyed by _id, and turns cursor rows into PotsdamUser
 * objects. Contact and self filtering compare the type column with ordinals of
 * PotsdamUser.UserType. Single-row operations delegate to the database manager, while the
 * participant-related lists are built as raw SQL that joins "users" to "participants" by
 * conversation_id. insertList inserts unseen users in one batch and updates known users on a
 * background thread, which then asks PotsdamConversationBO to refresh titles. The local user's id
 * is looked up by the SELF type once and cached.
 */
package com.drabeza.android.potsdam.data.dao.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.conversation.PotsdamConversationBO;
import com.drabeza.android.potsdam.data.dao.PotsdamDAO;

import java.util.ArrayList;
import java.util.List;

public class PotsdamUserDAO extends PotsdamDAO<PotsdamUser> {
    private static final String LOG_TAG = PotsdamUserDAO.class.getSimpleName();
    /**
     * Cache for getUserId; a null or empty value makes the next call query again, so a missing
     * SELF row is retried each time.
     */
    private String mUserId;

    public PotsdamUserDAO(Context context) {
        super(context);
    }

    @Override
    public void insert(PotsdamUser user) {
        getClientDatabase().getDatabaseManager().insert("users",
                user.toContentValues());

    }

    @Override
    public int update(PotsdamUser t) {
        // Matches the row by t.id(), so the user must carry its id; returns the manager's result
        // for the update.
        return getClientDatabase().getDatabaseManager().update("users",
                t.toContentValues(), "_id" + " = ? ", new String[] {t.id()});
    }

    @Override
    public boolean delete(String id) {
        return getClientDatabase().getDatabaseManager().delete("users",
                new String[] {"_id"}, new String[] {id});
    }

    @Override
    public boolean contains(String id) {
        return getClientDatabase().getDatabaseManager().contains("users",
                new String[] {"_id"}, new String[] {id});
    }

    @Override
    public PotsdamUser query(String id) {
        Cursor cursor = getClientDatabase().getDatabaseManager().query(
                "users", null, "_id" + "=?", new String[] {id});

        // Stays null when the cursor is null or has no rows; if several rows match, only the first
        // is used.
        PotsdamUser user = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user = new PotsdamUser(cursor);
            }
            cursor.close();
        }
        return user;
    }

    @Override
    public List<PotsdamUser> rawQuery(String sql) {
        List<PotsdamUser> list = new ArrayList<PotsdamUser>();
        Cursor cursor = super.raw(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new PotsdamUser(cursor));
            }
            cursor.close();
        }
        return list;
    }

    public void noTransactionInsertOrIgnore(PotsdamUser td) {

        getClientDatabase().getDatabaseManager().noTransactionInsertOrIgnore(
                "users", td.toContentValues());
    }

    public void insertOrIgnore(PotsdamUser td) {

        getClientDatabase().getDatabaseManager().insertOrIgnore("users",
                td.toContentValues());
    }

    public List<PotsdamUser> getAllUnknown() {
        List<PotsdamUser> list = new ArrayList<PotsdamUser>();
        // No placeholders: first_name is compared with the _id column, so this selects users whose
        // first name equals their id.
        Cursor cursor = getClientDatabase().getDatabaseManager().query("users",
                null, "first_name" + "=" + "_id", new String[]{} );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new PotsdamUser(cursor));
            }
            cursor.close();
        }
        return list;
    }

    public void insertList(final List<PotsdamUser> list) {

        final List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        final List<ContentValues> contentValuesUpdateList = new ArrayList<ContentValues>();

        // Each user costs one lookup by id; a failure for one user is logged and skipped while the
        // rest continue.
        for (PotsdamUser user : list) {
            try {

                PotsdamUser currentUser = query(user.id());
                if (currentUser == null) {
                    contentValuesList.add(user.toContentValues());
                }
                
                // Known users are updated only when their stored row has a non-null type; known
                // users with a null type get neither insert nor update.
                if (currentUser != null && currentUser.type() != null) {
                    contentValuesUpdateList.add(user.toContentValues());
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }
        // New users go in as one batch with the transaction flag set to true.
        if (contentValuesList.size() > 0) {
            getClientDatabase().getDatabaseManager().insertList("users",
                    contentValuesList.toArray(new ContentValues[contentValuesList.size()]), true);
        }

        if (contentValuesUpdateList.size() > 0) {
            // Updates run on a new thread, so insertList returns before they finish;
            // updateUnknownTitles runs only after every update in the loop.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (ContentValues val : contentValuesUpdateList) {
                        // The row key is read back from the values themselves, so toContentValues
                        // must include _id.
                        getClientDatabase().getDatabaseManager().update("users",
                                val, "_id" + " = ?",
                                new String[] {val.getAsString("_id")});
                    }
                    new PotsdamConversationBO(mContext).updateUnknownTitles();
                }
            }).start();

        }
    }

    /**
     * Returns only contacts, ordered case-insensitively by first name; a filter such as "An" binds
     * "An%" and so matches names starting with it, while a null or empty filter adds no name
     * condition and leaves args null.
     */
    public Cursor queryUser(String filter) {

        // Query for Contacts Only
        StringBuilder where = new StringBuilder();
        where.append("type")
                .append(" = ")
                .append(PotsdamUser.UserType.CONTACT.ordinal());

        String[] args = null;
        if (!TextUtils.isEmpty(filter)) {
            where.append(" AND ")
                    .append("first_name")
                    .append(" LIKE ?");
            args = new String[] {filter + "%"};
        }

        String orderBy = "first_name" + " COLLATE " + "NOCASE ASC ";

        return getClientDatabase().getDatabaseManager().query("users", null,
                where.toString(), args, orderBy);
    }

    public Cursor queryUSerNotInGroup(String conversationId) {
        // The caller owns the returned cursor and must close it.
        return raw(buildQueryUserNotInGroup(conversationId),
                "first_name" + " COLLATE " + "NOCASE ASC ");
    }

    public Cursor queryUserByName(String id, boolean sortByName) {
        return raw(buildQueryUserByName(id, sortByName), null);
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * For conversation c1 this yields: SELECT * FROM users WHERE (type = <CONTACT ordinal> AND _id
     * NOT IN ( select user_id FROM participants WHERE conversation_id = 'c1')), i.e. contacts not
     * yet in the conversation; the id is embedded as a literal, hence the quote escaping.
     */
    private String buildQueryUserNotInGroup(String conversationId) {

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ")
                .append("users")
                .append(" WHERE (")
                .append("type")
                .append(" = ")
                .append(PotsdamUser.UserType.CONTACT.ordinal())
                .append(" AND ")
                .append("_id")
                .append(" NOT IN ( select ")
                .append("user_id")
                .append(" FROM ")
                .append("participants")
                .append(" WHERE ")
                .append("conversation_id")
                .append(" = '")
                .append(escapeQuotes(conversationId))
                .append("'")
                .append(")) ");

        return sb.toString();
    }


    /**
     * The flag decides whether the SELF row is included: when true it is tagged sortby 1 and
     * unioned with the conversation's other participants tagged 2, so ordering by sortby puts the
     * local user first and the rest by first name, case-insensitively.
     */
    private String buildQueryUserByName(String id, boolean sortByName) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (");

        if (sortByName) {
            sb.append(" SELECT *, 1 sortby FROM ")
                    .append("users")
                    .append(" WHERE ")
                    .append("type")
                    .append(" = ")
                    .append(PotsdamUser.UserType.SELF.ordinal());
            sb.append(" UNION ALL ");
        }
        sb.append(" SELECT *, 2 sortby FROM ")
                .append("users")
                .append(" WHERE ")
                .append("type")
                .append(" != ")
                .append(PotsdamUser.UserType.SELF.ordinal())
                .append(" AND ")
                .append("_id")
                .append(" IN ( SELECT")
                .append(" ")
                .append("user_id")
                .append(" FROM ")
                .append("participants")
                .append(" WHERE ")
                .append("conversation_id")
                .append(" = '")
                .append(escapeQuotes(id))
                .append("')")
                .append(" ");
        // The outer SELECT wraps the union so one ORDER BY applies to both branches.
        sb.append(") dum ORDER BY sortby, ");
        sb.append("first_name")
                .append(" COLLATE " + "NOCASE ASC");

        return sb.toString();
    }

    public List<PotsdamUser> queryAll() {


        List<PotsdamUser> list = new ArrayList<PotsdamUser>();
        Cursor cursor = getClientDatabase().getDatabaseManager().queryAll("users");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new PotsdamUser(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    public List<String> getAllPhotoURL() {
        List<String> photoUrls = new ArrayList<String>();
        // Returns only photo_url for rows whose type binds to the string "1", in first_name order,
        // which has no NOCASE and is therefore case-sensitive.
        Cursor cursor = getClientDatabase().getDatabaseManager().query("users",
                new String[] {"photo_url"},
                "type" + " = ?", new String[] {"1"}, "first_name" + " ASC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                photoUrls.add(cursor.getString(cursor.getColumnIndex("photo_url")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }


        return photoUrls;
    }

    public String getUserId() {

        if (TextUtils.isEmpty(mUserId)) {

            PotsdamUser self = null;
            // Takes the first row whose type is the SELF ordinal and caches its id; returns null
            // when no such row exists.
            Cursor cursor = getClientDatabase().getDatabaseManager().query("users",
                    null, "type" + "=?", new String[] {PotsdamUser.UserType.SELF.ordinal() + ""});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    self = new PotsdamUser(cursor);
                }
                cursor.close();
            }

            mUserId = self != null ? self.id() : null;
        }
        return mUserId;
    }
}
