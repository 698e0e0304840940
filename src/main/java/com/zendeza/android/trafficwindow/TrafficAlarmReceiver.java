/*
 * Called on each alarm broadcast, this receiver stores a timestamped snapshot of traffic counters
 * through TrafficRecordDAO, then calls Utils.setTrafficRecord. It first adds one record per
 * qualifying installed app, then adds one device-wide record.
 */
package com.zendeza.android.trafficwindow;

import java.util.List;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.util.Log;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.trafficrecord.TrafficRecord;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;

public class TrafficAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = TrafficAlarmReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "TrafficAlarm Time Up!");
		PackageManager pm = context.getPackageManager();
		TrafficRecordDAO trDAO = new TrafficRecordDAO(context);
		List<PackageInfo> packages = pm.getInstalledPackages(0); 

		for (PackageInfo pi : packages) {
			// An app is recorded only if it is not a system app, holds the INTERNET permission,
			// and has per-UID counters that the platform supports.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& pm.checkPermission(Manifest.permission.INTERNET, pi.packageName) == PackageManager.PERMISSION_GRANTED
					&& TrafficStats.getUidRxBytes(pi.applicationInfo.uid) != TrafficStats.UNSUPPORTED) {
				
				// TrafficStats per-UID values are cumulative totals, not deltas, so each record
				// holds the running total at this moment.
				trDAO.add(new TrafficRecord(pi.applicationInfo.uid, pi.packageName, System.currentTimeMillis(), 
						TrafficStats.getUidRxBytes(pi.applicationInfo.uid), TrafficStats.getUidTxBytes(pi.applicationInfo.uid)));
			}
		}

		long mobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
		// Non-mobile traffic is derived as total minus mobile: for example, a total of 1000 bytes
		// with 300 mobile gives 700.
		long wifi = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - mobile;
		
		// mobile为0时置为1，以免出现统计异常
		if (mobile == 0 ) mobile = 1;
		// The device-wide record uses UID 1000 and the name "android", and stores mobile bytes in
		// the receive slot and non-mobile bytes in the send slot.
		trDAO.add(new TrafficRecord(1000, "android", System.currentTimeMillis(), mobile, wifi));

		Utils.setTrafficRecord(context);

	}
}
