/*
 * Stores phone-use events in t_phonefreqrecord and counts them per six-hour slot measured from
 * local midnight. update is the write path: it finds the slot containing a given time and replaces
 * that slot's rows with one row stamped with the time and an incremented counter. query(date,
 * type) reads one slot, and query(date) sums all four. Each method opens a database from the
 * helper, keeps it in the shared db field and closes it before returning.
 */
package com.zendeza.android.phoneusefrequency;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Calendar;

public class PhoneFreqRecordDAO {
	private SQLiteDatabase db;
	private PhoneFreqOpenHelper helper;
	private Context mContext;
	
	//时间粒度6小时(1000毫秒 * 60秒 * 60分 * 6小时)
	public static int DAY_MILLISECONDS_QUAR = 10800*1000*2;
	//凌晨0点到6点
	public static final int EARLY_MORNING = 0;
	//早上6点到中午12点
	public static final int MORNING = 1;
	//中午12点到晚上18点
	public static final int AFTERNOON = 2;
	//晚上18点到凌晨24点
	public static final int NIGHT = 3;

	public PhoneFreqRecordDAO(Context ctx) {
		this.mContext = ctx;
		this.helper = new PhoneFreqOpenHelper(mContext);
	}

	public void add(PhoneFreqRecord record) {
		db = helper.getWritableDatabase();
		db.execSQL("insert into t_phonefreqrecord (id, date, counter) values (?,?,?)",
				new Object[] { null, record.getDate(), record.getCounter() });
		db.close();
	}

	/**
	 * Returns the first row whose date lies strictly between the slot's start and end, or null if
	 * there is none. A row stamped exactly on a boundary, such as midnight, matches neither
	 * neighbouring slot. For example, type 2 covers 12:00 to 18:00 of date's day.
	 */
	public PhoneFreqRecord query(long date, int type) {
		PhoneFreqRecord record = null;
		long date0 = this.getFirstSecondOfDay(date);
		db = helper.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM t_phonefreqrecord where date > "+(date0+DAY_MILLISECONDS_QUAR*type)+" and date < "+(date0+DAY_MILLISECONDS_QUAR*(type+1)), null);
		if(cur!=null){
			while(cur.moveToNext()){
				record = new PhoneFreqRecord(cur.getLong(cur.getColumnIndex("date")), cur.getInt(cur.getColumnIndex("counter")));
				break;
			}
			cur.close();
		}
		db.close();
		return record;
	}

	/**
	 * Adds up the four slots. Returns null when the total is zero; otherwise returns a record
	 * carrying the passed date rather than midnight.
	 */
	public PhoneFreqRecord query(long date){
		PhoneFreqRecord record = null;
		int counter = 0;
		for(int i=0;i<4;i++){
			PhoneFreqRecord tmp = query(date, i);
			if(tmp!=null){
				counter += tmp.counter;
			}
		}
		if(counter!=0){
			record = new PhoneFreqRecord(date,counter);
		}

		return record;
	}

	public long getFirstSecondOfDay(long date) {
		Calendar calendar = Calendar.getInstance();
		// Dropping the sub-second part first leaves milliseconds at zero. With hour, minute and
		// second also cleared, 14:30:05.250 becomes exactly 00:00:00.000 of the same day.
		calendar.setTimeInMillis(date / 1000 * 1000);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}

	public void del(long date) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM t_phonefreqrecord where date = " + date);
		db.close();
	}

	/**
	 * synchronized only serialises calls made through the same DAO instance. Rows stamped exactly
	 * at date are kept, and SQLite errors are swallowed.
	 */
	public synchronized void delBefore(long date) {
		db = helper.getWritableDatabase();
		try{
			db.execSQL("DELETE FROM t_phonefreqrecord where date < " + date);
		}catch(SQLiteDiskIOException e){}
		catch(SQLiteException e){}
		db.close();
	}

	public synchronized void update(long date) {
		long date0 = getFirstSecondOfDay(date);
		// Slot index from the time elapsed since midnight: 13:00 gives 13 h / 6 h = 2, which is
		// AFTERNOON.
		int type =  (int) ((date - date0)/DAY_MILLISECONDS_QUAR);
		PhoneFreqRecord record = query(date, type);
		if (record == null) {
			add(new PhoneFreqRecord(date, 1));
		} else {

			try{
				// Deletes rows with the found date, then keeps deleting whatever still matches the
				// slot until query returns null. The slot ends with one new row whose counter is
				// the first found counter plus one.
				del(record.date);
				while (true) {
					PhoneFreqRecord tmpRecord = query(date, type);
					if (tmpRecord == null) {
						add(new PhoneFreqRecord(date, record.counter + 1));
						break;
					} else {
						del(tmpRecord.date);
					}
				}
			}catch(SQLiteDiskIOException e){}
		}
	}

	public void readAll(){
		db = helper.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM t_phonefreqrecord", null);
		while(cur.moveToNext()){
			Log.i("DEBUG", String.valueOf(cur.getInt(cur.getColumnIndex("id"))));
			Log.i("DEBUG", String.valueOf(cur.getLong(cur.getColumnIndex("date"))));
			Log.i("DEBUG", String.valueOf(cur.getInt(cur.getColumnIndex("counter"))));
		}
		cur.close();
		db.close();
	}
}
