/*
 * Receives the reminder broadcast that FinancialCalcActivity schedules through AlarmManager. It
 * posts a notification whose tap opens ResultActivity, then passes the activity's "TaskManager"
 * preferences to Utils.setNextAlarm.
 */
package com.zendeza.android.financialcalc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

public class AlarmStart extends BroadcastReceiver {

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification;
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences mPref;

		Intent i = new Intent(context, ResultActivity.class);
		PendingIntent pd = PendingIntent.getActivity(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// 点击通知时打开 ResultActivity

		try {
			notification = new Notification.Builder(context)
					.setContentTitle("理财提醒").setContentText("一大波资金即刻到来，请准备好")
					.setSmallIcon(R.drawable.icon).setContentIntent(pd)
					.setDefaults(Notification.DEFAULT_ALL).getNotification();
			// A fixed id of 0 makes each alarm replace the earlier notification instead of adding
			// another.
			mNM.notify(0, notification);
		} catch (Exception e) {
		}

		// This is the same file the activity stores its reminder flag, day offset and start date
		// in.
		mPref = context.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		Utils.setNextAlarm(context, mPref);
	}

}
