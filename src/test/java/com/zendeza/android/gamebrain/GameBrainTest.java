/*
 * Tests both modes of the brain game on a 5×5 grid of `Card` views. In memory mode, numbers are
 * shown, then hidden after a countdown, and must be tapped in ascending order. Reaction mode is
 * picked from the popup menu and a list dialog and runs ten timed rounds. `numbered()` gathers the
 * cards by `getMemNum` and sorts them, which yields the correct tap order. Time is advanced with
 * `idleFor`, and results are read from the score text, the preferences and the final dialog.
 */
package com.zendeza.android.gamebrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameBrainTest {
	private GameBrainActivity activity;
	private GameView board;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GameBrainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		board = (GameView) activity.findViewById(R.id.gameView);
		prefs = activity.getSharedPreferences("TaskManager", 0);
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The cards that hold a number this round, lowest first. */
	private List<Card> numbered() {
		List<Card> cards = new ArrayList<Card>();
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 5; x++) {
				Card c = (Card) ((ViewGroup) board.getChildAt(y)).getChildAt(x);
				// `getMemNum` keeps a card's number after its face is cleared, which is why the
				// cards can still be found once `getNum` reads 0.
				if (c.getMemNum() > 0) cards.add(c);
			}
		}
		Collections.sort(cards, new Comparator<Card>() {
			public int compare(Card a, Card b) {
				return a.getMemNum() - b.getMemNum();
			}
		});
		return cards;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void memoryModeRecallsInOrderToNextLevelAndWrongOrderEndsGame() {
		assertEquals(5, board.getChildCount());
		List<Card> cards = numbered();
		assertEquals(3, cards.size());
		// Cards cannot be tapped while the numbers are still shown.
		assertFalse(cards.get(0).isClickable());
		idleFor(2100); // the 2 s countdown hides the numbers
		assertEquals(0, cards.get(0).getNum());
		for (Card c : cards) c.performClick();
		idleFor(1000);
		assertEquals("第2关", text(R.id.tvScore));
		// Clearing level 1 shows "第2关" and stores 2 as the best level.
		assertEquals(2, prefs.getInt("BrainGameHistoryBest", 0));

		cards = numbered();
		assertEquals(4, cards.size());
		int[] nums = { 5, 9, 12, 15 };
		// Known ascending values make the order certain. Tapping 15 and then 5, after the wait, is
		// out of order and ends the game at level 2.
		for (int i = 0; i < 4; i++) cards.get(i).setMemNum(nums[i]);
		idleFor(3100);
		cards.get(3).performClick();
		cards.get(0).performClick();
		AlertDialog over = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(over.isShowing());
		assertTrue(shadowOf(over).getMessage().toString().contains("第2关"));
	}

	@Test
	public void reactionModeTenRoundsKeepsBestWins() {
		// The top-right button opens a popup. Its first entry opens the mode list, where item 1 is
		// reaction mode, whose score label reads "Best:".
		activity.findViewById(R.id.right_top_imagebutton).performClick();
		PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertNotNull(menu);
		menu.getContentView().findViewById(R.id.llMenu1).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Best:", text(R.id.tvScoreLabel));

		for (int round = 1; round <= 10; round++) {
			assertEquals("第" + round + "关", text(R.id.tvScore));
			List<Card> cards = numbered();
			assertEquals(6, cards.size());
			if (round == 1) {
				// a lower number after a higher one marks X and locks the round
				for (int i = 0; i < 6; i++) cards.get(i).setMemNum(10 * (i + 1));
				cards.get(5).performClick();
				cards.get(0).performClick();
				assertFalse(cards.get(1).isClickable());
			} else {
				for (Card c : cards) c.performClick();
			}
			// Each round waits 6.1 s so that its timer moves to the next round.
			idleFor(6100);
		}
		AlertDialog summary = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Round 1 failed and the other nine were won, so both the summary and "BestReactionWin"
		// report 9.
		assertTrue(shadowOf(summary).getMessage().toString().contains("您成功完成9关"));
		assertEquals(9, prefs.getInt("BestReactionWin", 0));
	}
}
