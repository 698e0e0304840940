/*
 * Exercises the battery saver: its settings screen, BatteryService's low-battery threshold, the
 * night alarms handled by AlarmStart and AlarmStop, restoring on boot, and the home-screen widget
 * with BatteryWidgetService. The battery level is faked with sticky ACTION_BATTERY_CHANGED
 * broadcasts, and the main looper is idled so receivers run before anything is checked. Wi-Fi is
 * switched on in setUp, so a later "off" shows that the saver acted. Airplane mode changes are
 * observed as commands recorded by SuStub. Settings live in the default shared preferences, while
 * widget and alert flags live in "TaskManager".
 */
package com.zendeza.android.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zendeza.android.QuickAlarm.AlarmAlertActivity;
import com.zendeza.android.onekeyclean.ProductsExtend;
import com.zendeza.android.onekeyclean.SuStub;
import com.zendeza.android.taskmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverTest {
	private Application app;
	private WifiManager wifi;
	private AlarmManager am;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Sticky, so a receiver registered later, such as a freshly created service, still gets this
	 * level. Idling then delivers it to receivers already registered.
	 */
	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BatterySaverActivity openSaver() {
		BatterySaverActivity a = Robolectric.buildActivity(BatterySaverActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Finds a scheduled alarm by the class its PendingIntent targets. It returns null when none is
	 * scheduled, which is how cancellation is checked.
	 */
	private ScheduledAlarm alarmFor(Class<?> receiver) {
		for (ScheduledAlarm al : shadowOf(am).getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(al.operation).getSavedIntent().getComponent().getClassName())) {
				return al;
			}
		}
		return null;
	}

	/**
	 * Also asserts the alarm falls on a whole hour (minute 0), then returns the hour of day in the
	 * default time zone.
	 */
	private static int hourOf(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		assertEquals(0, c.get(Calendar.MINUTE));
		return c.get(Calendar.HOUR_OF_DAY);
	}

	@Test
	public void saverScreenShowsLevelPrefRulesAndMenu() {
		battery(40);
		BatterySaverActivity a = openSaver();
		assertEquals("40%", ((TextView) a.findViewById(R.id.txtBatteryLevel)).getText().toString());
		assertNotNull(a.findViewById(R.id.imgIndex).getAnimation());

		ListPreference start = (ListPreference) a.findPreference("StartTime");
		ListPreference threshold = (ListPreference) a.findPreference("BatteryThreshold");
		// Start time and threshold are disabled until their switches are on; the unset threshold
		// shows the default "15%".
		assertFalse(start.isEnabled());
		assertFalse(threshold.isEnabled());
		assertEquals("15%", threshold.getSummary().toString());
		((CheckBoxPreference) a.findPreference("NightAirplaneMode")).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isEnabled());
		assertTrue(a.findPreference("StopTime").isEnabled());
		// A stored hour value of "22" is shown as "22:00" in the summary.
		start.setValue("22");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("22:00", start.getSummary().toString());

		shadowOf(a).clickMenuItem(R.id.products_extend);
		assertEquals(ProductsExtend.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void monitorSwitchStartsBindsServiceAndSavesBelowThreshold() {
		battery(50);
		BatteryService service = Robolectric.buildService(BatteryService.class).create().get();
		// Binding is answered with the real service instance's binder. The activity therefore
		// talks to this object, and its battery_val field can be read directly.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BatteryService.class),
				service.onBind(null));
		BatterySaverActivity a = openSaver();
		((CheckBoxPreference) a.findPreference("BatteryMonitor")).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.findPreference("BatteryThreshold").isEnabled());
		assertEquals(BatteryService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		((ListPreference) a.findPreference("BatteryThreshold")).setValue("30");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, service.battery_val);
		battery(29);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void thresholdActsOnceEachWay() {
		prefs.edit().putString("BatteryThreshold", "15").commit();
		((com.zendeza.android.onekeyclean.tools.Utils) app).wifiEnabled = true;
		battery(50);
		Robolectric.buildService(BatteryService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		battery(14);
		assertFalse(wifi.isWifiEnabled());
		// A second start would save the "off" state, so the stop below would leave Wi-Fi off.
		battery(13);
		// A level equal to the threshold (15) does not restore; only rising above it (16) does.
		battery(15);
		assertFalse(wifi.isWifiEnabled());
		battery(16);
		assertTrue(wifi.isWifiEnabled());
		// After the restore, the user turns Wi-Fi off and the level keeps rising. Wi-Fi staying
		// off shows the restore happened only once.
		wifi.setWifiEnabled(false);
		battery(17);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void nightAlarmsSetOnBackTurnSaverAndAirplaneOnAndOff() throws Exception {
		SuStub.reset();
		prefs.edit().putBoolean("NightSaverMode", true).putBoolean("NightAirplaneMode", true)
				.putString("StartTime", "22").putString("StopTime", "8").commit();
		BatterySaverActivity a = openSaver();
		// Leaving with the back key is what schedules the night alarms from the current settings.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ScheduledAlarm start = alarmFor(AlarmStart.class);
		ScheduledAlarm stop = alarmFor(AlarmStop.class);
		// Start at 22:00 and stop at 08:00, as stored, and the start alarm repeats daily.
		assertEquals(22, hourOf(start.triggerAtTime));
		assertEquals(8, hourOf(stop.triggerAtTime));
		assertEquals(AlarmManager.INTERVAL_DAY, start.interval);

		// Firing the start alarm turns Wi-Fi off and switches airplane mode on through root
		// commands. The stop alarm reverses both.
		shadowOf(am).fireAlarm(start);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wifi.isWifiEnabled());
		assertTrue(SuStub.log().contains("settings put global airplane_mode_on 1"));
		shadowOf(am).fireAlarm(stop);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wifi.isWifiEnabled());
		assertTrue(SuStub.log().contains("settings put global airplane_mode_on 0"));

		((CheckBoxPreference) a.findPreference("NightSaverMode")).setChecked(false);
		((CheckBoxPreference) a.findPreference("NightAirplaneMode")).setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(alarmFor(AlarmStart.class));
		assertNull(alarmFor(AlarmStop.class));
	}

	@Test
	public void bootRestoresMonitorAndNightAlarms() {
		prefs.edit().putBoolean("BatteryMonitor", true).putString("BatteryThreshold", "20")
				.putBoolean("NightSaverMode", true).putString("StartTime", "23").putString("StopTime", "6").commit();
		battery(50);
		// A boot broadcast alone reschedules the alarms at 23:00 and 06:00 from stored settings
		// and starts BatteryService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(23, hourOf(alarmFor(AlarmStart.class).triggerAtTime));
		assertEquals(6, hourOf(alarmFor(AlarmStop.class).triggerAtTime));
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(BatteryService.class.getName(), si.getComponent().getClassName());
		// The service is created from the intent the boot receiver started. Its stored threshold
		// of 20 makes a level of 19 turn Wi-Fi off.
		ServiceController<BatteryService> sc = Robolectric.buildService(BatteryService.class, si).create();
		battery(19);
		assertFalse(wifi.isWifiEnabled());
		sc.destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void widgetShowsLevelOpensSaverAndAlertsOnceBelowThree() {
		// bBatteryAlert switches on the very-low-battery alert checked near the end.
		app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE).edit().putBoolean("bBatteryAlert", true).commit();
		battery(50);
		new widgetBattery().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(BatteryWidgetService.class.getName(), si.getComponent().getClassName());
		ServiceController<BatteryWidgetService> sc = Robolectric.buildService(BatteryWidgetService.class, si).create();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences tm = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// The widget service records that it is running in "TaskManager" preferences; onDisabled
		// clears this flag.
		assertTrue(tm.getBoolean("BatteryWidgetService", false));

		// The widget's RemoteViews are read from the service's views field and applied into a
		// throwaway parent to inflate them.
		RemoteViews views = ReflectionHelpers.getField(sc.get(), "views");
		View root = views.apply(app, new FrameLayout(app));
		assertEquals("50%", ((TextView) root.findViewById(R.id.txtBatteryLevelWidget)).getText().toString());
		Bitmap needle = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.imgIndexWidget)).getDrawable()).getBitmap();
		assertEquals(0, Color.alpha(needle.getPixel(needle.getWidth() / 2, needle.getHeight() - 2))); // 50% points up
		root.findViewById(R.id.imgBatteryWidget).performClick();
		assertEquals(BatterySaverActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A level of 2 is below three and starts AlarmAlertActivity. The following drop to 1
		// starts nothing, so the alert fires once per fall.
		battery(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlertActivity.class.getName(), alert.getComponent().getClassName());
		battery(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedActivity());

		new widgetBattery().onDisabled(app);
		assertEquals(BatteryWidgetService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(tm.getBoolean("BatteryWidgetService", true));
	}
}
