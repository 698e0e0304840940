package com.zendeza.android.batterysaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.Calendar;

/*******
 *该类作用：接收系统开机完成的广播，恢复节电设置，启动电池监视服务及夜间定时
 *********/
public class BootBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Alarms do not survive a reboot, so the night schedule is set up again here.
	 */
	public static final String TAG = BootBroadcastReceiver.class.getSimpleName();

	/**
	 * These are filled in onReceive and read by setTimer. Calling setTimer before onReceive would
	 * parse null hours and throw NumberFormatException.
	 */
	public boolean nightSaverModeEnabled;
	public boolean nightAirplaneModeEnabled;
	public String night_val;
	public String morning_val;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Same value as Intent.ACTION_BOOT_COMPLETED.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean batteryModeEnabled = mSharedPrefs.getBoolean("BatteryMonitor", false);

			// The Utils flags are held in memory only, so they are reloaded from preferences after
			// boot; the defaults match BatterySaverActivity.initUI.
			Utils util = (Utils)context.getApplicationContext();
			util.wifiEnabled = mSharedPrefs.getBoolean("Wifi", true);
			util.bluetoothEnabled = mSharedPrefs.getBoolean("Bluetooth", true);
			util.autosyncEnabled = mSharedPrefs.getBoolean("AutoSync", true);
			nightSaverModeEnabled = mSharedPrefs.getBoolean("NightSaverMode", false);
			nightAirplaneModeEnabled = mSharedPrefs.getBoolean("NightAirplaneMode", false);

			night_val = mSharedPrefs.getString("StartTime", "21");
			morning_val = mSharedPrefs.getString("StopTime", "7");

			//启动监视电池信息的service
			if (batteryModeEnabled) {
				Intent serviceIntent = new Intent(context, BatteryService.class);
				context.startService(serviceIntent);
			}

			if (nightSaverModeEnabled || nightAirplaneModeEnabled) { //当正常夜晚节电模式打开时
				setTimer(context);
			}

		}
	}

	/**
	 * Must stay in step with BatterySaverActivity.setTimer: same receiver classes, request code 0
	 * and extra keys, so that activity's cancelTimer also cancels these alarms.
	 */
	public void setTimer(Context context)
	{
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(System.currentTimeMillis());
		startCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(night_val));
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);

		Calendar stopCalendar = Calendar.getInstance();
		stopCalendar.setTimeInMillis(System.currentTimeMillis());
		stopCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(morning_val));
		stopCalendar.set(Calendar.MINUTE, 0);
		stopCalendar.set(Calendar.SECOND, 0);
		stopCalendar.set(Calendar.MILLISECOND, 0);
		Intent intent = new Intent(context, AlarmStart.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("NightSaverMode", nightSaverModeEnabled);
		bundle.putBoolean("NightAirplaneMode", nightAirplaneModeEnabled);
		intent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//通过intent来激发广播
		Intent stopIntent = new Intent(context, AlarmStop.class);
		stopIntent.putExtras(bundle);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, getAlarmTime(startCalendar.getTimeInMillis()), pendingIntent);
		am.set(AlarmManager.RTC, getAlarmTime(stopCalendar.getTimeInMillis()), stopPendingIntent);
		am.setRepeating(AlarmManager.RTC, getAlarmTime(startCalendar.getTimeInMillis()), AlarmManager.INTERVAL_DAY, pendingIntent);
		am.setRepeating(AlarmManager.RTC, getAlarmTime(stopCalendar.getTimeInMillis()), AlarmManager.INTERVAL_DAY, stopPendingIntent);
	}

	//设定时间已过时顺延到第二天
	public long getAlarmTime(long timeInMillis)
	{
		if (System.currentTimeMillis() > timeInMillis) {
			// Same rule as in BatterySaverActivity: a past time moves forward by 86,400,000 ms,
			// one day.
			timeInMillis += 1000 * 60 * 60 * 24;
		}
		return timeInMillis;
	}

}
