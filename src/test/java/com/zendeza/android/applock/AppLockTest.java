/*
 * Drives the app-lock feature under Robolectric through three pieces: the locked-apps screen built
 * from Utils.app_lock_list, AppLockService reacting to the top running task, and
 * LockPatternActivity in check and create modes. Before every test, two packages are installed and
 * the static lock set is replaced, so tests start from the same state. The service and pattern
 * tests share the preferences file named after LockPatternActivity. There, "AppOpen" records an
 * unlock and "pattern" holds the saved dot sequence as digits. The helpers top, nextStart and draw
 * stand in for the task list, for waiting on launched activities and for finger gestures.
 */
package com.zendeza.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.zendeza.android.frag.softmanager.SoftManagerTest;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** App lock: the locked-apps list, the lock service and the pattern screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	private static final String A = "com.example.alpha", B = "com.example.beta";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same private file LockPatternActivity reads, keyed by its class name. Tests write
	 * "pattern" and "AppOpen" here to set up or observe the lock state.
	 */
	private final SharedPreferences lockPrefs = app.getSharedPreferences(LockPatternActivity.class.getName(), Context.MODE_PRIVATE);

	@Before
	public void apps() {
		SoftManagerTest.install(app, A, "Alpha", false);
		SoftManagerTest.install(app, B, "Beta", false);
		// app_lock_list is static, so a fresh set is needed each time or entries added by one test
		// would show up in the next.
		Utils.app_lock_list = new HashSet<String>();
	}

	@Test
	public void lockListDeletesTheCheckedAppsAndSavesTheList() {
		// "com.example.gone" is never installed, so only two rows appear. After the delete, the
		// asserted set shows the missing package was also dropped.
		Utils.app_lock_list.addAll(Arrays.asList(A, B, "com.example.gone"));
		AppPrivacyLockActivity act = Robolectric.buildActivity(AppPrivacyLockActivity.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.listbody);
		assertEquals(2, lv.getAdapter().getCount());
		// Row order is not assumed: a is 0 when row 0 shows "Alpha", otherwise 1. That checks
		// Alpha's box so A is the one deleted.
		int a = "Alpha".equals(((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_name)).getText().toString()) ? 0 : 1;
		lv.getAdapter().getView(a, null, lv).findViewById(R.id.list_checkbox).performClick();
		act.findViewById(R.id.btnDel).performClick();
		assertEquals(Collections.singleton(B), Utils.app_lock_list);
		// The saved form joins entries with a trailing ";", so the single remaining entry becomes
		// "com.example.beta;".
		assertEquals(B + ";", app.getSharedPreferences("TaskManager", 0).getString("app_lock_list", null));
		assertEquals(1, lv.getAdapter().getCount());

		// The lock button opens the pattern screen in create mode, for setting a new pattern.
		act.findViewById(R.id.btnLock).performClick();
		Intent lock = shadowOf(act).getNextStartedActivity();
		assertEquals(LockPatternActivity.class.getName(), lock.getComponent().getClassName());
		assertTrue(lock.getBooleanExtra("bCreateMode", false));
	}

	@Test
	public void lockListShowsAnAppWhoseLabelIsStyledText() throws Exception {
		PackageInfo pi = app.getPackageManager().getPackageInfo(A, 0);
		// Gives A a SpannedString label, so the label is a CharSequence that is not a String. The
		// row must still show the plain text.
		pi.applicationInfo.nonLocalizedLabel = new SpannedString("Alpha");
		shadowOf(app.getPackageManager()).installPackage(pi);
		Utils.app_lock_list.add(A);
		AppPrivacyLockActivity act = Robolectric.buildActivity(AppPrivacyLockActivity.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.listbody);
		assertEquals("Alpha", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_name)).getText().toString());
	}

	/**
	 * Makes pkg the only running task, with top activity pkg/pkg.Main, which is what the service
	 * inspects.
	 */
	private void top(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	/**
	 * Waits in real time, checking for a started activity every 50 ms. It returns the first one,
	 * or null once ms has passed; for example, 1200 ms allows about 24 checks.
	 */
	private Intent nextStart(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null)
				return i;
		}
		return null;
	}

	@Test
	public void serviceLocksALockedAppUntilItIsOpenedAndAgainAfterSwitching() throws Exception {
		Utils.app_lock_list.add(A);
		top(A);
		ServiceController<AppLockService> sc = Robolectric.buildService(AppLockService.class).create();
		try {
			Intent lock = nextStart(3000);
			assertEquals(LockPatternActivity.class.getName(), lock.getComponent().getClassName());
			// A lock launched by the service asks for check mode, so the extra must be false.
			assertFalse(lock.getBooleanExtra("bCreateMode", true));
			lockPrefs.edit().putBoolean("AppOpen", true).commit(); // the right pattern was drawn
			// Gives the service time to see AppOpen, then discards any lock screens it queued
			// before that, so only later launches count.
			Thread.sleep(200);
			while (shadowOf(app).getNextStartedActivity() != null)
				;
			// While the unlocked app stays on top, no new lock screen may appear.
			assertNull(nextStart(1200));
			top(B); // not locked: the unlock is forgotten
			assertNull(nextStart(1200));
			// Moving to an unlocked app resets AppOpen to false, which is why returning to A on
			// the next lines locks it again.
			assertFalse(lockPrefs.getBoolean("AppOpen", true));
			top(A);
			assertEquals(LockPatternActivity.class.getName(), nextStart(3000).getComponent().getClassName());
		} finally {
			// Destroyed in finally so the service is stopped even when an assertion fails.
			sc.destroy();
		}
	}

	/**
	 * Dots are numbered 0 to 8 row by row on a 3x3 grid, and dot d is touched at the centre of
	 * column d%3, row d/3. Tracing dots 0,1,2,4: DOWN at 0, MOVE at 1, 2 and 4, then UP repeated
	 * at 4, because the index is clamped to the last dot. Dot 5 lands at x = 2.5*cw, y = 1.5*ch.
	 */
	private static void draw(View v, int... dots) {
		float cw = v.getWidth() / 3f, ch = v.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= dots.length; i++) {
			int d = dots[Math.min(i, dots.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (d % 3 + 0.5f) * cw, (d / 3 + 0.5f) * ch, 0));
		}
	}

	@Test
	public void patternCheckAcceptsTheSavedPatternAndRefusesAnother() {
		lockPrefs.edit().putString("pattern", "0124").putBoolean("AppOpen", false).commit();
		LockPatternActivity act = Robolectric.buildActivity(LockPatternActivity.class,
				new Intent().putExtra("bCreateMode", false)).setup().get();
		View v = act.findViewById(R.id.lockPatternView);
		// 0-1-2-5 differs from the saved "0124", so AppOpen stays false and the screen stays open.
		draw(v, 0, 1, 2, 5);
		assertFalse(lockPrefs.getBoolean("AppOpen", false));
		assertFalse(act.isFinishing());
		draw(v, 0, 1, 2, 4);
		assertTrue(lockPrefs.getBoolean("AppOpen", false));
		assertTrue(act.isFinishing());
	}

	@Test
	public void createModeSavesAPatternDrawnTheSameTwice() {
		lockPrefs.edit().remove("pattern").commit();
		LockPatternActivity act = Robolectric.buildActivity(LockPatternActivity.class,
				new Intent().putExtra("bCreateMode", true)).setup().get();
		View v = act.findViewById(R.id.lockPatternView);
		draw(v, 0, 1); // too short
		// A first drawing of 0-1-2-4 followed by a different 0-1-2-5 must discard the first, so
		// nothing is saved yet.
		draw(v, 0, 1, 2, 4);
		draw(v, 0, 1, 2, 5); // differs: start again
		draw(v, 3, 4, 5);
		assertNull(lockPrefs.getString("pattern", null));
		assertFalse(act.isFinishing());
		// The same four dots twice are saved as the digit string "3458", and the screen closes.
		draw(v, 3, 4, 5, 8);
		draw(v, 3, 4, 5, 8);
		assertEquals("3458", lockPrefs.getString("pattern", null));
		assertTrue(act.isFinishing());
	}
}
