/*
 * Backs a settings screen of on/off switches. Each switch is stored as a boolean in the
 * "TaskManager" SharedPreferences file and tied to an action such as starting or stopping a
 * service, enabling a broadcast receiver, scheduling an alarm or requesting device admin rights.
 * onViewCreated binds the switches, caches the activity and system handles, then calls initView,
 * which loads every flag and sets each switch to match. Every toggle arrives in onCheckedChanged,
 * which compares the new state with its boolean field and acts only when they differ. Gated
 * features set their switch back to false when a check fails, and the change methods apply the
 * field's state and commit it.
 */
package com.zendeza.android.menufragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zendeza.android.applock.AppLockService;
import com.zendeza.android.callinfowindow.CallInfoService;
import com.zendeza.android.cpuwindow.CpuWindowService;
import com.zendeza.android.missedcallpopup.CallReceiver;
import com.zendeza.android.missedcallpopup.SmsReceiver;
import com.zendeza.android.onekeyclean.AutoCleanService;
import com.zendeza.android.onekeyclean.tools.Api;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.shortcutwindow.DeviceAdminSample;
import com.zendeza.android.shortcutwindow.ShortcutWindowService;
import com.zendeza.android.signalguard.SignalGuardService;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;
import com.zendeza.android.trafficwindow.FloatingWindowService;
import com.zendeza.android.trafficwindow.TrafficAlarmReceiver;
import com.zendeza.android.view.Switch;

/**
 * A single checked-change listener serves all switches. The b-prefixed fields hold the last
 * accepted state of each switch, so an event whose value equals its field is a no-op; reverts and
 * setChecked calls made in code rely on that.
 */
public class SettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Holds the last percentage typed into the auto-clean dialog; only values from 1 to 60 lead to
	 * a stored threshold.
	 */
	private int percent_value;
	/**
	 * These initial values are placeholders; initView overwrites every one from preferences before
	 * any switch is set.
	 */
	boolean bCleanCache = false;
	boolean bCleanService = false;
	boolean bAutoClean = false;
	boolean bAutoStartManager = false;
	boolean bMissedCallReminder = false;
	boolean bMissedCallAttr = false;
	boolean bSMSReminder = false;
	boolean bTrafficWindow = false;
	boolean bShortcutWindow = false;
	boolean bCpuWindow = false;
	boolean bCallInfoWindow = false;
	boolean bScreenLock = false;
	boolean bTrafficRecord = false;
	boolean bSignalGuard = false;
	boolean bWeChat = false;
	boolean bAppLock = false;
	boolean bBatteryAlert = false;
	boolean bAppFirewall = false;
	boolean bAutoTimeSync = false;
	/**
	 * One flag per shortcut action, in the same order as the 11 labels in the shortcut dialog.
	 * They are stored under the keys checkedItems0 to checkedItems10.
	 */
	boolean[] checkedItems = new boolean[11];

	/**
	 * Bound in onViewCreated. Several change methods call setChecked on other switches to keep
	 * dependent features in step.
	 */
	private Switch swAutoTimeSync;
	private Switch swWechatGuard;
	private Switch swSignalGuard;
	private Switch swAutoClean;
	private Switch swAutoStartManager;
	private Switch swCleanCache;
	private Switch swCleanService;
	private Switch swMissedCallReminder;
	private Switch swMissedCallAttr;
	private Switch swMessageReminder;
	private Switch swTrafficWindow;
	private Switch swCpuWindow;
	private Switch swCallInfoWindow;
	private Switch swScreenLock;
	private Switch swTrafficGraph;
	private Switch swAppFirewall;
	private Switch swShortcut;
	private Switch swAppLock;
	private Switch swBatteryAlert;
	/**
	 * Used only to delete the traffic table when traffic recording is switched off.
	 */
	private TrafficRecordDAO trDAO;
	private SharedPreferences mPrefs;
	private FragmentActivity f_activity;
	/**
	 * The broadcast PendingIntent to TrafficAlarmReceiver is built once. Because the same object
	 * is passed to both set and cancel, switching off removes the alarm that was scheduled
	 * earlier.
	 */
	private PendingIntent pi;
	private AlarmManager am;
	private PackageManager pm;
	private Intent intentTrafficAlarm;
	/**
	 * The same device-admin component is sent with the add-admin request and passed to
	 * removeActiveAdmin.
	 */
	private ComponentName mDeviceAdminSample;
	/**
	 * Request code that ties the startActivityForResult call in the screen-lock case to
	 * onActivityResult.
	 */
	static final int REQUEST_ENABLE_ADMIN = 1;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the returned view becomes the fragment root that
		// onViewCreated receives.
		return inflater.inflate(R.layout.setting_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 自动清理内存
		swAutoClean = (Switch) view.findViewById(R.id.swAutoClean);
		swAutoClean.setOnCheckedChangeListener(this);
		// 开机自启动管理
		swAutoStartManager = (Switch) view
				.findViewById(R.id.swAutoStartManager);
		swAutoStartManager.setOnCheckedChangeListener(this);
		// 清理缓存
		swCleanCache = (Switch) view.findViewById(R.id.swCleanCache);
		swCleanCache.setOnCheckedChangeListener(this);
		// 清理Service
		swCleanService = (Switch) view.findViewById(R.id.swCleanService);
		swCleanService.setOnCheckedChangeListener(this);
		// 未接来电提醒
		swMissedCallReminder = (Switch) view
				.findViewById(R.id.swMissedCallReminder);
		swMissedCallReminder.setOnCheckedChangeListener(this);
		// 未接来电归属地提醒
		swMissedCallAttr = (Switch) view.findViewById(R.id.swMissedCallAttr);
		swMissedCallAttr.setOnCheckedChangeListener(this);
		// 短信提醒
		swMessageReminder = (Switch) view.findViewById(R.id.swMessageReminder);
		swMessageReminder.setOnCheckedChangeListener(this);
		// 流量悬浮窗
		swTrafficWindow = (Switch) view.findViewById(R.id.swTrafficWindow);
		swTrafficWindow.setOnCheckedChangeListener(this);
		// CPU悬浮窗
		swCpuWindow = (Switch) view.findViewById(R.id.swCpuWindow);
		swCpuWindow.setOnCheckedChangeListener(this);
		// 流量图形显示
		swTrafficGraph = (Switch) view.findViewById(R.id.swTrafficGraph);
		swTrafficGraph.setOnCheckedChangeListener(this);
		// 应用防火墙
		swAppFirewall = (Switch) view.findViewById(R.id.swAppFirewall);
		swAppFirewall.setOnCheckedChangeListener(this);
		// 快捷操作窗
		swShortcut = (Switch) view.findViewById(R.id.swShortcut);
		swShortcut.setOnCheckedChangeListener(this);
		// 锁屏
		swScreenLock = (Switch) view.findViewById(R.id.swScreenLock);
		swScreenLock.setOnCheckedChangeListener(this);
		// 信号防盗
		swSignalGuard = (Switch) view.findViewById(R.id.swSignalGuard);
		swSignalGuard.setOnCheckedChangeListener(this);
		// 微信防盗
		swWechatGuard = (Switch) view.findViewById(R.id.swWechatGuard);
		swWechatGuard.setOnCheckedChangeListener(this);
		// 来电信息窗
		swCallInfoWindow = (Switch) view.findViewById(R.id.swCallInfoWindow);
		swCallInfoWindow.setOnCheckedChangeListener(this);
		// 电池提醒
		swBatteryAlert = (Switch) view.findViewById(R.id.swBatteryAlert);
		swBatteryAlert.setOnCheckedChangeListener(this);
		// 应用锁
		swAppLock = (Switch) view.findViewById(R.id.swAppLock);
		swAppLock.setOnCheckedChangeListener(this);
		// 自动时间同步
		swAutoTimeSync = (Switch) view.findViewById(R.id.swAutoTimeSync);
		swAutoTimeSync.setOnCheckedChangeListener(this);

		// The handles are cached for the change methods. onCheckedChanged and inputError re-read
		// f_activity on each call, but the package manager, DAO, alarm manager and PendingIntent
		// keep the objects made here.
		f_activity = getActivity();
		pm = f_activity.getPackageManager();
		trDAO = new TrafficRecordDAO(f_activity);
		am = (AlarmManager) f_activity
				.getSystemService(Context.ALARM_SERVICE);
		intentTrafficAlarm = new Intent(f_activity,
				TrafficAlarmReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT. Later use of this same PendingIntent matches
		// the alarm set in changeTrafficRecordSetting.
		pi = PendingIntent.getBroadcast(f_activity, 0,
				intentTrafficAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		mDeviceAdminSample = new ComponentName(f_activity,
				DeviceAdminSample.class);
		// Must come after the findViewById calls, since it sets each switch. It is also where
		// mPrefs is assigned, so until it runs every change method's mPrefs != null check skips
		// the work.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView() {
		// The BatteryWidgetService flag read in onCheckedChanged comes from this same file.
		mPrefs = f_activity.getSharedPreferences("TaskManager",
				Context.MODE_PRIVATE);

		// Every field is loaded before any switch is set. setChecked below fires onCheckedChanged,
		// and because each field already equals the new state, the guards there skip all side
		// effects. Cache clean and the missed call, caller location and SMS reminders default to on;
		// everything else defaults to off.
		bCleanCache = mPrefs.getBoolean("bCleanCache", true);
		bCleanService = mPrefs.getBoolean("bCleanService", false);
		bAutoClean = mPrefs.getBoolean("bAutoClean", false);
		bAutoStartManager = mPrefs.getBoolean("bAutoStartManager", false);
		bMissedCallReminder = mPrefs.getBoolean("bMissedCallReminder", true);
		bMissedCallAttr = mPrefs.getBoolean("bMissedCallAttr", true);
		bSMSReminder = mPrefs.getBoolean("bSMSReminder", true);
		bTrafficWindow = mPrefs.getBoolean("bTrafficWindow", false);
		bShortcutWindow = mPrefs.getBoolean("bShortcutWindow", false);
		bBatteryAlert = mPrefs.getBoolean("bBatteryAlert", false);
		bCpuWindow = mPrefs.getBoolean("bCpuWindow", false);
		bCallInfoWindow = mPrefs.getBoolean("bCallInfoWindow", false);
		bScreenLock = mPrefs.getBoolean("bScreenLock", false);
		bTrafficRecord = mPrefs.getBoolean("bTrafficRecord", false);
		bSignalGuard = mPrefs.getBoolean("bSignalGuard", false);
		bWeChat = mPrefs.getBoolean("bWeChat", false);
		bAppFirewall = mPrefs.getBoolean("bAppFirewall", false);
		bAppLock = mPrefs.getBoolean("bAppLock", false);
		bAutoTimeSync = mPrefs.getBoolean("bAutoTimeSync", false);
		// A missing checkedItems key defaults to true, so with no stored choices every shortcut
		// action starts ticked.
		for (int i = 0; i < checkedItems.length; i++) {
			checkedItems[i] = mPrefs.getBoolean("checkedItems" + i, true);
		}
		// 初始化控件状态
		swAutoClean.setChecked(bAutoClean);
		swAutoStartManager.setChecked(bAutoStartManager);
		swCleanCache.setChecked(bCleanCache);
		swCleanService.setChecked(bCleanService);
		swMissedCallReminder.setChecked(bMissedCallReminder);
		swMissedCallAttr.setChecked(bMissedCallAttr);
		swMessageReminder.setChecked(bSMSReminder);
		swTrafficWindow.setChecked(bTrafficWindow);
		swCpuWindow.setChecked(bCpuWindow);
		swCallInfoWindow.setChecked(bCallInfoWindow);
		swTrafficGraph.setChecked(bTrafficRecord);
		swAppFirewall.setChecked(bAppFirewall);
		swShortcut.setChecked(bShortcutWindow);
		swBatteryAlert.setChecked(bBatteryAlert);
		swScreenLock.setChecked(bScreenLock);
		swSignalGuard.setChecked(bSignalGuard);
		swWechatGuard.setChecked(bWeChat);
		swAppLock.setChecked(bAppLock);
		swAutoTimeSync.setChecked(bAutoTimeSync);
	}

	/**
	 * When a check fails, the switch is set back to false. That fires this method again, and
	 * because the field was never changed the event lands in the equality guard and nothing more
	 * happens.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		// Re-read on each event. If the fragment is detached, getActivity returns null and the
		// event is dropped without touching any field.
		f_activity = getActivity();
		if (f_activity != null) {
			switch (buttonView.getId()) {
			case R.id.swAutoClean:
				// The field is not updated here: showCleanDialog sets it only after valid input,
				// or at once when switching off.
				if (isChecked != bAutoClean)
					showCleanDialog(isChecked);
				break;
			case R.id.swAutoStartManager:
				if (isChecked != bAutoStartManager) {
					// The root check runs before any change. On failure only the switch is
					// reverted, and the stored value stays as it was.
					if (Api.hasRootAccess(f_activity, false)) {
						bAutoStartManager = isChecked;
						changeAutoStartSetting();
						if (bAutoStartManager) {
							// The dialog is for information only; its button just closes it.
							Dialog dg = new AlertDialog.Builder(f_activity)
									.setTitle("开机自启动管理")
									.setMessage("请在软件管理--自定义查询--自启动列表中设置您的APP，谢谢！")
									.setNeutralButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create();
							dg.show();
						}
					} else {
						// root不成功，撤回CheckBox
						swAutoStartManager.setChecked(false);
						Toast.makeText(f_activity, "请先将手机ROOT，谢谢！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.swCleanCache:
				if (isChecked != bCleanCache) {
					bCleanCache = isChecked;
					changeCacheSetting();
				}
				break;
			case R.id.swCleanService:
				if (isChecked != bCleanService) {
					if (Api.hasRootAccess(f_activity, false)) {
						bCleanService = isChecked;
						changeCleanServiceSetting();
					} else {
						// root不成功，撤回CheckBox
						swCleanService.setChecked(false);
						Toast.makeText(f_activity, "请先将手机ROOT，谢谢！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.swMissedCallReminder:
				// 未接来电提醒
				if (isChecked != bMissedCallReminder) {
					bMissedCallReminder = isChecked;
					// changeMissedCallSetting also copies this state into bMissedCallAttr and its
					// switch, so both reminders turn on or off together.
					changeMissedCallSetting();
				}
				break;
			case R.id.swMissedCallAttr:
				// 未接来电归属地提醒
				if (isChecked != bMissedCallAttr) {
					// Caller location can be accepted only while bMissedCallReminder is on;
					// otherwise the switch goes back to false.
					if (bMissedCallReminder) {
						bMissedCallAttr = isChecked;
						changeMissedCallAttr();
					} else {
						// 前提是先开启未接来电提醒，否则CheckBox无法选中
						swMissedCallAttr.setChecked(false);
						Toast.makeText(f_activity, "请先开启未接来电提醒，谢谢！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.swMessageReminder:
				// 短信提醒
				if (isChecked != bSMSReminder) {
					bSMSReminder = isChecked;
					changeSMSSetting();
				}
				break;
			case R.id.swTrafficWindow:
				// 悬浮窗
				if (isChecked != bTrafficWindow) {
					bTrafficWindow = isChecked;
					changeTrafficWindowSetting();
				}
				break;
			case R.id.swTrafficGraph:
				// 流量图像生成
				if (isChecked != bTrafficRecord) {
					bTrafficRecord = isChecked;
					changeTrafficRecordSetting();
				}
				break;
			case R.id.swAppFirewall:
				// Android应用联网防火墙
				if (isChecked != bAppFirewall) {
					if (Api.hasRootAccess(f_activity, false)) {
						bAppFirewall = isChecked;
						changeAppFirewallSetting();
						if (isChecked) {
							Toast.makeText(f_activity,
									"请在 流量监控及防火墙 中设置APP是否联网！",
									Toast.LENGTH_SHORT).show();
						} else {
							// Turning the firewall off has already stored false. This dialog only
							// decides whether Api.purgeIptables is also called, which the positive
							// button alone does.
							Dialog dg = new AlertDialog.Builder(f_activity)
									.setTitle("防火墙设置").setMessage("历史设置是否清理？")
									.setPositiveButton("是",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Api.purgeIptables(
															f_activity,
															true);
												}
											})
									.setNegativeButton("否",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create();
							dg.show();
						}
					} else {
						// root不成功，撤回CheckBox
						swAppFirewall.setChecked(false);
						Toast.makeText(f_activity, "请先将手机ROOT，谢谢！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.swShortcut:
				// 悬浮窗
				if (isChecked != bShortcutWindow) {
					// Switching on shows the action chooser first. bShortcutWindow stays false
					// until the positive button finds at least one ticked action.
					if (isChecked) {
						Dialog dg = new AlertDialog.Builder(f_activity)
								.setTitle("自定义快捷操作")
								.setMultiChoiceItems(new String[] {
										"回主屏",
										"音量设置",
										"快速闹钟",
										"悬浮窗开关",
										"一键锁屏",
										"放弃操作",
										"手机截屏",
										"快拍便签",
										"微信保存图片",
										"一键清理",
										"WIFI文件秒传"
										},
										checkedItems,
										new DialogInterface.OnMultiChoiceClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which,
													boolean isChecked) {
												// Each tick is committed at once, so the choices
												// persist even if the dialog is later cancelled.
												checkedItems[which] = isChecked;
												SharedPreferences.Editor editor = mPrefs.edit();
												editor.putBoolean("checkedItems"+ which, isChecked);
												editor.commit();
											}
										})
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// One ticked item is enough: the window is started
												// once and the loop stops. isChecked here is the
												// outer handler's final parameter, which is true on
												// this path. For example, with all 11 flags false
												// the loop ends without starting anything, and the
												// check below reverts the switch.
												for(int i=0; i< checkedItems.length; i++){
													if(checkedItems[i]) {
														bShortcutWindow = isChecked;
														changeShortcutWindowSetting();
														break;
													}
												}
												// With nothing ticked the switch goes back off.
												if (!bShortcutWindow)
													swShortcut.setChecked(false);
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// setChecked(false) re-enters onCheckedChanged, but
												// bShortcutWindow is already false, so the guard
												// skips it. The following call then stops the
												// service and stores false.
												swShortcut.setChecked(false);
												changeShortcutWindowSetting();
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										// Back or a tap outside the dialog leaves the window off.
										swShortcut.setChecked(false);
									}
								}).create();
						dg.show();
					} else {
						bShortcutWindow = isChecked;
						changeShortcutWindowSetting();
					}
				}
				break;
			case R.id.swScreenLock:
				// 锁屏
				if (isChecked != bScreenLock) {
					// If bScreenLock is true, the user is switching off: admin rights are removed
					// and false is stored at once. Switching on only opens the system add-admin
					// screen, and the field stays false until onActivityResult.
					if (bScreenLock) {
						// 关闭
						DevicePolicyManager dpm = (DevicePolicyManager) f_activity
								.getSystemService(Context.DEVICE_POLICY_SERVICE);
						dpm.removeActiveAdmin(mDeviceAdminSample);
						bScreenLock = isChecked;
						changeScreenLockSetting();
					} else {
						// 开启
						if (isChecked) {
							Intent intent = new Intent(
									DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
							intent.putExtra(
									DevicePolicyManager.EXTRA_DEVICE_ADMIN,
									mDeviceAdminSample);
							intent.putExtra(
									DevicePolicyManager.EXTRA_ADD_EXPLANATION,
									"Additional text explaining why this needs to be added.");
							try {
								// The result comes back to onActivityResult under
								// REQUEST_ENABLE_ADMIN.
								startActivityForResult(intent, REQUEST_ENABLE_ADMIN);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					}

				}
				break;
			case R.id.swCpuWindow:
				// 悬浮窗
				if (isChecked != bCpuWindow) {
					bCpuWindow = isChecked;
					changeCpuWindowSetting();
				}
				break;
			case R.id.swSignalGuard:
				// 信号防盗
				if (isChecked != bSignalGuard) {
					bSignalGuard = isChecked;
					changeSignalGuardSetting();
				}
				break;
			case R.id.swCallInfoWindow:
				// 来电信息窗
				if (isChecked != bCallInfoWindow) {
					bCallInfoWindow = isChecked;
					changeCallInfoWindowSetting();
				}
				break;
			case R.id.swBatteryAlert:
				// 电池提醒，前提是先开启桌面电池小工具
				if (isChecked != bBatteryAlert) {
					// Turning battery alerts on requires the "BatteryWidgetService" flag in the
					// same preferences file; turning them off is always allowed.
					if (!isChecked || mPrefs.getBoolean("BatteryWidgetService", false)) {
						bBatteryAlert = isChecked;
						changeBatteryAlertSetting();
					} else {
						swBatteryAlert.setChecked(false);
						Toast.makeText(f_activity, "请先开启桌面电池小工具，谢谢！",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.swAppLock:
				// 应用锁
				if (isChecked != bAppLock) {
					// App lock is accepted only below API level 21 (LOLLIPOP); on newer systems
					// the switch goes back to false.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						bAppLock = isChecked;
						changeAppLockSetting();
					} else {
						swAppLock.setChecked(false);
						Toast.makeText(f_activity, "暂不支持安卓5.0以上版本，敬请谅解，谢谢！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.swAutoTimeSync:
				// 自动更新时间
				if (isChecked != bAutoTimeSync) {
					// After the root check, only the flag is stored; nothing else is started from
					// here.
					if (Api.hasRootAccess(f_activity, false)) {
						bAutoTimeSync = isChecked;
						changeAutoTimeSyncSetting();
					} else {
						// root不成功，撤回CheckBox
						swAutoTimeSync.setChecked(false);
						Toast.makeText(f_activity, "请先将手机ROOT，谢谢！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.swWechatGuard:
				// 微信防盗
				if (isChecked != bWeChat) {
					// Requires bTrafficWindow, then checks that the package named below is
					// installed. getApplicationInfo throws NameNotFoundException when it is
					// absent, and the handler then reverts the switch.
					if (bTrafficWindow) {// 前提是先开启流量悬浮窗
						try {
							f_activity.getPackageManager().getApplicationInfo(
									"com.tencent.mm",
									PackageManager.GET_ACTIVITIES);
							bWeChat = isChecked;
							changeWeChatSetting();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							// 未安装微信
							Toast.makeText(f_activity, "请先安装微信软件，谢谢！",
									Toast.LENGTH_SHORT).show();
							swWechatGuard.setChecked(false);
						}
					} else {
						swWechatGuard.setChecked(false);
						Toast.makeText(f_activity, "请先开启流量悬浮窗，谢谢！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	/**
	 * Starts or stops AppLockService to match bAppLock, shows guidance when enabling, then stores
	 * the flag. commit writes synchronously before returning.
	 */
	public void changeAppLockSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (bAppLock) {
				AppLockService.startAppLockService(f_activity);
				Dialog dg = new AlertDialog.Builder(f_activity)
						.setTitle("APP隐私锁服务")
						.setMessage("请在APP隐私锁管理--解锁设置--修改您的解锁图案，谢谢！")
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				dg.show();
			} else
				AppLockService.stopAppLockService(f_activity);
			editor.putBoolean("bAppLock", bAppLock);
			editor.commit();
		}
	}

	/**
	 * The service is started or stopped to match the field, and the flag is then committed.
	 */
	public void changeSignalGuardSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (bSignalGuard) {
				SignalGuardService.startSignalGuardService(f_activity);
			} else
				SignalGuardService.stopSignalGuardService(f_activity);

			editor.putBoolean("bSignalGuard", bSignalGuard);
			editor.commit();
		}
	}

	/**
	 * Only stores the flag. changeBatteryAlertSetting, changeAutoStartSetting,
	 * changeWeChatSetting, changeMissedCallAttr, changeCacheSetting, changeAutoCleanSetting,
	 * changeCleanServiceSetting, changeAppFirewallSetting and changeScreenLockSetting have the
	 * same store-only shape.
	 */
	public void changeAutoTimeSyncSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bAutoTimeSync", bAutoTimeSync);
			editor.commit();
		}
	}

	public void changeBatteryAlertSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bBatteryAlert", bBatteryAlert);
			editor.commit();
		}
	}

	public void changeAutoStartSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bAutoStartManager", bAutoStartManager);
			editor.commit();
		}
	}

	public void changeWeChatSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bWeChat", bWeChat);
			editor.commit();
		}
	}

	/**
	 * Enables or disables the CallReceiver component. DEFAULT returns it to its manifest state,
	 * DISABLED stops it receiving broadcasts, and DONT_KILL_APP keeps the process running. Turning
	 * the reminder off also stores bMissedCallAttr as false.
	 */
	public void changeMissedCallSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			ComponentName cn = new ComponentName(f_activity, CallReceiver.class);
			if (bMissedCallReminder)
				pm.setComponentEnabledSetting(cn,
						PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
						PackageManager.DONT_KILL_APP);
			else
				pm.setComponentEnabledSetting(cn,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			bMissedCallAttr = bMissedCallReminder;
			// This setChecked re-enters onCheckedChanged, but the field already equals the new
			// value, so the guard skips it. changeMissedCallAttr then stores that value.
			swMissedCallAttr.setChecked(bMissedCallAttr);
			changeMissedCallAttr();
			editor.putBoolean("bMissedCallReminder", bMissedCallReminder);
			editor.commit();
		}
	}

	public void changeMissedCallAttr() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bMissedCallAttr", bMissedCallAttr);
			editor.commit();
		}
	}

	public void changeSMSSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			// Uses the same component toggling as changeMissedCallSetting, applied to SmsReceiver,
			// with no dependent flag.
			ComponentName cn = new ComponentName(f_activity, SmsReceiver.class);
			if (bSMSReminder)
				pm.setComponentEnabledSetting(cn,
						PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
						PackageManager.DONT_KILL_APP);
			else
				pm.setComponentEnabledSetting(cn,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			editor.putBoolean("bSMSReminder", bSMSReminder);
			editor.commit();
		}
	}

	public void changeCacheSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bCleanCache", bCleanCache);
			editor.commit();
		}
	}

	public void changeAutoCleanSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bAutoClean", bAutoClean);
			editor.commit();
		}
	}

	public void changeCleanServiceSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bCleanService", bCleanService);
			editor.commit();
		}
	}

	@SuppressLint("InflateParams")
	public void showCleanDialog(final boolean isChecked) {
		if (isChecked) {
			final View textEntryView = LayoutInflater.from(f_activity).inflate(
					R.layout.alert_dialog_text_entry, null);
			Dialog dg = new AlertDialog.Builder(f_activity)
					.setTitle("自动清理内存")
					.setView(textEntryView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									EditText et = (EditText) textEntryView
											.findViewById(R.id.percent_value);
									String str = et.getText().toString();
									// 判断输入是否正确
									if (str.length() == 0) {
										inputError();
									} else {
										try {
											// Integer.valueOf accepts a leading sign, so "-5"
											// parses and is then rejected by the range test.
											percent_value = Integer
													.valueOf(str);
										} catch (NumberFormatException e) {
											e.printStackTrace();
											inputError();
											return;
										}
										if (percent_value >= 1
												&& percent_value <= 60) {
											bAutoClean = isChecked;
											changeAutoCleanSetting();
											if (mPrefs != null) {
												SharedPreferences.Editor editor = mPrefs
														.edit();
												// 自定义内存阀值
												int threshold_value = Utils
														.getTotalMemory()
														* percent_value
														/ 102400;
												editor.putInt(
														"threshold_value",
														threshold_value);
												editor.commit();
												// The service is started only after the flag and
												// threshold have been committed.
												f_activity
														.startService(new Intent(
																f_activity,
																AutoCleanService.class));
											}
										} else
											inputError();
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									swAutoClean.setChecked(false);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Back or a tap outside the dialog cancels, as the button does.
							swAutoClean.setChecked(false);
						}
					}).create();
			dg.show();
		} else {
			// Switching off needs no dialog: the field is cleared, the service stopped and false
			// stored.
			bAutoClean = isChecked;
			f_activity
					.stopService(new Intent(f_activity, AutoCleanService.class));
			changeAutoCleanSetting();
		}
	}

	/**
	 * Reverts the switch, then shows the 1 to 60 hint. The revert reaches onCheckedChanged, where
	 * the unchanged bAutoClean makes it a no-op. f_activity is re-read so no toast is shown once
	 * the fragment is detached.
	 */
	public void inputError() {
		swAutoClean.setChecked(false);
		f_activity = getActivity();
		if (f_activity != null)
			Toast.makeText(f_activity, "请输入1~60之间的数值！", Toast.LENGTH_LONG)
					.show();
	}

	public void changeTrafficWindowSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (bTrafficWindow) {
				FloatingWindowService.startFloatingWindowService(f_activity);
			} else {
				FloatingWindowService.stopFloatingWindowService(f_activity);
				// The bWeChat feature can be turned on only while the traffic window is on. The
				// field is cleared before setChecked, so the re-entered handler skips the event,
				// and the cleared state is then stored.
				if (bWeChat) { // 关闭了悬浮窗，顺便把微信防盗关闭掉
					bWeChat = !bWeChat;
					swWechatGuard.setChecked(false);
					changeWeChatSetting();
				}
			}

			editor.putBoolean("bTrafficWindow", bTrafficWindow);
			editor.commit();
		}
	}

	public void changeTrafficRecordSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (bTrafficRecord) {
				// RTC_WAKEUP at the current time fires TrafficAlarmReceiver right away and wakes
				// the device if needed. Switching off cancels that alarm and deletes the traffic
				// table.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
			} else {
				am.cancel(pi);
				trDAO.deleteTable();
			}

			editor.putBoolean("bTrafficRecord", bTrafficRecord);
			editor.commit();
		}
	}

	public void changeCpuWindowSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (bCpuWindow) {
				CpuWindowService.startFloatingWindowService(f_activity);
			} else {
				CpuWindowService.stopFloatingWindowService(f_activity);
			}

			editor.putBoolean("bCpuWindow", bCpuWindow);
			editor.commit();
		}
	}

	public void changeCallInfoWindowSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (bCallInfoWindow) {
				CallInfoService.startCallInfoService(f_activity);
				// The dialog is for information only and does not affect the stored flag.
				Dialog dg = new AlertDialog.Builder(f_activity)
						.setTitle("注意")
						.setMessage(
								"由于2G/3G/4G网络在接通电话时数据流量可能会自动断开，所以号码归属地信息可能会不能显示，望谅解！")
						.setPositiveButton("知道了",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				dg.show();
			} else {
				CallInfoService.stopCallInfoService(f_activity);
			}

			editor.putBoolean("bCallInfoWindow", bCallInfoWindow);
			editor.commit();
		}
	}

	public void changeAppFirewallSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bAppFirewall", bAppFirewall);
			editor.commit();
		}
	}

	/**
	 * Starts or stops ShortcutWindowService to match bShortcutWindow, then stores it. The shortcut
	 * dialog's buttons call this after setting the field.
	 */
	public void changeShortcutWindowSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (bShortcutWindow) {
				ShortcutWindowService.startShortcutWindowService(f_activity);
			} else {
				ShortcutWindowService.stopShortcutWindowService(f_activity);
			}
			
			editor.putBoolean("bShortcutWindow", bShortcutWindow);
			editor.commit();
		}
	}

	public void changeScreenLockSetting() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("bScreenLock", bScreenLock);
			editor.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_ENABLE_ADMIN is handled here; other request codes go to the superclass.
		switch (requestCode) {
		case REQUEST_ENABLE_ADMIN:
			if (resultCode == Activity.RESULT_OK) {
				Log.i("DeviceAdminSample", "Admin enabled!");
				// Flips the flag. After a request launched from onCheckedChanged it was false, so
				// true is stored.
				bScreenLock = (!bScreenLock) ? true : false;
				changeScreenLockSetting();
			} else {
				Log.i("DeviceAdminSample", "Admin enable FAILED!");
				// A refusal reverts the switch. bScreenLock is unchanged, so the handler ignores
				// the revert and false is stored again.
				swScreenLock.setChecked(false);
				changeScreenLockSetting();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
