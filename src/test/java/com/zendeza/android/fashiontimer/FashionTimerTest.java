/*
 * Drives FashionTimerActivity as a stopwatch and as a countdown, using taps on the time text, the
 * settings dialog and the alarm player. Because the count follows real time, runFor taps to start,
 * sleeps for real, and taps to stop. shown() idles the main looper so that posted display updates
 * reach tvTime before the text is parsed as seconds. settings() fills in the settings dialog and
 * presses a button. player() reads the activity's private media player through reflection, so the
 * tests can see whether it is ringing.
 */
package com.zendeza.android.fashiontimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Stopwatch and countdown. */
@RunWith(RobolectricTestRunner.class)
public class FashionTimerTest {
	private ActivityController<FashionTimerActivity> controller;
	private FashionTimerActivity a;
	private TextView tvTime;

	@Before
	public void setUp() {
		// Gives every data source a 1000 ms duration and no preparation delay, so
		// ShadowMediaPlayer accepts whatever sound the activity loads.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(FashionTimerActivity.class).setup();
		a = controller.get();
		tvTime = (TextView) a.findViewById(R.id.tvTime);
	}

	@After
	public void tearDown() {
		// Runs the full shutdown after each test; the playback-error test relies on this path
		// still working after an error.
		controller.pause().stop().destroy();
	}

	private double shown() {
		// Without this idle, updates still queued on the main looper would leave an older value on
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return Double.parseDouble(tvTime.getText().toString());
	}

	private void runFor(long ms) throws InterruptedException {
		// The first click starts the count and the second stops it, with real time passing in
		// between.
		tvTime.performClick();
		Thread.sleep(ms);
		tvTime.performClick();
		Thread.sleep(30); // a tick already running may still post
	}

	/** Opens the setting dialog, sets it up and presses OK (or Cancel). */
	private void settings(boolean continuous, boolean countDown, String target, int button) {
		a.findViewById(R.id.btnTimerSetting).performClick();
		AlertDialog dg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((CheckBox) dg.findViewById(R.id.cbContinusMode)).setChecked(continuous);
		((CheckBox) dg.findViewById(R.id.cbCountDown)).setChecked(countDown);
		((EditText) dg.findViewById(R.id.etTargetValue)).setText(target);
		dg.getButton(button).performClick();
		// Lets the dialog button's effects on the timer settle before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MediaPlayer player() throws Exception {
		// The activity has no accessor for the player, so the private field is opened by
		// reflection.
		Field f = FashionTimerActivity.class.getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(a);
	}

	@Test
	public void tapStartsAndStopsTheCountAndContinuousModeResumes() throws Exception {
		assertEquals("0.00", tvTime.getText().toString());
		runFor(600);
		double first = shown();
		assertTrue(tvTime.getText().toString().matches("\\d+\\.\\d\\d"));
		// A 600 ms run is shown in seconds, so 0.1 leaves a wide margin.
		assertTrue(first > 0.1);
		Thread.sleep(200);
		// A delta of 0.0 demands the exact same value 200 ms later, which proves the count is
		// stopped.
		assertEquals(first, shown(), 0.0); // stopped

		runFor(100);
		// Outside continuous mode a new run starts from zero, so 100 ms reads lower than the
		// earlier 600 ms.
		assertTrue(shown() < first); // restarted from zero

		settings(true, false, "", DialogInterface.BUTTON_POSITIVE);
		runFor(400);
		double second = shown();
		runFor(100);
		// In continuous mode, 400 ms and then 100 ms more must read above the 400 ms value.
		assertTrue(shown() > second); // resumed, not restarted

		settings(true, false, "", DialogInterface.BUTTON_NEGATIVE);
		// After Cancel the display shows 0.00 again.
		assertEquals("0.00", tvTime.getText().toString());
	}

	@Test
	public void countdownRingsAtZeroUntilTapped() throws Exception {
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		settings(false, true, "1", DialogInterface.BUTTON_POSITIVE);
		// A 1 s target is shown before starting as 1.00.
		assertEquals("1.00", tvTime.getText().toString());

		tvTime.performClick();
		// Counting down uses real time, so this polls the player for up to 5 s of wall clock.
		long end = System.currentTimeMillis() + 5000;
		while (!player().isPlaying() && System.currentTimeMillis() < end) Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0.00", tvTime.getText().toString());
		assertTrue(player().isPlaying());
		// The alarm loops on the alarm stream until the user taps.
		assertTrue(player().isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player()).getTheAudioStreamType());

		tvTime.performClick();
		assertFalse(player().isPlaying());
	}

	@Test
	public void aPlaybackErrorWhileRingingLeavesTheTapWorking() throws Exception {
		((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		settings(false, true, "1", DialogInterface.BUTTON_POSITIVE);
		tvTime.performClick();
		long end = System.currentTimeMillis() + 5000;
		while (!player().isPlaying() && System.currentTimeMillis() < end) Thread.sleep(50);
		// Fires the player's error callback (what = 1, extra = 0) while the alarm is ringing.
		shadowOf(player()).invokeErrorListener(1, 0);
		tvTime.performClick(); // closing afterwards (tearDown) must work too
		// The tap after the error still brings the display to zero.
		assertEquals(0.0, shown(), 0.0);
	}

	@Test
	public void countdownRefusesEmptyZeroAndTooLongTargets() throws Exception {
		settings(false, true, "", DialogInterface.BUTTON_POSITIVE);
		assertEquals("请输入倒计时长,谢谢！", ShadowToast.getTextOfLatestToast());
		// The out-of-range cases are 0, 10000 (one past the 9999 s limit) and an 11-digit value
		// beyond int range, which must get the range toast rather than fail.
		for (String bad : new String[] { "0", "10000", "99999999999" }) {
			ShadowToast.reset();
			settings(false, true, bad, DialogInterface.BUTTON_POSITIVE);
			assertEquals(bad, "请输入倒计时范围(<10000s),谢谢！", ShadowToast.getTextOfLatestToast());
			// A refused target leaves the display untouched.
			assertEquals("0.00", tvTime.getText().toString());
		}
		settings(false, true, "5", DialogInterface.BUTTON_POSITIVE);
		settings(false, true, "10000", DialogInterface.BUTTON_POSITIVE); // refused: 5 s stays
		runFor(50);
		// The 5 s target is still in force, so a 50 ms countdown reads below 5.
		assertTrue(shown() < 5);
		settings(false, true, "9999", DialogInterface.BUTTON_POSITIVE);
		assertEquals("9999.0", tvTime.getText().toString()); // 999900 hundredths shows tenths
	}
}
