/*
 * Builds the action menu for one app in a task list and carries out the chosen action. The actions
 * are switching to the app, killing it, opening its settings page, uninstalling it, toggling list
 * membership, or copying its APK with root and sharing it. Behaviour depends on whether the caller
 * is a TaskManager, whose ActivityManager and refresh are then used. The shared Utils lists are
 * changed in place. shareFile serves the APK export path.
 */
package com.zendeza.android.onekeyclean.tools;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.quickpicnote.FileOperations;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.taskmanager.TaskManager;

import java.io.File;
import java.io.IOException;

public class MiscUtil {
	public static final String TAG = MiscUtil.class.getSimpleName();
	private static final String SCHEME = "package";	
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	
	/**
	 * getTaskMenuDialog matches these values against the clicked positions, so they must stay
	 * aligned with the order of the menu item arrays.
	 */
	public static final int MENU_CANCEL = 0;
	public static final int MENU_SWITCH = 1;
	public static final int MENU_KILL = 2;
	public static final int MENU_DETAIL = 3;
	public static final int MENU_UNINSTALL = 4;
	public static final int MENU_ADD_REM_ITEM = 5;
	public static final int MENU_SEND_APP = 6;
	public static final int MENU_APP_LOCK= 7;
	public static final int MENU_AUTO_START_FORBID = 8;
	
	/**
	 * Extra keys that carry the package name when the settings details screen is opened directly
	 * below API level 9; level 8 uses "pkg".
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

	private static final String APP_PKG_NAME_22 = "pkg";

	/**
	 * Returns null on any lookup failure, including an unknown package, so callers must check.
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName) {
		PackageInfo ret = null;
		try {
			ret = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			// Returns null when the package cannot be looked up
		}
		return ret;
	}

	/**
	 * obj must be a Context. When it is a TaskManager the full menu is shown and the list
	 * refreshes after a kill. Otherwise menuKind 0 picks menu_task_operation2 and any other value
	 * picks menu_task_operation3. view must hold list_name and tvSystemApp.
	 */
	public static void getTaskMenuDialog(Object obj, final String package_name,
			final Intent package_intent, final View view,final int menuKind) {
			// The cast comes first, so a non-Context obj throws ClassCastException before any
			// dialog is built.
			final Context ctx = (Context) obj;
			final TextView tv = (TextView) view.findViewById(R.id.list_name);
			final TextView secondTV = (TextView) view.findViewById(R.id.tvSystemApp);
			TaskManager tm_t = null;			
			if(obj instanceof TaskManager){
				tm_t = (TaskManager)obj;
			}
			// Copied into a final local so the click listener can test it; null means a plain
			// Context caller.
			final TaskManager tm = tm_t;
			// A TaskManager always gets menu_task_operation. Other callers get
			// menu_task_operation2 for menuKind 0 and menu_task_operation3 otherwise.
			Dialog dg = new AlertDialog.Builder(ctx).setTitle(R.string.operation)
					.setItems(tm!=null? R.array.menu_task_operation : (menuKind==0? R.array.menu_task_operation2 : R.array.menu_task_operation3),
							new DialogInterface.OnClickListener() {
								@SuppressLint("InlinedApi")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears the row highlight on every choice, including position
									// 0 (MENU_CANCEL), which has no case below.
									view.setBackgroundColor(Color.TRANSPARENT);
									switch (which) {
									case MENU_SWITCH:// 切换项
										// A request to switch to this app's own package does
										// nothing.
										if (!package_name.equals(ctx.getPackageName())) {
											if (package_intent == null) {
												Toast.makeText(ctx,R.string.message_switch_fail, Toast.LENGTH_LONG).show();
												break;
											}
											try {
												ctx.startActivity(package_intent);
											} catch (Exception ee) {
												Toast.makeText(ctx,ee.getMessage(),Toast.LENGTH_LONG).show();
											}
										}
										break;
									case MENU_KILL:// 结束项
										// With a TaskManager the list is refreshed so the killed
										// app drops out, except when the target is this app
										// itself.
										if(tm!=null){
											tm.am.killBackgroundProcesses(package_name);
											if (!package_name.equals(ctx.getPackageName())) {
												tm.refresh();
											}
										}else{
											ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
											am.killBackgroundProcesses(package_name);
										}
										break;
									case MENU_DETAIL://显示项信息
											Intent detailsIntent = new Intent();
											// From API 9 up, the public details-settings action is
											// used with a package: URI. Older levels launch the
											// settings class directly and pass the package name as
											// an extra.
											final int apiLevel = Integer.valueOf(Build.VERSION.SDK);
											if ((apiLevel) >= 9) {
												detailsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
												Uri uri = Uri.fromParts("package", package_name, null);
												detailsIntent.setData(uri);
											}else{
												String APP_PKG_NAME = (apiLevel == 8)? APP_PKG_NAME_22 : APP_PKG_NAME_21;
												detailsIntent.setAction(Intent.ACTION_VIEW);
												detailsIntent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
												detailsIntent.putExtra(APP_PKG_NAME, package_name);
											}
											try {
												ctx.startActivity(detailsIntent);
											} catch (ActivityNotFoundException e) {
												Toast.makeText(ctx, "系统找不到该APP详细信息，抱歉！",Toast.LENGTH_SHORT).show();
											}				
										break;
									case MENU_UNINSTALL://卸载项
										// The DELETE action with a package: URI asks the system to
										// uninstall that package; a failure is shown as a toast.
										Uri uri = Uri.fromParts("package", package_name, null);
										Intent it = new Intent(
												"android.intent.action.DELETE", uri);
										try {
											ctx.startActivity(it);
										} catch (Exception e) {
											Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show();
										}
										break;
									case MENU_ADD_REM_ITEM:
										Log.i(TAG, "Add or Removal Unkill Tag");
										// Toggles membership in unkill_list. The row's text colour
										// changes only for TaskManager rows, where gray marks a
										// listed app.
										if (Utils.unkill_list.contains(package_name)) {
											if(tm!=null)
												tv.setTextColor(Color.BLACK);
											Utils.unkill_list.remove(package_name);
										} else {
											if(tm!=null)
												tv.setTextColor(Color.GRAY);											
											Utils.unkill_list.add(package_name);
										}
										break;
									case MENU_SEND_APP:
										try {
											// Root is required because the APK is copied out of
											// /data/app.
											if(Api.hasRootAccess(ctx, false)){											
												String fileURL = Environment.getExternalStorageDirectory() + "/.ApkFiles/";
												File file = new File(fileURL);
												// The export directory is deleted and recreated, so
												// only the newly copied APK is left in it.
												if(file.exists())
													FileOperations.deleteDirectory(fileURL);	
												file.mkdir();
												String origString = package_name+"*.apk";
												String origString2 = package_name+"*/base.apk";
												String targetString = fileURL + package_name +".apk";
												Api.runScriptAsRoot(ctx, "cp /data/app/"+origString+" " + targetString, new StringBuilder());
												Api.runScriptAsRoot(ctx, "cp /data/app/"+origString2+" " + targetString, new StringBuilder());
												shareFile(ctx, "发送到", "来自"+ctx.getResources().getString(R.string.app_name)+"文件分享","", targetString);												
											}else
												Toast.makeText(ctx, "请先将手机ROOT，谢谢！", Toast.LENGTH_SHORT).show();												
										} catch (IOException e) {
											e.printStackTrace();
										}
										break;
									case MENU_APP_LOCK:
										// Only adds; choosing this again does not remove the
										// package.
										Utils.app_lock_list.add(package_name);
										Toast.makeText(ctx, "应用成功加入隐私保护列表！", Toast.LENGTH_SHORT).show();
										break;
									case MENU_AUTO_START_FORBID:
										// Toggles the package in noautostart_list and shows or
										// hides the secondary label to match.
										if(Utils.noautostart_list.contains(package_name)){
											Utils.noautostart_list.remove(package_name);
											secondTV.setVisibility(View.GONE);
										}else{
											Utils.noautostart_list.add(package_name);
											secondTV.setVisibility(View.VISIBLE);
											secondTV.setText("开机禁自启动");
										}										
										break;
									}
								}
							})
					.setOnKeyListener(new Dialog.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// Back also clears the highlight. Returning false lets the dialog
							// handle the key itself and close.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								view.setBackgroundColor(Color.TRANSPARENT);
							}
							return false;
						}

					}).create();
			dg.show();
	}	
	
	/**
	 * Does nothing for a null path. A path that is not an existing file shows a toast instead of
	 * sharing.
	 */
	public static void shareFile(Context ctx, String activityTitle, String msgTitle,
			String msgText, String filePath) {		
		if (filePath != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			File f = new File(filePath);
			if(f != null && f.exists() && f.isFile()){
				Uri u = Uri.fromFile(f);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_STREAM, u);
				intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
				intent.putExtra(Intent.EXTRA_TEXT, msgText);
				// FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-Activity context.
				ctx.startActivity(Intent.createChooser(intent, activityTitle).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK));
			}else
				Toast.makeText(ctx, "/data/app找不到指定APP，该应用可能是系统APP！", Toast.LENGTH_SHORT).show();
		}
	}
}
