/*
 * Every five minutes, after a 5 s start delay, compares available memory from Utils.getAvailMem
 * with a stored threshold and cleans running processes when memory is below it. A stored threshold
 * of 0 means the feature is off.
 */
package com.zendeza.android.onekeyclean;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class AutoCleanService extends Service {	
	/**
	 * 1*5*60*1000 = 300,000 ms, which is five minutes.
	 */
	private final int INTERVAL_MIN = 1 * 5 * 60 * 1000;
	private Timer timer = null;
	public int threshold_value = 0;
 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
 
	@Override
	public void onCreate() {
		SharedPreferences prefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// A stored value of 0 and a missing key both read as 0.
		threshold_value = prefs.getInt("threshold_value", 0);
		if(threshold_value==0)
			this.stopSelf();		
		
		timer = new Timer();
		timer.scheduleAtFixedRate(new MyTimerTask(), 5000, INTERVAL_MIN);		
	}
 
	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}		
		super.onDestroy();
	}
	
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// The check runs on the Timer thread, not the main thread.
			int rest_mem = Utils.getAvailMem(AutoCleanService.this);
			if(rest_mem<threshold_value)
				Utils.cleanMem(AutoCleanService.this, Utils.getRunningProcess(AutoCleanService.this));
		}
	}

}
