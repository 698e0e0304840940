/*
 * Checks the running process list and the operation menu opened from each row. setUp resets the
 * static lists and the su stub, which outlive each test, then installs two user apps and one
 * system app with running services. The list loads on a worker thread and reaches the view through
 * a main-thread handler, which awaitRows polls for. Rows add up memory per package and grey out
 * apps on the never-kill list, and a top-right popup can hide those apps, a choice that persists
 * to the next start.
 */
package com.zendeza.android.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.Device;
import com.zendeza.android.onekeyclean.RecordingActivityManager;
import com.zendeza.android.onekeyclean.SuStub;
import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The process manager and its per-app operation menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingActivityManager.class)
public class TaskManagerTest {
	private ActivityController<TaskManager> controller;
	private TaskManager tm;

	@Before
	public void setUp() {
		SuStub.reset();
		RecordingActivityManager.killed.clear();
		Utils.unkill_list.clear();
		Utils.app_lock_list.clear();
		Utils.noautostart_list.clear();
		Device.install("com.user.a", "Alpha", false);
		Device.install("com.user.keep", "Keep", false);
		Device.install("com.sys.s", "Sys", true);
		// Service memory per package: com.user.a has 20 and 5, com.user.keep has 30, and the
		// system app has 40. Only the two user apps become rows.
		Device.services("com.user.a", 20, "com.user.a", 5, "com.user.keep", 30, "com.sys.s", 40);
		// Keep starts on the never-kill list, so its row is grey and the popup can hide it.
		Utils.unkill_list.add("com.user.keep");
	}

	private ListView list() {
		return (ListView) tm.findViewById(R.id.listbody);
	}

	/** Waits for the worker thread and the handler until the list shows count rows. */
	private ListAdapter awaitRows(int count) throws InterruptedException {
		// Polls for up to 10 s. Each round idles the main looper so the handler's posted update
		// runs, then sleeps 20 ms to let the worker progress. The wait ends when a visible list
		// shows the wanted count.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			ListAdapter a = list().getAdapter();
			if (a != null && a.getCount() == count && list().getVisibility() == View.VISIBLE) return a;
			Thread.sleep(20);
		}
		throw new AssertionError("list did not show " + count + " rows");
	}

	private View row(int pos) {
		// Builds a fresh row view from the adapter instead of reading the on-screen child.
		return list().getAdapter().getView(pos, null, list());
	}

	private void start() {
		controller = Robolectric.buildActivity(TaskManager.class).setup();
		tm = controller.get();
	}

	@Test
	public void listsRunningAppsAndPopupHidesNeverKillApps() throws Exception {
		start();
		awaitRows(2);
		View a = row(0);
		TextView name = (TextView) a.findViewById(R.id.list_name);
		assertEquals("Alpha", name.getText().toString());
		assertEquals(Color.BLACK, name.getCurrentTextColor());
		assertNotNull(((android.widget.ImageView) a.findViewById(R.id.list_icon)).getDrawable());
		// two services of one package add up: 20 MB + 5 MB
		assertEquals("25.0M", ((TextView) a.findViewById(R.id.list_size)).getText().toString());
		TextView keep = (TextView) row(1).findViewById(R.id.list_name);
		assertEquals("Keep", keep.getText().toString());
		assertEquals(Color.GRAY, keep.getCurrentTextColor());

		tm.findViewById(R.id.right_top_imagebutton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView item = (TextView) popup.getContentView().findViewById(R.id.tvMenu1);
		assertEquals(tm.getString(R.string.menu_hide_unkill), item.getText().toString());
		// Hiding the never-kill apps reloads the list with Alpha alone.
		popup.getContentView().findViewById(R.id.llMenu1).performClick();
		awaitRows(1);
		controller.pause().stop().destroy();
		assertFalse(tm.getSharedPreferences("TaskManager", Context.MODE_PRIVATE)
				.getBoolean("isShowUnkillList", true));

		// A new activity reads the saved choice and shows one row again.
		start();
		awaitRows(1);
	}

	private AlertDialog menu(View row) {
		// A row click opens the operation menu as an AlertDialog, and each check below opens a
		// fresh one.
		row.performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void operationMenuItems() throws Exception {
		start();
		awaitRows(2);
		View a = row(0);
		TextView name = (TextView) a.findViewById(R.id.list_name);
		TextView second = (TextView) a.findViewById(R.id.tvSystemApp);

		// Item 1 switches to the app; the installed test app has no launch intent, so only a
		// failure toast appears.
		shadowOf(menu(a)).clickOnItem(1); // no launch intent
		assertTrue(ShadowToast.showedToast(tm.getString(R.string.message_switch_fail)));

		// Item 2 kills the package through the recording shadow, after which the list reloads with
		// both rows.
		shadowOf(menu(a)).clickOnItem(2);
		assertEquals(Arrays.asList("com.user.a"), RecordingActivityManager.killed);
		awaitRows(2);

		shadowOf(menu(a)).clickOnItem(3);
		// Items 3 and 4 start the system details and uninstall screens with the package URI.
		Intent details = shadowOf(tm).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.user.a", details.getDataString());

		shadowOf(menu(a)).clickOnItem(4);
		Intent delete = shadowOf(tm).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.user.a", delete.getDataString());

		// Item 5 toggles never-kill membership and recolours the name on the same row view.
		shadowOf(menu(a)).clickOnItem(5);
		assertTrue(Utils.unkill_list.contains("com.user.a"));
		assertEquals(Color.GRAY, name.getCurrentTextColor());
		shadowOf(menu(a)).clickOnItem(5);
		assertFalse(Utils.unkill_list.contains("com.user.a"));
		assertEquals(Color.BLACK, name.getCurrentTextColor());

		// Item 6 copies the apk through root, running cp for both path patterns.
		shadowOf(menu(a)).clickOnItem(6);
		assertTrue(SuStub.log().contains("cp /data/app/com.user.a*.apk "));
		assertTrue(SuStub.log().contains("cp /data/app/com.user.a*/base.apk "));

		shadowOf(menu(a)).clickOnItem(7);
		assertTrue(Utils.app_lock_list.contains("com.user.a"));

		// Item 8 toggles no-autostart and shows or hides the row's second label to match.
		shadowOf(menu(a)).clickOnItem(8);
		assertTrue(Utils.noautostart_list.contains("com.user.a"));
		assertEquals(View.VISIBLE, second.getVisibility());
		shadowOf(menu(a)).clickOnItem(8);
		assertFalse(Utils.noautostart_list.contains("com.user.a"));
		assertEquals(View.GONE, second.getVisibility());
	}

	@Test
	public void sendApkWithoutRootOnlyAsksForRoot() throws Exception {
		// With root refused, sending an apk only shows a toast asking for root and runs no copy.
		SuStub.refuse();
		start();
		awaitRows(2);
		shadowOf(menu(row(0))).clickOnItem(6);
		assertTrue(ShadowToast.showedToast("请先将手机ROOT，谢谢！"));
		assertFalse(SuStub.log().contains("cp "));
	}
}
