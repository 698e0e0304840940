/*
 * Tests the 2048 board, a `GameView` whose four row children each hold four `Card` views,
 * addressed as (x, y). The helpers overwrite card numbers directly and then dispatch a down/up
 * touch pair whose offset picks the swipe direction. The assertions cover merges, the spawned
 * tile, the score text, the stored best score and the game-over dialog with its restart.
 */
package com.zendeza.android.game2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Game2048Test {
	private MainActivity activity;
	private GameView board;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		board = (GameView) activity.findViewById(R.id.gameView);
	}

	private Card card(int x, int y) {
		return (Card) ((ViewGroup) board.getChildAt(y)).getChildAt(x);
	}

	private void setRow(int y, int... nums) {
		for (int x = 0; x < 4; x++) {
			card(x, y).setNum(nums[x]);
		}
	}

	private int tiles() {
		int n = 0;
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				if (card(x, y).getNum() > 0) n++;
			}
		}
		return n;
	}

	private void swipe(float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Both events share a down time, and the larger of dx and dy sets the direction; for
		// example (−80, 5) is a left swipe.
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	@Test
	public void swipeMergesEachTileOnceScoresAndAddsATile() {
		assertEquals(4, board.getChildCount());
		assertEquals(2, tiles());
		for (int y = 0; y < 4; y++) setRow(y, 0, 0, 0, 0);
		setRow(0, 2, 2, 2, 2);
		setRow(1, 4, 2, 2, 0);

		// Row 0, 2 2 2 2, becomes 4 4 rather than 8, and row 1, 4 2 2, becomes 4 4, so a tile
		// merges at most once per swipe. The score is 4 + 4 + 4 = 12, and four tiles plus the new
		// one make 5.
		swipe(-80, 5); // left
		assertEquals(4, card(0, 0).getNum());
		assertEquals(4, card(1, 0).getNum());
		assertEquals(4, card(0, 1).getNum());
		assertEquals(4, card(1, 1).getNum());
		assertEquals(5, tiles());
		assertEquals("12", ((TextView) activity.findViewById(R.id.tvScore)).getText().toString());
		assertEquals(12, activity.getSharedPreferences("TaskManager", 0).getInt("Game2048BestScore", 0));

		for (int y = 0; y < 4; y++) setRow(y, 0, 0, 0, 0);
		card(0, 0).setNum(8);
		card(0, 2).setNum(8);
		swipe(3, 90); // down
		assertEquals(16, card(0, 3).getNum());
		// The two 8s meet in the bottom cell as 16, and one new tile brings the count to 2.
		assertEquals(2, tiles());
	}

	@Test
	public void fullBoardWithoutMergesEndsGameAndRestartClears() {
		// Only the top row's 8 8 can merge. After the swipe, the row is 16 64 128 plus a new 2 or
		// 4, and every neighbour on the full board differs, so the game ends.
		setRow(0, 8, 8, 64, 128);
		setRow(1, 256, 512, 256, 512);
		setRow(2, 512, 256, 512, 256);
		setRow(3, 256, 512, 256, 512);
		swipe(-80, 0);
		assertEquals(16, card(0, 0).getNum());
		assertTrue(card(3, 0).getNum() == 2 || card(3, 0).getNum() == 4);

		AlertDialog over = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(over.isShowing());
		// The positive button restarts the game: two fresh tiles and a score of 0.
		over.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, tiles());
		assertEquals("0", ((TextView) activity.findViewById(R.id.tvScore)).getText().toString());
	}
}
