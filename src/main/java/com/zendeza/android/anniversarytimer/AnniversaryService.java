/*
 * Keeps an anniversary app widget up to date with a countdown or elapsed-time message. onCreate
 * builds one shared RemoteViews, makes a tap on the text open AnniversaryList, registers a
 * receiver for a refresh action, stores a running flag in the "TaskManager" preferences and starts
 * an hourly timer. Each MyTime run reads the target time and name from those preferences, works
 * out whole days and a same-calendar-day year count, and sets the background and text before
 * pushing the views to the widget. A refresh broadcast replaces the timer so an update runs again
 * almost at once.
 */
package com.zendeza.android.anniversarytimer;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zendeza.android.taskmanager.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 周期性读取纪念日，更新小挂件
 */
public class AnniversaryService extends Service {

	/**
	 * Created in onCreate before the timer starts, then changed by every timer run, so each update
	 * reuses the same views and click intent.
	 */
	RemoteViews views;
	private Timer timer;
	private int timeInterval = 3600000; // 1小时，用于计时线程的时间间隔

	private class MyTime extends TimerTask {

		@Override
		public void run() {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getApplicationContext());
			ComponentName thisWidget = new ComponentName(
					getApplicationContext(), AnniversaryWidget.class);
			SharedPreferences mPrefs = getApplicationContext()
					.getSharedPreferences("TaskManager",
							Context.MODE_PRIVATE);
			Calendar calendar = Calendar.getInstance();
			// Months are zero-based, so this is 7 June 2015 at local midnight. The milliseconds
			// keep whatever getInstance set. It is only the default when no "AnniversaryMillis" is
			// stored.
			calendar.set(2015, 5, 7, 0, 0, 0);
			long targetDayMillis = mPrefs.getLong("AnniversaryMillis",
					calendar.getTimeInMillis());
			String anniversaryName = mPrefs.getString("AnniversaryName", "高考");
			// Each time is cut to whole hours before subtracting, so a 10:00 target seen at 09:59
			// gives 1 hour, and 1 day after rounding.
			long dt = targetDayMillis / 3600000L - System.currentTimeMillis() / 3600000L;// 当前和固定日期的小时差
			// Future differences round up, so 1 to 24 hours gives 1 day and 30 hours gives
			// (30+23)/24 = 2. Past ones truncate toward zero, so -23 hours gives 0 and shows as today.
			if (dt > 0L) {
				dt = (dt + 23L) / 24L;
			} else {
				dt /= 24L;
			}
			// Non-zero only when today has the target's month and day in a different year, and
			// then the message counts whole years instead of days.
			int yearCount = calculateYear(targetDayMillis);
			if (dt > 0L) {
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.toppartnormal_bg);
				if (yearCount != 0)
					views.setTextViewText(R.id.days, "距离" + anniversaryName + "还有"
							+ yearCount + "年整！");
				else
					views.setTextViewText(R.id.days, "距离" + anniversaryName + "还有"
							+ dt + "天！");
			} else if (dt < 0L) {
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.toppartexpired_bg);
				// A past target on today's date gives a negative year count, and Math.abs turns it
				// into the anniversary number, for example 3 for a date three years ago.
				if (yearCount != 0)
					views.setTextViewText(R.id.days,
							"今天是" + anniversaryName + Math.abs(yearCount) + "年纪念日！");
				else
					views.setTextViewText(R.id.days,
							"今天是" + anniversaryName + Math.abs(dt) + "天纪念日！");
			} else {
				// Reached when the hour difference is between -23 and 0, so a target up to 23
				// hours in the past, or in the current hour, counts as today.
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.toppartexpired_bg);
				views.setTextViewText(R.id.days, "今天是" + anniversaryName + "纪念日！");
			}
			// The widget is addressed by its provider class, so every placed instance of
			// AnniversaryWidget gets the same views.
			appWidgetManager.updateAppWidget(thisWidget, views);

		}

		/**
		 * Reads today's month, day and year before moving the same Calendar to the target time.
		 * For example, today 2020-06-07 with a 2015-06-07 target gives -5, and any other date
		 * gives 0.
		 */
		private int calculateYear(long anniMillis) {
			int retValue = 0;
			Calendar now = Calendar.getInstance();
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DATE);
			int year = now.get(Calendar.YEAR);
			now.setTimeInMillis(anniMillis);
			if (month == now.get(Calendar.MONTH)
					&& day == now.get(Calendar.DATE)) {
				retValue = now.get(Calendar.YEAR) - year;
			}
			return retValue;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		views = new RemoteViews(getPackageName(), R.layout.anniversary_widget);
		Intent intent = new Intent(getApplicationContext(),
				AnniversaryList.class);
		PendingIntent pending = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);
		views.setOnClickPendingIntent(R.id.days, pending);
		IntentFilter intentFilter = new IntentFilter();
        // This broadcast does not update the widget directly. It makes the receiver restart the
        // timer, whose first run comes 1 ms later.
        intentFilter.addAction("com.zendeza.android.anniversarytimer.appwidget.refresh");
        registerReceiver(br, intentFilter);
        SharedPreferences mPrefs = getApplicationContext()
				.getSharedPreferences("TaskManager",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean("AnniversaryService", true);
		edit.commit();
		timer = new Timer();
		// The first run comes after 1 ms so the widget is filled right away, then every hour on
		// the Timer's own thread.
		timer.scheduleAtFixedRate(new MyTime(), 1, timeInterval);
	}
	
	private BroadcastReceiver br = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      // A cancelled Timer cannot take new tasks, so a fresh one is built. The hourly cycle
	      // then counts from this broadcast.
	      if (timer != null)
	        timer.cancel();
	      timer = new Timer();
	      timer.scheduleAtFixedRate(new MyTime(), 1, timeInterval);
	    }
	  };

	@Override
	public void onDestroy() {
		if (timer != null)
			timer.cancel();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(br);
		super.onDestroy();
	}
}
