/*
 * Checks every half second which package owns the top task. If that package is in
 * Utils.app_lock_list, it starts LockPatternActivity in check mode. lastTask and the "AppOpen"
 * flag in LockPatternActivity's preferences together decide whether to stay quiet: once a package
 * has had the lock screen and AppOpen is true, later checks of it do nothing. Moving to another
 * package clears both. The service's own package is skipped, so the lock screen itself never
 * starts another one.
 */
package com.zendeza.android.applock;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zendeza.android.onekeyclean.tools.PrefsStringSetHandler;
import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用锁服务，监测是否处于隐私锁列表中的APP
 */
public class AppLockService extends Service {
	private ActivityManager mActivityManager;
	private String lastTask = "";// 上一个TopTask
	private String selfTask;// 防自身关闭重复弹锁屏框
	private Timer timer;
	private SharedPreferences mPrefs;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = getSharedPreferences(LockPatternActivity.class.getName(),
				Context.MODE_PRIVATE);
		// The list is loaded from the "TaskManager" preferences only when the shared in-memory set
		// is empty, so a list already filled elsewhere is kept.
		if (Utils.app_lock_list.size() == 0){
			Utils.app_lock_list = PrefsStringSetHandler.getStringSet(
					getSharedPreferences("TaskManager", Context.MODE_PRIVATE), new HashSet<String>(), "app_lock_list");
		}
		selfTask = getPackageName();
		timer = new Timer();
		timer.scheduleAtFixedRate(new MyTimerTask(), 500, 500);
	}

	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			String packageName = getCurrentTopTask();
			// Returning early on the own package leaves lastTask and AppOpen alone while the lock
			// screen is in front.
			if(packageName == null || packageName.equals(selfTask)) return;

			// If AppOpen is still false for the same package, control falls through and the lock
			// screen is started again on this check.
			if(lastTask.equals(packageName)){
				//已解锁则不再弹出
				if(mPrefs.getBoolean("AppOpen", false))
					return;
			} else {
				lastTask = "";
				if(mPrefs.getBoolean("AppOpen", false)){
					//切换到其他应用后重置解锁状态
					mPrefs.edit().putBoolean("AppOpen", false).commit();
				}
			}

			if (Utils.app_lock_list.contains(packageName)) {
				Intent intent = new Intent(AppLockService.this,
						LockPatternActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bCreateMode", false);
				startActivity(intent);
				lastTask = packageName;
			}
		}
	}

	public String getCurrentTopTask() {
		if (mActivityManager == null)
			mActivityManager = (ActivityManager) getSystemService("activity");

		// Asks for at most one task, the one in front. An empty result leaves packName null, and
		// the timer task returns early on it.
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		String packName = null;
		if (rti.size() > 0)
			packName = rti.get(0).topActivity.getPackageName();
		return packName;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}
	
	public static void startAppLockService(Context context){
		 context.startService(new Intent(context, AppLockService.class));
	}
	public static void stopAppLockService(Context context){
		 context.stopService(new Intent(context, AppLockService.class));
	}
}
