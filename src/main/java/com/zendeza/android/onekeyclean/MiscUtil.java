/*
 * Shared helpers for the task and software lists: a package lookup that returns null, and a popup
 * menu of operations on one package. getTaskMenuDialog receives the calling activity as an Object,
 * casts it to Context, and records whether it is a TaskManager, AllSoftActivity or
 * SoftTypeActivity. That type picks the menu array and decides how kill and the keep-alive toggle
 * update the screen. The row view passed in loses its highlight when an item is picked or back is
 * pressed.
 */
package com.zendeza.android.onekeyclean;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.softmanager.AllSoftActivity;
import com.zendeza.android.softmanager.SoftManagerActivity;
import com.zendeza.android.softmanager.SoftTypeActivity;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.taskmanager.TaskManager;

public class MiscUtil {
	public static final String TAG = MiscUtil.class.getSimpleName();
	private static final String SCHEME = "package";

	/**
	 * 调用系统InstalledAppDetails界面所需的Extra名称(用于Android 2.1及之前版本)
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

	/**
	 * 调用系统InstalledAppDetails界面所需的Extra名称(用于Android 2.2)
	 */
	private static final String APP_PKG_NAME_22 = "pkg";

	/**
	 * InstalledAppDetails所在包名
	 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";

	/**
	 * InstalledAppDetails类名
	 */
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	/**
	 * These are item positions in the menu arrays, matched against the dialog's which index.
	 * MENU_CANCEL has no case, so choosing it only clears the highlight.
	 */
	public static final int MENU_CANCEL = 0;
	public static final int MENU_SWITCH = 1;
	public static final int MENU_KILL = 2;
	public static final int MENU_DETAIL = 3;
	public static final int MENU_UNINSTALL = 4;
	public static final int MENU_ADD_REM_ITEM = 5;

	/**
	 * Returns null instead of throwing when the package is not installed. GET_ACTIVITIES also
	 * fills in the package's activities.
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String name) {
		PackageInfo ret = null;
		try {
			ret = pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			ret = null;
		}
		return ret;
	}

	public static void getTaskMenuDialog(Object obj, final String package_name,
			final Intent package_intent, final View view, final TextView tv) {
		// obj must be a Context, or this cast throws ClassCastException before any dialog is
		// built.
		final Context ctx = (Context) obj;
		TaskManager taskManagerTmp = null;
		AllSoftActivity allSoftTmp = null;
		SoftTypeActivity softTypeTmp = null;
		if (obj instanceof TaskManager) {
			taskManagerTmp = (TaskManager)obj;
		}
		if (obj instanceof AllSoftActivity) {
			allSoftTmp = (AllSoftActivity)obj;
		}
		if (obj instanceof SoftTypeActivity) {
			softTypeTmp = (SoftTypeActivity)obj;
		}
		// The values are copied into finals so the anonymous listeners can capture them. Each
		// stays null unless obj is of that type.
		final TaskManager taskManager = taskManagerTmp;
		final AllSoftActivity allSoft = allSoftTmp;
		final SoftTypeActivity softType = softTypeTmp;

		Dialog dg = new AlertDialog.Builder(ctx)
				.setTitle(R.string.operation)
				.setItems(
						taskManager != null ? R.array.menu_task_operation : R.array.menu_task_operation2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								view.setBackgroundColor(Color.TRANSPARENT);
								switch (which) {
								case MENU_SWITCH:
									// Switching to this app itself does nothing. A null launch
									// intent shows a failure toast, and a failed start shows the
									// exception message.
									if (!package_name.equals(ctx
											.getPackageName())) {
										if (package_intent == null) {
											Toast toast = Toast.makeText(ctx,
													R.string.message_switch_fail, Toast.LENGTH_LONG);
											toast.show();
										} else {
											try {
												ctx.startActivity(package_intent);
											} catch (Exception ee) {
												Toast.makeText(ctx,
														ee.getMessage(),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}
									break;
								case MENU_KILL:
									// A TaskManager caller kills through its own ActivityManager
									// and then reloads its list, unless the target is this app.
									// Other callers fetch the service and do not refresh.
									if(taskManager != null) {
										taskManager.am.restartPackage(package_name);
										if (!package_name.equals(ctx
												.getPackageName())) {
											taskManager.refresh();
										}
									} else {
										ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
										am.restartPackage(package_name);
									}
									
									break;
								case MENU_DETAIL:
									// 实例化Intent
									Intent detailsIntent = new Intent();
									// 获取Android 当前API版本
									int apiLevel = Integer
											.valueOf(Build.VERSION.SDK);
									// API LEVEL 9及之后
									if (apiLevel >= 9) {
										detailsIntent
												.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts(SCHEME,
												package_name, null);
										detailsIntent.setData(uri);
									} else {
										// API LEVEL 9之前
										final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22
												: APP_PKG_NAME_21);
										detailsIntent.setAction(Intent.ACTION_VIEW);
										detailsIntent
												.setClassName(
														APP_DETAILS_PACKAGE_NAME,
														APP_DETAILS_CLASS_NAME);
										detailsIntent.putExtra(appPkgName,
												package_name);
									}
									ctx.startActivity(detailsIntent);
									break;
								case MENU_UNINSTALL:
									Uri uri = Uri.fromParts("package",
											package_name, null);
									Intent it = new Intent(
											Intent.ACTION_DELETE, uri);
									try {
										ctx.startActivity(it);
									} catch (Exception e) {
										Toast.makeText(ctx, e.getMessage(),
												Toast.LENGTH_LONG).show();
									}
									break;
								case MENU_ADD_REM_ITEM:
									Log.i(TAG, "Add or Removal Unkill Tag");
									// Toggles membership in the keep-alive list: a present package
									// is removed and an absent one is added. Only in a TaskManager
									// does the text turn gray to mark a protected row. MyService's
									// cleaner skips every package in this list.
									if(Utils.unkill_list.contains(package_name)) {
										if(taskManager != null) {
											tv.setTextColor(Color.BLACK);
										}
										Utils.unkill_list.remove(package_name);
									} else {
										if(taskManager != null) {
											tv.setTextColor(Color.GRAY);
										}
										Utils.unkill_list.add(package_name);
									}
									// Software screens are rebuilt through their
									// SoftManagerActivity parent so the change shows. The
									// SoftTypeActivity path first calls setStartItem(2) on that
									// parent.
									if(allSoft != null && allSoft.getParent() != null) {
										((SoftManagerActivity) allSoft.getParent()).recreate();
									} else if(softType != null && softType.getParent() != null) {
										((SoftManagerActivity) softType.getParent()).setStartItem(2);
										softType.getParent().recreate();
									}
									break;
								}
							}

						}).setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Returning false leaves the key unconsumed, so back still closes the
						// dialog after the highlight is cleared.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							view.setBackgroundColor(Color.TRANSPARENT);
						}
						return false;
					}
				}).create();

		dg.show();
	}
}
