/*
 * Checks that the launcher intent resolves to the Onekeyclean dashboard and that its left and
 * right sliding menus open and close. The menus are driven both by the activity's menu calls and
 * by swipes dispatched to the decor view. Whether one view from each menu is shown stands for
 * whether that menu is open, and the main looper is idled after each action so posted work
 * finishes first.
 */
package com.zendeza.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.android.onekeyclean.Onekeyclean;
import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start: the launcher intent opens the dashboard, with the two sliding menus. */
@RunWith(RobolectricTestRunner.class)
public class SlidingStartTest {

	/**
	 * Resolves the launcher entry through the package manager, so the manifest is checked and not
	 * only the class. setup runs the activity through create, start and resume.
	 */
	private static Onekeyclean launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(Onekeyclean.class.getName(), ri.activityInfo.name);
		Onekeyclean act = Robolectric.buildActivity(Onekeyclean.class, main).setup().get();
		ShadowLooper.idleMainLooper();
		return act;
	}

	private static boolean leftShown(Activity a) {
		// isShown is false while any ancestor is hidden, so this tracks whether the left menu
		// itself is open.
		return a.findViewById(R.id.rlSoftManagerBtn).isShown();
	}

	private static boolean rightShown(Activity a) {
		return a.findViewById(R.id.swAutoClean).isShown();
	}

	private static void swipe(Activity a, float fromX, float toX) {
		View root = a.getWindow().getDecorView();
		// All four events share downTime t and sit at half the decor height, so they form one
		// gesture: down, a move to the midpoint, a move to the end, and up.
		long t = SystemClock.uptimeMillis();
		float y = root.getHeight() / 2f;
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launcherOpensDashboardAndCallsOpenEachMenu() throws Exception {
		Onekeyclean act = launch();
		assertTrue(act.findViewById(R.id.accelerateBtn).isShown());
		assertFalse(leftShown(act));
		assertFalse(rightShown(act));

		// toggle opens the left menu from the content and closes it again.
		act.toggle();
		assertTrue(leftShown(act));
		assertFalse(rightShown(act));
		act.toggle();
		assertFalse(leftShown(act));

		// showSecondaryMenu opens the right menu; showContent closes whichever menu is open.
		act.showSecondaryMenu();
		assertTrue(rightShown(act));
		assertFalse(leftShown(act));
		act.showContent();
		assertFalse(rightShown(act));
	}

	@Test
	public void horizontalSwipesOpenAndCloseTheMenus() throws Exception {
		Onekeyclean act = launch();
		int w = act.getWindow().getDecorView().getWidth();
		assertTrue(w > 0);

		// A drag from 5 px inside the left edge to 80% of the width opens the left menu.
		swipe(act, 5, w * 0.8f);
		assertTrue(leftShown(act));
		// the strip of dashboard left in view closes the menu with a tap
		swipe(act, w - 5, w - 5);
		assertFalse(leftShown(act));

		// The mirror gesture from the right edge opens the right menu, and dragging back to the
		// right closes it without opening the left one.
		swipe(act, w - 5, w * 0.2f);
		assertTrue(rightShown(act));
		swipe(act, w * 0.2f, w * 0.8f);
		assertFalse(rightShown(act));
		assertFalse(leftShown(act));
	}
}
