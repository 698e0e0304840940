package com.zendeza.android.trafficwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zendeza.android.onekeyclean.Onekeyclean;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficrecord.DBOpenHelper;
import com.zendeza.android.trafficrecord.TrafficRecord;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficStats.class)
public class TrafficWindowTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		UidTrafficStats.clear();
	}

	/** Installs a non-system app holding INTERNET under the given uid. */
	public static void installApp(Context ctx, String pkg, String label, int uid) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.uid = uid;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		pi.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		shadowOf(ctx.getPackageManager()).installPackage(pi);
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static void touch(View v, int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void floatingWindowShowsKbPerSecondDragsAndOpensListOnTap() {
		prefs.edit().putBoolean("bTrafficWindow", true).commit();
		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setTotalTxBytes(0);
		FloatingWindowService.startFloatingWindowService(app);
		Intent svc = shadowOf(app).getNextStartedService();
		ServiceController<FloatingWindowService> sc = Robolectric.buildService(FloatingWindowService.class, svc);
		sc.create().startCommand(0, 1);
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		assertEquals(1, wm.getViews().size());
		View box = wm.getViews().get(0);
		TextView tv = (TextView) box.findViewById(R.id.tvTrafficData);
		idle(10);
		ShadowTrafficStats.setTotalRxBytes(1000 + 20480);
		idle(1000);
		assertEquals("20", tv.getText().toString());

		// A drag along one axis moves the box, keeps its position and opens nothing.
		touch(box, MotionEvent.ACTION_DOWN, 100, 100);
		touch(box, MotionEvent.ACTION_MOVE, 160, 100);
		touch(box, MotionEvent.ACTION_UP, 160, 100);
		assertEquals(60, prefs.getInt("xposition", -1));
		assertEquals(0, prefs.getInt("yposition", -1));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A tap opens the per-app list, even with no task of this app in front.
		touch(box, MotionEvent.ACTION_DOWN, 50, 50);
		touch(box, MotionEvent.ACTION_UP, 51, 50);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AppTrafficActivity.class.getName(), next.getComponent().getClassName());

		sc.destroy();
		assertTrue(wm.getViews().isEmpty());
	}

	@Test
	public void perAppListShowsRunningInternetAppsAndSystemRowSortedEachSecond() {
		installApp(app, "com.example.alpha", "Alpha", 10101);
		installApp(app, "com.example.beta", "Beta", 10102);
		ActivityManager.RunningAppProcessInfo p1 = new ActivityManager.RunningAppProcessInfo("com.example.beta", 201, new String[] {"com.example.beta"});
		p1.uid = 10102;
		ActivityManager.RunningAppProcessInfo p2 = new ActivityManager.RunningAppProcessInfo("com.example.alpha", 202, new String[] {"com.example.alpha"});
		p2.uid = 10101;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p1, p2));
		UidTrafficStats.set(10101, 1000, 0);
		UidTrafficStats.set(10102, 0, 0);
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalTxBytes(0);

		Intent start = new Intent(app, AppTrafficActivity.class).putExtra("bFromMain", true);
		ActivityController<AppTrafficActivity> ac = Robolectric.buildActivity(AppTrafficActivity.class, start).setup();
		AppTrafficActivity act = ac.get();
		idle(10); // the counters change before the first measured tick
		UidTrafficStats.set(10101, 1000 + 30720, 2048);
		ShadowTrafficStats.setTotalRxBytes(5000 + 40960);
		ShadowTrafficStats.setTotalTxBytes(2048);
		idle(1000);

		ListView lv = (ListView) act.findViewById(R.id.listbody);
		ListAdapter ad = lv.getAdapter();
		assertEquals(3, ad.getCount());
		View row0 = ad.getView(0, null, lv);
		assertEquals("Alpha", ((TextView) row0.findViewById(R.id.list_name)).getText().toString());
		assertEquals("2", ((TextView) row0.findViewById(R.id.tvUp)).getText().toString());
		assertEquals("30", ((TextView) row0.findViewById(R.id.tvDown)).getText().toString());
		View row1 = ad.getView(1, null, lv);
		assertEquals("Android System", ((TextView) row1.findViewById(R.id.list_name)).getText().toString());
		assertEquals("10", ((TextView) row1.findViewById(R.id.tvDown)).getText().toString());
		assertEquals("Beta", ((TextView) ad.getView(2, null, lv).findViewById(R.id.list_name)).getText().toString());

		row0.performClick();
		Intent graph = shadowOf(app).getNextStartedActivity();
		assertEquals(TrafficGraphActivity.class.getName(), graph.getComponent().getClassName());
		assertEquals(10101, graph.getIntExtra("uid", 0));
		assertEquals("com.example.alpha", graph.getStringExtra("packname"));

		((Button) act.findViewById(R.id.btnBackFirst)).performClick();
		assertEquals(Onekeyclean.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
		// Opened from the menu: leaving never ends the process (the test would die here).
		ac.pause().stop().destroy();
	}

	@Test
	public void leavingTheListOpenedFromTheWindowKeepsTheProcessAndStopsPolling() {
		installApp(app, "com.example.alpha", "Alpha", 10101);
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo("com.example.alpha", 202, new String[] {"com.example.alpha"});
		p.uid = 10101;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p));
		UidTrafficStats.set(10101, 0, 0);
		ListAdapter ad = null;
		// Opened from the floating window (no extra): leaving it, by back or rotation, never ends
		// the process (the test would die here).
		for (int i = 0; i < 20; i++) {
			ActivityController<AppTrafficActivity> ac = Robolectric.buildActivity(AppTrafficActivity.class).setup();
			ad = ((ListView) ac.get().findViewById(R.id.listbody)).getAdapter();
			(i % 2 == 0 ? ac.recreate() : ac).pause().stop().destroy();
		}
		// The last list left no longer polls the counters.
		UidTrafficStats.set(10101, 30720, 0);
		idle(1000);
		for (int i = 0; i < ad.getCount(); i++)
			assertEquals("0", ((TextView) ad.getView(i, null, null).findViewById(R.id.tvDown)).getText().toString());
	}

	@Test
	public void graphShowsSevenDaysOfTheAppInItsUnit() {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		TrafficRecordDAO dao = new TrafficRecordDAO(app);
		dao.add(new TrafficRecord(10101, "com.example.alpha", now - 2 * 86400000L, 0, 0));
		dao.add(new TrafficRecord(10101, "com.example.alpha", now - 86400000L, 30L << 20, 2L << 20));
		UidTrafficStats.set(10101, 31L << 20, 2L << 20);
		Intent start = new Intent(app, TrafficGraphActivity.class)
				.putExtra("uid", 10101).putExtra("packname", "com.example.alpha").putExtra("label", "Alpha");
		TrafficGraphActivity act = Robolectric.buildActivity(TrafficGraphActivity.class, start).setup().get();

		assertEquals("Alpha", ((TextView) act.findViewById(R.id.tvLabel)).getText().toString());
		LinearLayout llGraph = (LinearLayout) act.findViewById(R.id.llGraph);
		assertTrue(llGraph.getChildAt(0) instanceof MyGraphicView);
		// the chart draws both series with their labels
		View chart = llGraph.getChildAt(0);
		chart.layout(0, 0, 480, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		assertEquals(2, shadowOf(canvas).getPathPaintHistoryCount());
		List<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		assertTrue(texts.containsAll(Arrays.asList("日总流量:", "日下载量:")));
		ListView lv = (ListView) act.findViewById(R.id.listview);
		assertEquals(7, lv.getAdapter().getCount());
		Calendar y = Calendar.getInstance();
		y.setTimeInMillis(now - 86400000L);
		View yRow = lv.getAdapter().getView(1, null, lv);
		assertEquals((y.get(Calendar.MONTH) + 1) + "/" + y.get(Calendar.DATE), ((TextView) yRow.findViewById(R.id.riqi)).getText().toString());
		assertEquals("2M", ((TextView) yRow.findViewById(R.id.dailysend)).getText().toString());
		assertEquals("30M", ((TextView) yRow.findViewById(R.id.dailyrec)).getText().toString());
		assertEquals("32M", ((TextView) yRow.findViewById(R.id.dailytotal)).getText().toString());
		View today = lv.getAdapter().getView(0, null, lv);
		assertEquals("1M", ((TextView) today.findViewById(R.id.dailyrec)).getText().toString());
		assertEquals("0M", ((TextView) lv.getAdapter().getView(6, null, lv).findViewById(R.id.dailytotal)).getText().toString());
	}

	private static ShadowAlarmManager.ScheduledAlarm recordAlarm(ShadowAlarmManager sam) {
		for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms())
			if (a.operation != null && TrafficAlarmReceiver.class.getName().equals(
					shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	@Test
	public void alarmStoresAppCountersAndDeviceSplitThenRearmsAt2354() {
		installApp(app, "com.example.alpha", "Alpha", 10101);
		PackageInfo sys = new PackageInfo();
		sys.packageName = "com.example.sys";
		sys.applicationInfo = new ApplicationInfo();
		sys.applicationInfo.packageName = "com.example.sys";
		sys.applicationInfo.uid = 10103;
		sys.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		sys.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		sys.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		shadowOf(app.getPackageManager()).installPackage(sys);
		UidTrafficStats.set(10101, 7000, 300);
		UidTrafficStats.set(10103, 9000, 900);
		ShadowTrafficStats.setMobileRxBytes(2000);
		ShadowTrafficStats.setMobileTxBytes(1000);
		ShadowTrafficStats.setTotalRxBytes(8000);
		ShadowTrafficStats.setTotalTxBytes(2000);

		// The right menu's switch arms the alarm; its broadcast is then delivered as the alarm would.
		Onekeyclean main = Robolectric.buildActivity(Onekeyclean.class).setup().get();
		main.showSecondaryMenu();
		main.findViewById(R.id.swTrafficGraph).performClick();
		idle(10);
		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(recordAlarm(sam).triggerAtTime <= System.currentTimeMillis());
		app.sendBroadcast(shadowOf(recordAlarm(sam).operation).getSavedIntent());
		idle(10);

		Cursor c = new DBOpenHelper(app).getReadableDatabase().rawQuery(
				"SELECT uid, package_name, rx_bytes, tx_bytes FROM t_trafficrecord ORDER BY uid", null);
		List<String> rows = new java.util.ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getLong(2) + " " + c.getLong(3));
		c.close();
		assertEquals(Arrays.asList("1000 android 3000 7000", "10101 com.example.alpha 7000 300"), rows);

		ShadowAlarmManager.ScheduledAlarm next = recordAlarm(sam);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next.triggerAtTime);
		assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(54, at.get(Calendar.MINUTE));
		assertTrue(next.triggerAtTime > System.currentTimeMillis());
	}
}
