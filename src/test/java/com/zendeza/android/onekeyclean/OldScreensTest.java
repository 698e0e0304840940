/*
 * Checks the SystemSettingsActivity screen, the ProductsExtend grid and the TaskManager process
 * list under Robolectric. Settings toggles are verified through the preferences they write, the
 * component and service state Robolectric records, and the dialogs and device-admin request they
 * open. A helper drives the auto-clean dialog by typing a percent and pressing OK, and the
 * process-list test reads kills from RecordingActivityManager.
 */
package com.zendeza.android.onekeyclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zendeza.android.missedcallpopup.CallReceiver;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.shortcutwindow.DeviceAdminSample;
import com.zendeza.android.shortcutwindow.ShortcutWindowService;
import com.zendeza.android.taskmanager.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The old settings screen, the products screen and the old process list. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// The threshold is a percent of this total, converted to MB.
		Utils.TotalMemory = 2048000; // kB
	}

	private AlertDialog autoCleanDialog(SystemSettingsActivity s, String percent) {
		s.findViewById(R.id.btnAutoClean).performClick();
		AlertDialog dg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dg.findViewById(R.id.percent_value)).setText(percent);
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the OK handler, such as starting the service.
		shadowOf(Looper.getMainLooper()).idle();
		return dg;
	}

	private static String lastService(Activity a) {
		// Takes the last started service; with none started, get(-1) throws.
		List<Intent> all = shadowOf(a).getAllStartedServices();
		return all.get(all.size() - 1).getComponent().getClassName();
	}

	@Test
	public void togglesDoWhatTheySay() {
		SystemSettingsActivity s = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
		PackageManager pm = s.getPackageManager();
		ComponentName call = new ComponentName(s, CallReceiver.class);
		// on a fresh install, opening the screen leaves both popups on, as the right menu shows them
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(call));
		assertTrue(prefs.getBoolean("bSMSReminder", false));
		s.findViewById(R.id.btnMissedCallReminder).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(call));
		assertFalse(prefs.getBoolean("bMissedCallReminder", true));

		s.findViewById(R.id.btnCleanCache).performClick();
		assertFalse(prefs.getBoolean("bCleanCache", true));

		autoCleanDialog(s, "10");
		assertTrue(prefs.getBoolean("bAutoClean", false));
		assertEquals(AutoCleanService.class.getName(), lastService(s));
		// A second press turns auto clean off and stops the service; the stopped-service queue is
		// drained to its last entry.
		s.findViewById(R.id.btnAutoClean).performClick();
		assertFalse(prefs.getBoolean("bAutoClean", true));
		String stopped = null;
		for (Intent i; (i = shadowOf(s).getNextStoppedService()) != null;) stopped = i.getComponent().getClassName();
		assertEquals(AutoCleanService.class.getName(), stopped);

		s.findViewById(R.id.btnShortcutWindow).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("bShortcutWindow", false));
		assertEquals(ShortcutWindowService.class.getName(), lastService(s));

		s.findViewById(R.id.btnScreenLock).performClick();
		// Screen lock first asks for device admin rights, and the option is saved only when that
		// request returns RESULT_OK.
		Intent admin = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertEquals(new ComponentName(s, DeviceAdminSample.class),
				admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		shadowOf(s).receiveResult(admin, Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean("bScreenLock", false));
	}

	@Test
	public void autoCleanThresholdIsPercentOfTotalMemoryInMb() {
		SystemSettingsActivity s = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
		autoCleanDialog(s, "60");
		// 60 is outside 1 to 50, so a toast warns and nothing is stored.
		assertTrue(ShadowToast.showedToast("请输入1~50之间的数值！"));
		assertFalse(prefs.contains("threshold_value"));
		autoCleanDialog(s, "10");
		// 2048000 kB * 10% = 200 MB
		assertEquals(2048000 * 10 / 102400, prefs.getInt("threshold_value", 0));
		assertEquals(200, prefs.getInt("threshold_value", 0));
	}

	@Test
	@Config(shadows = RecordingActivityManager.class)
	public void oldProcessListMenuKillsAllButTheNeverKillList() throws Exception {
		// Only this test installs the recording shadow, so its static kill list and the never-kill
		// list are reset here.
		RecordingActivityManager.killed.clear();
		Utils.unkill_list.clear();
		Utils.unkill_list.add("com.user.keep");
		Device.install("com.user.a", "A", false);
		Device.install("com.user.keep", "Keep", false);
		Device.processes("com.user.a", 11, "com.user.keep", 12);
		TaskManager t = Robolectric.buildActivity(TaskManager.class).setup().get();
		ListView lv = (ListView) t.findViewById(R.id.listbody);
		// The list adapter is set once the process scan finishes; until then the loop idles the
		// main looper every 20 ms, for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; lv.getAdapter() == null && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		RoboMenu menu = new RoboMenu(t);
		// The menu is filled through onPrepareOptionsMenu on a RoboMenu, then the kill-all item is
		// selected directly.
		t.onPrepareOptionsMenu(menu);
		MenuItem killAll = menu.findItem(TaskManager.MENU_KILLALL);
		assertTrue(killAll != null);
		t.onOptionsItemSelected(killAll);
		assertEquals(Arrays.asList("com.user.a"), RecordingActivityManager.killed);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void productsGridOpensStoreAddress() {
		ProductsExtend p = Robolectric.buildActivity(ProductsExtend.class).setup().get();
		GridView grid = (GridView) p.findViewById(R.id.gridview);
		assertEquals(16, grid.getAdapter().getCount());
		// a two-line title (cell 0) stays above the next row, though its row ends with a one-line title
		assertTrue(grid.getChildAt(0).getBottom() <= grid.getChildAt(4).getTop());
		// Clicking cell 11 opens its store page with ACTION_VIEW and shows a toast.
		grid.performItemClick(null, 11, 11);
		Intent view = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.anzhi.com/info_672647.html", view.getDataString());
		assertTrue(ShadowToast.showedToast("饮水思源BBS"));
	}
}
