/*
 * Tests the software manager's three fragments: all apps, the never-kill list and the custom
 * query. Before each test, three packages are installed through the package manager shadow (two
 * user apps and one flagged as system), and the static `Utils.unkill_list` is reset, since it is
 * shared with the app and outlives a test. Lists are read through their adapters'
 * `MyPackageInfo.packageName`. Row views are built fresh from the adapter so that their checkboxes
 * and marks can be clicked or inspected.
 */
package com.zendeza.android.frag.softmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;


import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Software manager: all apps, the never-kill list and the custom query. */
@RunWith(RobolectricTestRunner.class)
public class SoftManagerTest {
	static final String A = "com.example.alpha", B = "com.example.beta", S = "com.example.sys";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a `PackageInfo` with the label, system flag and source path, and marks every
	 * requested permission granted. The flags array is sized to match the permission list.
	 */
	public static void install(Context ctx, String pkg, String label, boolean system, String... perms) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = (system ? "/system/app/" : "/data/app/") + pkg + ".apk";
		pi.requestedPermissions = perms;
		pi.requestedPermissionsFlags = new int[perms.length];
		Arrays.fill(pi.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		shadowOf(ctx.getPackageManager()).installPackage(pi);
	}

	@Before
	public void apps() {
		install(app, A, "Alpha", false, "android.permission.INTERNET");
		install(app, B, "Beta", false, "android.permission.RECEIVE_BOOT_COMPLETED");
		install(app, S, "Sys", true, "android.permission.INTERNET");
		// "com.example.gone" is not installed, so it exercises the never-kill page dropping names
		// with no package behind them.
		Utils.unkill_list = new HashSet<String>(Arrays.asList(B, "com.example.gone"));
	}

	private static ListView list(View page) {
		return (ListView) page.findViewById(R.id.listbody);
	}

	static List<String> packages(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((SoftListAdapter.MyPackageInfo) lv.getAdapter().getItem(i)).packageName);
		return names;
	}

	static View row(ListView lv, String pkg) {
		return lv.getAdapter().getView(packages(lv).indexOf(pkg), null, lv);
	}

	@Test
	public void allAppsUninstallCheckedOnlyAndNeverKillListRemovesCheckedOnly() {
		SoftManagerActivity act = Robolectric.buildActivity(SoftManagerActivity.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewpager);
		assertEquals(3, pager.getChildCount());
		View all = act.getSupportFragmentManager().findFragmentById(R.id.fragment1).getView();
		View unkill = act.getSupportFragmentManager().findFragmentById(R.id.fragment2).getView();
		ListView lv = list(all);
		// Only the first two entries are compared; the assertion after this one checks that the
		// system package is absent anywhere in the list.
		assertEquals(Arrays.asList(A, B), packages(lv).subList(0, 2)); // by label; system apps left out
		assertEquals(-1, packages(lv).indexOf(S));

		row(lv, B).findViewById(R.id.list_checkbox).performClick();
		all.findViewById(R.id.btnUninstallAll).performClick();
		// Exactly one delete intent follows the uninstall button, for the only checked row, B; the
		// next call finds none for A.
		Intent del = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:" + B, del.getDataString());
		assertNull(shadowOf(app).getNextStartedActivity());

		// the never-kill list drops uninstalled names and shows the rest
		assertEquals(Arrays.asList(B), packages(list(unkill)));
		// The static set itself is rewritten when the never-kill page loads, leaving only B.
		assertEquals(new HashSet<String>(Arrays.asList(B)), Utils.unkill_list);

		// tapping a row opens the operation dialog; item 5 puts the app on the never-kill list
		row(lv, A).performClick();
		AlertDialog dg = ShadowAlertDialog.getLatestAlertDialog();
		// The operation dialog offers eight items; index 5 adds the tapped app to the never-kill
		// list.
		assertEquals(8, shadowOf(dg).getItems().length);
		shadowOf(dg).clickOnItem(5);
		((TabHost) act.findViewById(android.R.id.tabhost)).setCurrentTab(1); // the never-kill tab
		assertEquals(Arrays.asList(A, B), packages(list(unkill)));

		// Checking B and pressing the kill button removes just B from both the set and the list,
		// keeping the unchecked A.
		row(list(unkill), B).findViewById(R.id.list_checkbox).performClick();
		unkill.findViewById(R.id.btnKillAll).performClick();
		assertEquals(new HashSet<String>(Arrays.asList(A)), Utils.unkill_list);
		assertEquals(Arrays.asList(A), packages(list(unkill)));
		list(unkill).performItemClick(row(list(unkill), A), 0, 0); // a never-kill row opens the dialog too
		// A different dialog instance shows that the never-kill row opened one of its own.
		assertNotSame(dg, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void customQueryShowsThePickedListAndKeepsTheChoice() {
		SoftManagerActivity act = Robolectric.buildActivity(SoftManagerActivity.class).setup().get();
		View page = act.getSupportFragmentManager().findFragmentById(R.id.fragment3).getView();
		Button btn = (Button) page.findViewById(R.id.btnList);
		assertEquals("自启动列表", btn.getText().toString());
		// The default query lists apps that request RECEIVE_BOOT_COMPLETED, so B is in and A,
		// which only asks for INTERNET, is out; this list hides the row checkbox.
		assertEquals(true, packages(list(page)).contains(B)); // boot receivers only
		assertEquals(-1, packages(list(page)).indexOf(A));
		assertEquals(View.GONE, row(list(page), B).findViewById(R.id.list_checkbox).getVisibility());

		btn.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // internet
		// Dialog item 3 is stored as SoftType 4, one above its index. The list then holds INTERNET
		// apps other than system ones: A but neither B nor S.
		assertEquals(4, app.getSharedPreferences("TaskManager", 0).getInt("SoftType", 0));
		assertEquals(true, packages(list(page)).contains(A));
		assertEquals(-1, packages(list(page)).indexOf(B));
		assertEquals(-1, packages(list(page)).indexOf(S));

		btn.performClick();
		// Item 4 adds system apps, so S appears and its row shows the "系统应用" mark.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // with system apps
		List<String> shown = packages(list(page));
		assertEquals(true, shown.containsAll(Arrays.asList(A, B, S)));
		TextView mark = (TextView) row(list(page), S).findViewById(R.id.tvSystemApp);
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals("系统应用", mark.getText().toString());

		// A newly built activity reads the stored SoftType and shows the same list, in the same
		// order.
		page = Robolectric.buildActivity(SoftManagerActivity.class).setup().get()
				.getSupportFragmentManager().findFragmentById(R.id.fragment3).getView();
		assertEquals(shown, packages(list(page)));
	}

	@Test
	public void olderAllSoftScreenStillUninstallsCheckedAppsOnly() {
		// The older screen lives in another package with its own adapter and item types, so the
		// row for B is found by a separate loop.
		com.zendeza.android.softmanager.AllSoftActivity old = Robolectric
				.buildActivity(com.zendeza.android.softmanager.AllSoftActivity.class).setup().get();
		ListView lv = (ListView) old.findViewById(R.id.listbody);
		int b = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (B.equals(((com.zendeza.android.softmanager.SoftListAdapter.MyPackageInfo) lv.getAdapter().getItem(i)).packageName))
				b = i;
		lv.getAdapter().getView(b, null, lv).findViewById(R.id.list_checkbox).performClick();
		old.findViewById(R.id.btnUninstallAll).performClick();
		assertEquals("package:" + B, shadowOf(old).getNextStartedActivity().getDataString());
		assertNull(shadowOf(old).getNextStartedActivity());
	}
}
