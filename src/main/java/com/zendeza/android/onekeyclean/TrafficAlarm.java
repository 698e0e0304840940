/*
 * Takes a traffic snapshot when its alarm fires and schedules the next one for 23:30. Each
 * non-system package that holds the INTERNET permission gets a record of its uid's received and
 * sent bytes. One more record, under uid 1000 and the name android, stores mobile bytes and all
 * other bytes.
 */
package com.zendeza.android.onekeyclean;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.util.Log;

import com.zendeza.android.trafficrecord.TrafficRecord;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;

import java.util.Calendar;

/**
 * 流量记录器
 *
 */
public class TrafficAlarm extends BroadcastReceiver {
	
	private static final String TAG = TrafficAlarm.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i(TAG, "TrafficAlarm Time Up!");

		// 记录每个应用程序的流量情况，以uid为区分；
		// 记录所有移动网络和WiFi的总的流量情况，这部分数据无法归属到具体应用。
		PackageManager pm = context.getPackageManager();
		TrafficRecordDAO trDAO = new TrafficRecordDAO(context);
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			// 只记录非系统应用的流量信息
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if (pm.checkPermission("android.permission.INTERNET", pi.packageName) == PackageManager.PERMISSION_GRANTED) {
					// Packages whose received-bytes count is UNSUPPORTED are skipped.
					if (TrafficStats.getUidRxBytes(pi.applicationInfo.uid) != TrafficStats.UNSUPPORTED) {
						trDAO.add(new TrafficRecord(pi.applicationInfo.uid, pi.packageName,
								System.currentTimeMillis(), TrafficStats.getUidRxBytes(pi.applicationInfo.uid),
								TrafficStats.getUidTxBytes(pi.applicationInfo.uid)));
					}
				}
			}
		}

		// 总流量 减去 移动网络流量 即为 非移动网络流量
		long mobileTraffic = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
		// All traffic minus mobile traffic; for example, 900 total bytes with 300 mobile gives
		// 600, stored as the record's second value.
		long wifiTraffic = (TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()) - mobileTraffic;
		trDAO.add(new TrafficRecord(1000, "android", System.currentTimeMillis(), mobileTraffic, wifiTraffic));

		// 每天23:30执行本Receiver
		Intent i = new Intent(context, TrafficAlarm.class);
		// FLAG_UPDATE_CURRENT with the same request code and intent reuses one PendingIntent, so
		// each set replaces the earlier alarm rather than adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 30);
		// Only hour and minute are set, so seconds keep their current value; at 23:45 today's
		// 23:30 has passed and INTERVAL_DAY moves the alarm to tomorrow, while at 22:00 it stays
		// today.
		if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, pi);
		}
	}
}
