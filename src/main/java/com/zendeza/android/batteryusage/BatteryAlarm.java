/*
 * Alarm receiver that counts firings in "BatteryAlarmCounter". It resets the counter to 0 when it
 * fires between 00:00 and 00:14, re-arms the alarm through Utils, and restarts BatteryUsageService
 * so a new battery sample is taken.
 */
package com.zendeza.android.batteryusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.Calendar;

public class BatteryAlarm extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("", "BatteryAlarm up!");

		SharedPreferences prefs = context.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		int counter = prefs.getInt("BatteryAlarmCounter", 0);
		counter++;
		
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// At 00:10 the counter is stored as 0. At 00:20 it is stored as the previous value plus
		// one.
		if( hour==0 ){
			if( min<15 ){
				counter = 0;
			}
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("BatteryAlarmCounter", counter);
		edit.commit();
		
		Utils.setBatteryUsageAlarm(context);
		// The sampling work runs in the service's onCreate. A start alone does not rerun onCreate
		// on an instance that is still running, so the instance is stopped first.
		BatteryUsageService.stopBatteryUsageService(context);
		BatteryUsageService.startBatteryUsageService(context);
	}
	
}
