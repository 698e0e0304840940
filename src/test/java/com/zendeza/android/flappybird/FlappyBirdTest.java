/*
 * Plays one whole game of the bird game by advancing the main looper in steps of
 * `MainView.TICK_MS`. It reads the view's fields (bird height, pipes, score, state) directly, and
 * reads the SoundPool shadow to see which sounds were played. The bird is kept in the first pipe's
 * gap by tapping whenever it sinks below the gap's middle. The run ends with a crash, a restart
 * tap and a double Back.
 */
package com.zendeza.android.flappybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FlappyBirdTest {

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(MainView view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
	}

	@Test
	public void loadsThenFlapsPassesPipesAndCrashes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The sound player's private SoundPool is fetched by reflection so its shadow can report
		// which raw resources were played.
		SoundPool sounds = ReflectionHelpers.getField(activity.soundPlayer, "soundPool");
		assertNull(activity.mainView);
		// The game view is created only after the loading phase, which 1200 ms of looper time
		// covers.
		idleFor(1200);
		MainView game = activity.mainView;
		assertNotNull("loading ends in the game view", game);
		assertEquals(4, activity.bitmapResMap.size());
		assertTrue(Constants.SCREEN_WIDTH > 0 && Constants.SCREEN_HEIGHT > 0);

		float y0 = game.birdY;
		tap(game);
		idleFor(MainView.TICK_MS * 3);
		assertEquals(MainView.RUNNING, game.state);
		assertTrue("a tap lifts the bird", game.birdY < y0);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.flappy));

		// keep the bird at the height of the first pipe's gap until it has passed
		idleFor(MainView.TICK_MS);
		MainView.Pipe pipe = game.pipes.get(0);
		float x0 = pipe.x;
		// Moving the gap so its top is a third of the gap height above the bird keeps the bird
		// inside it. The loop taps whenever the bird sinks past the middle and stops at the first
		// point or after 1000 ticks.
		pipe.gapTop = game.birdY - game.gapH / 3;
		for (int i = 0; i < 1000 && game.score == 0; i++) {
			if (game.birdY > pipe.gapTop + game.gapH / 2) tap(game);
			idleFor(MainView.TICK_MS);
		}
		assertTrue("pipes scroll left", pipe.x < x0);
		assertEquals(MainView.RUNNING, game.state);
		assertEquals(1, game.score);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.pass));

		// no more taps: the bird falls onto a pipe or the ground
		for (int i = 0; i < 1000 && game.state == MainView.RUNNING; i++) idleFor(MainView.TICK_MS);
		assertEquals(MainView.OVER, game.state);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.hit));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.die));

		tap(game);
		assertEquals(MainView.READY, game.state);
		assertEquals(0, game.score);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.swooshing));

		// Back twice ends the game
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
