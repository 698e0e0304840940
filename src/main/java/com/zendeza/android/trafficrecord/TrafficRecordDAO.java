/*
 * Stores snapshots of per-uid byte counters in the t_trafficrecord table and turns them into
 * per-day deltas. add writes a snapshot. readUID walks a uid's stored rows in order, diffing each
 * row against the one before. It then diffs the live TrafficStats counters against the last row to
 * give today's entry. If no rows exist yet, it writes a first snapshot instead. Each method opens
 * the database through the shared db field and closes it before returning, so calls must not
 * overlap on one instance.
 */
package com.zendeza.android.trafficrecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

/*
 * 流量统计数据库的添加、查询、删除操作
 */
public class TrafficRecordDAO {
	private Context mContext;
	private DBOpenHelper helper;
	private SQLiteDatabase db;
	/**
	 * Only raised: readUID replaces it whenever an entry's diff_rx + diff_tx is larger, and
	 * nothing resets it.
	 */
	private long maxDiff = 0; //每个uid的流量的最大值
	
	public TrafficRecordDAO(Context ctx) {
		mContext = ctx;
		helper = new DBOpenHelper(mContext);
	}
	
	//获取uid的流量的最大值
	public long getMaxDiff() {
		return maxDiff;
	}
	
	//添加数据
	public void add(TrafficRecord tr) {
		db = helper.getWritableDatabase();
		// Passing null for id lets the autoincrement primary key pick the row id.
		db.execSQL("insert into t_trafficrecord (id, uid, package_name, date, rx_bytes, tx_bytes) values (?,?,?,?,?,?)",
				new Object[] {null, tr.getUid(), tr.getPackage_name(), tr.getDate(), tr.getRx_bytes(), tr.getTx_bytes()});
		db.close();
	}
	
	//查询所有记录
	public void readAll() {
		// Logs every column of every row under the tag DEBUG, one value per log line.
		db = helper.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM t_trafficrecord", null);
		while (cur.moveToNext()) {
			Log.i("DEBUG", String.valueOf(cur.getInt(cur.getColumnIndex("id"))));
			Log.i("DEBUG", String.valueOf(cur.getInt(cur.getColumnIndex("uid"))));
			Log.i("DEBUG", cur.getString(cur.getColumnIndex("package_name")));
			Log.i("DEBUG", String.valueOf(cur.getLong(cur.getColumnIndex("date"))));
			Log.i("DEBUG", String.valueOf(cur.getLong(cur.getColumnIndex("rx_bytes"))));
			Log.i("DEBUG", String.valueOf(cur.getLong(cur.getColumnIndex("tx_bytes"))));
		}
		cur.close();
		db.close();
	}
	
	//查询uid对应的流量数据
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, TrafficDiff> readUID(int uid, String packname) {
		HashMap<Integer, TrafficDiff> map = new HashMap<Integer, TrafficDiff>();
		// The first row only seeds the previous counters and produces no entry.
		final long prev_rx = 0;
		final long prev_tx = 0;
		final Calendar cal = Calendar.getInstance();
		
		db = helper.getReadableDatabase();
		// Each diff is taken between consecutive rows in the order the cursor returns them.
		Cursor cur = db.rawQuery("SELECT * FROM t_trafficrecord WHERE uid = " + uid, null);
		long tmp_prev_rx = prev_rx;
		long tmp_prev_tx = prev_tx;
		while (cur.moveToNext()) {
			if (!cur.isFirst()) {
				cal.setTimeInMillis(cur.getLong(cur.getColumnIndex("date")));
				int month = cal.get(Calendar.MONTH);
				int date = cal.get(Calendar.DATE);
				//流量在增加
				if (cur.getLong(cur.getColumnIndex("rx_bytes")) - tmp_prev_rx >= 0 && cur.getLong(cur.getColumnIndex("tx_bytes")) - tmp_prev_tx >= 0) {
					// Key is month*32+day; with MONTH zero-based, March 5 gives 2*32+5 = 69. A
					// later row with the same key replaces the earlier one, so the last row of a
					// day wins.
					map.put((month * 32 + date), new TrafficDiff(cur.getLong(cur.getColumnIndex("date")),
							cur.getLong(cur.getColumnIndex("rx_bytes")) - tmp_prev_rx, cur.getLong(cur.getColumnIndex("tx_bytes")) - tmp_prev_tx));
				} //流量清零
				else {
					// A counter lower than the previous row (for example after the counters
					// restart) means the raw value is the traffic since then. So previous rx 5000
					// and current rx 1200 store 1200, not -3800.
					map.put((month * 32 + date), new TrafficDiff(cur.getLong(cur.getColumnIndex("date")),
							cur.getLong(cur.getColumnIndex("rx_bytes")), cur.getLong(cur.getColumnIndex("tx_bytes"))));
				}
				// The sum of both deltas feeds maxDiff, which callers read through getMaxDiff.
				if ((map.get((month * 32 + date)).diff_rx + map.get((month * 32 + date)).diff_tx) > maxDiff)
					maxDiff = map.get((month * 32 + date)).diff_rx + map.get((month * 32 + date)).diff_tx;
			}
			
			// Runs for the first row too, which is how that row seeds the baseline without
			// producing an entry.
			tmp_prev_rx = cur.getLong(cur.getColumnIndex("rx_bytes"));
			tmp_prev_tx = cur.getLong(cur.getColumnIndex("tx_bytes"));
		}
		// With at least one row, tmp_prev_rx and tmp_prev_tx now hold the last stored row, and
		// today's entry is taken from the live counters against them.
		if (cur.getCount() > 0) {
			cal.setTimeInMillis(System.currentTimeMillis());
			int month = cal.get(Calendar.MONTH);
			int date = cal.get(Calendar.DATE);
			long mobile = 0;
			long wifi = 0;
			// For uid 1000, mobile is mobile rx+tx and wifi is all traffic minus that. These land
			// in the diff_rx and diff_tx slots, matching how the baseline row for this uid is
			// stored.
			if (uid != 1000) {
				mobile = TrafficStats.getUidRxBytes(uid);
				wifi = TrafficStats.getUidTxBytes(uid);
				// For other uids, mobile holds the uid's received bytes and wifi its sent bytes.
				if (mobile - tmp_prev_rx >= 0 && wifi - tmp_prev_tx >= 0) {
					map.put((month * 32 + date), new TrafficDiff(System.currentTimeMillis(),
							mobile - tmp_prev_rx, wifi - tmp_prev_tx));
				} else if (mobile != -1 && wifi != -1) {
					map.put((month * 32 + date), new TrafficDiff(System.currentTimeMillis(),
							mobile, wifi));
				} else { //该uid已不存在
					map.put((month * 32 + date), new TrafficDiff(System.currentTimeMillis(),
							0, 0));
				}
			} else {
				mobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
				wifi = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - mobile;
				if (mobile - tmp_prev_rx >= 0 && wifi - tmp_prev_tx >= 0) {
					map.put((month * 32 + date), new TrafficDiff(System.currentTimeMillis(),
							mobile - tmp_prev_rx, wifi - tmp_prev_tx));
				} else {
					map.put((month * 32 + date), new TrafficDiff(System.currentTimeMillis(),
							mobile, wifi));
				}
			}
			if ((map.get((month * 32 + date)).diff_rx + map.get((month * 32 + date)).diff_tx) > maxDiff)
				maxDiff = map.get((month * 32 + date)).diff_rx + map.get((month * 32 + date)).diff_tx;
		} else { //未查到uid对应的数据库记录，添加初始化
			// No stored rows: the current counters are saved as the first snapshot so the next
			// call has a baseline. The returned map stays empty.
			long mobile = uid != 1000 ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
			long wifi = uid != 1000 ? TrafficStats.getUidTxBytes(uid) : TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - mobile;
			// A -1 counter is not stored, so a uid without stats never gets a baseline.
			if (mobile != -1 && wifi != -1)
				add(new TrafficRecord(uid, packname, System.currentTimeMillis(), mobile, wifi));
		}
		cur.close();
		db.close();
		return map;
	}
	
	//删除date以前的数据
	public void deleteDateRecord(long date) {
		db = helper.getWritableDatabase();
		// date is epoch milliseconds; rows strictly older than it are removed.
		db.execSQL("DELETE FROM t_trafficrecord where date < " + date);
		db.close();
	}
	
	//清空数据表，并重新创建
	public void deleteTable() {
		db = helper.getWritableDatabase();
		// DROP TABLE requires the table to exist. The recreated schema matches the columns that
		// add writes.
		db.execSQL("DROP TABLE t_trafficrecord");
		db.execSQL("create table t_trafficrecord " +
				"(id integer primary key autoincrement, uid integer, package_name text, " +
				"date bigint, rx_bytes bigint, tx_bytes bigint)");
		db.close();
	}
}
