package com.zendeza.android.QuickAlarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zendeza.android.taskmanager.R;

/**
 * Runs when the QuickAlarm alarm fires and posts a notification that opens AlarmAlertActivity.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "OnReceive!");

		//获取preference
		SharedPreferences pref = context.getSharedPreferences("QuickAlarmActivity", Context.MODE_PRIVATE);
		pref.getInt("waitingMinutes", 0);

		// Create the intent to launch the content activity.
		Intent notify = new Intent(context, AlarmAlertActivity.class);
		PendingIntent pendingNotify = PendingIntent.getActivity(context, 0, notify, 0);

		// Create a notification.
		String title = "时间到";

		// The third argument is the notification's "when" timestamp in milliseconds.
		Notification n = new Notification(R.drawable.alarm, title, System.currentTimeMillis());
		n.setLatestEventInfo(context, title, "" + pref.getInt("waitingMinutes", 0) + "分钟", pendingNotify);//This sets the expanded message, and the intent to use when you click
		Intent alarmAlert = new Intent(context, AlarmAlertActivity.class);
		alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);    //start in a new task
		// The full-screen intent brings up the alert activity directly. NEW_TASK is required
		// because it starts from a receiver context.
		n.fullScreenIntent = PendingIntent.getActivity(context, 0, alarmAlert, 0); //this shows your activity when the phone is on lock screen

		NotificationManager nm = getNotificationManager(context);
		// Fixed id 0 means each alarm replaces the previous notification.
		nm.notify(0, n);
	}

	/**
	 * Get the {@link NotificationManager} to notify our users.
	 * 
	 * @param context
	 *            A {@link Context} to get our system services from.
	 * @return A ready-to-use {@link NotificationManager}.
	 */
	private NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
