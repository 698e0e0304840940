/*
 * Runs once the device reports boot completed. It reads the "TaskManager" preferences and,
 * according to their flags, starts services through Utils, sets the battery alarm, kills apps on
 * the no-autostart list, syncs the clock over NTP and schedules the traffic alarm. These steps run
 * in order inside one onReceive, and the traffic step is skipped by an early return when recording
 * is off.
 */
package com.zendeza.android.onekeyclean;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zendeza.android.onekeyclean.tools.PrefsStringSetHandler;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.trafficwindow.TrafficAlarmReceiver;

import java.util.Calendar;

/**
 *
 * 监测开机启动广播
 *
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = BootBroadcastReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// 判断是否开机广播
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			SharedPreferences settings = context.getSharedPreferences(
					"TaskManager", Context.MODE_PRIVATE);
			// 启动所有已开启的服务，并设置电量闹钟
			Utils.checkStartService(context, settings);
			Utils.setBatteryUsageAlarm(context);
			// 开机自启动管理：结束禁止自启动的应用
			if (settings.getBoolean("bAutoStartManager", false)) {
				PrefsStringSetHandler.getStringSet(settings, Utils.noautostart_list, "noautostart_list");
				Utils.killAutoStartApp(context);
			}
			// 自动同步时间
			if (settings.getBoolean("bAutoTimeSync", false)) {
				Utils.ntpSyncTime();
			}

			// 开机启动时，若开启了流量记录，设置在下一个23:30触发流量闹钟
			if (!settings.getBoolean("bTrafficRecord", false)) {
				return;
			}
			Intent mintent = new Intent(context, TrafficAlarmReceiver.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each set()
			// replaces any earlier TrafficAlarmReceiver alarm.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, mintent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			// Only the hour and minute are changed, so the seconds and milliseconds stay as they
			// were at boot.
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 30);
			// If 23:30 today has already passed, one day is added. A boot at 23:45 schedules 23:30
			// tomorrow, while a boot at 08:00 schedules 23:30 today.
			if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()
						+ AlarmManager.INTERVAL_DAY, pi);
			}

		}
	}
}
