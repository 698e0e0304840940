/*
 * Tests ApkManagerActivity, which lists .apk files found on external storage with the label,
 * version and package name read from each archive. copyApk writes one of two Base64-encoded
 * archives into a folder. open() launches the activity and waits, through waitFor from another
 * test class, until its list has an adapter. Results arrive asynchronously, so every step after a
 * click polls for its effect. The folders found are kept in the TaskManager preferences under
 * direntList and reused on the next launch.
 */
package com.zendeza.android.sdapkmanager;

import static org.junit.Assert.*;
import static com.zendeza.android.filescleaner.FilesCleanerActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ApkManagerActivityTest {

	/** Two minimal archives made with aapt from a manifest alone: "Alpha App" 1.2 and "Beta App" 2.0. */
	private static final String ALPHA = "UEsDBBQAAgAIAAAAIQBt5A6IowEAAOgDAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJWTvzIDURTGv5sVFkEYhf+jViQYRejQK5hR"
			+ "6EJEMpLYScIoFCq1WuEZ8hRqj6DMW/C7N3clNmOGu/lyz37nO+eec3Y3UKhuIBmt6CElzam/SgP2EtgBZ+AZvIIOCI2UAWvgGDyB"
			+ "F/AG3sEH6IIUuSd1p0s11VJVN2rokP8SzLDnSEXVnWdWFzB1RXhqMCdEXOv0h1pa/IMqPq3xnTuNtqhz7Bp3Y9gNFE10Vdf7hipq"
			+ "c0XaU56rxSkV1HWULeUS+pyvIQ8fcXoezyW6/FBeudMi+At0RV25ahZgbD1tlVE2yXSgW9dP6ZdO/hPTn2jo6m/Al119bbh5X3sO"
			+ "5t4pIzfHHP0WXKc1mAq7FGgLZhtrFGsTuweeMeyue5p2AjZDlby2uvg5jWv/O9M6tlVJjybk7ZOWU8asgGbamBYwsr8sXdrc0icr"
			+ "7c7lHr4zwNs16TqZZ7a9Nep36wulrPGc3afcJBRMxfkGdKue47PQtNdN9/3KeC7juXH2mR7nYi03kYi19RZ8zrjerK/XDNQ74t75"
			+ "XpzdA99/Mi7mRxL9mwQfz+sLUEsBAhcDFAACAAgAAAAhAG3kDoijAQAA6AMAABMAAAAAAAAAAAAgALaBAAAAAEFuZHJvaWRNYW5p"
			+ "ZmVzdC54bWxQSwUGAAAAAAEAAQBBAAAA1AEAAAAA";
	private static final String BETA = "UEsDBBQAAgAIAAAAIQABIMVfpAEAAOQDAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJVTu07DMBQ9bmgb6IPyGHgUxMyQQMVQ2ICd"
			+ "ASQGttIHrWhDlATUkYmZmYFv6Ecw8wlMiN+A41uHhlRIYPfE9vG51+c6qQUb7xagUMUwAyxi0lqJ+RqxR1wQj8QzMSJsBRSJTeKU"
			+ "eCCeiBfilXgjPggwdwF3aCNAiB5u4OGYzxaZ6Z0TNDCQnQU0yQzgc6dP5owR1zj/oQZW/6CKT/O+c2epbeCS8z5Xec49KgLqelL7"
			+ "NrqI2H0cwGUPeUqX6gGVIZyU3jEeXPI+T3e506bOncoLOc0n36SugStxs0JG+4nQoTJgpiPcSj2tXyr5T8zkRm3x75HviL+I3JLx"
			+ "7pAZitKXe3RYb51PfUcRecBCjesdznLY5egY6Bdcw768S12/ju8xq/YWvyWb7sZ5tnAoGuBe2fzygPWMUlUiyCoVEgr6V2GF8ung"
			+ "ky0rp3JNfpTgdStwvsyeN/ebM6Pes4GKMpweS+IFVinOl9BtGI5/CZSNrjzZR9FwRcPNcpwfcxKrublUrPZbNzljvxXjVyX8zsj3"
			+ "Po7To2XqT8fF/EyqfpXi4/v6AlBLAQIXAxQAAgAIAAAAIQABIMVfpAEAAOQDAAATAAAAAAAAAAAAIAC2gQAAAABBbmRyb2lkTWFu"
			+ "aWZlc3QueG1sUEsFBgAAAAABAAEAQQAAANUBAAAAAA==";

	/**
	 * Names starting with "alpha" get ALPHA and every other name gets BETA; the folder is created
	 * first if it is missing.
	 */
	private static File copyApk(String name, File dir) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), Base64.getDecoder().decode(name.startsWith("alpha") ? ALPHA : BETA));
		return f;
	}

	/**
	 * Builds a new activity on each call; the list's adapter is set only after its first load,
	 * hence the wait.
	 */
	private static ListView open() throws Exception {
		ApkManagerActivity a = Robolectric.setupActivity(ApkManagerActivity.class);
		final ListView lv = (ListView) a.findViewById(R.id.listbody);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		return lv;
	}

	@Test
	public void scanListsApksWithLabelAndVersionAndDeletesChecked() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File alpha = copyApk("alpha.apk", new File(ext, "Download"));
		File beta = copyApk("beta.apk", new File(ext, "apps/old"));
		// A file that is not an apk in the same folder must not appear in the list, which keeps
		// the expected count at 2.
		new File(ext, "Download/readme.txt").createNewFile();

		final ListView lv = open();
		final ApkManagerActivity act = (ApkManagerActivity) lv.getContext();
		final ApkManagerAdapter adapter = (ApkManagerAdapter) lv.getAdapter();
		act.findViewById(R.id.btnScan).performClick();
		final SharedPreferences sp = act.getSharedPreferences("TaskManager", 0);
		// Waits for both effects, because the saved folders and the list update separately.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sp.contains("direntList") && adapter.getCount() == 2;
			}
		});
		// One entry per folder holding an apk: Download and apps/old.
		assertEquals(2, sp.getStringSet("direntList", null).size());
		// Alpha is listed first and Beta second.
		ApkInfo first = adapter.getData().get(0);
		assertEquals("Alpha App", first.label);
		assertEquals("1.2", first.version);
		assertEquals("com.example.h8.alpha", first.packageName);
		assertEquals("Beta App", adapter.getData().get(1).label);

		// Lays out the list so getChildAt returns real rows.
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv.getChildAt(1);
		// Ticks the second row, which is Beta's.
		row.findViewById(R.id.list_checkbox).performClick();
		act.findViewById(R.id.btnDel).performClick();
		// Only the ticked file is removed, and the list shrinks with it.
		assertFalse(beta.exists());
		assertTrue(alpha.exists());
		assertEquals(1, adapter.getCount());

		// a second launch lists from the saved folders without a scan
		assertEquals(1, open().getAdapter().getCount());
	}

	@Test
	public void rowMenuInstallsShowsDetailsAndSends() throws Exception {
		copyApk("alpha.apk", new File(Environment.getExternalStorageDirectory(), "Download"));
		final ListView lv = open();
		ApkManagerActivity act = (ApkManagerActivity) lv.getContext();
		act.findViewById(R.id.btnScan).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 1;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv.getChildAt(0);

		// Each row click opens a menu dialog, and its items are chosen by the adapter's index
		// constants.
		row.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ApkManagerAdapter.MENU_INSTALL);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent views the file itself, with the package-archive MIME type.
		assertTrue(install.getData().getPath().endsWith("/Download/alpha.apk"));

		row.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ApkManagerAdapter.MENU_DETAIL);
		// The details dialog repeats the package name and version read from the archive.
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.contains("应用包名：com.example.h8.alpha") && details.contains("应用版本：1.2"));

		row.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ApkManagerAdapter.MENU_SEND_APP);
		// Sending goes through a chooser, and the ACTION_SEND intent is nested inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
