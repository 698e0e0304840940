/*
 * Checks the floating CPU window that CpuWindowService adds through the window manager, with its
 * text driven by advancing the main looper's virtual clock. One test turns the window on through
 * the bCpuWindow preference, starts the service, and checks two things: the text becomes a
 * percentage only after a second sample, and it stops changing once the service is destroyed. The
 * other test drags the window with synthetic touches, then checks the new offset in its layout
 * params and in the preferences. It then checks that a freshly created service restores that
 * offset. window() finds the overlay again after each step.
 */
package com.zendeza.android.cpuwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The CPU window: CPU:N% from /proc/stat every 2 s, dragged to a kept place. */
@RunWith(RobolectricTestRunner.class)
public class CpuWindowServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the same preferences the tests seed (bCpuWindow) and read back (cpuw_xposition,
	 * cpuw_yposition) around the service.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);

	/**
	 * Returns the first RelativeLayout the shadow window manager holds that contains
	 * tvTrafficData, or null once the service has removed it; the destroy checks rely on that
	 * null.
	 */
	private View window() {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v instanceof RelativeLayout && v.findViewById(R.id.tvTrafficData) != null)
				return v;
		return null;
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both the current uptime and the meta state is 0, so each
		// call makes a single self-contained event at view coordinates (x, y).
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void overlayShowsCpuPercentEveryTwoSecondsAndStopsWithTheService() throws Exception {
		// commit() writes synchronously, so the flag is stored before the service's create runs.
		prefs.edit().putBoolean("bCpuWindow", true).commit();
		ServiceController<CpuWindowService> sc = Robolectric.buildService(CpuWindowService.class).create().startCommand(0, 1);
		TextView tv = (TextView) window().findViewById(R.id.tvTrafficData);
		// Runs only what is due now, which is the first sample; with nothing to compare it
		// against, the text is not yet a percentage, as checked below.
		ShadowLooper.idleMainLooper(); // baseline sample
		String first = tv.getText().toString();
		Thread.sleep(300); // let the host's CPU counters move
		// Advancing 2000 ms of virtual time makes the next 2 s tick due, and that tick turns the
		// two samples into a percentage.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		String shown = tv.getText().toString();
		// One to three digits covers every value from 0% to 100%.
		assertTrue(shown, shown.matches("CPU:\\d{1,3}%"));
		assertTrue(!first.matches("CPU:\\d{1,3}%"));

		sc.destroy();
		assertNull(window());
		// Clearing the text and then advancing two full periods shows that no tick writes to the
		// view after destroy.
		tv.setText("");
		ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
		assertEquals("", tv.getText().toString());
	}

	@Test
	public void draggingMovesTheWindowAndItsPlaceIsKept() {
		ServiceController<CpuWindowService> sc = Robolectric.buildService(CpuWindowService.class).create();
		View w = window();
		touch(w, MotionEvent.ACTION_DOWN, 40, 40);
		touch(w, MotionEvent.ACTION_MOVE, 90, 15);
		touch(w, MotionEvent.ACTION_UP, 90, 15);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
		// The window moves by the touch delta from a start of 0: 90 - 40 = 50 across and 15 - 40 =
		// -25 down.
		assertEquals(50, lp.x);
		assertEquals(-25, lp.y);
		// The default of 0 in these reads means a missing key would fail the check.
		assertEquals(50, prefs.getInt("cpuw_xposition", 0));
		assertEquals(-25, prefs.getInt("cpuw_yposition", 0));

		sc.destroy();
		// A new service instance places its window from the stored offset alone.
		Robolectric.buildService(CpuWindowService.class).create();
		lp = (WindowManager.LayoutParams) window().getLayoutParams();
		assertEquals(50, lp.x);
		assertEquals(-25, lp.y);
	}
}
