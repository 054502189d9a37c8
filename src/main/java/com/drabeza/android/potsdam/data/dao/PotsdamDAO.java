/*
 * Base class for entity data access objects. Every default operation reaches storage through
 * getClientDatabase, which returns the shared PotsdamClientDatabase instance. A subclass that
 * overrides it sends all inherited reads and writes, raw queries included, to a different
 * database.
 */
package com.drabeza.android.potsdam.data.dao;

import android.content.Context;
import android.database.Cursor;

import com.drabeza.android.potsdam.bean.chat.PotsdamEntityDatabase;
import com.drabeza.android.potsdam.data.database.client.ClientDatabase;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;

import java.util.List;

public abstract class PotsdamDAO<T extends PotsdamEntityDatabase> {
	
	protected Context mContext;
	
	public PotsdamDAO(Context pContext) {
		mContext = pContext;
	}

	public ClientDatabase getClientDatabase() {
		return PotsdamClientDatabase.getInstance();
	}
	
	public abstract void insert(T pEntity);

	public abstract int update(T pEntity);
	
	/**
	 * Removal by entity becomes removal by its id, so subclasses only implement the string form.
	 */
	public boolean delete(T pEntity) {
		return delete(pEntity.id());
	}
	
	public abstract boolean delete(String pId);

	public abstract T query(String pId);
	
	public abstract boolean contains(String pId);

	public abstract List<T> rawQuery(String pRawString);

	/**
	 * Runs the raw SQL with no bound selection arguments. The caller closes the returned cursor,
	 * as MessageDAO.rawQuery does.
	 */
	protected Cursor raw(String pRawString, String pOption) {
		return getClientDatabase().getDatabaseManager().rawQuery(pRawString, null, pOption);
	}

}
