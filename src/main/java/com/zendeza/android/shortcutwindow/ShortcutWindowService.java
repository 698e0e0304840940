/*
 * Keeps a draggable floating button on screen as a system alert window; tapping it shows or hides
 * a row of shortcut buttons level with it. onCreate reads the TaskManager preferences to decide
 * which of six shortcuts appear, then createFloatView builds and adds the floating button; onStart
 * adds it again only when the bShortcutWindow preference is on and it is not attached, and
 * onDestroy removes both windows. The static wm and params are set in createFloatView and reused
 * everywhere, while isAdded and isOptionAdded record what is attached. Shortcut actions start
 * other screens, kill the foreground app's process or lock the screen.
 */
package com.zendeza.android.shortcutwindow;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendeza.android.QuickAlarm.QuickAlarmActivity;
import com.zendeza.android.onekeyclean.tools.Api;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.volumnadjust.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShortcutWindowService extends Service implements View.OnClickListener {

	protected static final String TAG = ShortcutWindowService.class.getSimpleName();


	/**
	 * Static, so every instance shares them; createFloatView sets them, and createOptionView reads
	 * params.y, so it must run after that.
	 */
	private static WindowManager wm;
	private static WindowManager.LayoutParams params;
	private static WindowManager.LayoutParams option_params;
	private Button btn_floatView;
	private Button btnVolume;
	private Button btnClock;
	private Button btnQuit;
	private Button btnLock;
	private Button btnKeyback;
	private Button btnHome;
	private LinearLayout layout_optionView;
	private List<String> homeList;
	private ActivityManager mActivityManager;
	/**
	 * Sizes are designed for 240 and scaled by densityDpi / 240.
	 */
	private static int densityDpi = 240;
	private boolean isAdded = false;
	private boolean isOptionAdded = false;
	/**
	 * Option row width at 240 dpi, indexed by the number of enabled shortcuts, 0 to 6.
	 */
	private final int[] window_width = new int[] { 0, 76, 146, 216, 285, 355,
			425 };
	private DevicePolicyManager mDPM;
	private ComponentName mDeviceAdminSample;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Component whose device admin status lockScreen checks before locking.
		mDeviceAdminSample = new ComponentName(this, DeviceAdminSample.class);
		SharedPreferences mPrefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// A shortcut is shown when its key is absent; index order matches the buttons in
		// createOptionView: home, volume, clock, quit, lock, back.
		checkedItems[0] = mPrefs.getBoolean("checkedItems0", true);
		checkedItems[1] = mPrefs.getBoolean("checkedItems1", true);
		checkedItems[2] = mPrefs.getBoolean("checkedItems2", true);
		checkedItems[3] = mPrefs.getBoolean("checkedItems3", true);
		checkedItems[4] = mPrefs.getBoolean("checkedItems4", true);
		checkedItems[5] = mPrefs.getBoolean("checkedItems5", true);
		checkedNumber = 0;
		firstChecked = 0;
		// firstChecked is written only while the count is exactly 1, so it ends as the first
		// enabled index: for {false, true, true, ...} it is set at i = 1 and left alone at i = 2,
		// where the count is 2. With none enabled, both stay 0.
		for (int i = 0; i < checkedItems.length; i++) {
			if (checkedItems[i]) {
				checkedNumber++;
			}
			if (checkedNumber == 1) {
				if (checkedItems[i]) {
					firstChecked = i;
				}
			}
		}

		// createFloatView also adds the floating button at once, so it appears on creation without
		// waiting for onStart.
		homeList = getHomes();
		createFloatView();

	}

	@Override
	public void onDestroy() {

		// The option row is removed only when attached, since removing a view that the window
		// manager does not hold throws.
		wm.removeView(btn_floatView);
		if (isOptionAdded) {
			wm.removeView(layout_optionView);
		}
		super.onDestroy();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Adding a view that is already attached throws, so isAdded guards against a second
		// addView on repeated start requests.
		if (getSharedPreferences("TaskManager", Context.MODE_PRIVATE).getBoolean("bShortcutWindow", false)) {
			if (!isAdded) {
				wm.addView(btn_floatView, params);
				isAdded = true;
			}
		}

	}
	/**
	 * Loaded in onCreate; checkedNumber counts the true entries and firstChecked is the index of
	 * the first true one.
	 */
	boolean checkedItems[] = new boolean[6];
	int checkedNumber = 0;
	int firstChecked = 0;

	private void createOptionView() {
		// Inflated again on every opening, using the checkedItems loaded in onCreate.
		layout_optionView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.shortcut_window, null);

		btnHome = (Button) layout_optionView.findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		if (checkedItems[0]) {
			btnHome.setVisibility(View.VISIBLE);
		} else {
			btnHome.setVisibility(View.GONE);
		}
		btnVolume = (Button) layout_optionView.findViewById(R.id.btnVolume);
		btnVolume.setOnClickListener(this);
		if (checkedItems[1]) {

			btnVolume.setVisibility(View.VISIBLE);
			// Separators tv1 to tv5 belong to buttons 1 to 5; each is hidden when its button is
			// the first enabled one or the only one shown, so the first visible button never gets
			// a separator. The home button, index 0, has none.
			layout_optionView.findViewById(R.id.tv1).setVisibility(checkedNumber == 1 ? View.GONE : firstChecked == 1 ? View.GONE
							: View.VISIBLE);
		} else {
			btnVolume.setVisibility(View.GONE);
			layout_optionView.findViewById(R.id.tv1).setVisibility(View.GONE);
		}

		btnClock = (Button) layout_optionView.findViewById(R.id.btnClock);
		btnClock.setOnClickListener(this);
		if (checkedItems[2]) {

			btnClock.setVisibility(View.VISIBLE);
			layout_optionView.findViewById(R.id.tv2).setVisibility(checkedNumber == 1 ? View.GONE : firstChecked == 2 ? View.GONE
							: View.VISIBLE);
		} else {
			btnClock.setVisibility(View.GONE);
			layout_optionView.findViewById(R.id.tv2).setVisibility(View.GONE);
		}

		btnQuit = (Button) layout_optionView.findViewById(R.id.btnQuit);
		btnQuit.setOnClickListener(this);
		if (checkedItems[3]) {

			btnQuit.setVisibility(View.VISIBLE);
			layout_optionView.findViewById(R.id.tv3).setVisibility(checkedNumber == 1 ? View.GONE : firstChecked == 3 ? View.GONE
							: View.VISIBLE);
		} else {
			btnQuit.setVisibility(View.GONE);
			layout_optionView.findViewById(R.id.tv3).setVisibility(View.GONE);
		}

		btnLock = (Button) layout_optionView.findViewById(R.id.btnLock);
		btnLock.setOnClickListener(this);
		if (checkedItems[4]) {

			btnLock.setVisibility(View.VISIBLE);
			layout_optionView.findViewById(R.id.tv4).setVisibility(checkedNumber == 1 ? View.GONE : firstChecked == 4 ? View.GONE
							: View.VISIBLE);
		} else {
			btnLock.setVisibility(View.GONE);
			layout_optionView.findViewById(R.id.tv4).setVisibility(View.GONE);
		}

		btnKeyback = (Button) layout_optionView.findViewById(R.id.btnKeyback);
		btnKeyback.setOnClickListener(this);
		if (checkedItems[5]) {

			btnKeyback.setVisibility(View.VISIBLE);
			layout_optionView.findViewById(R.id.tv5).setVisibility(checkedNumber == 1 ? View.GONE : firstChecked == 5 ? View.GONE
							: View.VISIBLE);
		} else {
			btnKeyback.setVisibility(View.GONE);
			layout_optionView.findViewById(R.id.tv5).setVisibility(View.GONE);
		}

		option_params = new WindowManager.LayoutParams();
		option_params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		option_params.format = PixelFormat.RGBA_8888;
		option_params.flags = 40;

		// Width follows the count of enabled shortcuts: three at densityDpi 320 give 216 × 320 /
		// 240 = 288 pixels, and the height is 70 × 320 / 240 = 93 after integer division.
		option_params.width = window_width[checkedNumber] * densityDpi / 240;
		option_params.height = (70 * densityDpi / 240);

		option_params.x = 0;
		// x = 0 and params.y put the row at the left edge, level with the floating button.
		option_params.y = params.y;

		wm.addView(layout_optionView, option_params);

		isOptionAdded = true;
	}

	private void createFloatView() {
		// wm and params are created here and reused by createOptionView, the touch listener,
		// onStart and onDestroy.
		btn_floatView = new Button(this);
		btn_floatView.setBackgroundResource(R.drawable.btn_assistivetouch);
		wm = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();

		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.format = PixelFormat.RGBA_8888;
		params.flags = 40;

		SharedPreferences mprefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);

		params.x = mprefs.getInt("xtouch", 0);
		params.y = mprefs.getInt("ytouch", 0);
		Log.i(TAG, "X:" + params.x + " Y:" + params.y);
		// densityDpi is kept for createOptionView; the button is 70 pixels square at 240 and
		// scaled the same way.
		densityDpi = mprefs.getInt("densityDpi", 240);

		params.width = (70 * densityDpi / 240);
		params.height = (70 * densityDpi / 240);

		// Shows or hides the option row; the touch listener below consumes every event, so this
		// runs only through performClick on ACTION_UP.
		btn_floatView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				if (!isOptionAdded) {
					createOptionView();
				} else {
					wm.removeView(layout_optionView);
					isOptionAdded = false;
				}
			}
		});

		btn_floatView.setOnTouchListener(new View.OnTouchListener() {

			// Raw finger position and window origin at ACTION_DOWN; each move is applied as an
			// offset from both, so the button follows the finger without jumping.
			int lastX, lastY;
			int paramX, paramY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					btn_floatView
							.setBackgroundResource(R.drawable.btn_assistivetouch_p);
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = params.x;
					paramY = params.y;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					params.x = paramX + dx;
					params.y = paramY + dy;

					// 更新悬浮球控件位置
					wm.updateViewLayout(btn_floatView, params);
					break;

				case MotionEvent.ACTION_UP:
					
					btn_floatView
							.setBackgroundResource(R.drawable.btn_assistivetouch);
					// Treat the touch as a click only if the ball barely moved
					if (Math.abs(event.getRawX() - lastX) < 3
							&& Math.abs(event.getRawY() - lastY) < 3) {
						// For example, down at (100, 200) and up at (101, 202) counts as a click;
						// up at (100, 210) is only a drag.
						v.performClick();

					}
					

					// Every release, click or drag, saves the position that createFloatView
					// restores next time.
					SharedPreferences mprefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = mprefs.edit();
					editor.putInt("xtouch", params.x);
					editor.putInt("ytouch", params.y);
					editor.commit();
					break;
				}

				return true;
			}
		});

		wm.addView(btn_floatView, params);

		isAdded = true;
	}

	/**
	 * 获取系统中安装的桌面（Launcher）列表
	 */
	private List<String> getHomes() {
		// MATCH_DEFAULT_ONLY limits results to activities that also accept CATEGORY_DEFAULT; a
		// package with several matching activities is added once per activity.
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);

		}
		return names;
	}

	/**
	 * True when the package of the top activity of the most recent task is one of the home
	 * packages collected in onCreate.
	 */
	public boolean isHome() {
		// The ActivityManager is fetched on first use and cached, shared with quit.
		if(mActivityManager==null){mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);}
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		return homeList.contains(rti.get(0).topActivity.getPackageName());
	}

	public static void startShortcutWindowService(Context context) {
		context.startService(new Intent(context, ShortcutWindowService.class));
	}
	public static void stopShortcutWindowService(Context context) {
		context.stopService(new Intent(context, ShortcutWindowService.class));
	}
	/**
	 * Kills the running process whose name equals the top task's package by passing a kill -s 9
	 * command with its pid to Api.runScriptAsRoot; the loop stops at the first match, and a
	 * process whose name differs from the package is not matched.
	 */
	protected void quit() { 
		if(mActivityManager==null){mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);}
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		Log.i(TAG, "PackageName:" + rti.get(0).topActivity.getPackageName());

		List<android.app.ActivityManager.RunningAppProcessInfo> mRunningProcess = mActivityManager
				.getRunningAppProcesses();

		for (android.app.ActivityManager.RunningAppProcessInfo amProcess : mRunningProcess) { 
			if (amProcess.processName.equals(rti.get(0).topActivity
					.getPackageName())) {
				Log.i(TAG, "Kill Process!");
				try {
					Api.runScriptAsRoot(this, "kill -s 9 " + amProcess.pid,
							new StringBuilder());
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		// After any button's action, the option row is closed and isOptionAdded cleared.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnHome:
			// FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to start an
			// activity in.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN); 
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			break;
		case R.id.btnVolume:
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, MainActivity.class);
			startActivity(intent);

			break;
		case R.id.btnClock:
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, QuickAlarmActivity.class);
			startActivity(intent);
			break;
		case R.id.btnQuit:

			quit();
			break;
		case R.id.btnLock:
			lockScreen();
			break;
		case R.id.btnKeyback:

			break;
		}
		wm.removeView(layout_optionView);
		isOptionAdded = false;

	}

	@SuppressLint("InlinedApi")
	private void lockScreen() {

		// lockNow works only while this app's device admin component is active; otherwise a long
		// toast is shown instead.
		if (mDPM.isAdminActive(mDeviceAdminSample)) {
			mDPM.lockNow();
		} else {
			Toast.makeText(this, "请先在一键清理系统设置中打开锁屏功能，谢谢！",
					Toast.LENGTH_LONG).show();

		}

	}

}
