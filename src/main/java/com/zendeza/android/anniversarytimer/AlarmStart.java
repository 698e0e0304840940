package com.zendeza.android.anniversarytimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

/*
 * 供AlarmManager使用的广播接收器。
 * 广播接收到关键纪念日，则生成通知
*/
public class AlarmStart extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String notificationString = "";
		SharedPreferences pref = context.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		String title = pref.getString("AnniTitle", "");
		int keyDay = pref.getInt("AnniKeyDay", 0);
		int remindBefore = pref.getInt("AnniRemindBefore", 0);
		int anni_before = pref.getInt("AnniBefore", 0);
		// AnniBefore 0 means no reminder is configured, so nothing is posted. Returning here also
		// skips setting the next alarm at the end.
		if (anni_before == 0){
			return;
		}
		// 1 selects the "days since" wording and -1 the "N-day anniversary" wording. Any other
		// value leaves the text empty but still posts.
		if (anni_before == 1){
			if (remindBefore == 0){
				notificationString = new StringBuilder("今天距").append(title).append("正好有").append(keyDay).append("天！").toString();
			}else {
				notificationString = new StringBuilder("再过").append(remindBefore).append("天距离").append(title).
									 append("正好有").append(keyDay).append("天！").toString();
			}
		}else if (anni_before == -1){
			if (remindBefore == 0){
				notificationString = new StringBuilder("今天是").append(title).append(keyDay).append("天纪念日！").toString();
			}else {
				notificationString = new StringBuilder("再过").append(remindBefore).append("天就是").append(title).
									 append(keyDay).append("天纪念日！").toString();				
			}
		}

		Intent notificationIntent = new Intent(context, AnniversaryList.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Failures while building or posting are swallowed so the next alarm below is still
		// scheduled.
		try{
			Notification notification = new Notification.Builder(context)
									 .setContentTitle("纪念日提醒")
									 .setContentText(notificationString)
									 .setSmallIcon(R.drawable.icon)
									 .setContentIntent(contentIntent)
									 .setDefaults(Notification.DEFAULT_ALL)
									 .getNotification();
			// Fixed id 0, so each reminder replaces the last one. AnniversaryList cancels id 0
			// when it opens.
			mNM.notify(0, notification);
		}catch(Exception e){
			
		}
		
		// 设置下次提醒闹钟
		Utils.setAnniNextAlarm(context);
	}
}
