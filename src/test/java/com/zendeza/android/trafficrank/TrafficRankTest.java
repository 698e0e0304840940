/*
 * Checks the traffic ranking screen. Three pages in a pager, linked to a TabHost, rank apps by
 * bytes used today, yesterday and over the week, largest first, and a system row holds whatever
 * the device total leaves after every app counted. Stored records give the past days and the
 * UidTrafficStats shadow gives the live counters. Each fragment loads off the main thread, so
 * loaded polls for its adapter, and a click on a row opens the traffic graph for that app's uid.
 */
package com.zendeza.android.trafficrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficrecord.TrafficRecord;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;
import com.zendeza.android.trafficwindow.TrafficGraphActivity;
import com.zendeza.android.trafficwindow.TrafficWindowTest;
import com.zendeza.android.trafficwindow.UidTrafficStats;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficStats.class)
public class TrafficRankTest {
	private static final long DAY = 86400000L, MB = 1L << 20;

	/**
	 * Waits up to about 5 s, in 100 rounds of a 50 ms sleep followed by a 10 ms looper idle, and
	 * returns null if no adapter arrived.
	 */
	private static TrafficRankAdapter loaded(TrafficRankActivity act, int id) throws InterruptedException {
		TrafficRankFragment f = (TrafficRankFragment) act.getSupportFragmentManager().findFragmentById(id);
		for (int i = 0; i < 100 && f.lv.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		return (TrafficRankAdapter) f.lv.getAdapter();
	}

	/**
	 * Counts the children, at any depth below root, that are the page itself.
	 */
	private static int occurrences(View root, View page) {
		int n = 0;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View c = ((ViewGroup) root).getChildAt(i);
				n += (c == page ? 1 : 0) + occurrences(c, page);
			}
		return n;
	}

	/**
	 * Joins the trafficSum values with spaces in adapter order, so comparing the string also
	 * checks the ranking.
	 */
	private static String sums(TrafficRankAdapter ad) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++)
			sb.append(((TrafficRankAdapter.AppTrafficInfo) ad.getItem(i)).trafficSum).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void ranksTodayYesterdayAndWeekLargestFirstAndOpensTheGraph() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UidTrafficStats.clear();
		TrafficWindowTest.installApp(app, "com.example.alpha", "Alpha", 10101);
		TrafficWindowTest.installApp(app, "com.example.beta", "Beta", 10102);
		TrafficWindowTest.installApp(app, "com.example.gamma", "Gamma", 10103);
		long now = System.currentTimeMillis();
		TrafficRecordDAO dao = new TrafficRecordDAO(app);
		dao.add(new TrafficRecord(10101, "com.example.alpha", now - 2 * DAY, 1000, 0));
		// Alpha gains 2 MB over the day before, which is its whole entry for yesterday.
		dao.add(new TrafficRecord(10101, "com.example.alpha", now - DAY, 1000 + 2 * MB, 0));
		dao.add(new TrafficRecord(10102, "com.example.beta", now - DAY, 0, 0));
		dao.add(new TrafficRecord(10103, "com.example.gamma", now - DAY, 0, 0));
		// The uid 1000 android record seeds the device counter.
		dao.add(new TrafficRecord(1000, "android", now - DAY, 1, 0));
		UidTrafficStats.set(10101, 1000 + 7 * MB, 0);
		UidTrafficStats.set(10102, 20000, 0);
		UidTrafficStats.set(10103, 5000, 0); // under 10486 bytes: counted for the system row, not listed
		// With the system row at 5 MB − 25000 and the apps at 5 MB + 25000, these device counters
		// must give a total of 10 MB for today.
		ShadowTrafficStats.setMobileRxBytes(1);
		ShadowTrafficStats.setMobileTxBytes(0);
		ShadowTrafficStats.setTotalRxBytes((int) (10 * MB) + 1);
		ShadowTrafficStats.setTotalTxBytes(0);

		TrafficRankActivity act = Robolectric.buildActivity(TrafficRankActivity.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewpager);
		assertEquals(3, pager.getChildCount());
		// Each page sits in the pager only, not also in the layout that inflated it.
		assertEquals(1, occurrences(act.getWindow().getDecorView(), pager.getChildAt(0)));

		// The system row is the device total minus every app counted, the small one included.
		assertEquals(5 * MB + " " + (5 * MB - 25000) + " 20000", sums(loaded(act, R.id.fragment1)));
		// Yesterday only alpha's 2 MB is listed; beta and gamma gained nothing that day.
		assertEquals(String.valueOf(2 * MB), sums(loaded(act, R.id.fragment2)));
		// The week adds today to yesterday: alpha is 2 + 5 = 7 MB, and the system row becomes 10
		// MB − 7 MB − 25000.
		assertEquals(7 * MB + " " + (3 * MB - 25000) + " 20000", sums(loaded(act, R.id.fragment3)));

		TabHost tabs = (TabHost) act.findViewById(android.R.id.tabhost);
		// Tab and pager stay in step in both directions.
		tabs.setCurrentTab(2);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertEquals(1, tabs.getCurrentTab());

		ListView lv = ((TrafficRankFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment1)).lv;
		// Position 0 of today's page is alpha at 5 MB, so the graph opens for uid 10101.
		lv.performItemClick(null, 0, 0);
		Intent graph = shadowOf(app).getNextStartedActivity();
		assertEquals(TrafficGraphActivity.class.getName(), graph.getComponent().getClassName());
		assertEquals(10101, graph.getIntExtra("uid", 0));
		assertTrue(graph.getStringExtra("label").startsWith("Alpha"));
	}
}
