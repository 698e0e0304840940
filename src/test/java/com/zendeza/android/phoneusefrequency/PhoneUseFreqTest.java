/*
 * Checks the phone-use counter. ACTION_USER_PRESENT broadcasts, one per unlock, raise today's
 * count through PhoneFreqRecordDAO, and records older than the week shown are dropped.
 * PhoneUseFreqActivity then shows today's total with a grade colour, a graph and a seven-row list.
 * The second test calls the DAO directly, with times offset from yesterday's midnight, to show how
 * each use is counted in one of four quarters of the day.
 */
package com.zendeza.android.phoneusefrequency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficwindow.MyGraphicView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneUseFreqTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void eachUnlockCountsAndTheScreenShowsTodayWithItsGrade() {
		Context ctx = RuntimeEnvironment.getApplication();
		PhoneFreqRecordDAO dao = new PhoneFreqRecordDAO(ctx);
		// Eight days is one more than the seven days the screen lists, so this record falls
		// outside the week.
		long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * HOUR;
		dao.add(new PhoneFreqRecord(eightDaysAgo, 5));
		for (int i = 0; i < 3; i++)
			ctx.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Lets the three broadcasts reach their receiver on the main looper.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		// Counts older than the week shown are dropped.
		assertNull(dao.query(eightDaysAgo));

		PhoneUseFreqActivity act = Robolectric.buildActivity(PhoneUseFreqActivity.class).setup().get();
		TextView today = (TextView) act.findViewById(R.id.tvTodayTotal);
		assertEquals("3", today.getText().toString());
		// The text colour this screen gives to a total of 3.
		assertEquals(0xff79cd17, today.getCurrentTextColor());
		today.performClick();
		AlertDialog dg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dg.isShowing());
		assertTrue(((LinearLayout) act.findViewById(R.id.llGraph)).getChildAt(0) instanceof MyGraphicView);
		ListView lv = (ListView) act.findViewById(R.id.listview);
		// One row per day of the week, with today first, carrying the 3 unlocks.
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals("3", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.total)).getText().toString());
	}

	@Test
	public void usesAreCountedPerQuarterOfTheDay() {
		PhoneFreqRecordDAO dao = new PhoneFreqRecordDAO(RuntimeEnvironment.getApplication());
		Calendar c = Calendar.getInstance();
		// Uses yesterday so that none of the four hours after midnight lies in the future.
		c.add(Calendar.DATE, -1);
		long midnight = dao.getFirstSecondOfDay(c.getTimeInMillis());
		// The offsets 1 h and 5 h both land in EARLY_MORNING and nothing lands in MORNING, while
		// 13 h counts as AFTERNOON and 23 h as NIGHT. The day query at midnight + 12 h then sums
		// all four uses to 4.
		dao.update(midnight + HOUR);
		dao.update(midnight + 5 * HOUR);
		dao.update(midnight + 13 * HOUR);
		dao.update(midnight + 23 * HOUR);
		assertEquals(2, dao.query(midnight, PhoneFreqRecordDAO.EARLY_MORNING).getCounter());
		assertNull(dao.query(midnight, PhoneFreqRecordDAO.MORNING));
		assertEquals(1, dao.query(midnight, PhoneFreqRecordDAO.AFTERNOON).getCounter());
		assertEquals(1, dao.query(midnight, PhoneFreqRecordDAO.NIGHT).getCounter());
		assertEquals(4, dao.query(midnight + 12 * HOUR).getCounter());
	}
}
