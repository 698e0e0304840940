/*
 * Runs the main one-tap memory cleaning screen, with a left function menu and a right settings
 * menu slid in beside it. onCreate restores the keep-alive, lock and no-autostart lists from the
 * "TaskManager" preferences into static Utils lists, starts the services the settings ask for and
 * shows free memory on a circular bar. The accelerate button gathers running processes into list,
 * kills those not kept, may clear app caches and kill background processes through root, then
 * mUpdate shows the memory gained. onDestroy writes the lists back before ending the process.
 */
package com.zendeza.android.onekeyclean;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.batterysaver.BatterySaverActivity;
import com.zendeza.android.frag.softmanager.SoftManagerActivity;
import com.zendeza.android.menufragment.LeftMainMenuFragment;
import com.zendeza.android.menufragment.SettingFragment;
import com.zendeza.android.onekeyclean.tools.Api;
import com.zendeza.android.onekeyclean.tools.PrefsStringSetHandler;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.phoneinfo.PhoneInfoActivity;
import com.zendeza.android.shortcutwindow.ShortcutWindowService;
import com.zendeza.android.slidingmenu.BaseActivity;
import com.zendeza.android.slidingmenu.SlidingActivityBase;
import com.zendeza.android.slidingmenu.SlidingMenu;
import com.zendeza.android.taskmanager.DetailProcess;
import com.zendeza.android.taskmanager.PackagesInfo;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.taskmanager.TaskManager;
import com.zendeza.android.trafficwindow.FloatingWindowService;
import com.zendeza.android.trafficwindow.TrafficAlarmReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Onekeyclean extends BaseActivity implements SlidingActivityBase, View.OnClickListener
{
	// 侧滑菜单：左侧功能菜单，右侧设置菜单，中间是本界面
	private SlidingMenu mSlidingMenu;
	private static final String TAG = Onekeyclean.class.getSimpleName();
	public static final boolean DEBUG_MODE = false;
	private Button btnProcessDetail;
	private Button btnBatterySaver;
	private ImageView imgClean;
	private Button btnPhoneInfo;
	private Button btnSystemSettings;
	private Button btnSoftManager;
	private Button btnCleanMem;
	private CircularSeekBar seekBar;
	private TextView tvAcceleratePercent;
	private TextView tvCleanMemValue;
	private ImageButton btnMore; 
	/**
	 * Last sampled free memory from Utils.getAvailMem; the toast labels it in M, and mUpdate
	 * compares each new sample against it.
	 */
	private int rest_mem;
	/**
	 * Total memory, rounded up after dividing Utils.getTotalMemory() by 1024; shown in the toast
	 * and used for the bar's maximum.
	 */
	private int total_m;
	private boolean bCleanCache = true;
	/**
	 * Starts true and is cleared by TrimCache or trimOneCache once a root script fails;
	 * trimAllCache stops adding lines when it is false.
	 */
	private boolean isRoot = true;
	/**
	 * Set only after trimAllCache has handed its script to the root shell; onPostExecute reads it
	 * to decide whether to show the finished toast.
	 */
	private boolean trimAllDone = false;
	private boolean bTrafficRecord = false;
	/**
	 * Main-thread handler that carries the delayed totals toast and the delayed update after a
	 * clean.
	 */
	private Handler mHandler = new Handler();
	private ActivityManager am;
	private LinearLayout menuBtns;
	private AlphaImg alphaImg;
	private PackagesInfo packageinfo;
	/**
	 * Processes gathered by getRunningProcess for cleanMem to kill; null until the first
	 * accelerate press.
	 */
	private ArrayList<DetailProcess> list;
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			Toast .makeText(Onekeyclean.this, 
					"系统总内存：" + total_m + "M\n" + "剩余内存："
							+ rest_mem + "M", Toast .LENGTH_LONG).show();
		}
		
	};
	/**
	 * Runs one second after an accelerate press. The gain is the new free memory minus the old,
	 * and a drop shows 0 in both fields; for example old 400 and new 600 give a gain of 200 and a
	 * percent of 200*100/4/400 = 12. The new sample then becomes rest_mem, moves the bar and
	 * queues the totals toast two seconds later.
	 */
	private Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			int new_rest_mem = Utils.getAvailMem(Onekeyclean.this);
			if (new_rest_mem - rest_mem < 0) {
				tvCleanMemValue.setText("" + 0);
				tvAcceleratePercent.setText("" + 0);
			} else {
				tvCleanMemValue.setText(""
						+ (new_rest_mem - rest_mem));
				tvAcceleratePercent
						.setText(""
								+ (new_rest_mem - rest_mem) * 100 / 4
								/ rest_mem);
			}
			rest_mem =new_rest_mem;
			seekBar.setProgress(rest_mem, 1);
			mHandler.postDelayed(mRunnable, 2000);
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 无标题窗口
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.activity_main);
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		setBehindContentView(R.layout.menu_frame);
		mSlidingMenu.setSecondaryMenu(getLayoutInflater().inflate(R.layout.menu_frame_two, null));
		// Both fragments go into the frames attached to the sliding menu just above, so those
		// frames must exist before this commit.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new LeftMainMenuFragment())
				.replace(R.id.menu_frame_two, new SettingFragment()).commit();

		btnProcessDetail = (Button) findViewById(R.id.processDetailBtn);
		btnProcessDetail.setOnClickListener(this);
		
		btnCleanMem = (Button) findViewById(R.id.accelerateBtn);
		btnCleanMem.setOnClickListener(this);
		
		seekBar = (CircularSeekBar) findViewById(R.id.CircularSeekBar);

		tvAcceleratePercent = (TextView) findViewById(R.id.acceleratePercent);
		tvCleanMemValue = (TextView) findViewById(R.id.cleanMemoryValue);

		btnMore = (ImageButton) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(this);
		
		menuBtns = (LinearLayout) findViewById(R.id.button_menu);
		
		btnBatterySaver = (Button) findViewById(R.id.btnBatterySaver);
		btnBatterySaver.setOnClickListener(this);
		
		imgClean = (ImageView) findViewById(R.id.imgClean);

		btnPhoneInfo = (Button) findViewById(R.id.btnPhoneInfo);
		btnPhoneInfo.setOnClickListener(this);
		
		btnSystemSettings = (Button) findViewById(R.id.btnSystemSettings);
		btnSystemSettings.setOnClickListener(this);
		
		btnSoftManager = (Button) findViewById(R.id.btnSoftManager);
		btnSoftManager.setOnClickListener(this);
		
		// 生成动画对象并且绑定到ImageView
		alphaImg = new AlphaImg(imgClean);

		total_m = (int) Math.ceil(Utils.getTotalMemory() / 1024);
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		rest_mem = Utils.getAvailMem(this);
		// The bar's maximum is 70% of total memory, so a total of 1000 gives a maximum of 700.
		seekBar.setMaxProgress((int)(total_m*0.7));
		seekBar.setProgress(rest_mem, 0);
		packageinfo = new PackagesInfo(this);
		
		//读取Preference变量
		SharedPreferences settings = getSharedPreferences("TaskManager", MODE_PRIVATE);
		// Keep-alive entries are stored as a count plus keys unkill_list.0, unkill_list.1 and so
		// on, the same layout onDestroy writes; a count of 0 adds nothing.
		int numOfUnkillList = settings.getInt("numOfUnkillList", 0);  
		bCleanCache = settings.getBoolean("bCleanCache", true);
		bTrafficRecord = settings.getBoolean("bTrafficRecord", false);
		if (numOfUnkillList != 0)
		{
			for (int i = 0; i < numOfUnkillList; i++)
			{
				Utils.unkill_list.add(settings.getString("unkill_list" + "." + i, ""));
			}
		}
		PrefsStringSetHandler.getStringSet(settings, Utils.app_lock_list, "app_lock_list");
		PrefsStringSetHandler.getStringSet(settings, Utils.noautostart_list, "noautostart_list");
		Utils.setBatteryUsageAlarm(this);
		//打印系统总内存和剩余内存
		mHandler.postDelayed(mRunnable, 1000);
		//打开 自动清理 服务
		if (settings.getBoolean("bAutoClean", false))
		{
			startService(new Intent(this, AutoCleanService.class));
		}
		//打开 悬浮流量窗口
		if (settings.getBoolean("bTrafficWindow", false))
		{
			FloatingWindowService.startFloatingWindowService(this);
		}
		//打开 快捷状态窗口
		if (settings.getBoolean("bShortcutWindow", false))
		{
			ShortcutWindowService.startShortcutWindowService(this);
		}
		//记录当前屏幕密度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // The current screen density and size are saved on every launch so other screens can read
	    // them from the same preferences file.
	    SharedPreferences.Editor editor = settings.edit();
		editor.putInt("densityDpi", dm.densityDpi);
		editor.putInt("widthPixels", dm.widthPixels);
		editor.putInt("heightPixels", dm.heightPixels);
		editor.commit();
	}

	// SlidingActivityBase: the behind view is the left menu; the calls go to the sliding menu.
	@Override
	public void setBehindContentView(int id) { setBehindContentView(getLayoutInflater().inflate(id, null)); }
	/**
	 * The layout params are ignored; the view alone becomes the left menu.
	 */
	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) { setBehindContentView(v); }
	@Override
	public void setBehindContentView(View v) { mSlidingMenu.setMenu(v); }
	@Override
	public void showContent() { mSlidingMenu.showContent(); }
	@Override
	public void showMenu() { mSlidingMenu.showMenu(); }
	@Override
	public void showSecondaryMenu() { mSlidingMenu.showSecondaryMenu(); }
	@Override
	public void toggle() { mSlidingMenu.toggle(); }
	@Override
	public SlidingMenu getSlidingMenu() { return mSlidingMenu; }
	// No action bar in this theme, so there is nothing to slide with the content.
	@Override
	public void setSlidingActionBarEnabled(boolean b) { }

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	/**
	 * The lists are committed before System.exit ends the process, so the static Utils lists reach
	 * storage first. If the keep-alive list shrank, keys past the new count stay behind, but
	 * onCreate reads only up to numOfUnkillList.
	 */
	@Override
	protected void onDestroy()
	{
		//记录 unkill_list
		SharedPreferences uiState = getSharedPreferences("TaskManager", MODE_PRIVATE);
	    SharedPreferences.Editor editor = uiState.edit();
	    editor.putInt("numOfUnkillList", Utils.unkill_list.size());
	    int i = 0;
	    for (String element : Utils.unkill_list)
	    {
	    	editor.putString("unkill_list" + "." + i, element.toString());
	    	i++;
	    }
	    PrefsStringSetHandler.putStringSet(editor, Utils.app_lock_list, "app_lock_list");
	    PrefsStringSetHandler.putStringSet(editor, Utils.noautostart_list, "noautostart_list");
		editor.commit();
		super.onDestroy();
		System.exit(0);
	}

	@Override
	public void onClick(View v)
	{
		// Every action except btnMore first hides the pop-up button row; btnMore toggles it
		// instead.
		switch (v.getId())
		{
			case R.id.processDetailBtn:
				menuBtns.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setClass(Onekeyclean.this, TaskManager.class);
				startActivity(intent);
				break;
			/*
			 * 一键加速
			 */
			case R.id.accelerateBtn:
				// Processes are gathered before cleanMem because cleanMem kills from list. The bar
				// first drops to 80% of the old free memory as a visual dip, and mUpdate later
				// sets the real value.
				menuBtns.setVisibility(View.GONE);
				imgClean.setVisibility(ImageView.VISIBLE);
				alphaImg.AnimationStart();
				getRunningProcess();
				seekBar.setProgress((int)(rest_mem * 0.8),0);
				// 杀掉进程
				cleanMem();
				// 更新滚动条、APP以消除的信息
				mHandler.postDelayed(mUpdate, 1000);
				break;
			case R.id.btnMore:
				displayMenuBtns();
				break;
			case R.id.btnBatterySaver:
				menuBtns.setVisibility(View.GONE);
				startActivity(new Intent(Onekeyclean.this, BatterySaverActivity.class));
				break;
			case R.id.btnSoftManager:
				menuBtns.setVisibility(View.GONE);
				startActivity(new Intent(Onekeyclean.this, SoftManagerActivity.class));
				break;
			case R.id.btnPhoneInfo:
				menuBtns.setVisibility(View.GONE);
				startActivity(new Intent(Onekeyclean.this, PhoneInfoActivity.class));
				break;
			case R.id.btnSystemSettings:
				menuBtns.setVisibility(View.GONE);
				startActivity(new Intent(Onekeyclean.this, SystemSettingsActivity.class));
				break;
		}
	}

	/**
	 * Kills each gathered process whose package is not in Utils.unkill_list, then reads the
	 * settings again so that changes made in the settings menu apply without a restart.
	 */
	private void cleanMem()
	{
		// 结束不在保留列表中的进程
		if (list != null)
		{
			for (DetailProcess dp : list)
			{
				if (!Utils.unkill_list.contains(dp.getPackageName()))
					am.restartPackage(dp.getPackageName());
			}
		}
		SharedPreferences settings = getSharedPreferences("TaskManager", MODE_PRIVATE);
		bCleanCache = settings.getBoolean("bCleanCache", true);
		// Cache clearing runs on an AsyncTask so the root shell calls stay off the UI thread.
		if (bCleanCache) new TrimCache().execute(new String());
		// With bCleanService set, background processes are also killed through root.
		if (settings.getBoolean("bCleanService", false)) {
			StringBuilder sb = new StringBuilder();
			// The kill commands are joined into one script and sent to the root shell only if at
			// least one process qualified.
			killAllBackgroundService(sb);
			try {
				if (sb.length() > 0) Api.runScriptAsRoot(this, sb.toString(), new StringBuilder());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends root kill commands for the non-system background processes to sb.
	 */
	public void killAllBackgroundService(StringBuilder sb)
	{
		// Each process name is looked up as a package; names that are not package names throw
		// NameNotFoundException and are skipped. Only processes of non-system apps that are not
		// kept, not this app and not one further named package get a kill -s 9 line with their
		// pid.
		List<ActivityManager.RunningAppProcessInfo> mRunningProcess = am.getRunningAppProcesses();
		PackageManager pm = getPackageManager();
		for (ActivityManager.RunningAppProcessInfo pi : mRunningProcess)
		{
			try
			{
				PackageInfo pinfo;
				pinfo = pm.getPackageInfo(pi.processName, 0);
				if (((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0))
				{
					if (!Utils.unkill_list
							.contains(pi.processName)
							&& !pi.processName.equals(getPackageName())
							&& !pi.processName.equals("com.tencent.mm"))
					{
						//通过Root手段，尝试结束process，即在后台也能kill可以保活的Service
						sb.append("kill -s 9 " + pi.pid + " \n");
					}
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 此方法以Root方式清理所有应用的缓存文件（com.android、com.google.android开头的应用及android除外），<br>
	 * 另外单独清理系统浏览器（com.android.browser）的缓存。
	 */
	public void trimAllCache()
	{
		// Builds one script of rm -r commands, one per app cache directory, and runs it through
		// the root shell once. Names containing com.android or com.google.android and the package
		// android are skipped; this also skips com.android.browser, so its cache is added after
		// the loop.
		PackageManager pm = getPackageManager();
		List<PackageInfo> lp = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		StringBuilder sb = new StringBuilder();
		StringBuilder result = new StringBuilder();
		for (PackageInfo pi : lp)
		{
			// Once isRoot is false the loop stops adding lines, but the browser line and the
			// script built so far are still run below.
			if (!isRoot)
				break;
			if (pi.packageName.contains("com.android")
					|| pi.packageName.contains("com.google.android")
					|| pi.packageName.equals("android"))
				continue;
			Context context;
			try
			{
				// A package context with CONTEXT_IGNORE_SECURITY gives the path of another app's
				// cache directory; the deletion itself is done by the root shell.
				context = createPackageContext(pi.packageName,
						Context.CONTEXT_INCLUDE_CODE
								| Context.CONTEXT_IGNORE_SECURITY);
				File cachDir = context.getCacheDir();
				if (cachDir != null)
				{
					sb.append("rm -r " + cachDir.getPath() + "/* \n");
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

		}
		Context context;
		try
		{
			context = createPackageContext("com.android.browser",
					Context.CONTEXT_INCLUDE_CODE
							| Context.CONTEXT_IGNORE_SECURITY);
			File cachDir = context.getCacheDir();
			if (cachDir != null)
			{
				sb.append("rm -r " + cachDir.getPath() + "/* \n");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		try
		{
			// trimAllDone depends only on this call returning without an IOException.
			Api.runScriptAsRoot(this, sb.toString(), result);
			trimAllDone = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 清理缓存文件
	 * 
	 * @param packagename
	 *            应用的包名
	 */
	public void trimOneCache(String packagename)
	{
		// Deletes one app's cache right away through the root shell. A nonzero return code or a
		// refusal message in the output clears isRoot.
		Context context;
		try
		{
			context = createPackageContext(packagename,
					Context.CONTEXT_INCLUDE_CODE
							| Context.CONTEXT_IGNORE_SECURITY);
			File cachDir = context.getCacheDir();
			if (cachDir != null)
			{
				Log.i(TAG, "Cache dir:" + cachDir.getPath());
				try
				{
					StringBuilder sb = new StringBuilder();
					int returncode = Api.runScriptAsRoot(this, "rm -r "
							+ cachDir.getPath() + "/* \n", sb);
					Log.i(TAG, "result:" + sb + " returncode:" + returncode);
					if (returncode != 0
							|| sb.toString().contains("not allowed to su"))
						isRoot = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * First runs an empty root script as a probe; a nonzero return code clears isRoot and no cache
	 * is touched. Otherwise trimAllCache runs on the background thread, and onPostExecute, on the
	 * UI thread, shows the finished toast only when root held and the script ran.
	 */
	private class TrimCache extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				int returncode = Api.runScriptAsRoot(Onekeyclean.this, "",
						new StringBuilder());
				if (returncode != 0)
					Onekeyclean.this.isRoot = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (Onekeyclean.this.isRoot)
				Onekeyclean.this.trimAllCache();
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (isRoot && trimAllDone)
				Toast.makeText(Onekeyclean.this, "软件缓存清理完毕！", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}

	}

	/**
	 * 桌面里运行的应用进程可通过此方法获得。
	 */
	public void getRunningProcess()
	{
		// 获得运行的进程
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		// list is rebuilt on each call, so processes from earlier presses are dropped. The system
		// process, the phone process, this app and one further package are never added; others are
		// kept only if isGoodProcess accepts them after their info is loaded.
		list = new ArrayList<DetailProcess>();

		for (ActivityManager.RunningAppProcessInfo ti : runningProcesses)
		{
			if(ti.processName.equals("system") ||
					ti.processName.equals("com.android.phone") ||
					ti.processName.equals(this.getPackageName()) ||  
					ti.processName.equals("com.tencent.mm"))
                    continue; 
			DetailProcess dp = new DetailProcess(this, ti);
			dp.fetchApplicationInfo(packageinfo);
			dp.fetchPackageInfo();
			if (dp.isGoodProcess())
			{
				list.add(dp);
			}
		}
	}
	
	public void displayMenuBtns()
	{
		// Toggles the button row; any state other than GONE, INVISIBLE included, counts as shown
		// and becomes GONE.
		if (View.GONE == menuBtns.getVisibility()) menuBtns.setVisibility(View.VISIBLE);
		else menuBtns.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		// Back first closes an open button row and stays; a second Back arms the traffic alarm if
		// recording is on, then finishes. Menu toggles the row.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (View.VISIBLE == menuBtns.getVisibility()) menuBtns.setVisibility(View.GONE);
				else
				{
					//如果用户设置了流量统计，则在退出软件重新定时统计
					if (bTrafficRecord) setTrafficRecordTimer();
					this.finish();
					return super.onKeyDown(keyCode, event);
				}
				return true;
			case KeyEvent.KEYCODE_MENU:
				displayMenuBtns();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * 定时统计流量函数
	 */
	public void setTrafficRecordTimer()
	{
		// Schedules one broadcast to TrafficAlarmReceiver at 23:30; if that time today has passed
		// it goes 24 hours later, so leaving at 23:45 sets it for 23:30 the next day. Request code
		// 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so each call
		// replaces the earlier alarm.
		Intent intent = new Intent(this, TrafficAlarmReceiver.class); // 创建Intent对象
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);// app退出时设置闹钟，每天23:30开启 流量记录
		calendar.set(Calendar.MINUTE, 30);
        if(calendar.getTimeInMillis()>System.currentTimeMillis())//如果当前时间小于23:30，则从当前闹钟开始
           am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi); 
        else//否则从下一天的指定执行时间开始闹钟
              am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()+3600*24*1000, pi); 
    }
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {        
		// Touches not consumed by a child view reach here and close the button row.
		menuBtns.setVisibility(View.GONE);
    	return super.onTouchEvent(event);        
    }
}
