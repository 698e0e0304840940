/*
 * Runs a small draggable overlay that shows total network throughput in KB per second. onCreate
 * builds and adds the window and starts a once-a-second handler tick. onStart re-adds the window
 * only when the bTrafficWindow preference is on and it is not already shown, and onDestroy removes
 * it and stops the tick. The window position is kept in the TaskManager preferences: it is read at
 * creation and written on each touch release. A tap opens AppTrafficActivity unless it is already
 * in front.
 */
package com.zendeza.android.trafficwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FloatingWindowService extends Service {
	protected static final String TAG = FloatingWindowService.class.getSimpleName();
	/**
	 * Static, so the touch listener, onStart and onDestroy all work on the same window and layout.
	 */
	private static WindowManager.LayoutParams params = null;
	private static WindowManager wm = null;
	private RelativeLayout btn_floatView = null;
	private TextView tvTrafficData;
	/**
	 * Keeps onStart from adding the same view a second time, which WindowManager rejects.
	 */
	private boolean isAdded = false;  	// 是否已增加悬浮窗
	private ActivityManager mActivityManager;
	private List<String> homeList; 		// 系统Home应用列表
	private long lastTotal;
	private Handler handler = new Handler();
	/**
	 * Each tick shows the byte change since the last tick in KB. 0 shows "0"; more than 10240
	 * bytes shows whole KB, so 20480 shows "20"; otherwise it shows up to two decimals, so 1536
	 * shows "1.5".
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			long currentData = getTotalData();
			long diff = currentData - lastTotal;
			if (diff == 0)
				tvTrafficData.setText("0");
			else if (diff > 10 * 1024)
				tvTrafficData.setText(String.valueOf(diff / 1024));
			else
				tvTrafficData.setText(new DecimalFormat("##.##").format(diff / 1024.0));
			lastTotal = currentData;
			// Reschedules itself, so the loop continues until onDestroy removes the callback.
			handler.postDelayed(runnable, 1000);
		}
	};
	
	public long getTotalData() {
		// All interfaces, sent plus received, as a non-negative value.
		return Math.abs(TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; it runs only through startService, as startFloatingWindowService does.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// homeList must be filled before isHome is called.
		homeList = getHomes();
		createFloatView();
	}
	
	@Override
	public void onDestroy() {
		wm.removeView(btn_floatView);
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (getSharedPreferences("TaskManager", Context.MODE_PRIVATE).getBoolean("bTrafficWindow", false) && !isAdded) {
			// Reuses the view and params built in onCreate, so the restored position and size
			// apply again.
			wm.addView(btn_floatView, params);
			isAdded = true;
		}
	}
	
	private void createFloatView() {
		btn_floatView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.float_window, null);
		tvTrafficData = (TextView) btn_floatView.findViewById(R.id.tvTrafficData);
        //获取对窗口管理的对象
        wm = (WindowManager) getApplicationContext().getSystemService("window");
        /*
         * WindowManager.LayoutParams 相关参数的介绍
         * type: 指定窗口的种类，这些常数的命名规则是TYPE_xxx，除了TYPE_BASE_APPLICATION之外，其他种类都是用来显示用户
         * 			不能交互的一些窗口，例如：TYPE_SYSTEM_ALERT种类的窗口会显示在其他窗口的上方，且不能获取焦点，也不能接收输入事件
         * format: 窗口的输入风格
         * flags: 指定窗口的表现，这项由一系列类型为“FLAG”的常数指定，基本上多个常数可以同时组合使用，例如：FLAG_NOT_FOCUSABLE|FLAG_NOT_TOUCHABLE代表窗口不获取焦点且不会消耗触摸事件
         * x, y: 用来指定窗口所在的初始位置，坐标原点位于屏幕的左上角，以像素测量。当悬浮窗不是全屏的时候，他们的作用是改变悬浮窗所在的位置，如果是全屏的话，他们的作用不那么重要
         * width, height: 在默认情况下这两个属性没有效果，需要明确指定悬浮窗的大小，当然可以用MATCH_PARENT或者WRAP_CONTENT。重要
         */
        params = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT windows need the SYSTEM_ALERT_WINDOW permission to be added.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; //系统提示，它总是出现在应用程序窗口之上
        params.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input to the app underneath. NOT_TOUCH_MODAL lets touches
        // outside the small window reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; //保持键盘可以使用
        SharedPreferences mprefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
        // Restores the coordinates saved on the last touch release; 0,0 on first run.
        params.x = mprefs.getInt("xposition", 0);
        params.y = mprefs.getInt("yposition", 0);
		Log.i(TAG, "X:" + params.x + " Y:" + params.y);
		int densityDpi = mprefs.getInt("densityDpi", 240);
		// Scales a 100x40 px box laid out for 240 dpi. At 480 dpi it becomes 200x80, and the
		// default 240 keeps 100x40.
		params.width = densityDpi * 100 / 240;
		params.height = densityDpi * 40 / 240;
		btn_floatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Avoids stacking a second list screen when it is already on top.
				if (!getFGActivity().equals("com.zendeza.android.trafficwindow.AppTrafficActivity")) {
					Intent intent = new Intent(FloatingWindowService.this, AppTrafficActivity.class);
					// Needed because a Service context has no task to start an activity into.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			        startActivity(intent);  
			    }
			}
		});
		btn_floatView.setOnTouchListener(new View.OnTouchListener() {
			int lastX, lastY;
			int paramX, paramY;
			// Raw coordinates are screen-based, so the finger's offset from the down point is
			// added to the window's position at that moment. This keeps the drag steady while the
			// window moves.
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN: 
						lastX = (int)event.getRawX();
						lastY = (int)event.getRawY();
						paramX = params.x;
						paramY = params.y;
						break;
					case MotionEvent.ACTION_MOVE:
						int dx = (int)event.getRawX() - lastX;
						int dy = (int)event.getRawY() - lastY;
						params.x = paramX + dx;
						params.y = paramY + dy;
						wm.updateViewLayout(btn_floatView, params); //刷新显示
						break;
					case MotionEvent.ACTION_UP:
						// A release counts as a tap only if both axes moved under 3 px; the
						// position is saved on every release regardless.
						if (Math.abs(event.getRawX() - lastX) < 3 && Math.abs(event.getRawY() - lastY) < 3) {
							v.performClick();
						}
						SharedPreferences mprefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = mprefs.edit();
						editor.putInt("xposition", params.x);
						editor.putInt("yposition", params.y);
						editor.commit();
						break;
				}
				// Consuming every event means the click listener fires only through the
				// performClick call on a short tap.
				return true;
			}
		});
	
		// Taking the baseline first means the first tick shows traffic since creation, not since
		// boot.
		lastTotal = getTotalData();
		handler.post(runnable);
		
		//添加btn_floatView
        wm.addView(btn_floatView, params);
        isAdded = true;
	}
	
	/**
	 * 获得属于桌面的应用的应用包名称
	 */
	private List<String> getHomes() {
		// Collects the package of every activity that answers the HOME intent, meaning each
		// installed launcher.
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		//属性
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}
	
	/** 判断当前界面是否是桌面 */
	public boolean isHome() {
		if (mActivityManager == null)
			mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		// Checks the top activity of the most recent task against the launcher packages.
		return homeList.contains(rti.get(0).topActivity.getPackageName());
	}
	
	private String getFGActivity() {
	    if (mActivityManager == null)
	    	mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
	    // Since API 21 the list holds only this app's tasks and is empty when none is open.
	    return rti.isEmpty() ? "" : rti.get(0).topActivity.getClassName();
	}
	
	public static void startFloatingWindowService(Context context) {
		 // Repeated calls reach onStart again without recreating the service, so onStart's checks
		 // decide whether the window reappears.
		 context.startService(new Intent(context, FloatingWindowService.class));
	}
	
	public static void stopFloatingWindowService(Context context) {
	     context.stopService(new Intent(context, FloatingWindowService.class));
	}
}
