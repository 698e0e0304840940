/*
 * Opens phonefreqrecord.db and creates its single counter table the first time the database is
 * opened.
 */
package com.zendeza.android.phoneusefrequency;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of phone-use counters, one row per quarter of a day.
 */
public class PhoneFreqOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "phonefreqrecord.db";
	private static final int VERSION = 1;

	public PhoneFreqOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table t_phonefreqrecord (id integer primary key autoincrement, date bigint, counter integer)");
	}

	/**
	 * With VERSION 1 this never runs. Raising VERSION would reach it and leave the existing table
	 * as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
