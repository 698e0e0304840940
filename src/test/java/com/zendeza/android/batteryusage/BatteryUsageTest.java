/*
 * Covers the battery-usage history. A half-hour RTC_WAKEUP alarm to BatteryAlarm starts
 * BatteryUsageService, which adds samples to the string set "BUS_BatteryInfoSet" in "TaskManager"
 * preferences. BatteryUsageActivity then draws that history as a chart and as hourly rows. Each
 * sample packs a time and a level into one number: the timestamp cut to whole seconds in
 * milliseconds, plus the level in the last three digits. The service keeps samples only within a
 * 25-hour window, and adds a new one only when the newest is at least ten minutes old.
 */
package com.zendeza.android.batteryusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficwindow.MyGraphicView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BatteryUsageTest {
	private static final long MIN = 60000L;
	private Application app;
	private AlarmManager am;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		prefs = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
	}

	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a stored sample from an age and a level. Example: now = 1,000,123,456 ms, ago = 0,
	 * level 40 gives 1,000,123,000 + 40 = 1,000,123,040, and the level is recovered as value %
	 * 1000.
	 */
	private static String sample(long ago, int level) {
		return String.valueOf((System.currentTimeMillis() - ago) / 1000 * 1000 + level);
	}

	/**
	 * Returns an empty set when the key was never written.
	 */
	private Set<String> samples() {
		return prefs.getStringSet("BUS_BatteryInfoSet", new HashSet<String>());
	}

	private void runService() {
		Robolectric.buildService(BatteryUsageService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void halfHourAlarmRecordsSampleAndRearms() {
		battery(87);
		// The first alarm lands on a :00 or :30 minute, no more than 30 minutes ahead.
		Utils.setBatteryUsageAlarm(app);
		ScheduledAlarm first = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, first.type);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(first.triggerAtTime);
		assertEquals(0, c.get(Calendar.MINUTE) % 30);
		assertTrue(first.triggerAtTime - System.currentTimeMillis() <= 30 * MIN);

		// Firing it schedules the next BatteryAlarm and starts the service. The service then
		// stores one sample whose last three digits are the level, 87.
		shadowOf(am).fireAlarm(first);
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(BatteryAlarm.class.getName(),
				shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(BatteryUsageService.class.getName(), si.getComponent().getClassName());
		Robolectric.buildService(BatteryUsageService.class, si).create();
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> set = samples();
		assertEquals(1, set.size());
		assertEquals(87, Long.valueOf(set.iterator().next()) % 1000);
	}

	@Test
	public void sampleWindowKeepsTwentyFiveHoursAndTenMinuteSpacing() {
		// The 26-hour-old sample falls outside the 25-hour window and is dropped. The 5-minute-old
		// one is under ten minutes, so no new sample is added and only it remains.
		String old = sample(26 * 60 * MIN, 40), recent = sample(5 * MIN, 60);
		prefs.edit().putStringSet("BUS_BatteryInfoSet", new HashSet<String>(Arrays.asList(old, recent))).commit();
		battery(55);
		runService();
		assertEquals(new HashSet<String>(Arrays.asList(recent)), samples());

		// A 24-hour-old sample is kept and the newest is 11 minutes old, so a third sample is
		// added.
		String kept = sample(24 * 60 * MIN, 30), newest = sample(11 * MIN, 58);
		prefs.edit().putStringSet("BUS_BatteryInfoSet", new HashSet<String>(Arrays.asList(kept, newest))).commit();
		runService();
		Set<String> set = samples();
		assertEquals(3, set.size());
		assertTrue(set.containsAll(Arrays.asList(kept, newest)));
	}

	@Test
	public void screenShowsChartAndHourlyRowsLowInRed() {
		prefs.edit().putStringSet("BUS_BatteryInfoSet",
				new HashSet<String>(Arrays.asList(sample(30 * MIN, 80), sample(90 * MIN, 10)))).commit();
		BatteryUsageActivity a = Robolectric.buildActivity(BatteryUsageActivity.class).setup().get();
		LinearLayout graph = (LinearLayout) a.findViewById(R.id.llGraph);
		assertTrue(graph.getChildAt(0) instanceof MyGraphicView);

		ListAdapter ad = ((ListView) a.findViewById(R.id.listview)).getAdapter();
		// Twenty-five rows. Row 0 is the current hour, written "h:00 ~ h+1:00" with wrap at 24, so
		// 23 gives "23:00 ~ 0:00".
		assertEquals(25, ad.getCount());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		TextView period = (TextView) ad.getView(0, null, null).findViewById(R.id.period);
		assertEquals(hour + ":00 ~ " + (hour + 1) % 24 + ":00", period.getText().toString());
		// The 30-minute-old sample fills row 0 and the 90-minute-old one row 1. Level 10 is drawn
		// in red and 80 is not.
		TextView row0 = (TextView) ad.getView(0, null, null).findViewById(R.id.batterylevel);
		TextView row1 = (TextView) ad.getView(1, null, null).findViewById(R.id.batterylevel);
		assertEquals("80", row0.getText().toString());
		assertTrue(Color.RED != row0.getCurrentTextColor());
		assertEquals("10", row1.getText().toString());
		assertEquals(Color.RED, row1.getCurrentTextColor());
	}
}
