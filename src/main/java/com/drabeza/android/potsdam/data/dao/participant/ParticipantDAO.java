/*
 * Maps rows of the "participants" table, keyed by conversation_id and user_id, to and from
 * PotsdamParticipant objects through the database manager reached via the inherited client
 * database. Read methods walk a cursor, build one participant per row, close the cursor and return
 * the list, which is empty when the cursor is null. Delete and contains calls pass column names
 * and values as two parallel arrays. Batch inserts take ready-made ContentValues and only differ
 * in whether a transaction is requested.
 */
package com.drabeza.android.potsdam.data.dao.participant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drabeza.android.potsdam.bean.chat.PotsdamParticipant;
import com.drabeza.android.potsdam.data.dao.PotsdamDAO;

import java.util.ArrayList;
import java.util.List;

public class ParticipantDAO extends PotsdamDAO<PotsdamParticipant> {

    public ParticipantDAO(Context context) {
        super(context);
    }

    @Override
    public void insert(PotsdamParticipant td) {
        getClientDatabase().getDatabaseManager().insert("participants",
                td.toContentValues());
    }

    @Override
    public int update(PotsdamParticipant td) {
        return 0;
    }

    @Override
    public PotsdamParticipant query(String id) {
        return null;
    }

    @Override
    public boolean delete(String conversationId) {
        // The argument is matched against conversation_id rather than a participant id, so this
        // removes the conversation's participant rows as a group.
        return getClientDatabase().getDatabaseManager().delete("participants",
                new String[] {"conversation_id"}, new String[] {conversationId});
    }

    public boolean delete(String conversationId, String userId) {
        // Column and value arrays are paired by index, so conversationId must stay first and
        // userId second to match the column order.
        return getClientDatabase().getDatabaseManager().delete("participants",
                new String[] {"conversation_id",
                        "user_id"},
                new String[] {conversationId, userId});
    }

    @Override
    public boolean contains(String id) {
        return false;
    }

    public List<PotsdamParticipant> queryById(String id) {
        // The id is a conversation id, so this returns every participant row of that conversation
        // through the parameterised query below.
        return query("conversation_id" + " = ?", new String[] {id});
    }

    @Override
    public List<PotsdamParticipant> rawQuery(String sql) {
        List<PotsdamParticipant> list = new ArrayList<PotsdamParticipant>();
        Cursor cursor = super.raw(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new PotsdamParticipant(cursor));
            }
            cursor.close();
        }
        return list;
    }

    public List<PotsdamParticipant> query(String where, String[] args) {
        List<PotsdamParticipant> list = new ArrayList<PotsdamParticipant>();
        // A null projection requests all columns, which the PotsdamParticipant cursor constructor
        // reads.
        Cursor cursor = getClientDatabase().getDatabaseManager().query("participants", null, where, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new PotsdamParticipant(cursor));
            }
            cursor.close();
        }

        return list;
    }

    public boolean contains(String conversationId, String userId) {

        // The column order here is the reverse of the two-argument delete, so the value array is
        // reversed too to keep each pair aligned.
        return getClientDatabase().getDatabaseManager().contains("participants",
                new String[] {"user_id", "conversation_id"},
                new String[] {userId, conversationId});
    }


    public void insertList(List<ContentValues> list, boolean inTransaction) {
        // Null or empty lists return early, so the manager never receives an empty array;
        // inTransaction is passed through unchanged.
        if (list != null && list.size() > 0) {
            getClientDatabase().getDatabaseManager().insertList("participants", list.toArray(new ContentValues[list.size()]), inTransaction);
        }
    }

    public void noTransactionInsertList(List<ContentValues> list) {
        if (list != null && list.size() > 0) {
            getClientDatabase().getDatabaseManager().noTransactionInsertList("participants", list.toArray(new ContentValues[list.size()]));
        }
    }
}
