/*
 * Tests the right-hand settings menu of the Onekeyclean main screen. Each test calls open(), which
 * builds the activity, shows the secondary menu, waits out the dashboard's delayed toasts and
 * empties the started and stopped service queues. After that, tap() clicks a switch and idles the
 * main looper, and started(), stopped(), dialog(), ShadowToast and the TaskManager preferences
 * read back the effects. Root is granted or refused through the refuse file in the SU_STUB_DIR
 * directory. tearDown grants root again and zeroes Utils.TotalMemory so neither carries into the
 * next test.
 */
package com.zendeza.android.menufragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.android.callinfowindow.CallInfoService;
import com.zendeza.android.cpuwindow.CpuWindowService;
import com.zendeza.android.missedcallpopup.CallReceiver;
import com.zendeza.android.missedcallpopup.SmsReceiver;
import com.zendeza.android.onekeyclean.AutoCleanService;
import com.zendeza.android.onekeyclean.Onekeyclean;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.shortcutwindow.DeviceAdminSample;
import com.zendeza.android.shortcutwindow.ShortcutWindowService;
import com.zendeza.android.signalguard.SignalGuardService;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficwindow.FloatingWindowService;
import com.zendeza.android.trafficwindow.TrafficAlarmReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The settings menu: every switch is stored, shown, and applied on a change. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/**
	 * new File(null) throws NullPointerException, so SU_STUB_DIR must be set for the class to
	 * load.
	 */
	private static final File SU = new File(System.getenv("SU_STUB_DIR"));
	/**
	 * Toast text each root-guarded switch must show when root is refused.
	 */
	private static final String NO_ROOT = "请先将手机ROOT，谢谢！";

	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app writes, so assertions read exactly what a switch stored.
	 */
	private SharedPreferences prefs = app.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
	/**
	 * Set by open(); every helper that looks up a view needs open() to have run first.
	 */
	private Onekeyclean act;

	/** Launches the app, opens the right menu and forgets what the launch itself started. */
	private void open() {
		act = Robolectric.buildActivity(Onekeyclean.class).setup().get();
		act.showSecondaryMenu();
		// let the dashboard's own delayed memory toasts pass
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Clears the recorded toasts so getTextOfLatestToast reports only toasts raised by the
		// test's own taps.
		ShadowToast.reset();
		// Each call pops one recorded start or stop; draining both queues leaves started() and
		// stopped() with only what later taps cause.
		while (shadowOf(app).getNextStartedService() != null)
			;
		while (shadowOf(app).getNextStoppedService() != null)
			;
	}

	private CompoundButton sw(int id) {
		// Throws ClassCastException if the id does not belong to a switch-like view.
		return (CompoundButton) act.findViewById(id);
	}

	private void tap(int id) {
		// performClick flips a CompoundButton's checked state before its listener runs, so one tap
		// toggles the setting.
		sw(id).performClick();
		// Runs anything the listener posted, such as toasts or dialogs, before the test inspects
		// them.
		ShadowLooper.idleMainLooper();
	}

	private String started() {
		// Consumes one entry and returns null when no start is left, which tests use to prove
		// nothing was started.
		Intent i = shadowOf(app).getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	private String stopped() {
		Intent i = shadowOf(app).getNextStoppedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static AlertDialog dialog() {
		// The newest AlertDialog shown, so press() acts on whatever the last tap opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int which) {
		dialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The last overlay window of the given view class. */
	private View overlay(Class<?> type) {
		View found = null;
		// found is overwritten on each match, so when several windows match the last one added
		// wins; null if none matches.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (type.isInstance(v))
				found = v;
		return found;
	}

	private static void root(boolean granted) throws Exception {
		// Creates the directory first so createNewFile does not fail on a missing parent.
		SU.mkdirs();
		File refuse = new File(SU, "refuse");
		if (granted)
			refuse.delete();
		else
			refuse.createNewFile();
	}

	@After
	public void tearDown() throws Exception {
		root(true);
		// A static field set by the auto-clean test; left nonzero it would change the threshold
		// math of later tests.
		Utils.TotalMemory = 0;
	}

	@Test
	public void switchesShowTheStoredStateAndApplyOnlyOnChange() {
		// Stored before open(), so the switches must take their initial state from these values.
		prefs.edit().putBoolean("bCpuWindow", true).putBoolean("bMissedCallReminder", false)
				.putBoolean("bMissedCallAttr", false).commit();
		open();
		assertTrue(sw(R.id.swCpuWindow).isChecked());
		assertFalse(sw(R.id.swMissedCallReminder).isChecked());
		// These three keys have no stored value, so checked means the default is on and unchecked
		// means it is off.
		assertTrue(sw(R.id.swMessageReminder).isChecked());
		assertTrue(sw(R.id.swCleanCache).isChecked());
		assertFalse(sw(R.id.swAutoClean).isChecked());
		// showing the stored state runs no side effect
		assertNull(started());
		// The receiver is still at its default enabled setting, so loading the stored false did
		// not disable it.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, CallReceiver.class)));
		// setting a switch to the state it has runs nothing either
		sw(R.id.swCpuWindow).setChecked(true);
		assertNull(started());
		assertNull(stopped());
	}

	@Test
	public void serviceSwitchesStartAndStopTheirServices() {
		open();
		// Each row holds a switch id, its preference key and the service that switch starts and
		// stops.
		Object[][] cases = { { R.id.swCpuWindow, "bCpuWindow", CpuWindowService.class },
				{ R.id.swSignalGuard, "bSignalGuard", SignalGuardService.class },
				{ R.id.swTrafficWindow, "bTrafficWindow", FloatingWindowService.class },
				{ R.id.swCallInfoWindow, "bCallInfoWindow", CallInfoService.class } };
		for (Object[] c : cases) {
			String name = ((Class<?>) c[2]).getName();
			tap((Integer) c[0]);
			assertEquals(name, started());
			// Each default is the opposite of the expected value, so a key that was never written
			// fails the check.
			assertTrue(prefs.getBoolean((String) c[1], false));
			tap((Integer) c[0]);
			assertEquals(name, stopped());
			assertFalse(prefs.getBoolean((String) c[1], true));
		}
	}

	private static ShadowAlarmManager.ScheduledAlarm recordAlarm(ShadowAlarmManager alarms) {
		// Alarms set with a listener have no PendingIntent, hence the null check; a match is an
		// alarm whose saved intent targets TrafficAlarmReceiver.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.operation != null && TrafficAlarmReceiver.class.getName()
					.equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		// Null when no record alarm is scheduled, which is how the cancel is checked.
		return null;
	}

	@Test
	public void trafficGraphSwitchSetsAndCancelsTheRecordAlarm() {
		open();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		tap(R.id.swTrafficGraph);
		ShadowAlarmManager.ScheduledAlarm a = recordAlarm(alarms);
		assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
		// The first recording is due now or already past, not deferred.
		assertTrue(a.getTriggerAtMs() <= System.currentTimeMillis());
		assertTrue(prefs.getBoolean("bTrafficRecord", false));
		tap(R.id.swTrafficGraph);
		assertNull(recordAlarm(alarms));
		assertFalse(prefs.getBoolean("bTrafficRecord", true));
	}

	@Test
	public void autoCleanStoresThePercentAsMegabytesAndRejectsOutOfRange() {
		Utils.TotalMemory = 2000000; // kB
		// The static must be set before open() so the dialog's conversion uses 2,000,000 kB.
		open();
		tap(R.id.swAutoClean);
		// the label, shared with the old settings screen, names no range and is light on the dark dialog
		TextView label = (TextView) ((ViewGroup) dialog().findViewById(R.id.percent_value).getParent())
				.getChildAt(0);
		// The label has no id of its own; it is read as the first child of the percent field's
		// parent.
		assertEquals("剩余内存低于总内存的百分比", label.getText().toString());
		assertEquals(Color.WHITE, label.getCurrentTextColor());
		((EditText) dialog().findViewById(R.id.percent_value)).setText("30");
		press(AlertDialog.BUTTON_POSITIVE);
		// 2,000,000 kB * 30 / 102400 = 585.9 -> 585 MB
		assertEquals(585, prefs.getInt("threshold_value", 0));
		assertTrue(prefs.getBoolean("bAutoClean", false));
		assertEquals(AutoCleanService.class.getName(), started());

		tap(R.id.swAutoClean);
		assertEquals(AutoCleanService.class.getName(), stopped());
		assertFalse(prefs.getBoolean("bAutoClean", true));

		tap(R.id.swAutoClean);
		((EditText) dialog().findViewById(R.id.percent_value)).setText("61");
		// 61 is one above the accepted 1 to 60 range.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("请输入1~60之间的数值！", ShadowToast.getTextOfLatestToast());
		// A rejected value flips the switch back off and starts no service.
		assertFalse(sw(R.id.swAutoClean).isChecked());
		assertNull(started());

		tap(R.id.swAutoClean);
		// Cancelling the dialog also leaves the switch off and stores no true flag.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(sw(R.id.swAutoClean).isChecked());
		assertFalse(prefs.getBoolean("bAutoClean", true));
	}

	@Test
	public void shortcutSwitchSavesTheChosenItemsAndStartsTheBall() {
		open();
		tap(R.id.swShortcut);
		// The list offered for the shortcut ball has eleven entries.
		assertEquals(11, dialog().getListView().getAdapter().getCount());
		// Clicking item 1 unticks it and stores checkedItems1 as false at once, before the dialog
		// is confirmed.
		shadowOf(dialog()).clickOnItem(1);
		assertFalse(prefs.getBoolean("checkedItems1", true));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ShortcutWindowService.class.getName(), started());
		assertTrue(prefs.getBoolean("bShortcutWindow", false));
		tap(R.id.swShortcut);
		assertEquals(ShortcutWindowService.class.getName(), stopped());
		assertFalse(prefs.getBoolean("bShortcutWindow", true));
	}

	@Test
	public void rootSwitchesStoreTheirFlagAndFirewallOffPurgesRules() throws Exception {
		// Root is granted, so these switches get past the root check.
		root(true);
		open();
		// These three switches are only checked for storing their flag; no other effect is tested.
		for (int id : new int[] { R.id.swAutoStartManager, R.id.swCleanService, R.id.swAutoTimeSync })
			tap(id);
		assertTrue(prefs.getBoolean("bAutoStartManager", false));
		assertTrue(prefs.getBoolean("bCleanService", false));
		assertTrue(prefs.getBoolean("bAutoTimeSync", false));

		tap(R.id.swAppFirewall);
		assertTrue(prefs.getBoolean("bAppFirewall", false));
		assertEquals("请在 流量监控及防火墙 中设置APP是否联网！", ShadowToast.getTextOfLatestToast());
		File log = new File(SU, "scripts.log");
		// Deleted before switching off, so any iptables text read later comes from the purge
		// alone.
		log.delete();
		tap(R.id.swAppFirewall);
		// The flag is stored false on the tap itself, before the purge dialog is confirmed.
		assertFalse(prefs.getBoolean("bAppFirewall", true));
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming must leave an iptables command in scripts.log in the su directory.
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("iptables"));
	}

	@Test
	public void guardedSwitchesRefuseWithTheirToast() throws Exception {
		root(false);
		open();
		for (int id : new int[] { R.id.swAutoStartManager, R.id.swCleanService, R.id.swAppFirewall,
				R.id.swAutoTimeSync }) {
			// Reset on each pass so the toast checked belongs to this switch's tap.
			ShadowToast.reset();
			tap(id);
			assertFalse(sw(id).isChecked());
			assertEquals(NO_ROOT, ShadowToast.getTextOfLatestToast());
		}
		// A refused switch writes nothing at all, not even false.
		assertFalse(prefs.contains("bAutoStartManager") || prefs.contains("bCleanService")
				|| prefs.contains("bAppFirewall") || prefs.contains("bAutoTimeSync"));

		// Each pair is a switch and the toast it shows when its own condition, which is not root,
		// is unmet in a fresh setup.
		Object[][] cases = { { R.id.swBatteryAlert, "请先开启桌面电池小工具，谢谢！" },
				{ R.id.swAppLock, "暂不支持安卓5.0以上版本，敬请谅解，谢谢！" },
				{ R.id.swWechatGuard, "请先开启流量悬浮窗，谢谢！" } };
		for (Object[] c : cases) {
			tap((Integer) c[0]);
			assertFalse(sw((Integer) c[0]).isChecked());
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused switches started a service.
		assertNull(started());

		// caller location needs the missed-call reminder
		tap(R.id.swMissedCallReminder);
		// The reminder defaults to on, so the tap above turned it off and this tap on caller
		// location is refused.
		tap(R.id.swMissedCallAttr);
		assertFalse(sw(R.id.swMissedCallAttr).isChecked());
		assertEquals("请先开启未接来电提醒，谢谢！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void batteryAlertIsAllowedWhenTheBatteryWidgetRuns() {
		// This stored flag is what satisfies the battery alert's condition.
		prefs.edit().putBoolean("BatteryWidgetService", true).commit();
		open();
		tap(R.id.swBatteryAlert);
		assertTrue(sw(R.id.swBatteryAlert).isChecked());
		assertTrue(prefs.getBoolean("bBatteryAlert", false));
	}

	@Test
	public void wechatGuardNeedsWeChatAndGoesOffWithTheTrafficWindow() {
		open();
		// The traffic window is turned on first so the guard gets past that check and reaches the
		// installed-package check.
		tap(R.id.swTrafficWindow);
		tap(R.id.swWechatGuard);
		assertEquals("请先安装微信软件，谢谢！", ShadowToast.getTextOfLatestToast());
		assertFalse(sw(R.id.swWechatGuard).isChecked());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.applicationInfo = new android.content.pm.ApplicationInfo();
		wechat.applicationInfo.packageName = "com.tencent.mm";
		// Registers a package under the name the guard looks for, so the next tap succeeds.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		tap(R.id.swWechatGuard);
		assertTrue(prefs.getBoolean("bWeChat", false));

		tap(R.id.swTrafficWindow);
		// Turning the traffic window off also unchecks this guard and stores its flag false.
		assertFalse(sw(R.id.swWechatGuard).isChecked());
		assertFalse(prefs.getBoolean("bWeChat", true));
	}

	@Test
	public void missedCallAndSmsSwitchesDisableAndEnableTheirReceivers() {
		open();
		PackageManager pm = app.getPackageManager();
		ComponentName call = new ComponentName(app, CallReceiver.class);
		ComponentName sms = new ComponentName(app, SmsReceiver.class);

		tap(R.id.swMissedCallReminder);
		// The reminder starts on, so this first tap turns it off, disables CallReceiver and forces
		// caller location off too.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(call));
		assertFalse(sw(R.id.swMissedCallAttr).isChecked());
		assertFalse(prefs.getBoolean("bMissedCallReminder", true));
		assertFalse(prefs.getBoolean("bMissedCallAttr", true));
		tap(R.id.swMissedCallReminder);
		// Turning it back on returns the receiver to its default state rather than explicitly
		// enabled, and checks caller location again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(call));
		assertTrue(sw(R.id.swMissedCallAttr).isChecked());

		tap(R.id.swMessageReminder);
		// The SMS switch does the same for SmsReceiver under the bSMSReminder key.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(sms));
		assertFalse(prefs.getBoolean("bSMSReminder", true));
		tap(R.id.swMessageReminder);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(sms));
	}

	@Test
	public void screenLockAsksForDeviceAdminAndTheBallThenLocks() {
		open();
		ComponentName admin = new ComponentName(app, DeviceAdminSample.class);
		tap(R.id.swScreenLock);
		// The tap only asks for device-admin rights; the flag stays false until a result arrives.
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, req.intent.getAction());
		assertEquals(admin, req.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertFalse(prefs.getBoolean("bScreenLock", false));

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin is marked active before RESULT_OK is delivered, so the result handler sees the
		// grant and stores the flag.
		shadowOf(dpm).setActiveAdmin(admin);
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean("bScreenLock", false));
		assertTrue(sw(R.id.swScreenLock).isChecked());

		// the shortcut ball's lock button now locks the screen
		ShortcutWindowService ball = Robolectric.buildService(ShortcutWindowService.class).create().get();
		overlay(Button.class).performClick();
		overlay(LinearLayout.class).findViewById(R.id.btnLock).performClick();
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		ball.onDestroy();

		tap(R.id.swScreenLock);
		// Turning the switch off removes the device admin as well as clearing the flag.
		assertFalse(dpm.isAdminActive(admin));
		assertFalse(prefs.getBoolean("bScreenLock", true));
	}

	@Test
	public void screenLockRefusedLeavesTheSwitchOff() {
		open();
		tap(R.id.swScreenLock);
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		// A cancelled request leaves the switch unchecked and the flag false.
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		assertFalse(sw(R.id.swScreenLock).isChecked());
		assertFalse(prefs.getBoolean("bScreenLock", true));
	}
}
