/*
 * Contract for objects saved as database rows: an id and the row's column values.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;

public interface PotsdamEntityDatabase {

  /**
   * Get the id
   */
  String id();

  ContentValues toContentValues();
}
