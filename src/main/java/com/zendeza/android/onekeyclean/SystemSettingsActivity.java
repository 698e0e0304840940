/*
 * Shows a settings screen of eight toggle rows and writes each change to the "TaskManager"
 * preferences. Each row is a button whose background and label color mirror a boolean field.
 * onCreate loads those booleans from preferences, then calls each change method once so that the
 * view, the stored values and the side effects all match the stored state. A click flips a field
 * and calls the matching change method. That method repaints the row and commits the value, and
 * for some rows it also enables or disables a broadcast receiver, starts or stops a service, or
 * sets or cancels an alarm. Auto clean, the shortcut window and screen lock go through a dialog or
 * the device admin screen before their field is flipped.
 */
package com.zendeza.android.onekeyclean;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.missedcallpopup.CallReceiver;
import com.zendeza.android.missedcallpopup.SmsReceiver;
import com.zendeza.android.shortcutwindow.DeviceAdminSample;
import com.zendeza.android.shortcutwindow.ShortcutWindowService;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;
import com.zendeza.android.trafficwindow.FloatingWindowService;
import com.zendeza.android.trafficwindow.TrafficAlarmReceiver;

/**
 * Acts as its own click listener, so one onClick dispatches all eight toggle buttons by view id.
 */
public class SystemSettingsActivity extends Activity implements View.OnClickListener {

	/**
	 * Each button's background switches between the check_true and check_false drawables to show
	 * its row's state.
	 */
	Button btnCleanCache, btnAutoClean, btnMissedCallReminder,
			btnSMSReminder, btnTrafficWindow;
	Button btnTrafficRecord;
	Button btnShortcutWindow;
	Button btnScreenLock;

	/**
	 * A label is black while its toggle is on and light grey (0xbebebe) while it is off.
	 */
	TextView tvCleanCache, tvAutoClean, tvMissedCallReminder, tvSMSReminder,
			tvTrafficWindow;
	TextView tvTrafficRecord;
	TextView tvShortcutWindow;
	TextView tvScreenLock;

	/**
	 * onCreate replaces these values with preference reads. Their first-run defaults are true for
	 * clean cache, missed call and SMS, and false for the rest.
	 */
	boolean bCleanCache = true;
	boolean bAutoClean = false;
	boolean bMissedCallReminder = false;
	boolean bSMSReminder = false;
	boolean bTrafficWindow = false;
	boolean bShortcutWindow = false;
	boolean bScreenLock = false;
	boolean bTrafficRecord = false;
	/**
	 * onCreate sets both traffic rows to VISIBLE only when TrafficStats reports a byte count;
	 * otherwise they keep their layout visibility.
	 */
	RelativeLayout trafficLayout;
	RelativeLayout trafficRecordLayout;

	/**
	 * One flag for each of the six shortcut options, in the same order as the dialog's labels.
	 * Index i is stored under the key checkedItems plus i.
	 */
	boolean[] checkedItems = new boolean[6];
	
	private PackageManager pm;
	/**
	 * Every toggle reads and writes this one private "TaskManager" file, and showCleanDialog opens
	 * the same file again by name.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Holds the percent typed into the auto clean dialog only between parsing it and computing
	 * threshold_value.
	 */
	private int percent_value;
	/**
	 * Used to delete the recorded traffic table when recording is switched off.
	 */
	private TrafficRecordDAO trDAO;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemsettings);
		mPrefs = getSharedPreferences("TaskManager",
				Context.MODE_PRIVATE);
		pm = getPackageManager();

		btnCleanCache = (Button) findViewById(R.id.btnCleanCache);
		btnAutoClean = (Button) findViewById(R.id.btnAutoClean);
		tvCleanCache = (TextView) findViewById(R.id.tvCleanCache);
		tvAutoClean = (TextView) findViewById(R.id.tvAutoClean);
		btnMissedCallReminder = (Button) findViewById(R.id.btnMissedCallReminder);
		btnSMSReminder = (Button) findViewById(R.id.btnSMSReminder);
		tvMissedCallReminder = (TextView) findViewById(R.id.tvMissedCallReminder);
		tvSMSReminder = (TextView) findViewById(R.id.tvSMSReminder);
		tvTrafficWindow = (TextView) findViewById(R.id.tvTrafficWindow);
		btnTrafficWindow = (Button) findViewById(R.id.btnTrafficWindow);
		tvTrafficRecord = (TextView) findViewById(R.id.tvTrafficRecord);
		btnTrafficRecord = (Button) findViewById(R.id.btnTrafficRecord);
		trafficLayout = (RelativeLayout) findViewById(R.id.trafficLayout);
		trafficRecordLayout = (RelativeLayout) findViewById(R.id.trafficRecordLayout);
		// 判断系统是否支持流量统计
		long totalRxBytes = TrafficStats.getTotalRxBytes();
		// UNSUPPORTED is -1, so any other count, including 0, is treated as support.
		if (totalRxBytes != TrafficStats.UNSUPPORTED) {
			trafficLayout.setVisibility(View.VISIBLE);
			trafficRecordLayout.setVisibility(View.VISIBLE);
		}

		btnShortcutWindow = (Button) findViewById(R.id.btnShortcutWindow);
		tvShortcutWindow = (TextView) findViewById(R.id.tvShortcutWindow);
		btnScreenLock = (Button) findViewById(R.id.btnScreenLock);
		tvScreenLock = (TextView) findViewById(R.id.tvScreenLock);

		btnAutoClean.setOnClickListener(this);
		btnCleanCache.setOnClickListener(this);
		btnMissedCallReminder.setOnClickListener(this);
		btnSMSReminder.setOnClickListener(this);
		btnTrafficWindow.setOnClickListener(this);
		btnTrafficRecord.setOnClickListener(this);
		btnShortcutWindow.setOnClickListener(this);
		btnScreenLock.setOnClickListener(this);

		// The preferences must be read before the change methods run, because each of those
		// methods acts on the current field and writes it back.
		bCleanCache = mPrefs.getBoolean("bCleanCache", true);
		bAutoClean = mPrefs.getBoolean("bAutoClean", false);
		bMissedCallReminder = mPrefs.getBoolean("bMissedCallReminder",
				true);
		bSMSReminder = mPrefs.getBoolean("bSMSReminder", true);
		bTrafficWindow = mPrefs.getBoolean("bTrafficWindow", false);
		bShortcutWindow = mPrefs.getBoolean("bShortcutWindow", false);
		bScreenLock = mPrefs.getBoolean("bScreenLock", false);
		bTrafficRecord = mPrefs.getBoolean("bTrafficRecord", false);

		// All six shortcut options default to selected.
		checkedItems[0] = mPrefs.getBoolean("checkedItems0", true);
		checkedItems[1] = mPrefs.getBoolean("checkedItems1", true);
		checkedItems[2] = mPrefs.getBoolean("checkedItems2", true);
		checkedItems[3] = mPrefs.getBoolean("checkedItems3", true);
		checkedItems[4] = mPrefs.getBoolean("checkedItems4", true);
		checkedItems[5] = mPrefs.getBoolean("checkedItems5", true);

		// The admin component that onClick passes to the device admin request and to its removal.
		mDeviceAdminSample = new ComponentName(this, DeviceAdminSample.class);
		trDAO=new TrafficRecordDAO(this);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		intentTrafficAlarm = new Intent(this, TrafficAlarmReceiver.class);
		// Request code 0 together with FLAG_UPDATE_CURRENT yields a PendingIntent matching any
		// earlier one for TrafficAlarmReceiver. This lets am.cancel(pi) cancel an alarm set by an
		// earlier instance of this activity.
		pi = PendingIntent.getBroadcast(this, 0, intentTrafficAlarm,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		changeCacheSetting();
		changeAutoCleanSetting();
		changeMissedCallSetting();
		changeSMSSetting();
		// Runs before the record row. A stored state of window off with recording on is therefore
		// turned into recording off, which also cancels the alarm and deletes the table.
		changeTrafficWindowSetting();
		// Passing false only repaints and re-saves the row, so opening the screen neither sets the
		// alarm again nor deletes recorded data.
		changeTrafficRecordSetting(false);
		changeShortcutWindowSetting();
		changeScreenLockSetting();

	}
	
	 /**
	  * These three are set in onCreate. The PendingIntent delivers a broadcast to
	  * TrafficAlarmReceiver.
	  */
	 private AlarmManager am;
	 private PendingIntent pi;
	 private Intent intentTrafficAlarm;

	/** 未接来电提醒 */
	public void changeMissedCallSetting() {
		SharedPreferences.Editor editor = mPrefs.edit();
		ComponentName cn = new ComponentName(this, CallReceiver.class);
		// A disabled CallReceiver component receives no broadcasts at all, so this component
		// state, not the stored flag, is what silences the reminder.
		if (bMissedCallReminder) {
			tvMissedCallReminder.setTextColor(Color.BLACK);
			btnMissedCallReminder.setBackgroundResource(R.drawable.check_true);
			// DEFAULT restores the state declared in the manifest instead of forcing it enabled.
			// DONT_KILL_APP keeps the app from being killed by the change.
			pm.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		} else {
			tvMissedCallReminder.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnMissedCallReminder.setBackgroundResource(R.drawable.check_false);
			pm.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		editor.putBoolean("bMissedCallReminder", bMissedCallReminder);
		editor.commit();
	}

	/** 短信提醒 */
	public void changeSMSSetting() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Follows the same pattern as the missed call row, applied to SmsReceiver.
		ComponentName cn = new ComponentName(this, SmsReceiver.class);
		if (bSMSReminder) {
			tvSMSReminder.setTextColor(Color.BLACK);
			btnSMSReminder.setBackgroundResource(R.drawable.check_true);
			pm.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		} else {
			tvSMSReminder.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnSMSReminder.setBackgroundResource(R.drawable.check_false);
			pm.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		editor.putBoolean("bSMSReminder", bSMSReminder);
		editor.commit();
	}

	/** 清理缓存 */
	public void changeCacheSetting() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Has no side effect besides the row's look and the stored flag.
		if (bCleanCache) {
			tvCleanCache.setTextColor(Color.BLACK);
			btnCleanCache.setBackgroundResource(R.drawable.check_true);
		} else {
			tvCleanCache.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnCleanCache.setBackgroundResource(R.drawable.check_false);
		}
		editor.putBoolean("bCleanCache", bCleanCache);
		editor.commit();
	}

	/** 自动清理内存 */
	public void changeAutoCleanSetting() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Starting or stopping AutoCleanService is left to showCleanDialog. This lets onCreate
		// call this method without touching the service.
		if (bAutoClean) {
			tvAutoClean.setTextColor(Color.BLACK);
			btnAutoClean.setBackgroundResource(R.drawable.check_true);
		} else {
			tvAutoClean.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnAutoClean.setBackgroundResource(R.drawable.check_false);
		}
		editor.putBoolean("bAutoClean", bAutoClean);
		editor.commit();
	}

	/** 流量浮窗 */
	public void changeTrafficWindowSetting() {
		SharedPreferences.Editor editor = mPrefs.edit();
		if (bTrafficWindow) {
			tvTrafficWindow.setTextColor(Color.BLACK);
			btnTrafficWindow.setBackgroundResource(R.drawable.check_true);
			// onCreate also reaches this line, so a stored on value starts the service again each
			// time the screen opens.
			FloatingWindowService.startFloatingWindowService(this);
		} else {
			tvTrafficWindow.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnTrafficWindow.setBackgroundResource(R.drawable.check_false);
			FloatingWindowService.stopFloatingWindowService(this);
			// Recording depends on the window. Switching the window off also switches recording
			// off, through the bChange path so the alarm is cancelled and the table deleted.
			if (bTrafficRecord) {
				bTrafficRecord=!bTrafficRecord;
				changeTrafficRecordSetting(true);
			}
		}
		editor.putBoolean("bTrafficWindow", bTrafficWindow);
		editor.commit();
	}
	
	/** 流量记录 */
	public void changeTrafficRecordSetting(boolean bChange) {
		// bChange is true only when a click or the window row really changed the state. It gates
		// the alarm and table side effects, so the repaint from onCreate causes neither.
		SharedPreferences.Editor editor = mPrefs.edit();
		if (bTrafficRecord) {
			tvTrafficRecord.setTextColor(Color.BLACK);
			btnTrafficRecord.setBackgroundResource(R.drawable.check_true);
			if (bChange){
				// RTC_WAKEUP at the current time fires TrafficAlarmReceiver right away, waking the
				// device if needed.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
			}
		} else {
			tvTrafficRecord.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnTrafficRecord.setBackgroundResource(R.drawable.check_false);
			if (bChange){
				am.cancel(pi);
				// Turning recording off discards all stored traffic records.
				trDAO.deleteTable();
			}
		}
		editor.putBoolean("bTrafficRecord", bTrafficRecord);
		editor.commit();
	}

	/** 快捷操作浮窗 */
	public void changeShortcutWindowSetting() {
		SharedPreferences.Editor editor = mPrefs.edit();
		if (bShortcutWindow) {
			tvShortcutWindow.setTextColor(Color.BLACK);
			btnShortcutWindow.setBackgroundResource(R.drawable.check_true);
			// onCreate also calls this method, so a stored on value starts the shortcut window
			// service again on every visit.
			ShortcutWindowService.startShortcutWindowService(this);
		} else {
			tvShortcutWindow.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnShortcutWindow.setBackgroundResource(R.drawable.check_false);
			ShortcutWindowService.stopShortcutWindowService(this);
		}
		editor.putBoolean("bShortcutWindow", bShortcutWindow);
		editor.commit();
	}

	/** 一键锁屏 */
	public void changeScreenLockSetting() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Only repaints and stores the flag. Granting and removing device admin happen in onClick
		// and onActivityResult.
		if (bScreenLock) {
			tvScreenLock.setTextColor(Color.BLACK);
			btnScreenLock.setBackgroundResource(R.drawable.check_true);
		} else {
			tvScreenLock.setTextColor(Color.rgb(0xbe, 0xbe, 0xbe));
			btnScreenLock.setBackgroundResource(R.drawable.check_false);
		}
		editor.putBoolean("bScreenLock", bScreenLock);
		editor.commit();
	}

	@SuppressLint("InlinedApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAutoClean:
			showCleanDialog();
			break;
		case R.id.btnCleanCache:
			bCleanCache = !bCleanCache;
			changeCacheSetting();
			break;
		case R.id.btnMissedCallReminder:
			bMissedCallReminder = !bMissedCallReminder;
			changeMissedCallSetting();
			break;
		case R.id.btnSMSReminder:
			bSMSReminder = !bSMSReminder;
			changeSMSSetting();
			break;
		case R.id.btnTrafficWindow:
			bTrafficWindow = !bTrafficWindow;
			changeTrafficWindowSetting();
			break;
		case R.id.btnTrafficRecord:
			// Recording can be switched either way only while the traffic window is on. Otherwise
			// a toast appears and nothing changes.
			if (bTrafficWindow) {
				bTrafficRecord = !bTrafficRecord;
				changeTrafficRecordSetting(true);
			} else {
				Toast.makeText(this, "请先开启流量悬浮窗，谢谢！", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.btnShortcutWindow:
			// Turning the shortcut window on first shows the option dialog, but turning it off
			// needs no dialog.
			if (!bShortcutWindow) {
				Dialog dg = new AlertDialog.Builder(this)
						.setTitle("自定义快捷操作")
						.setMultiChoiceItems(
								new String[] { "回主屏", "音量设置", "快速闹钟", "退出当前程序",
										"一键锁屏", "放弃操作" }, checkedItems,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
										// Each tick is saved at once, so the choices persist even
										// if the dialog is then cancelled and the window stays
										// off.
										checkedItems[which] = isChecked;
										SharedPreferences.Editor editor = mPrefs
												.edit();
										// The key suffix equals the option index, matching the
										// reads in onCreate.
										switch (which) {
										case 0:
											editor.putBoolean(
													"checkedItems0",
													isChecked);
											break;
										case 1:
											editor.putBoolean(
													"checkedItems1",
													isChecked);
											break;
										case 2:
											editor.putBoolean(
													"checkedItems2",
													isChecked);
											break;
										case 3:
											editor.putBoolean(
													"checkedItems3",
													isChecked);
											break;
										case 4:
											editor.putBoolean(
													"checkedItems4",
													isChecked);
											break;
										case 5:
											editor.putBoolean(
													"checkedItems5",
													isChecked);
											break;
										default:
											break;
										}
										editor.commit();
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// 至少选中一项才开启快捷浮窗
										for (int i = 0; i < checkedItems.length; i++) {
											if (checkedItems[i]) {
												// The dialog is only shown while the window is off,
												// so this flip turns it on. For example, with all
												// six options unticked the loop finds no true entry
												// and nothing changes.
												bShortcutWindow = !bShortcutWindow;
												changeShortcutWindowSetting();
												break;
											}
										}
									}
								}).setNegativeButton("取消", null).create();
				dg.show();
			} else {
				bShortcutWindow = !bShortcutWindow;
				changeShortcutWindowSetting();
			}
			break;
		case R.id.btnScreenLock:
			// Enabling does not flip bScreenLock here. It launches the system admin screen, and
			// onActivityResult flips the flag only if the user grants admin.
			if (!bScreenLock) {
				Intent intent = new Intent(
						DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
						mDeviceAdminSample);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						"Additional text explaining why this needs to be added.");
				startActivityForResult(intent, RESULT_ENABLE);
			} else {
				// Disabling revokes the admin rights before clearing the flag.
				DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				mDPM.removeActiveAdmin(mDeviceAdminSample);
				bScreenLock = !bScreenLock;
				changeScreenLockSetting();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by the empty-input case and the out-of-range case in showCleanDialog.
	 */
	public void inputError() {
		Toast.makeText(this, "请输入1~50之间的数值！", Toast.LENGTH_LONG).show();
	}

	public void showCleanDialog() {
		// Enabling asks for a percent in 1..50, stores the derived threshold and starts AutoCleanService.
		// Disabling stops AutoCleanService first, then updates the row.
		if (!bAutoClean) {
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.alert_dialog_text_entry, null);
			Dialog dg = new AlertDialog.Builder(this)
					.setTitle("自动清理内存")
					.setView(textEntryView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									EditText et = (EditText) textEntryView
											.findViewById(R.id.percent_value);
									String str = et.getText().toString();
									// Empty input and values outside 1..50 both show the error and
									// leave auto clean off. The dialog still closes because the
									// positive button dismisses it.
									if (str.length() == 0) {
										inputError();
									} else {
										percent_value = Integer.valueOf(str);
										if (percent_value < 1
												|| percent_value > 50) {
											inputError();
										} else {
											// This branch is only reached while bAutoClean was
											// false, so the flip turns it on.
											bAutoClean = !bAutoClean;
											changeAutoCleanSetting();
											SharedPreferences uiState = getSharedPreferences(
													"TaskManager",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = uiState
													.edit();
											// The value is total memory times percent divided by
											// 102400, which is percent/100 of the total then
											// divided by 1024. For example, a total of 2097152 at
											// 10 percent gives 20971520 / 102400 = 204 after
											// integer division.
											editor.putInt(
													"threshold_value",
													Utils.getTotalMemory()
															* percent_value
															/ 102400);
											editor.commit();

											startService(new Intent(
													SystemSettingsActivity.this,
													AutoCleanService.class));
										}
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dg.show();
		} else {
			bAutoClean = !bAutoClean;
			stopService(new Intent(SystemSettingsActivity.this, AutoCleanService.class));
			changeAutoCleanSetting();
		}
	}

	/**
	 * Request code for the device admin screen; onActivityResult matches it.
	 */
	static final int RESULT_ENABLE = 1;
	private ComponentName mDeviceAdminSample;

	/** 开启设备管理器 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_ENABLE:
			// Only RESULT_OK flips bScreenLock on. A refusal leaves the row off and only logs.
			if (resultCode == Activity.RESULT_OK) {
				Log.i("DeviceAdminSample", "Admin enabled!");
				bScreenLock = !bScreenLock;
				changeScreenLockSetting();
			} else {
				Log.i("DeviceAdminSample", "Admin enable FAILED!");
			}
			// Returns so that results for this request code skip the superclass; any other code
			// falls through to it.
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
