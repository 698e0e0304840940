package com.zendeza.android.trafficrecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of traffic snapshots; the table is the one TrafficRecordDAO.deleteTable re-creates.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "trafficrecord.db";
	private static final int VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Several DAOs may open the database at once on first use, so each may run onCreate.
		db.execSQL("create table if not exists t_trafficrecord " +
				"(id integer primary key autoincrement, uid integer, package_name text, " +
				"date bigint, rx_bytes bigint, tx_bytes bigint)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
