package com.zendeza.android.batterysaver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zendeza.android.onekeyclean.tools.Utils;

/******
 * 监视电池用量的服务
 *****/
public class BatteryService extends Service
{
	public final String TAG = BatteryService.class.getSimpleName();
	private Utils util;
	/**
	 * canStartSaverMode allows a start and canStopSaverMode allows a stop, so each fires once per
	 * crossing of battery_val.
	 */
	public boolean canStartSaverMode = true; //是否可以开启节电模式（减少重复处理）
	public boolean canStopSaverMode = true;
	/**
	 * Threshold in battery percent, read from BatteryThreshold in onCreate; the activity pushes
	 * later changes through DataToService.
	 */
	public int battery_val = 5;

	private final int START_SAVER_MODE = 1; //自动开启节电模式的参数
	private final int STOP_SAVER_MODE = 2;
	public Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case START_SAVER_MODE:
					util.startSaverMode((Context)msg.obj);
					break;
				case STOP_SAVER_MODE:
					util.stopSaverMode((Context)msg.obj);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder, and getService returns this same service instance.
		return new MyBinder();
	}

	@Override
	public void onCreate()
	{
		// util must be set before the handler runs, since both start and stop use it.
		util = (Utils)getApplication();
		// Started at boot without the activity, so the service reads the threshold and listens itself.
		battery_val = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("BatteryThreshold", "15"));
		registerReceiver(mBR, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	//用來取得目前電池狀態
	public BroadcastReceiver mBR = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int bLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

				// With battery_val 15, level 14 starts saver mode once, 13 does nothing more, and
				// 16 stops it. A level of exactly 15 triggers neither.
				if (bLevel < battery_val && canStartSaverMode) {
					Message msg = Message.obtain(handler, START_SAVER_MODE, context);
					handler.sendMessage(msg);

					canStartSaverMode = false;
					canStopSaverMode = true;
				} else if (bLevel > battery_val && canStopSaverMode) {
					Message msg = Message.obtain(handler, STOP_SAVER_MODE, context);
					handler.sendMessage(msg);

					canStartSaverMode = true;
					canStopSaverMode = false;
				}
			}
		}
	};

	@Override
	public void onDestroy()
	{
		// mBR is registered in onCreate.
		unregisterReceiver(mBR);
	}

	public class MyBinder extends Binder
	{
		public BatteryService getService()
		{
			return BatteryService.this;
		}
	}
}
