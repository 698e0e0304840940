/*
 * Tests the cat-trapping game on `Playground`'s `matrix[y][x]` of `Dot` cells, where status 0 is
 * free, 1 blocked and 9 the cat. `board()` lays out fixed boards by writing statuses and the cat's
 * position, reached by reflection. `tap` turns grid coordinates into pixels, shifting odd rows by
 * half a cell, and sends a single ACTION_UP. The tests follow the cat along its escape route to
 * the edge, trap it for a win, count the 15 blocks dealt on restart, and check pixel sizing on a
 * large screen.
 */
package com.zendeza.android.gamecrazycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zendeza.android.onekeyclean.Onekeyclean;
import com.zendeza.android.taskmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrazyCatTest {
	// board geometry for the default 480x800 screen: 40 px cells, offsets 26 and 266
	private static final int W = 40, X0 = 26, Y0 = 266;

	private MainActivity activity;
	private Playground pg;
	private Dot[][] matrix;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pg = (Playground) activity.findViewById(R.id.pg);
		matrix = ReflectionHelpers.getField(pg, "matrix");
	}

	private Dot cat() {
		return ReflectionHelpers.getField(pg, "cat");
	}

	/** Every cell blocked except the given free ones (x, y pairs); the cat at (4,4). */
	private void board(int... free) {
		for (Dot[] row : matrix) for (Dot d : row) d.setStatus(1);
		for (int i = 0; i < free.length; i += 2) matrix[free[i + 1]][free[i]].setStatus(0);
		matrix[4][4].setStatus(9);
		cat().setXY(4, 4);
	}

	private void tap(int x, int y) {
		// Example: tap(5,3), an odd row, gives px = 26 + 200 + 20 + 20 = 266 and py = 266 + 120 +
		// 20 = 406.
		float px = X0 + x * W + W / 2 + (y % 2 == 0 ? 0 : W / 2);
		float py = Y0 + y * W + W / 2;
		long t = SystemClock.uptimeMillis();
		pg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
	}

	private void assertCat(int x, int y) {
		assertEquals(x, cat().getX());
		assertEquals(y, cat().getY());
		assertEquals(9, matrix[y][x].getStatus());
	}

	@Test
	public void catFollowsItsEscapePathAndEscapesTheNet() {
		// a way out from (5,4) up to the top edge at (7,0), a dead end at (3,4), a free cell (4,2)
		board(5, 4, 5, 3, 6, 2, 6, 1, 7, 0, 3, 4, 4, 2);
		// Blocking (4,2), which is off the route, still makes the cat step to (5,4), the first
		// cell of its way out.
		tap(4, 2);
		assertEquals(1, matrix[2][4].getStatus());
		assertCat(5, 4);
		ImageView iv = (ImageView) activity.findViewById(R.id.ivCat);
		// The cat image is centred horizontally on the position `Playground` reports.
		assertEquals(pg.getCatPosX() - iv.getWidth() / 2, iv.getX(), 0.5);

		// Each tap blocks a cell behind the cat, and the cat takes the next cell of the route.
		tap(4, 4);
		assertCat(5, 3);
		tap(5, 4);
		assertCat(6, 2);
		tap(5, 3);
		assertCat(6, 1);
		tap(6, 2);
		// Reaching (7,0) on the top edge is an escape, which the player loses with a "Game Over"
		// dialog.
		assertCat(7, 0);
		AlertDialog lost = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Game Over", shadowOf(lost).getTitle().toString());
	}

	@Test
	public void trappedCatIsAWinAndRestartDealsFifteenBlocks() {
		// (5,4) is the cat's only free cell, so blocking it traps the cat after one step and wins.
		board(5, 4);
		tap(5, 4);
		assertCat(4, 4);
		AlertDialog won = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String msg = shadowOf(won).getMessage().toString();
		assertTrue(msg, msg.contains("1步") && msg.contains("99%"));
		// The positive button deals a new board with 15 blocked cells and the cat back at (4,4).
		won.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, blocks());
		assertCat(4, 4);

		// Even from a fully blocked board, the restart menu item deals exactly 15 blocks.
		board();
		shadowOf(activity).clickMenuItem(R.id.restart);
		assertEquals(15, blocks());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp")
	public void menuRowOpensABoardSizedToTheScreen() {
		// The board is opened through the intent that the home screen's game row starts.
		Onekeyclean home = Robolectric.buildActivity(Onekeyclean.class).setup().get();
		home.findViewById(R.id.rlGameCrazyCat).performClick();
		Intent row = shadowOf(home).getNextStartedActivity();
		Playground big = (Playground) Robolectric.buildActivity(MainActivity.class, row).setup().get()
				.findViewById(R.id.pg);
		// 1080x1920: 90 px cells, offsets 60 and 640; the cat starts at (4,4)
		assertEquals(4 * 90 + 60 + 45, big.getCatPosX());
		assertEquals(5 * 90 + 640 - 30, big.getCatPosY());
	}

	private int blocks() {
		int n = 0;
		for (Dot[] row : matrix) for (Dot d : row) if (d.getStatus() == 1) n++;
		return n;
	}
}
