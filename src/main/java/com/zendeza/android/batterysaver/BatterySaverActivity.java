/*
 * Settings screen for the battery saver. It shows the live battery level on a gauge and keeps the
 * time and threshold pickers' summaries and enabled states in step with the saved preferences.
 * Turning BatteryMonitor on starts and binds BatteryService, and threshold changes are pushed into
 * the bound service. The night schedule reaches AlarmManager only on the back key: setTimer arms
 * daily AlarmStart and AlarmStop broadcasts carrying both night flags, and cancelTimer removes
 * them. The Wifi, Bluetooth and AutoSync toggles are mirrored into fields on the application's
 * Utils object.
 */
package com.zendeza.android.batterysaver;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.ProductsExtend;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.Calendar;

/*******
 * 该类作用: 用户选择管理模块（开启或关闭服务等）
 * 主要功能原理：
 * 1.夜间节电通过AlarmManager在设定时间发送广播来自动启动相应操作
 * 2.从设置中分别获取开启不同服务的参数（nightSaverModeEnabled，batteryModeEnabled等）通过这些参数
 *   启动电池管理以及夜间定时
 ********/

@SuppressWarnings("deprecation")
public class BatterySaverActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, ServiceConnection
{
	private final String TAG = BatterySaverActivity.class.getSimpleName();
	private Utils util;
	private ListPreference mStartTimePref;
	private ListPreference mStopTimePref;
	private ListPreference mBatteryThresholdPref;
	/**
	 * Parallel resource arrays: entries_* hold the labels and values_* hold the stored strings,
	 * matched by index, so each pair must keep the same length and order.
	 */
	private String[] entries_night;
	private String[] values_night;
	private String[] entries_morning;
	private String[] values_morning;
	private String[] entries_battery;
	private String[] values_battery;

	private boolean nightSaverModeEnabled;
	private boolean nightAirplaneModeEnabled;
	private boolean batteryModeEnabled;
	private String night_val;
	private String morning_val;
	private String battery_val;
	/**
	 * Non-null only while connected, between onServiceConnected and onServiceDisconnected.
	 */
	private BatteryService mBatteryService = null;
	/**
	 * Records whether bindService was called, so unbindService is only called for a live binding.
	 */
	private boolean isBind = false;
	private ImageView imgIndex; //仪表钟指针
	private TextView txtBatteryLevel; //显示电量

	//取得当前电池电量
	private BroadcastReceiver br = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// A missing level extra reads as 0. A level of 57, for example, turns the needle
				// through RotateImg and shows as "57%".
				int bLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				Log.i(TAG, "Battery Level:" + bLevel);

				RotateImg ri = new RotateImg(imgIndex, bLevel);
				ri.AnimationStart();
				txtBatteryLevel.setText(bLevel + "%");
			}
		}

	};

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.mainbattery);
		imgIndex = (ImageView)findViewById(R.id.imgIndex);
		txtBatteryLevel = (TextView)findViewById(R.id.txtBatteryLevel);
		// ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current state and the
		// gauge fills right away; onDestroy unregisters the receiver.
		registerReceiver(br, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Must come before initUI, whose findPreference calls need the inflated preferences.
		addPreferencesFromResource(R.xml.setup_prefs);

		util = (Utils)getApplication();

		//加载各个ListPreference的选项
		//for setting sleeping time of night mode
		Resources resource = getResources();
		// Loaded before initUI, which indexes these arrays with positions from getPosFromEntry.
		entries_night = resource.getStringArray(R.array.list_night_entries);
		values_night = resource.getStringArray(R.array.list_night_values);

		//for wake up time
		entries_morning = resource.getStringArray(R.array.list_morning_entries);
		values_morning = resource.getStringArray(R.array.list_morning_values);

		//for battery sleeping threshold
		entries_battery = resource.getStringArray(R.array.list_battery_entries);
		values_battery = resource.getStringArray(R.array.list_battery_values);

		initUI();
	}

	@Override
	protected void onDestroy()
	{
		if (isBind) {
			unbindService(this);
			isBind = false;
		}
		// The service is unbound but not stopped, so a started BatteryService keeps watching the
		// battery after this screen closes.
		unregisterReceiver(br);
		super.onDestroy();
	}

	private void initUI()
	{
		//读取保存的值
		SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults apply to settings never saved: the three radios on, monitoring and both night
		// modes off, 21 to 7, and 15 percent.
		util.wifiEnabled = mSharedPrefs.getBoolean("Wifi", true);
		util.bluetoothEnabled = mSharedPrefs.getBoolean("Bluetooth", true);
		util.autosyncEnabled = mSharedPrefs.getBoolean("AutoSync", true);
		batteryModeEnabled = mSharedPrefs.getBoolean("BatteryMonitor", false);
		nightSaverModeEnabled = mSharedPrefs.getBoolean("NightSaverMode", false);
		nightAirplaneModeEnabled = mSharedPrefs.getBoolean("NightAirplaneMode", false);

		night_val = mSharedPrefs.getString("StartTime", "21");
		morning_val = mSharedPrefs.getString("StopTime", "7");
		battery_val = mSharedPrefs.getString("BatteryThreshold", "15");

		mBatteryThresholdPref = (ListPreference)findPreference("BatteryThreshold");
		mStartTimePref = (ListPreference)findPreference("StartTime");
		mStopTimePref = (ListPreference)findPreference("StopTime");

		int pos = 0;
		pos = getPosFromEntry(night_val, values_night);
		Log.i(TAG, "night: " + entries_night[pos]);
		mStartTimePref.setSummary(entries_night[pos]);
		// The time pickers are editable only while at least one night mode is on.
		mStartTimePref.setEnabled(nightSaverModeEnabled || nightAirplaneModeEnabled);

		pos = getPosFromEntry(morning_val, values_morning);
		Log.i(TAG, "morning: " + entries_morning[pos]);
		mStopTimePref.setSummary(entries_morning[pos]);
		mStopTimePref.setEnabled(nightSaverModeEnabled || nightAirplaneModeEnabled);

		pos = getPosFromEntry(battery_val, values_battery);
		Log.i(TAG, "battery: " + entries_battery[pos]);
		mBatteryThresholdPref.setSummary(entries_battery[pos] + "%%"); // ListPreference formats its summary: "%%" shows "%"
		mBatteryThresholdPref.setEnabled(batteryModeEnabled);

		batteryServiceEnable();
	}

	private void DataToService()
	{
		if (mBatteryService != null) {
			// Skipped until the binding connects; onServiceConnected calls this again, so the
			// threshold still arrives. For example, "15" becomes the int 15.
			mBatteryService.battery_val = Integer.valueOf(battery_val);
			// The service registers mBR itself in onCreate.
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Changes are observed only while the screen is in the foreground; initUI reads anything
		// saved earlier.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	private void batteryServiceEnable()
	{
		//启动监视电池信息的service
		Intent intent = new Intent(this, BatteryService.class);
		// Starting as well as binding keeps the service alive after an unbind. isBind guards
		// unbindService, which throws for a connection that is not bound.
		if (batteryModeEnabled) {
			startService(intent);
			bindService(intent, this, Context.BIND_AUTO_CREATE);
			isBind = true;
		} else {
			if (isBind) {
				unbindService(this);
				isBind = false;
			}
			stopService(intent);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		// Set when either night toggle changes, so both time pickers are re-enabled or disabled
		// together.
		boolean isChanged = false;
		if (key.equals("Wifi")) {
			util.wifiEnabled = preferences.getBoolean(key, true);
		} else if (key.equals("Bluetooth")) {
			util.bluetoothEnabled = preferences.getBoolean(key, true);
		} else if (key.equals("AutoSync")) {
			util.autosyncEnabled = preferences.getBoolean(key, true);
		} else if (key.equals("BatteryMonitor")) {
			batteryModeEnabled = preferences.getBoolean(key, true);
			mBatteryThresholdPref.setEnabled(batteryModeEnabled);

			// Starts and binds, or unbinds and stops, the service to match the new value.
			batteryServiceEnable();
		} else if (key.equals("BatteryThreshold")) {
			battery_val = preferences.getString(key, "15");
			int pos = getPosFromEntry(battery_val, values_battery);
			mBatteryThresholdPref.setSummary(entries_battery[pos] + "%%"); // ListPreference formats its summary: "%%" shows "%"

			DataToService();
		} else if (key.equals("NightSaverMode")) {
			nightSaverModeEnabled = preferences.getBoolean(key, true);
			isChanged = true;
		} else if (key.equals("NightAirplaneMode")) {
			nightAirplaneModeEnabled = preferences.getBoolean(key, true);
			isChanged = true;
		}
		if (isChanged) {
			mStartTimePref.setEnabled(nightSaverModeEnabled || nightAirplaneModeEnabled);
			mStopTimePref.setEnabled(nightSaverModeEnabled || nightAirplaneModeEnabled);
		}

		int pos = 0;
		// Time changes only refresh the summaries; alarms are rescheduled when the back key is
		// pressed.
		if (key.equals("StartTime")) {
			night_val = preferences.getString(key, "21");
			pos = getPosFromEntry(night_val, values_night);
			mStartTimePref.setSummary(entries_night[pos]);
		} else if (key.equals("StopTime")) {
			morning_val = preferences.getString(key, "7");
			pos = getPosFromEntry(morning_val, values_morning);
			mStopTimePref.setSummary(entries_morning[pos]);
		}
	}

	/**
	 * Linear search for the stored value. An unknown value falls back to 0, so the first label is
	 * shown instead of failing; "7" in {"6","7","8"} gives 1.
	 */
	public int getPosFromEntry(String val, String[] values)
	{
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(val)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Returns false without calling super, so every click is reported as unhandled.
		return false;
	}

	/**用户开启夜间模式后设定好自动开启与关闭的定时
	 通过AlarmManager设置在固定时间触发AlarmStart以及AlarmStop，
	 这两个类根据NightSaverMode与NightAirplaneMode开关调用util.startSaverMode或者util.stopSaverMode，
	 或者切换飞行模式
	 */

	public void setTimer()
	{
		//设定开启时间的calendar
		Calendar startCalendar = Calendar.getInstance();
		// Each calendar keeps today's date and replaces only the hour, zeroing the rest; "23", for
		// example, gives 23:00:00.000 today.
		startCalendar.setTimeInMillis(System.currentTimeMillis());
		startCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(night_val));
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);

		//设定关闭时间的calendar
		Calendar stopCalendar = Calendar.getInstance();
		stopCalendar.setTimeInMillis(System.currentTimeMillis());
		stopCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(morning_val));
		stopCalendar.set(Calendar.MINUTE, 0);
		stopCalendar.set(Calendar.SECOND, 0);
		stopCalendar.set(Calendar.MILLISECOND, 0);
		// Both broadcasts carry the same bundle, so each receiver checks the two night flags
		// itself.
		Intent intent = new Intent(this, AlarmStart.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("NightSaverMode", nightSaverModeEnabled);
		bundle.putBoolean("NightAirplaneMode", nightAirplaneModeEnabled);
		intent.putExtras(bundle);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so changed
		// flags reach later broadcasts.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		//通过intent来激发广播
		Intent stopIntent = new Intent(this, AlarmStop.class);
		stopIntent.putExtras(bundle);
		// The request code 0 matches the start alarm's, but the different target class keeps the
		// two PendingIntents separate.
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		//启动AlarmStart触发调用
		am.set(AlarmManager.RTC, getAlarmTime(startCalendar.getTimeInMillis()),
				pendingIntent);
		//启动AlarmStop触发调用
		am.set(AlarmManager.RTC, getAlarmTime(stopCalendar.getTimeInMillis()),
				stopPendingIntent);
		// setRepeating with the same PendingIntent replaces the one-shot alarm above, so each
		// receiver then fires daily. RTC alarms do not wake the device; they are delivered when it
		// is next awake.
		am.setRepeating(AlarmManager.RTC, getAlarmTime(startCalendar.getTimeInMillis()),
				AlarmManager.INTERVAL_DAY, pendingIntent);
		am.setRepeating(AlarmManager.RTC, getAlarmTime(stopCalendar.getTimeInMillis()),
				AlarmManager.INTERVAL_DAY, stopPendingIntent);
	}

	public void cancelTimer()
	{
		// Rebuilt without extras, because Intent matching ignores extras, so these still cancel
		// the alarms set by setTimer.
		Intent intent = new Intent(this, AlarmStart.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Intent stopIntent = new Intent(this, AlarmStop.class);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(pendingIntent);
		am.cancel(stopPendingIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) { //当点击返回键的时候
			// Alarms are armed or cleared only here, from the flags held at this moment; leaving
			// the screen another way keeps the last schedule.
			if (nightSaverModeEnabled || nightAirplaneModeEnabled) {
				setTimer();
			} else {
				cancelTimer();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	//判断是否为第二天了
	private long getAlarmTime(long timeInMillis)
	{
		// Moves a time already past today to tomorrow by adding 86,400,000 ms. At 22:30, for
		// example, a 21:00 start and a 07:00 stop both move to the next day.
		if (System.currentTimeMillis() > timeInMillis) {
			timeInMillis += 1000 * 60 * 60 * 24;
		}
		return timeInMillis;
	}

	@Override
	public void onServiceConnected(ComponentName inName, IBinder serviceBinder)
	{
		try {
			BatteryService.MyBinder binder = (BatteryService.MyBinder)serviceBinder;
			// The cast holds because BatteryService.onBind returns a MyBinder; the current
			// threshold is then pushed in.
			mBatteryService = binder.getService();

			DataToService();
		} catch (Exception e) {

		}
	}

	// 連線阻斷
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Cleared so that DataToService skips the service until a new connection arrives.
		mBatteryService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mainbattery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.products_extend:
				startActivity(new Intent(this, ProductsExtend.class));
				break;
			case R.id.about:
				Dialog dg = new AlertDialog.Builder(this)
						.setTitle("节能省电功能介绍")
						.setMessage(
								"本软件可选择两种省电模式：电池电量低自动节电模式与夜间节电模式，您可以自主配置在节电模式下是否关闭wifi，蓝牙及自动更新等。"
										+ "\n\n本软件另附有精美桌面widget，可实时查看当前电池电量，非常实用！")
						.create();
				dg.show();
				break;
		}
		// Both handled items still fall through to super, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
}
