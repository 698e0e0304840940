/*
 * Drives the auto-clean service and the boot receiver inside Robolectric and reads their effects
 * from recorders: RecordingActivityManager for background kills, SuStub's log for root scripts,
 * and the shadow alarm manager for armed alarms. Device fakes the apps, services and free memory
 * before a service is created. The timer task is run by hand through reflection, so each check
 * happens at once instead of on the service's schedule. The boot test points the clock sync at a
 * local HTTP date server through a system property and restores that property afterwards.
 */
package com.zendeza.android.onekeyclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zendeza.android.batteryusage.BatteryAlarm;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.signalguard.SignalGuardService;
import com.zendeza.android.stubs.HttpDateServer;
import com.zendeza.android.trafficwindow.TrafficAlarmReceiver;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Auto clean below the threshold, and the boot duties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingActivityManager.class)
public class AutoCleanAndBootTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Static recorders and lists outlive a test, so each is emptied first; otherwise kills or
		// entries from an earlier test would leak into these assertions.
		SuStub.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		RecordingActivityManager.killed.clear();
		Utils.unkill_list.clear();
		Utils.noautostart_list.clear();
	}

	/** Runs one check of the service's timer task (5 s after start, then every 5 min). */
	private static void tick(AutoCleanService s) throws Exception {
		// MyTimerTask is an inner class, so its constructor takes the enclosing service as its
		// hidden argument; the instance is run on this thread, making the check synchronous.
		Class<?> task = Class.forName(AutoCleanService.class.getName() + "$MyTimerTask");
		Constructor<?> c = task.getDeclaredConstructor(AutoCleanService.class);
		c.setAccessible(true);
		((Runnable) c.newInstance(s)).run();
	}

	private static List<String> alarmTargets(ShadowAlarmManager alarms) {
		List<String> names = new ArrayList<>();
		// Each alarm's PendingIntent keeps the Intent it was built from, whose component names the
		// receiver the alarm fires.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			names.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		return names;
	}

	@Test
	public void cleansOnlyBelowThresholdAndSparesNeverKillApps() throws Exception {
		Device.install("com.user.a", "A", false);
		Device.install("com.user.keep", "Keep", false);
		Device.install("com.sys.s", "S", true);
		Device.services("com.user.a", 11, "com.user.keep", 12, "com.sys.s", 13);
		Utils.unkill_list.add("com.user.keep");
		prefs.edit().putInt("threshold_value", 300).commit();
		ServiceController<AutoCleanService> c = Robolectric.buildService(AutoCleanService.class).create();
		try {
			// Free memory equal to the 300 MB threshold triggers no clean; one megabyte less does,
			// and then only com.user.a is killed, since com.user.keep is on the never-kill list
			// and com.sys.s is a system app.
			Device.freeMb(300);
			tick(c.get());
			assertEquals(Arrays.asList(), RecordingActivityManager.killed);
			Device.freeMb(299);
			tick(c.get());
			assertEquals(Arrays.asList("com.user.a"), RecordingActivityManager.killed);
		} finally {
			c.destroy();
		}
	}

	@Test
	public void zeroThresholdStopsTheService() {
		// A threshold of 0 makes the service stop itself while only create has run.
		prefs.edit().putInt("threshold_value", 0).commit();
		ServiceController<AutoCleanService> c = Robolectric.buildService(AutoCleanService.class).create();
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	@Test
	public void bootRestartsEnabledPartsKillsNoAutostartAppsAndSyncsClock() throws Exception {
		long serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2021-03-04 05:06:07").getTime();
		HttpDateServer server = new HttpDateServer(serverTime - System.currentTimeMillis());
		String old = System.getProperty("ntp.http.url");
		System.setProperty("ntp.http.url", server.url());
		try {
			prefs.edit().putBoolean("bAutoClean", true).putBoolean("bSignalGuard", true)
					.putBoolean("bAutoStartManager", true)
					.putBoolean("bAutoTimeSync", true).putString("noautostart_list", "com.user.q;").commit();
			// Idling the main looper delivers the broadcast and runs the work it posts; started
			// services are read back in start order, auto clean first.
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(AutoCleanService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(SignalGuardService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			// noautostart_list is stored as entries ending in ';', and each entry is force-stopped
			// through root.
			assertTrue(SuStub.log().contains("am force-stop com.user.q \n"));
			// the battery-usage alarm is re-armed; the traffic-record one only when recording is on
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			assertEquals(Arrays.asList(BatteryAlarm.class.getName()), alarmTargets(alarms));
			// Sync is turned off for the second boot, so only the first boot can have written the
			// expected date command.
			prefs.edit().putBoolean("bTrafficRecord", true).putBoolean("bAutoTimeSync", false).commit();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(alarmTargets(alarms).contains(TrafficAlarmReceiver.class.getName()));

			String expected = "date " + new SimpleDateFormat("MMddHHmmyyyy.").format(new Date(serverTime));
			// The sync finishes off the main looper, so the log is polled every 50 ms for up to 10
			// s; the final assert prints the log on failure.
			long end = System.currentTimeMillis() + 10000;
			while (!SuStub.log().contains(expected) && System.currentTimeMillis() < end) Thread.sleep(50);
			assertTrue(SuStub.log(), SuStub.log().contains(expected));
		} finally {
			server.stop();
			if (old == null) System.clearProperty("ntp.http.url");
			else System.setProperty("ntp.http.url", old);
		}
	}
}
