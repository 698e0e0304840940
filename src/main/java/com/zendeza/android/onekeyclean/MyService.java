/*
 * Background memory cleaner. Every ten minutes, after a first delay of 5 seconds, it reads
 * available memory. When that is below the user's threshold in MiB, it kills running app
 * processes, skipping a few fixed names and anything in Utils.unkill_list. The timer task runs on
 * the Timer's own thread and shares am, mi and list with the helpers it calls.
 */
package com.zendeza.android.onekeyclean;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.DetailProcess;
import com.zendeza.android.taskmanager.PackagesInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {

	private Timer timer;
	private final int INTERVAL_MIN = 600000;// 10 minutes
	private ActivityManager am;
	private MemoryInfo mi;
	public int threshold_value = 0;
	private PackagesInfo packageinfo;
	private ArrayList<DetailProcess> list;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		SharedPreferences settings = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		this.threshold_value = settings.getInt("threshold_value", 0);
		// A threshold of 0 turns cleaning off. stopSelf only requests the stop, so the setup below
		// still runs and onDestroy has a timer to cancel.
		if (threshold_value == 0) {
			stopSelf();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new MyTimerTask(), 5000, INTERVAL_MIN);

		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mi = new MemoryInfo();
		packageinfo = new PackagesInfo(this);

	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			am.getMemoryInfo(mi);
			// Available memory in MiB, compared with threshold_value; for example, 314572800 bytes
			// gives 300.
			int rest_mem = (int) Math.ceil(mi.availMem / 1024 / 1024);
			if (rest_mem < threshold_value) {
				getRunningProcess();
				cleanMem();
			}

		}
	}

	private void cleanMem() {
		if (list != null) {
			for (DetailProcess dp : list) {
				if(!Utils.unkill_list.contains(dp.getPackageName())) {
					am.restartPackage(dp.getPackageName());
				}
			}
		}
	}

	public void getRunningProcess() {
		List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		// The list is rebuilt on every scan, so cleanMem only acts on processes found by the
		// latest run.
		list = new ArrayList<DetailProcess>();
		for (RunningAppProcessInfo ti : runningProcesses) {
			// Skips the system and phone processes, this app's own process and one other fixed
			// package name, so none of them is ever killed.
			if (ti.processName.equals("system")
					|| ti.processName.equals("com.android.phone")
					|| ti.processName.equals(getPackageName())
					|| ti.processName.equals("com.tencent.mm")) {
				continue;
			}
			DetailProcess dp = new DetailProcess(this, ti);

			dp.fetchApplicationInfo(packageinfo);
			dp.fetchPackageInfo();
			if (dp.isGoodProcess()) {
				list.add(dp);
			}
		}
	}
}
