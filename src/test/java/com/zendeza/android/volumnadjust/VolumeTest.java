package com.zendeza.android.volumnadjust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;


import com.zendeza.android.taskmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Volume: stream buttons, the dial and the vibrate button. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	@Before
	public void sample() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.record),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	private static void touch(CircularSeekBar v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void streamButtonPicksTheStreamAndTheDialSetsItsVolume() {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		CircularSeekBar dial = (CircularSeekBar) act.findViewById(R.id.CircularSeekBar);
		assertEquals(3, dial.getProgress());

		act.findViewById(R.id.alarmBtn).performClick();
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		assertEquals(max, dial.getMaxProgress());
		assertEquals(1, dial.getProgress());

		// the top of the dial is about half way along its 275-degree arc
		float top = dial.getHeight() / 2f - (dial.getWidth() / 2f - 32.667f * dial.getWidth() / 270);
		touch(dial, MotionEvent.ACTION_DOWN, dial.getWidth() / 2f, top);
		touch(dial, MotionEvent.ACTION_UP, dial.getWidth() / 2f, top);
		int expected = Math.round(max * 137 / 275f);
		assertEquals(expected, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("音量：" + expected + "/" + max, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheScreenReleasesTheSamplePlayer() {
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
		MediaPlayer player = ac.get().mMediaPlayer;
		ac.get().findViewById(R.id.returnBtn).performClick();
		ac.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void vibrateButtonTogglesTheRingerMode() {
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		act.findViewById(R.id.vibrateBtn).performClick();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(500, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		act.findViewById(R.id.vibrateBtn).performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}
}
