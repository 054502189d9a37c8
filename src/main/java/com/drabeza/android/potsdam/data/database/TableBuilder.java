package com.drabeza.android.potsdam.data.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the CREATE TABLE statement of a contract. The statement keeps an existing table, so it
 * can run on every open.
 */
public class TableBuilder {

    private final String mTable;
    private final List<String> mColumns = new ArrayList<String>();

    public TableBuilder(String table) {
        mTable = table;
    }

    public void setPrimaryKey(String column, String type, boolean autoIncrement) {
        mColumns.add(0, column + " " + type + " PRIMARY KEY" + (autoIncrement ? " AUTOINCREMENT" : ""));
    }

    public void addColumn(String column, String type, boolean notNull) {
        mColumns.add(column + " " + type + (notNull ? " NOT NULL" : ""));
    }

    public void addColumnDefault(String column, String type, boolean notNull, String defaultValue) {
        addColumn(column, type + " DEFAULT " + defaultValue, notNull);
    }

    @Override
    public String toString() {
        return "CREATE TABLE IF NOT EXISTS " + mTable + " (" + TextUtils.join(", ", mColumns) + ")";
    }
}
