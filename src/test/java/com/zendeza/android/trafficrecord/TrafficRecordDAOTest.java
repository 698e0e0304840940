/*
 * Checks how TrafficRecordDAO turns stored counter snapshots into per-day usage. readUID maps each
 * day key to the gain over the previous snapshot, takes today from the live counter, and stores a
 * seed row for a uid that has none. Rows live in t_trafficrecord, whose count is read directly
 * through DBOpenHelper, and they can be pruned by date or cleared.
 */
package com.zendeza.android.trafficrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.DatabaseUtils;

import org.robolectric.RuntimeEnvironment;

import com.zendeza.android.trafficwindow.UidTrafficStats;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficStats.class)
public class TrafficRecordDAOTest {
	private static final long DAY = 86400000L;
	private Context ctx;
	private TrafficRecordDAO dao;
	private long now;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		dao = new TrafficRecordDAO(ctx);
		UidTrafficStats.clear();
		now = System.currentTimeMillis();
	}

	/**
	 * Builds the day key that the map uses: month × 32 + day of month. Days never exceed 31, so
	 * each month and day of a year gets its own key; January 31 is 31 and February 19 is 51.
	 */
	private static int key(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return c.get(Calendar.MONTH) * 32 + c.get(Calendar.DATE);
	}

	private long rows() {
		// Counts stored rows directly, so the tests can see whether a read added a seed row.
		return DatabaseUtils.queryNumEntries(new DBOpenHelper(ctx).getReadableDatabase(), "t_trafficrecord");
	}

	@Test
	public void perDayDifferenceRule() {
		dao.add(new TrafficRecord(10101, "p", now - 3 * DAY, 100, 10));
		dao.add(new TrafficRecord(10101, "p", now - 2 * DAY, 400, 40));
		dao.add(new TrafficRecord(10101, "p", now - DAY, 50, 5));
		// From the stored rows, 100 → 400 gives 300 rx and 30 tx, and 400 → 50 fell, so 50 counts
		// from zero. Against the live counter, 80 − 50 = 30 rx and 9 − 5 = 4 tx.
		UidTrafficStats.set(10101, 80, 9);
		HashMap<Integer, TrafficDiff> m = dao.readUID(10101, "p");
		// The oldest row only seeds; each later day is the gain over the row before it.
		assertFalse(m.containsKey(key(now - 3 * DAY)));
		assertEquals(300, m.get(key(now - 2 * DAY)).getDiff_rx());
		assertEquals(30, m.get(key(now - 2 * DAY)).getDiff_tx());
		// Counters that went down (a reboot) count from zero.
		assertEquals(50, m.get(key(now - DAY)).getDiff_rx());
		assertEquals(5, m.get(key(now - DAY)).getDiff_tx());
		// Today is the live counter minus the last stored row.
		assertEquals(30, m.get(key(now)).getDiff_rx());
		assertEquals(4, m.get(key(now)).getDiff_tx());
		// The largest day total is 300 + 30 = 330, two days back.
		assertEquals(330, dao.getMaxDiff());
		// A read when rows already exist adds no row.
		assertEquals(3, rows());
	}

	@Test
	public void daysInDifferentMonthsKeepTheirOwnEntries() {
		Calendar c = Calendar.getInstance();
		c.set(2025, Calendar.JANUARY, 30, 12, 0, 0);
		long jan30 = c.getTimeInMillis();
		dao.add(new TrafficRecord(10101, "p", jan30, 100, 10));
		dao.add(new TrafficRecord(10101, "p", jan30 + DAY, 300, 30)); // January 31
		dao.add(new TrafficRecord(10101, "p", jan30 + 20 * DAY, 700, 70)); // February 19
		UidTrafficStats.set(10101, 700, 70);
		HashMap<Integer, TrafficDiff> m = dao.readUID(10101, "p");
		assertEquals(200, m.get(key(jan30 + DAY)).getDiff_rx());
		// The 20-day gap still gives the gain over the last row, 700 − 300 = 400, under February's
		// own key.
		assertEquals(400, m.get(key(jan30 + 20 * DAY)).getDiff_rx());
	}

	@Test
	public void seedsOnceEvenForZeroCountersAndSplitsTheDeviceRow() {
		UidTrafficStats.set(10102, 0, 0);
		// The first read stores a seed even with zero counters; the second read adds nothing.
		dao.readUID(10102, "q");
		HashMap<Integer, TrafficDiff> m = dao.readUID(10102, "q");
		assertEquals(1, rows());
		assertEquals(0, m.get(key(now)).getDiff_rx());

		ShadowTrafficStats.setMobileRxBytes(2000);
		ShadowTrafficStats.setMobileTxBytes(1000);
		ShadowTrafficStats.setTotalRxBytes(8000);
		ShadowTrafficStats.setTotalTxBytes(2000);
		// uid 1000 with no package reads the device-wide counters. Between the two reads mobile rx
		// rises by 500 and total rx by 1000, and today's entry reports 500 rx and 500 tx.
		dao.readUID(1000, null);
		ShadowTrafficStats.setMobileRxBytes(2500);
		ShadowTrafficStats.setTotalRxBytes(9000);
		m = dao.readUID(1000, null);
		assertEquals(500, m.get(key(now)).getDiff_rx());
		assertEquals(500, m.get(key(now)).getDiff_tx());
	}

	@Test
	public void pruningAndClearing() {
		dao.add(new TrafficRecord(10101, "p", now - 11 * DAY, 1, 1));
		dao.add(new TrafficRecord(10101, "p", now - DAY, 2, 2));
		// The cutoff drops the 11-day-old row and keeps the 1-day-old one.
		dao.deleteDateRecord(now - 10 * DAY);
		assertEquals(1, rows());
		dao.deleteTable();
		assertEquals(0, rows());
		// The table stays usable after it is cleared.
		dao.add(new TrafficRecord(10101, "p", now, 3, 3));
		assertEquals(1, rows());
	}
}
