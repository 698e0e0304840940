/*
 * Tests ShortcutWindowService, which adds a floating button, the ball, to the window manager and,
 * on a tap, a LinearLayout bar of shortcut buttons. overlay() finds a view of a given type among
 * those Robolectric's window manager holds, and touch() dispatches synthetic events. The
 * TaskManager preferences supply the switch, the button choices, the screen density and the ball's
 * saved position under xtouch and ytouch. Root commands go through a su stub whose folder comes
 * from SU_STUB_DIR and which logs scripts to scripts.log.
 */
package com.zendeza.android.shortcutwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zendeza.android.QuickAlarm.QuickAlarmActivity;
import com.zendeza.android.taskmanager.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The shortcut ball. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutWindowServiceTest {

	/**
	 * The su stub's folder, read from the environment; its refuse file and its scripts.log live
	 * here.
	 */
	private static final File SU = new File(System.getenv("SU_STUB_DIR"));
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);

	/**
	 * Returns the last matching view among those currently added, or null when none matches.
	 */
	private View overlay(Class<?> type) {
		View found = null;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (type.isInstance(v))
				found = v;
		return found;
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are the same, and metaState is 0.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
	}

	/** Taps the ball (a press and release in place) and returns the button bar. */
	private LinearLayout tapBall() {
		// A down and an up at the same point count as a tap, not a drag.
		View ball = overlay(Button.class);
		touch(ball, MotionEvent.ACTION_DOWN, 20, 20);
		touch(ball, MotionEvent.ACTION_UP, 20, 20);
		return (LinearLayout) overlay(LinearLayout.class);
	}

	@Test
	public void tappingTheBallShowsTheChosenButtonsAndEachDoesItsJob() throws Exception {
		// bShortcutWindow switches the window on; with checkedItems5 false, the assertions below
		// expect btnKeyback to be hidden.
		prefs.edit().putBoolean("bShortcutWindow", true).putBoolean("checkedItems5", false).commit();
		// Delivers a start command with flags 0 and start id 1.
		ServiceController<ShortcutWindowService> sc = Robolectric.buildService(ShortcutWindowService.class)
				.create().startCommand(0, 1);
		assertTrue(overlay(Button.class) != null);
		// The bar is not added until the first tap.
		assertNull(overlay(LinearLayout.class));

		LinearLayout bar = tapBall();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.btnHome).getVisibility());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.btnClock).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.btnKeyback).getVisibility());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bar.getLayoutParams();
		int dpi = prefs.getInt("densityDpi", 240);
		// The bar is 355 px at 240 dpi and scales linearly with density. At 320 dpi, integer
		// arithmetic gives 355 * 320 / 240 = 473.
		assertEquals(355 * dpi / 240, lp.width);
		// a second tap closes the bar
		tapBall();
		assertNull(overlay(LinearLayout.class));

		// A shortcut click also closes the bar, as the null check below confirms.
		tapBall().findViewById(R.id.btnHome).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertNull(overlay(LinearLayout.class));

		tapBall().findViewById(R.id.btnVolume).performClick();
		assertEquals(com.zendeza.android.volumnadjust.MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tapBall().findViewById(R.id.btnClock).performClick();
		assertEquals(QuickAlarmActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// quit kills the process of the app on top through root
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.top", "com.example.top.Main");
		shadowOf(am).setTasks(Collections.singletonList(task));
		// Pairs the top task's package with pid 4321, which the quit button should kill.
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo("com.example.top", 4321, null);
		shadowOf(am).setProcesses(Collections.singletonList(proc));
		SU.mkdirs();
		// Removing the refuse file makes the su stub grant root.
		new File(SU, "refuse").delete();
		File log = new File(SU, "scripts.log");
		// Clears the old log, so the check below sees only this run's scripts.
		log.delete();
		tapBall().findViewById(R.id.btnQuit).performClick();
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("kill -s 9 4321"));

		// lock without device admin only asks for it
		tapBall().findViewById(R.id.btnLock).performClick();
		// Without device-admin rights, the lock button only shows this toast.
		assertEquals("请先在一键清理系统设置中打开锁屏功能，谢谢！", ShadowToast.getTextOfLatestToast());

		assertNull(overlay(LinearLayout.class));

		// Destroying the service also removes the ball.
		sc.destroy();
		assertNull(overlay(Button.class));
	}

	@Test
	public void draggingMovesTheBallAndItsPlaceIsKept() {
		// The ball starts at the saved position (10, 20).
		prefs.edit().putInt("xtouch", 10).putInt("ytouch", 20).commit();
		ServiceController<ShortcutWindowService> sc = Robolectric.buildService(ShortcutWindowService.class).create();
		View ball = overlay(Button.class);
		touch(ball, MotionEvent.ACTION_DOWN, 30, 30);
		// Moving from (30, 30) to (80, 110) shifts the ball by (50, 80): 10 + 50 = 60 and 20 + 80
		// = 100.
		touch(ball, MotionEvent.ACTION_MOVE, 80, 110);
		touch(ball, MotionEvent.ACTION_UP, 80, 110);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
		assertEquals(60, lp.x);
		assertEquals(100, lp.y);
		// a drag is no tap
		assertNull(overlay(LinearLayout.class));
		// The new position is saved as the drag ends.
		assertEquals(60, prefs.getInt("xtouch", 0));
		assertEquals(100, prefs.getInt("ytouch", 0));

		sc.destroy();
		// A new service reads the saved position back from the preferences.
		Robolectric.buildService(ShortcutWindowService.class).create();
		lp = (WindowManager.LayoutParams) overlay(Button.class).getLayoutParams();
		assertEquals(60, lp.x);
		assertEquals(100, lp.y);
	}
}
