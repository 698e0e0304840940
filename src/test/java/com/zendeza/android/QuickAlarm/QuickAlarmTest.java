package com.zendeza.android.QuickAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import com.zendeza.android.taskmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuickAlarmTest {
	private Application app;
	private AlarmManager am;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		prefs = app.getSharedPreferences("QuickAlarmActivity", Context.MODE_PRIVATE);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.fallbackring), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static int color(Button b) {
		return ((ColorDrawable) b.getBackground()).getColor();
	}

	@Test
	public void presetStartFireNotifiesAndRingsUntilDismissed() {
		QuickAlarmActivity a = Robolectric.buildActivity(QuickAlarmActivity.class).setup().get();
		Button ten = (Button) a.findViewById(R.id.tenMBtn);
		Button control = (Button) a.findViewById(R.id.controlBtn);
		ten.performClick();
		assertEquals(app.getResources().getColor(R.drawable.alarm_p10), color(ten));
		long before = System.currentTimeMillis();
		control.performClick();
		assertEquals(app.getResources().getColor(R.drawable.btn_float_accelera_alarm2), color(control));
		assertTrue(prefs.getBoolean("startBit", false));
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - before - 10 * 60000L) < 5000);

		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("时间到", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("10分钟", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
		assertEquals(AlarmAlertActivity.class.getName(), full.getComponent().getClassName());

		ActivityController<AlarmAlertActivity> ac = Robolectric.buildActivity(AlarmAlertActivity.class, full).setup();
		MediaPlayer ring = ReflectionHelpers.getField(ac.get(), "mPlayer");
		assertTrue(ring.isPlaying());
		assertTrue(ring.isLooping());
		ac.get().findViewById(R.id.dismiss).performClick();
		assertTrue(ac.get().isFinishing());
		ac.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());

		control.performClick();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertFalse(prefs.getBoolean("startBit", true));
	}

	@Test
	public void dialSetsMinutesAndMaximumDialogRefusesBelowOne() {
		QuickAlarmActivity a = Robolectric.buildActivity(QuickAlarmActivity.class).setup().get();
		a.findViewById(R.id.controlBtn).performClick();
		assertNull(shadowOf(am).peekNextScheduledAlarm());

		// A touch at the top of the ring is angle 137 of 275: 50 of 100 minutes.
		CircularSeekBar dial = (CircularSeekBar) a.findViewById(R.id.CircularSeekBar);
		float cx = dial.getWidth() / 2f, r = Math.min(dial.getWidth(), dial.getHeight()) / 2f - 32.667f * dial.getWidth() / 270;
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, dial.getHeight() / 2f - r, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, dial.getHeight() / 2f - r, 0));
		long before = System.currentTimeMillis();
		a.findViewById(R.id.controlBtn).performClick();
		assertTrue(Math.abs(shadowOf(am).peekNextScheduledAlarm().triggerAtTime - before - 50 * 60000L) < 5000);

		Button timeSet = (Button) a.findViewById(R.id.timeSetBtn);
		assertEquals("100分钟", timeSet.getText().toString());
		timeSet.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.percent_value)).setText("60");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60分钟", timeSet.getText().toString());
		assertEquals(60, prefs.getInt("maxMinutes", 0));
		assertEquals(60, ((CircularSeekBar) a.findViewById(R.id.CircularSeekBar)).getMaxProgress());

		timeSet.performClick();
		((EditText) d.findViewById(R.id.percent_value)).setText("0");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入大于1数值！", ShadowToast.getTextOfLatestToast());
		assertEquals(60, prefs.getInt("maxMinutes", 0));

		timeSet.performClick(); // past the int range: refused, the screen stays
		((EditText) d.findViewById(R.id.percent_value)).setText("99999999999");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入有效数值！", ShadowToast.getTextOfLatestToast());
		assertEquals("60分钟", timeSet.getText().toString());
	}
}
