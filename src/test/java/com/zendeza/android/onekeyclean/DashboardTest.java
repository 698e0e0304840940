/*
 * Exercises the dashboard activity Onekeyclean: its memory dial, the one-key clean button, the
 * hidden button row, the buttons that open other screens, and the duties run at start and on
 * destroy. Each test starts from a fake device of three installed apps and four running processes,
 * this app's own included, with 500 MB free and 2048 MB of total memory in Utils. Kills are read
 * from RecordingActivityManager and root scripts from SuStub's log. AsyncTasks run inline, so
 * their results are ready when a click returns.
 */
package com.zendeza.android.onekeyclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zendeza.android.batterysaver.BatterySaverActivity;
import com.zendeza.android.batteryusage.BatteryAlarm;
import com.zendeza.android.frag.softmanager.SoftManagerActivity;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.phoneinfo.PhoneInfoActivity;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.taskmanager.TaskManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The dashboard and one-key clean, and the start-up duties of the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingActivityManager.class)
public class DashboardTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		SuStub.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		RecordingActivityManager.killed.clear();
		Utils.unkill_list.clear();
		Utils.app_lock_list.clear();
		Utils.noautostart_list.clear();
		Utils.TotalMemory = 2048 * 1024; // kB, so total_m is 2048 MB
		// Runs every AsyncTask on the calling thread, so a click's background work has finished
		// when performClick returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Device.install("com.user.a", "A", false);
		Device.install("com.user.keep", "Keep", false);
		Device.install("com.sys.s", "S", true);
		// Pids 11 to 14 also set the fake memory RecordingActivityManager reports for each
		// process, pid megabytes each.
		Device.processes("com.user.a", 11, "com.user.keep", 12, "com.sys.s", 13, app.getPackageName(), 14);
		Device.freeMb(500);
	}

	private ActivityController<Onekeyclean> start() {
		// setup takes the activity through create, start, resume and visible; idling then runs
		// what those steps posted to the main looper.
		ActivityController<Onekeyclean> c = Robolectric.buildActivity(Onekeyclean.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static String text(Onekeyclean a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void accelerateCleansOffTheNeverKillListAndShowsGain() throws Exception {
		// The never-kill list is read from preferences as a count plus indexed keys, here one
		// entry.
		prefs.edit().putInt("numOfUnkillList", 1).putString("unkill_list.0", "com.user.keep")
				.putBoolean("bCleanCache", true).putBoolean("bCleanService", true).commit();
		Onekeyclean a = start().get();
		CircularSeekBar dial = (CircularSeekBar) a.findViewById(R.id.CircularSeekBar);
		// The dial's range is 70% of total memory, (int) 1433.6 = 1433 MB, and 500 MB free is
		// 50000 / 1433 = 34 percent of it.
		assertEquals((int) (2048 * 0.7), dial.getMaxProgress());
		assertEquals(500 * 100 / 1433, dial.getProgressPercent());
		// the arc is sized at the first layout: a 270x270 dial has radius 102.3, not 0
		assertEquals(102.3f, (float) ReflectionHelpers.getField(dial, "outerRadius"), 0.1f);

		a.findViewById(R.id.accelerateBtn).performClick();
		// Only the non-system app that is off the never-kill list is killed: pid 11 gets kill -9
		// through root and its cache folder is removed, while pid 12 is left alone.
		assertEquals(Arrays.asList("com.user.a"), RecordingActivityManager.killed);
		// probe, cache trim, kill of background processes: three root runs
		assertEquals(3, SuStub.runs());
		assertTrue(SuStub.log().contains("kill -s 9 11 \n"));
		assertTrue(SuStub.log().contains("rm -r " + new File(app.getDataDir().getParentFile(), "com.user.a/cache") + "/* \n"));
		assertFalse(SuStub.log().contains("kill -s 9 12"));

		// Idling 1.1 s lets the dashboard read memory again after the clean: 600 - 500 = 100 MB
		// freed, and 100 * 100 / 4 / 500 = 5 percent.
		Device.freeMb(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("100", text(a, R.id.cleanMemoryValue));
		assertEquals("" + 100 * 100 / 4 / 500, text(a, R.id.acceleratePercent));
		assertEquals(600 * 100 / 1433, dial.getProgressPercent());
		assertTrue(ShadowToast.showedToast("软件缓存清理完毕！"));
	}

	@Test
	public void dialFallsBackToALowerReading() {
		Onekeyclean a = start().get();
		a.findViewById(R.id.accelerateBtn).performClick(); // the dial sweeps to 400 of 1433 MB
		Device.freeMb(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// 200 of 1433 MB is 13%, a 36 degree arc drawn in 5 degree steps up to 40
		assertEquals(40, (int) (Integer) ReflectionHelpers.getField(a.findViewById(R.id.CircularSeekBar), "angle"));

		// A second CircularSeekBar class, from the view package, must also settle on a lower
		// reading: once setProgress(15, 1) has finished, setProgress(5, 1) brings it down.
		com.zendeza.android.view.CircularSeekBar twin = new com.zendeza.android.view.CircularSeekBar(a);
		twin.setProgress(15, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		twin.setProgress(5, 1); // 33% of 271 degrees is 89, reached in 5 degree steps
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(90, twin.getAngle());
	}

	@Test
	public void refusedRootSkipsCacheTrimAndServiceKill() throws Exception {
		// SuStub.refuse makes the stub su deny every script, so each later root step sees a
		// refusal.
		SuStub.refuse();
		prefs.edit().putBoolean("bCleanCache", true).putBoolean("bCleanService", true).commit();
		Onekeyclean a = start().get();
		a.findViewById(R.id.accelerateBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// only the probe and the refused kill script reached su; no rm was sent
		assertEquals(2, SuStub.runs());
		assertFalse(SuStub.log().contains("rm -r"));
		assertFalse(ShadowToast.showedToast("软件缓存清理完毕！"));
	}

	@Test
	public void moreButtonMenuKeyAndScreenButtons() {
		Onekeyclean a = start().get();
		View row = a.findViewById(R.id.button_menu);
		// The extra button row starts hidden; btnMore shows it and the menu key hides it again.
		assertEquals(View.GONE, row.getVisibility());
		a.findViewById(R.id.btnMore).performClick();
		assertEquals(View.VISIBLE, row.getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, row.getVisibility());

		int[] ids = { R.id.processDetailBtn, R.id.btnBatterySaver, R.id.btnSoftManager, R.id.btnPhoneInfo,
				R.id.btnSystemSettings };
		Class<?>[] screens = { TaskManager.class, BatterySaverActivity.class, SoftManagerActivity.class,
				PhoneInfoActivity.class, SystemSettingsActivity.class };
		// ids and screens are parallel arrays; each click must start the screen at the same index,
		// and getNextStartedActivity consumes that intent, so each click is checked on its own.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void startLoadsListsDestroySavesThemAndStartUpDutiesRun() {
		prefs.edit().putBoolean("bAutoClean", true).commit();
		ActivityController<Onekeyclean> c = start();
		// With bAutoClean set, starting the dashboard starts the auto-clean service, stores the
		// screen density and arms the battery-usage alarm.
		assertEquals(AutoCleanService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getResources().getDisplayMetrics().densityDpi, prefs.getInt("densityDpi", -1));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(BatteryAlarm.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		Utils.unkill_list.add("com.user.keep");
		Utils.app_lock_list.add("com.user.locked");
		Utils.noautostart_list.add("com.user.quiet");
		// Destroy must save the three lists to preferences, since the next start restores them
		// after they are emptied.
		destroyEndsTheProcess(c);
		// a new process starts with empty lists
		Utils.unkill_list.clear();
		Utils.app_lock_list.clear();
		Utils.noautostart_list.clear();
		start();
		assertEquals(Arrays.asList("com.user.keep"), Arrays.asList(Utils.unkill_list.toArray()));
		assertEquals(Arrays.asList("com.user.locked"), Arrays.asList(Utils.app_lock_list.toArray()));
		assertEquals(Arrays.asList("com.user.quiet"), Arrays.asList(Utils.noautostart_list.toArray()));
	}

	/** onDestroy ends the process with System.exit(0): a security manager turns that into an exception here. */
	private static void destroyEndsTheProcess(ActivityController<Onekeyclean> c) {
		// The previous security manager is kept so it is restored in finally, whatever destroy
		// throws.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only exit is blocked.
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		boolean exited = false;
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			// The SecurityException may arrive wrapped by the controller, so the whole cause chain
			// is searched for exit status 0.
			for (Throwable t = e; t != null; t = t.getCause())
				exited |= t instanceof SecurityException && "exit 0".equals(t.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(exited);
	}
}
