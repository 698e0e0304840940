/*
 * Checks the touch test grid. The activity fills the screen with rows of Square cells 40 px on a
 * side, one more row and column than fit on the screen. Each event point that lands on a cell
 * paints that cell green, and restarting the activity turns every cell grey again.
 */
package com.zendeza.android.touchdetect;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Touch test: a grid of 40-px cells; the cells under each finger turn green. */
@RunWith(RobolectricTestRunner.class)
public class TouchDetectTest {
	private static final int GREEN = 0xff29ed09, GREY = 0xffe3dfdf;

	private static int colour(ViewGroup grid, int row, int col) {
		// A cell's colour is the ColorDrawable background of the Square's first child.
		Square sq = (Square) ((ViewGroup) grid.getChildAt(row)).getChildAt(col);
		return ((ColorDrawable) sq.getChildAt(0).getBackground()).getColor();
	}

	private static void touch(ViewGroup grid, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void touchedCellsTurnGreenUntilTheScreenIsLeft() {
		ActivityController<TouchDetectActivity> c = Robolectric.buildActivity(TouchDetectActivity.class).setup();
		ViewGroup grid = (ViewGroup) c.get().findViewById(R.id.llTouchDetect);
		int width = c.get().getResources().getDisplayMetrics().widthPixels;
		// For example, an 800 px high screen gives 800 / 40 + 1 = 21 rows.
		assertEquals(c.get().getResources().getDisplayMetrics().heightPixels / 40 + 1, grid.getChildCount());
		assertEquals(width / 40 + 1, ((ViewGroup) grid.getChildAt(0)).getChildCount());

		touch(grid, MotionEvent.ACTION_DOWN, 50, 90); // row 2, column 1
		touch(grid, MotionEvent.ACTION_MOVE, 130, 90); // dragging paints column 3
		touch(grid, MotionEvent.ACTION_MOVE, -5, 90); // off the grid: ignored
		MotionEvent.PointerCoords one = new MotionEvent.PointerCoords(), two = new MotionEvent.PointerCoords();
		one.x = 130;
		one.y = 90;
		two.x = 50; // a second finger comes down on row 6, column 1
		two.y = 250;
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 goes in the action's index bits, so this down is read as the second
		// finger at (50, 250), and 250 / 40 = 6.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				2, new int[] { 0, 1 }, new MotionEvent.PointerCoords[] { one, two }, 0, 1, 1, 0, 0, 0, 0));
		touch(grid, MotionEvent.ACTION_UP, 130, 90);
		assertEquals(GREEN, colour(grid, 2, 1));
		assertEquals(GREEN, colour(grid, 2, 3));
		assertEquals(GREEN, colour(grid, 6, 1));
		// Column 2 was crossed between two events but never hit by one, so it stays grey; row 1
		// was never touched at all.
		assertEquals(GREY, colour(grid, 2, 2));
		assertEquals(GREY, colour(grid, 1, 1));

		// Going through stop and restart resets the grid to grey.
		c.pause().stop().restart().start().resume();
		assertEquals(GREY, colour(grid, 2, 1));
	}
}
