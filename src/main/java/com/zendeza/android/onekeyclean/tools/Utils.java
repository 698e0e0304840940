/*
 * Static helpers shared by the app's screens and services: they build title bars, popups and ad
 * banners; schedule one-shot AlarmManager alarms for traffic records, battery readings, finance
 * reminders and anniversaries; start the services that preferences switch on; list running apps
 * and kill them; and send root shell commands for clock sync, force-stop and airplane mode.
 * Several helpers read the "TaskManager" preferences, and the static sets unkill_list and
 * noautostart_list steer cleanMem and killAutoStartApp. The only instance state is the saver-mode
 * flags: startSaverMode records what it switched off and stopSaverMode turns back on only those,
 * so the two must be called in that order on the same object.
 */
package com.zendeza.android.onekeyclean.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.android.anniversarytimer.AnniversaryListAdapter;
import com.zendeza.android.anniversarytimer.AnniversaryPad;
import com.zendeza.android.anniversarytimer.AnniversaryRecord;
import com.zendeza.android.anniversarytimer.AnniversaryService;
import com.zendeza.android.applock.AppLockService;
import com.zendeza.android.batterysaver.BatteryWidgetService;
import com.zendeza.android.batteryusage.BatteryAlarm;
import com.zendeza.android.callinfowindow.CallInfoService;
import com.zendeza.android.cpuwindow.CpuWindowService;
import com.zendeza.android.financialcalc.AlarmStart;
import com.zendeza.android.onekeyclean.AutoCleanService;
import com.zendeza.android.shortcutwindow.ShortcutWindowService;
import com.zendeza.android.signalguard.SignalGuardService;
import com.zendeza.android.taskmanager.AppEntity;
import com.zendeza.android.taskmanager.AppUtils;
import com.zendeza.android.taskmanager.DetailProcess;
import com.zendeza.android.taskmanager.PackagesInfo;
import com.zendeza.android.taskmanager.ProcessInfo;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficwindow.FloatingWindowService;
import com.zendeza.android.trafficwindow.TrafficAlarmReceiver;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Extends Application, but almost every member is static; only the saver-mode fields and the two
 * saver methods need an instance.
 */
public class Utils extends Application {
	public final static String KEY_START_TIME = "StartTime";
	public final static String KEY_STOP_TIME = "StopTime";
	public final static String KEY_NIGHT_SAVER_MODE = "NightSaverMode";
	public final static String KEY_NIGHT_AIRPLANE_MODE = "NightAirplaneMode";
	public final static String KEY_BATTERY_THRESHOLD = "BatteryThreshold";
	public final static String KEY_BATTERY_MONITOR = "BatteryMonitor";
	public final static String KEY_AUTOSYNC = "AutoSync";
	public final static String KEY_WIFI = "Wifi";
	public final static String KEY_BLUETOOTH = "Bluetooth";
	public static final boolean DEBUG_FLAG = false;
	public static String PROVIDER_INDEX = "1";
	public static String TAG = Utils.class.getSimpleName();
	/**
	 * Package names that cleanMem skips; every other listed package gets killBackgroundProcesses.
	 */
	public static Set<String> unkill_list = new HashSet<String>();
	/**
	 * Package names that killAutoStartApp force-stops, unless the package is part of the current
	 * top activity's package name.
	 */
	public static Set<String> noautostart_list = new HashSet<String>();
	public static Set<String> app_lock_list = new HashSet<String>();
	/**
	 * Total RAM in kB, cached from /proc/meminfo; 0 means not read yet, so getTotalMemory reads
	 * the file again on every call while it is still 0.
	 */
	public static int TotalMemory = 0;
	public static String incomingCallNumber = "";

	/**
	 * Whether startSaverMode found each feature on before it turned it off; stopSaverMode turns a
	 * feature back on only when its flag is true, then resets the flag.
	 */
	public boolean bluetoothState = false;
	public boolean wifiState = false;
	public boolean autosyncState = false;
	/**
	 * Which features saver mode may touch; they default to false, so until they are set both saver
	 * methods do nothing.
	 */
	public boolean wifiEnabled;
	public boolean bluetoothEnabled;
	public boolean autosyncEnabled;

	/**
	 * Shows the top-right button and makes it toggle the popup below itself. The vertical offset
	 * is 20 px scaled from a 240 dpi baseline: a stored densityDpi of 480 gives 40, and a missing
	 * value gives 20. With a null popup the button is visible but a tap does nothing.
	 */
	public static void setActionBarMore(final Activity act,
			final PopupWindow popup) {
		final SharedPreferences settings = act.getSharedPreferences(
				"TaskManager", Context.MODE_PRIVATE);
		ImageButton ib = (ImageButton) act.findViewById(R.id.right_top_imagebutton);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popup != null) {
					if (!popup.isShowing()) {
						popup.showAsDropDown(
								act.findViewById(R.id.right_top_imagebutton), 0,
								settings.getInt("densityDpi", 240) * 20 / 240);
					} else {
						popup.dismiss();
					}
				}
			}
		});
	}

	/**
	 * The popup wraps its content and is focusable, touchable and outside-touchable, with the
	 * given drawable as its background; update applies these settings to the window before it is
	 * returned.
	 */
	public static PopupWindow initPopupWindow(Context ctx, View sub_view,
			int drawableId) {
		PopupWindow popup = new PopupWindow(sub_view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(ctx.getResources().getDrawable(drawableId));
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		popup.setFocusable(true);
		// 设置PopupWindow弹出和消失时的动画
		popup.setAnimationStyle(android.R.style.Animation_Dialog);
		popup.update();
		return popup;
	}

	/**
	 * Color codes 1, 2 and 3 pick blue, purple and yellow for the title bar; any other value keeps
	 * the layout's own background. The entry animation slides in from the right, and the back
	 * button finishes the activity with the mirrored slide.
	 */
	public static void setActionBar(final Activity act, String title, int color) {
		act.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		LinearLayout title_layout = (LinearLayout) act
				.findViewById(R.id.title_layout);
		switch (color) {
		case 1:
			title_layout.setBackgroundResource(R.color.title_color_blue);
			break;
		case 2:
			title_layout.setBackgroundResource(R.color.title_color_purple);
			break;
		case 3:
			title_layout.setBackgroundResource(R.color.title_color_yellow);
			break;
		default:
			break;
		}
		ImageButton ib = (ImageButton) act.findViewById(R.id.left_top_return);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.finish();
				act.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		TextView tvTitle = (TextView) act.findViewById(R.id.title_text);
		tvTitle.setText(title);
	}

	/**
	 * Detects a link only in the last path element. The parent is made canonical first, so a link
	 * higher up the path does not count; the file is then a link when its canonical form differs
	 * from its absolute form. Example: for /a/b where b links to /c, canonical /c differs from
	 * /a/b and the result is true. A file with no parent is checked as given.
	 */
	public static boolean isSymlink(File file) throws IOException {
		if (file == null) {
			throw new NullPointerException("File must not be null");
		}
		File fileInCanonicalDir = null;
		if (file.getParent() == null) {
			fileInCanonicalDir = file;
		} else {
			File canonicalDir = file.getParentFile().getCanonicalFile();
			fileInCanonicalDir = new File(canonicalDir, file.getName());
		}

		if (fileInCanonicalDir.getCanonicalFile().equals(
				fileInCanonicalDir.getAbsoluteFile())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Pads or cuts to exactly len characters: padRight("ab", 4, '*') gives "ab**",
	 * padRight("abcdef", 4, '*') gives "abcd", and a string already of length len comes back
	 * unchanged. A null string throws.
	 */
	public static String padRight(String oriStr, int len, char alexin) {
		String str = "";
		int strlen = oriStr.length();
		if (strlen < len) {
			for (int i = 0; i < len - strlen; i++) {
				// 在右边补齐字符
				str = str + alexin;
			}
		} else {
			oriStr = oriStr.substring(0, len);
		}
		str = oriStr + str;
		return str;
	}

	/****************** 显示banner广告 *****************/
	public static void showBannerAD(Activity act) {
		// Replaces whatever the holder layout contains with a new banner that rotates every 30
		// seconds and shows a close button; the listener only logs. The ad is requested only when
		// loadAD runs, after the view has been added.
		LinearLayout bannerContainer = (LinearLayout) act
				.findViewById(R.id.holder);
		// 参数：activity、广告尺寸、开发者ID、广告位ID
		BannerView banner = new BannerView(act, ADSize.BANNER,
				act.getResources().getString(R.string.tencent_id), act
						.getResources().getString(R.string.tencent_pos_id));
		// 设置广告轮播时间，单位为s
		banner.setRefresh(30);
		banner.setShowClose(true);
		banner.setADListener(new AbstractBannerADListener() {
			@Override
			public void onNoAD(int arg0) {
				Log.i("AD_DEMO", "BannerNoAD，eCode=" + arg0);
			}

			@Override
			public void onADReceiv() {
				Log.i("AD_DEMO", "ONBannerReceive");
			}
		});

		// Clearing the holder first means repeated calls leave one banner instead of stacking
		// them.
		bannerContainer.removeAllViews();
		bannerContainer.addView(banner);
		// 调用loadAD方法才会被加载
		banner.loadAD();
	}

	/**
	 * Runs on a new thread so the network call and the root shell never block the caller. The
	 * clock source is the Date header of an HTTP response; the URL can be overridden with the
	 * ntp.http.url system property.
	 */
	public static void ntpSyncTime() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url;
					url = new URL(System.getProperty("ntp.http.url", "http://www.baidu.com"));

					long sendtime = System.currentTimeMillis();

					URLConnection uc = url.openConnection();

					uc.connect();

					long webResponseTime = System.currentTimeMillis()
							- sendtime; // 记下联网所用的时间，用于修正网络传输带来的误差

					long serverDate = uc.getDate();// 获取网络时间

					// Assumes the server stamped its Date halfway through the round trip. Example:
					// a 400 ms round trip, a server time of 10:00:00.000 and a local time of
					// 09:59:58.600 give an offset of (10:00:00.000 + 200 − 09:59:58.600) / 1000 =
					// 1.6 s. The halving is integer division on milliseconds.
					double localClockOffset = (serverDate + webResponseTime
							/ 2 - System.currentTimeMillis()) / (double) 1000; // 计算真正的时差

					Date date = new Date(serverDate);

					Log.i(TAG, date.getHours() + "时" + date.getMinutes() + "分"
							+ date.getSeconds() + "秒");// 打印服务器时间
					Log.i(TAG, "webResonseTime:" + webResponseTime);// 打印网络延迟时间
					// Adds the offset to the current time; the + 0.5 before the cast rounds a
					// positive offset to the nearest millisecond.
					long time = System.currentTimeMillis()
							+ (long) (1000 * localClockOffset + 0.5);
					@SuppressLint("SimpleDateFormat")
					SimpleDateFormat fm = new SimpleDateFormat(
							"MMddHHmmyyyy.ss");
					String timestamp = fm.format(new Date(time));
					Log.i("", "Timestamp:" + timestamp);

					Runtime runtime = Runtime.getRuntime();
					try {
						// The shell command defaults to su and can be overridden with the
						// su.command system property. Below API 21 the date command gets seconds
						// since the epoch; from 21 on it gets the MMddHHmmyyyy.ss string. "exit"
						// ends the shell so waitFor can return, and only an exit code of 0 is
						// logged. Any failure in this block is swallowed.
						Process proc = runtime.exec(System.getProperty("su.command", "su"));// 切换到root帐号
						OutputStreamWriter out = new OutputStreamWriter(
								proc.getOutputStream());
						if (Build.VERSION.SDK_INT < 21) {
							out.write("date " + time / 1000);
						} else {
							out.write("date " + timestamp);
						}
						out.write("\n" + "exit\n");// 退出root shell
						out.flush();

						if (proc.waitFor() == 0) {
							Log.i(TAG, "同步时钟成功！");
						}

					} catch (Exception ex) {
					}

				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Formats the file's length with getFileLengthByLength.
	 */
	public static String getFileLengthByFile(File file) {
		return getFileLengthByLength(file.length());
	}

	/**
	 * Below 1024 the value is shown in bytes. The KB case uses integer division, so 1536 gives
	 * "1KB". MB and GB keep at most two decimals, so 1,572,864 gives "1.5MB". For GB the length is
	 * first cut to whole megabytes and then divided by 1024.0: 3,221,225,472 gives "3GB".
	 */
	public static String getFileLengthByLength(long length) {
		DecimalFormat df = new DecimalFormat("###.##");
		String size = null;
		if (length < 1024) {
			size = length + "B";
		} else if (length < 1024 * 1024) {
			size = (length / 1024) + "KB";
		} else if (length < 1024 * 1024 * 1024) {
			size = df.format(length / 1024 / 1024.0d) + "MB";
		} else {
			size = df.format(length / 1024 / 1024 / 1024.0d) + "GB";
		}
		return size;
	}

	/**
	 * Sets a one-shot wake-up alarm for 23:54 today, or for the same time tomorrow if that has
	 * passed. Seconds and milliseconds are not reset, so the alarm keeps the current time's values
	 * for those. Calling again replaces the earlier alarm, because the PendingIntent is the same.
	 */
	public static void setTrafficRecord(Context context) {
		Intent intent = new Intent(context, TrafficAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 54);
		if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis() + 24 * 3600 * 1000, pi);
		}
	}

	/**
	 * 设置下一次的闹钟
	 */
	public static void setNextAlarm(Context ctx, SharedPreferences pref) {
		// Does nothing unless FCcbReminderService is true. The reminder time comes from
		// getFirstMillis with FCDayValue (default 0) and FCstartMonthMillis (default now); a new
		// call replaces the previous alarm for AlarmStart.
		if (pref.getBoolean("FCcbReminderService", false)) {
			// 重新设置闹钟
			AlarmManager am = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
					new Intent(ctx, AlarmStart.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, getFirstMillis(
					pref.getInt("FCDayValue", 0), pref.getLong(
							"FCstartMonthMillis", System.currentTimeMillis())),
					pendingIntent);
		}
	}

	/** 检测是否启动服务 */
	public static void checkStartService(Context context, SharedPreferences prefs) {
		// 自动清理内存服务
		if (prefs.getBoolean("bAutoClean", false)) {
			// 启动自动清理服务
			context.startService(new Intent(context, AutoCleanService.class));
		}
		// 悬浮窗小部件
		if (prefs.getBoolean("bShortcutWindow", false)) {
			// Each switch is checked on its own and defaults to false, so a missing preference
			// leaves that service off. Some services start through their own static helpers and
			// others through a plain startService intent.
			ShortcutWindowService.startShortcutWindowService(context);
		}
		// 信号防护罩
		if (prefs.getBoolean("bSignalGuard", false)) {
			SignalGuardService.startSignalGuardService(context);
		}
		// 应用加密锁
		if (prefs.getBoolean("bAppLock", false)) {
			AppLockService.startAppLockService(context);
		}
		// 纪念日闹钟
		if (prefs.getBoolean("AnniversaryService", false)) {
			Intent intent = new Intent(context, AnniversaryService.class);
			context.startService(intent);
		}
		// 电池插件小部件
		if (prefs.getBoolean("BatteryWidgetService", false)) {
			Intent intent = new Intent(context, BatteryWidgetService.class);
			context.startService(intent);
		}
		// 来电显示归属地服务
		if (prefs.getBoolean("bCallInfoWindow", false)) {
			CallInfoService.startCallInfoService(context);
		}

		// The traffic and CPU floating windows start only when bStopWindows is false, even if
		// their own switches are on. No other service reads that flag.
		if (!prefs.getBoolean("bStopWindows", false)) {
			// 流量小悬浮窗
			if (prefs.getBoolean("bTrafficWindow", false)) {
				FloatingWindowService.startFloatingWindowService(context);
			}
			// CPU温度悬浮窗
			if (prefs.getBoolean("bCpuWindow", false)) {
				CpuWindowService.startFloatingWindowService(context);
			}
		}
	}

	/**
	 * 将电量闹钟设置在当前时间之后最接近的30分整倍数的时间
	 */
	public static void setBatteryUsageAlarm(Context ctx) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int minute = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Minute 0–29 moves to :30 of the same hour, and minute 30–59 moves to :00 of the next
		// hour. Examples: 14:12 gives 14:30:00, 14:45 gives 15:00:00, and 23:40 gives hour 24,
		// which becomes 00:00 today plus 24 hours, so 00:00:00 tomorrow.
		if (minute > 29) {
			cal.set(Calendar.MINUTE, 0);
			hour += 1;
			if (hour == 24) {
				hour = 0;
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.setTimeInMillis(cal.getTimeInMillis() + (3600 * 1000 * 24));
			}
			cal.set(Calendar.HOUR_OF_DAY, hour);
		} else {
			cal.set(Calendar.MINUTE, 30);
		}
		cal.set(Calendar.SECOND, 0);
		// Calendar.MILLISECOND is never set, so the time is truncated to a whole second here.
		cal.setTimeInMillis((cal.getTimeInMillis() / 1000) * 1000);

		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(ctx, 0, new Intent(ctx, BatteryAlarm.class),
						PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = df.format(cal.getTime());
		Log.i("", "Next battery alarm: " + dateStr);
	}

	/**
	 * 计算下次提醒时间：本月与开始日期同一天的10点提前dayValue天，已过去则顺延一个月
	 * 
	 * @param dayValue
	 *            提前的天数
	 * @param startMonthMillis
	 *            日期开始时间
	 * @return 下次提醒的毫秒时间
	 */
	public static long getFirstMillis(int dayValue, long startMonthMillis) {
		// Starts from the current date and takes only the day of month from startMonthMillis. For
		// example, with start day 15 and dayValue 2 the result is the 13th at 10:00 this month, or
		// the 13th of next month if that has passed. A start day past a month's end takes that
		// month's last day. A passed reminder is next month's due day, found the same way, minus
		// dayValue days; December + 1 gives January of the next year.
		// Milliseconds are kept from the current time.
		Calendar cal = Calendar.getInstance();
		Date date = new Date();
		date.setTime(startMonthMillis);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.DAY_OF_MONTH, Math.min(date.getDate(), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
		cal.setTimeInMillis(cal.getTimeInMillis() - dayValue * 24L * 3600L * 1000L);
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			// The days are added back before the month step so that the step starts from the due
			// day. A reminder pushed back into the previous month (due on the 1st with dayValue 2)
			// would otherwise advance only to the current month's due day and land on the same
			// passed date again.
			cal.setTimeInMillis(cal.getTimeInMillis() + dayValue * 24L * 3600L * 1000L);
			// Moving to the 1st before adding a month keeps the step from depending on the current
			// day of the month.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.DAY_OF_MONTH, Math.min(date.getDate(), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
			cal.setTimeInMillis(cal.getTimeInMillis() - dayValue * 24L * 3600L * 1000L);
		}

		DateFormat df = DateFormat.getDateInstance();
		date.setTime(cal.getTimeInMillis());
		Log.i(TAG, "下次提醒时间：" + (df.format(date)));
		return cal.getTimeInMillis();
	}

	/**
	 * Decodes titles of the form name|alarm|keyDay|remindBefore. For example, "Wedding|1|0|3"
	 * gives the title "Wedding", the alarm on, key day 0 and 3 days of advance notice. A title
	 * without "|" is left as it is with the alarm off. Any other part count keeps only the first
	 * part with the alarm off; because split drops trailing empty strings, "a|1|2|" also falls
	 * into this case. Non-numeric parts throw NumberFormatException.
	 */
	public static void analyseTitle(AnniversaryRecord record) {
		String title = record.getTitle();
		if (!title.contains("|")) {
			// | 不存在，则说明本纪念日不需要提醒
			record.setbAlarm(false);
			record.setKeyDay(0);
			record.setRemindBefore(0);
		} else {
			String[] titleList = title.split("\\|");
			if (titleList.length == 4) {
				record.setTitle(titleList[0]);
				record.setbAlarm(Integer.parseInt(titleList[1]) == 1 ? true
						: false);
				record.setKeyDay(Integer.parseInt(titleList[2]));
				record.setRemindBefore(Integer.parseInt(titleList[3]));
			} else {
				record.setTitle(titleList[0]);
				record.setbAlarm(false);
				record.setKeyDay(0);
				record.setRemindBefore(0);
			}
		}
	}

	/** 纪念日闹钟服务设置 */
	public static void setAnniNextAlarm(Context context) {
		// Stored with the winning record: 1 when the anniversary date is still ahead and −1 when
		// it has passed.
		int anniBefore = 0;
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, com.zendeza.android.anniversarytimer.AlarmStart.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first means that if no record qualifies, no stale alarm from an earlier call
		// stays set.
		am.cancel(pendingIntent);

		Cursor cursor = context.getContentResolver().query(
				AnniversaryPad.AnniversaryNotes.CONTENT_URI,
				AnniversaryListAdapter.PROJECTION, null, null,
				"anniversary DESC");
		long current_millis = System.currentTimeMillis();
		long between_millis = 0;
		while (cursor.moveToNext()) {
			AnniversaryRecord record = new AnniversaryRecord();
			record.setId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			record.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			record.setAnni_time(cursor.getLong(cursor
					.getColumnIndex("anniversary")));
			analyseTitle(record);

			if (!record.isbAlarm()) {
				continue;
			}
			long anni_time = record.getAnni_time();
			long millis = 0;
			// For a future date the reminder comes keyDay + remindBefore days before it. For a
			// past date, keyDay counts forward to a milestone and remindBefore comes off that.
			// Example: a start on Jan 1 with keyDay 100 and remindBefore 2 gives Jan 1 + 98 days,
			// which is Apr 9 in a non-leap year.
			if (anni_time > current_millis) {
				millis = anni_time
						- (record.getKeyDay() + record.getRemindBefore())
						* 24L * 3600 * 1000;
				anniBefore = 1;
			} else {
				millis = anni_time
						+ (record.getKeyDay() - record.getRemindBefore()) * 24L
						* 3600 * 1000;
				anniBefore = -1;
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(millis);
			// The reminder fires at 10:10:00 local time on the computed day; milliseconds come
			// from the stored anniversary value.
			cal.set(Calendar.HOUR_OF_DAY, 10);
			cal.set(Calendar.MINUTE, 10);
			cal.set(Calendar.SECOND, 0);
			millis = cal.getTimeInMillis();
			// A reminder not strictly after now is dropped, even if its date is today but its time
			// has passed.
			if (millis - current_millis <= 0) {
				continue;
			}
			
			// This keeps any alarm at or before the nearest one found so far and skips one that is
			// later. Each accepted record overwrites the saved fields and re-arms the alarm, so the
			// nearest alarm wins, and ties go to the later row.
			if(between_millis==0||(between_millis!=0&&(millis - current_millis)<=between_millis)){
				between_millis=millis - current_millis;
			}else{
				continue;
			}
			
			// The stored title, day counts and direction describe the record that was armed last.
			SharedPreferences pref = context.getSharedPreferences(
					"TaskManager", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("AnniTitle", record.getTitle());
			edit.putInt("AnniKeyDay", record.getKeyDay());
			edit.putInt("AnniRemindBefore", record.getRemindBefore());
			edit.putInt("AnniBefore", anniBefore);
			edit.commit();
			am.cancel(pendingIntent);
			am.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);

			DateFormat df = DateFormat.getDateInstance();
			Date date = new Date();
			date.setTime(millis);
			Log.i(TAG, "下次提醒时间：" + (df.format(date) + ""));
		}
		cursor.close();
	}

	/**
	 * build an AppEntity for a user app
	 * 
	 * @return the AppEntity, or null for system apps, this app or unknown
	 *         packages
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public static AppEntity findAppEntity(AppUtils proutils, String pkgName,
			Context context, int pid, boolean extendbit) {
		ActivityManager am = (ActivityManager) context.getSystemService("activity");
		ApplicationInfo app = proutils.getApplicationInfo(pkgName);
		PackageManager pm = context.getPackageManager();
		AppEntity ent = null;
		if (app == null
				|| context.getPackageName().equals(app.packageName)) {
		} else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
		} else {

			ent = new AppEntity();
			ent.setPackageName(app.packageName);
			// With extendbit false only the package name is set. With true the entry also gets its
			// icon, its label and the Dalvik private dirty memory of pid, converted from kB to MB
			// and truncated to two decimals: 12345 kB gives 12.05.
			if (extendbit) {
				ent.setAppIcon(app.loadIcon(pm));
				ent.setAppName(app.loadLabel(pm).toString());

				int[] myMempid = new int[] { pid };
				Debug.MemoryInfo[] memoryInfo = am
						.getProcessMemoryInfo(myMempid);
				double memSize = memoryInfo[0].dalvikPrivateDirty / 1024.0;
				memSize = (int) (memSize * 100) / 100.0;// 保留两位小数
				ent.setMemorySize(memSize);
			}

		}
		return ent;
	}

	/** 计算单个进程占用的内存总量 */
	@SuppressWarnings("deprecation")
	public static double getPidMemorySize(ActivityManager am, int pid,
			double lastMemorySize) {
		// Adds this pid's Dalvik private dirty memory in MB to lastMemorySize and truncates the
		// sum to two decimals. Example: a total of 10.5 plus 2048 kB gives 12.5. getAndroidProcess
		// uses it to total the memory of a package's processes.
		int[] myMempid = new int[] { pid };
		Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(myMempid);
		double memSize = memoryInfo[0].dalvikPrivateDirty / 1024.0;
		return (int) ((memSize + lastMemorySize) * 100) / 100.0;// 保留两位小数
	}

	@TargetApi(19)
	public static ArrayList<AppEntity> getAndroidProcess(Context context,
			boolean extendbit) {
		// Builds the list from at most 100 running services, with one entry per package. The first
		// service of a package decides through findAppEntity whether the package is listed. Later
		// services of the same package only add their memory, and only when extendbit is true. A
		// package whose first service was rejected stays unlisted, because its name is already in
		// pkgSet.
		ArrayList<AppEntity> result = new ArrayList<AppEntity>();
		ActivityManager am = (ActivityManager) context.getSystemService("activity");
		AppUtils proutils = new AppUtils(context);
		int defaultNum = 100;
		List<ActivityManager.RunningServiceInfo> runServiceList = am
				.getRunningServices(defaultNum);
		if (!runServiceList.isEmpty() && runServiceList.size() != 0) {
			HashSet<String> pkgSet = new HashSet<String>();
			for (ActivityManager.RunningServiceInfo info : runServiceList) {
				ComponentName serviceCMP = info.service;
				String pkgName = serviceCMP.getPackageName();
				if (pkgSet.contains(pkgName)) {
					if (extendbit) {
						for (AppEntity temp : result) {
							if (temp.getPackageName().equals(pkgName)) {
								temp.setMemorySize(getPidMemorySize(am,
										info.pid, temp.getMemorySize()));
							}
						}
					}
					continue;
				}
				pkgSet.add(pkgName);
				AppEntity ent = findAppEntity(proutils, pkgName, context,
						info.pid, extendbit);
				if (ent != null) {
					result.add(ent);
				}

			}
			return result;
		}
		return result;
	}

	/**
	 * A null list does nothing. Killing goes by package name, so every background process of a
	 * listed package is targeted unless the package is in unkill_list.
	 */
	public static void cleanMem(Context context, ArrayList<AppEntity> list) {
		if (list != null) {
			ActivityManager am = (ActivityManager) context.getSystemService("activity");
			for (AppEntity ae : list) {
				if (unkill_list.contains(ae.getPackageName())) {
				} else {
					am.killBackgroundProcesses(ae.getPackageName());
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(19)
	public static ArrayList<AppEntity> getRunningProcess(Context context) {
		// Below API 21 it walks the running app processes and skips the system and phone
		// processes, this app and one other named package. DetailProcess decides which processes
		// qualify, and memory comes from the ps row divided by 1024, or 0 when there is no row.
		// From API 21 on it returns the service-based list without icons, names or memory.
		ActivityManager am = (ActivityManager) context.getSystemService("activity");
		PackagesInfo packageinfo = new PackagesInfo(context);
		ArrayList<AppEntity> list = new ArrayList<AppEntity>();
		if (Build.VERSION.SDK_INT < 21) {
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo ti : runningProcesses) {
				if (ti.processName.equals("system")
						|| ti.processName.equals("com.android.phone")
						|| ti.processName.equals(context.getPackageName()) || ti.processName
							.equals("com.tencent.mm")) {
					continue;
				}
				DetailProcess dp = new DetailProcess(context, ti);
				dp.fetchApplicationInfo(packageinfo);
				dp.fetchPackageInfo();
				if (dp.isGoodProcess()) {
					AppEntity ae = new AppEntity();
					ae.setAppIcon(dp.getAppinfo().loadIcon(
							context.getPackageManager()));
					ae.setAppName(dp.getTitle());
					ae.setPackageName(dp.getPackageName());
					ProcessInfo.PsRow row = dp.getPsrow();
					if (row == null) {
						ae.setMemorySize(0.0);
					} else {
						ae.setMemorySize((int) Math.ceil(row.getMem() / 1024));
					}
					list.add(ae);
				}
			}
			return list;
		} else {
			return getAndroidProcess(context, false);
		}
	}

	/**
	 * Builds one script with an "am force-stop" line for each listed package and sends it to
	 * Api.runScriptAsRoot only when at least one line was added. The top-activity check is a
	 * substring match: "com.a" is skipped while "com.abc" is on top, and an entry that trims to
	 * empty is always skipped.
	 */
	public static void killAutoStartApp(Context context) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = noautostart_list.iterator();
		String topActivity = getTopActivity(context);
		if (topActivity == null) {
			topActivity = "";
		}
		while (it.hasNext()) {
			String packageName = it.next().toString().trim();
			if (!topActivity.contains(packageName)) {
				sb.append("am force-stop " + packageName + " \n");
			}
		}
		try {
			if (sb.toString().length() > 0) {
				Api.runScriptAsRoot(context, sb.toString(), new StringBuilder());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取正在运行的activity的包名
	 * 
	 * @param context
	 * @return 包名，没有任务时返回null
	 */
	public static String getTopActivity(Context context) {
		// Asks for just one running task and returns the package of its top activity, or null when
		// the list is empty.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = manager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			return tasksInfo.get(0).topActivity.getPackageName();
		}
		return null;
	}

	/**
	 * Parses a line such as "MemTotal:     2048000 kB": the text between index 9 (just past
	 * "MemTotal:") and "kB" is trimmed and parsed, giving 2048000. An IOException leaves the cache
	 * at 0, so the next call tries again; a line that does not parse throws NumberFormatException.
	 */
	public static int getTotalMemory() {
		if (TotalMemory == 0) {
			try {
				FileReader fr = new FileReader("/proc/meminfo");
				BufferedReader reader = new BufferedReader(fr, 8192);
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("MemTotal")) {
						TotalMemory = Integer.valueOf(line.substring(
								9, line.indexOf("kB"))
								.trim());
					}
				}
				reader.close();
			} catch (IOException io) {

			}
		}
		return TotalMemory;
	}

	public static int getAvailMem(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(mi);
		// availMem is in bytes, and integer division truncates it to whole megabytes:
		// 1,610,612,736 bytes gives 1536.
		long availableMegs = mi.availMem / 1024 / 1024;
		return (int) Math.ceil(availableMegs);
	}

	public static boolean IsAirModeOn(Context context) {
		// From API 17 the setting is read through a root shell. If the script fails or returns
		// nonzero, the method reports true.
		boolean airModeOn = true;
		// Below API 17 the value comes from Settings.System, and only 1 counts as on.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < 17) {
			int status = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			airModeOn = (status == 1);
		} else {
			StringBuilder res = new StringBuilder();
			try {
				int ret = Api.runScriptAsRoot(context,
						"settings get global airplane_mode_on ", res);
				if (ret == 0) {
					// Any output that does not start with "0" counts as on, including empty
					// output.
					airModeOn = !res.toString().trim().startsWith("0");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return airModeOn;
	}

	/**
	 * Below API 17 it writes Settings.System itself and broadcasts the change with a boolean
	 * "state" extra. From 17 on, the same two steps go to a root script; the script's return value
	 * is ignored and an IOException is only logged.
	 */
	public static void setAirplaneMode(Context context, boolean enabling) {
		int apiLevel = Integer.valueOf(android.os.Build.VERSION.SDK);
		if (apiLevel < 17) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, enabling ? 1 : 0);
			// 发出飞行模式变化广播
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", enabling);
			context.sendBroadcast(intent);
		} else {
			Log.i(TAG, "apiLevel:" + apiLevel);
			StringBuilder res = new StringBuilder();
			try {
				if (enabling) {
					Api.runScriptAsRoot(context,
							"settings put global airplane_mode_on 1 \n"
									+ " am broadcast -a "
									+ Intent.ACTION_AIRPLANE_MODE_CHANGED
									+ " --ez state true \n", res);
				} else {
					Api.runScriptAsRoot(context,
							"settings put global airplane_mode_on 0 \n"
									+ " am broadcast -a "
									+ Intent.ACTION_AIRPLANE_MODE_CHANGED
									+ " --ez state false \n", res);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each allowed feature it records whether the feature is on now and turns it off if so.
	 * Calling this twice before stopSaverMode overwrites the saved states with false, and
	 * stopSaverMode then restores nothing.
	 */
	public void startSaverMode(Context context) {
		if (autosyncEnabled) {
			Log.i(TAG, "autosyncEnabled");
			autosyncState = ContentResolver.getMasterSyncAutomatically();
			// 如果是自动开启则先关闭
			if (autosyncState) {
				ContentResolver.setMasterSyncAutomatically(false);
			}
		}
		if (wifiEnabled) {
			Log.i(TAG, "wifiEnabled");
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiState = wifiManager.isWifiEnabled();
			if (wifiState) {
				wifiManager.setWifiEnabled(false);
			}
		}
		if (bluetoothEnabled) {
			Log.i(TAG, "bluetoothEnabled");
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				bluetoothState = adapter.isEnabled();
				if (bluetoothState) {
					adapter.disable();
				}
			}
		}
	}

	/**
	 * Turns back on only what startSaverMode switched off, then clears each state, so a second
	 * call does nothing. With no Bluetooth adapter, bluetoothState was never set to true, so
	 * adapter is not used here.
	 */
	public void stopSaverMode(Context context) {
		if (autosyncEnabled) {
			if (autosyncState) {
				ContentResolver.setMasterSyncAutomatically(true);
			}
			autosyncState = false;
		}
		if (wifiEnabled) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiState) {
				wifiManager.setWifiEnabled(true);
			}
			wifiState = false;
		}
		if (bluetoothEnabled) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothState) {
				adapter.enable();
			}
			bluetoothState = false;
		}
	}
}
