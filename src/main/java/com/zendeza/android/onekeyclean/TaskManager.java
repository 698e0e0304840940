/*
 * Lists the running app processes, lets the user hide or show those in the unkill list, and can
 * restart each listed package outside it. onResume rebuilds the package info and calls refresh,
 * which hides the list, spins the loading image and starts a thread that builds a ProcessInfo,
 * fills list and adapter in getRunningProcess, then broadcasts ACTION_LOADFINISH. The receiver
 * registered in onCreate catches that broadcast and swaps the spinner for the list with the new
 * adapter. The show/hide flag is read from preferences in onCreate and written back in onDestroy.
 */
package com.zendeza.android.onekeyclean;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.DetailProcess;
import com.zendeza.android.taskmanager.PackagesInfo;
import com.zendeza.android.taskmanager.ProcessInfo;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.taskmanager.TaskListAdapters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskManager extends Activity {	
	/**
	 * Shared by the filter in onCreate and the intent sent at the end of each refresh; the two
	 * must match for the list to reappear.
	 */
	protected static final String ACTION_LOADFINISH = "com.zendeza.android.taskmanager.ACTION_LOADFINISH";
	public static final String TAG = TaskManager.class.getSimpleName();
	public static final boolean DEBUG = true;
	/**
	 * Item ids run from Menu.FIRST to Menu.FIRST + 3; onPrepareOptionsMenu adds items with these
	 * ids and onOptionsItemSelected dispatches on them, so they must stay distinct.
	 */
	public static final int MENU_HIDE_UNKILL_LIST = Menu.FIRST;
	public static final int MENU_SHOW_UNKILL_LIST = Menu.FIRST + 1;
	public static final int MENU_KILLALL = Menu.FIRST + 2;	
	public static final int MENU_PRODUCTS_EXTEND = Menu.FIRST + 3;
	private TaskListAdapters.ProcessListAdapter adapter;
	private ImageView imgLoading;
	private Animation rotateAnim;
	ActivityManager am = null;
	private ArrayList<DetailProcess> list;
	private boolean isShowUnkillList;
	private ProcessInfo pinfo = null;
	private PackagesInfo packageinfo = null;
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver loadFinish = new LoadFinishReceiver();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageinfo = new PackagesInfo(this);
		IntentFilter filter = new IntentFilter(ACTION_LOADFINISH);
		registerReceiver(loadFinish, filter);
		
		// 从SharedPreference中恢复ui状态信息
		SharedPreferences uiState = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// Defaults to true, so with no saved value the unkill-list processes are shown.
		isShowUnkillList = uiState.getBoolean("isShowUnkillList", true);
	}
	
	@Override
	protected void onDestroy() {
		// 向SharedPreference中保存ui状态信息
		SharedPreferences uiState = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putBoolean("isShowUnkillList", isShowUnkillList);
		// commit writes synchronously, before the receiver is unregistered and the activity is
		// destroyed.
		editor.commit();
		
		unregisterReceiver(loadFinish);
		super.onDestroy();
	}

	private void cleanMem() {
		if (list != null) {
			for (DetailProcess dp : list) {
				// Packages in the unkill list are skipped whether or not they are shown; every
				// other listed package is restarted, then refresh reloads the list.
				if (!Utils.unkill_list.contains(dp.getPackageName()))
					am.restartPackage(dp.getPackageName());
			}

			refresh();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every id, including ones not handled here.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_HIDE_UNKILL_LIST:
			isShowUnkillList = false;
			refresh();
			break;
		case MENU_SHOW_UNKILL_LIST:
			isShowUnkillList = true;
			refresh();
			break;
		case MENU_KILLALL:
			cleanMem();
			break;
		case MENU_PRODUCTS_EXTEND:
			startActivity(new Intent(this, ProductsExtend.class));
			break;
		}
		return true;
	}

	/**
	 * The menu is rebuilt each time it opens, so only the show/hide toggle matching the current
	 * state appears, followed by the kill-all entry.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (isShowUnkillList) {
			menu.add(Menu.NONE, MENU_HIDE_UNKILL_LIST, Menu.NONE, R.string.menu_hide_unkill);
		} else {
			menu.add(Menu.NONE, MENU_SHOW_UNKILL_LIST, Menu.NONE, R.string.menu_show_unkill);
		}
		menu.add(Menu.NONE, MENU_KILLALL, Menu.NONE, R.string.menu_killall);
		// A fourth entry, which opens ProductsExtend.
		menu.add(Menu.NONE, MENU_PRODUCTS_EXTEND, Menu.NONE, "精品推荐");
		return true;
	}

	private ListView getListView() {
		return ((ListView) this.findViewById(R.id.listbody));
	}

	public void refresh() {
		// Stays hidden until LoadFinishReceiver shows it again with the new adapter.
		getListView().setVisibility(View.GONE);
		imgLoading.startAnimation(rotateAnim);
		imgLoading.setVisibility(View.VISIBLE);

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// A fresh ProcessInfo for each refresh; getRunningProcess hands it to each
				// DetailProcess, and getProcessInfo returns it.
				pinfo = new ProcessInfo(am);
				getRunningProcess();

				Intent loadFinishIntent = new Intent(ACTION_LOADFINISH);
				// Sent after getRunningProcess has assigned list and adapter, which the receiver
				// then reads.
				sendBroadcast(loadFinishIntent);
			}
		});
		thread.start();
	}

	public ProcessInfo getProcessInfo() {
		return pinfo;
	}

	public PackagesInfo getPackageInfo() {
		return packageinfo;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, before refresh reads it in getRunningProcess.
		packageinfo = new PackagesInfo(this);
		refresh();
	}

	public void getRunningProcess() {
		// Runs on the thread started by refresh(). It fills a list of its own and then replaces
		// list and adapter rather than changing them in place, so overlapping refreshes share
		// nothing.
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		ArrayList<DetailProcess> list = new ArrayList<DetailProcess>();

		for (ActivityManager.RunningAppProcessInfo ti : runningProcesses) {
			// Processes named system and com.android.phone are always left out; names in the
			// unkill list are left out only when isShowUnkillList is false.
			if (ti.processName.equals("system") || ti.processName.equals("com.android.phone")) {
				continue;
			} else if (!isShowUnkillList && Utils.unkill_list.contains(ti.processName)) {
				continue;
			}

			// Each entry is filled from packageinfo, its own package info and pinfo before the
			// isGoodProcess check decides whether it is listed.
			DetailProcess dp = new DetailProcess(this, ti);
			dp.fetchApplicationInfo(packageinfo);
			dp.fetchPackageInfo();
			dp.fetchPsRow(pinfo);

			if (dp.isGoodProcess()) {
				list.add(dp);
			}
		}

		if (!list.isEmpty()) {
			// Ordered by DetailProcess's natural ordering.
			Collections.sort(list);
		}

		this.list = list;
		adapter = new TaskListAdapters.ProcessListAdapter(this, list);
	}

	private class LoadFinishReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			// Runs on the main thread, so it can change the views that refresh hid and animated.
			imgLoading.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			imgLoading.clearAnimation();
			getListView().setAdapter(adapter);
		}
	}
}
