/*
 * Handles the night-start alarm broadcast. For each of the NightSaverMode and NightAirplaneMode
 * extras that is true, it posts a message to its handler. The handler then starts saver mode
 * through the application's Utils or turns airplane mode on. A missing extra reads as false, and
 * when both flags are set, saver mode is queued first.
 */
package com.zendeza.android.batterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendeza.android.onekeyclean.tools.Utils;

/***********
 该类作用：夜间定时开始时触发
 根据设置开启节电模式（关闭Wifi、Bluetooth、AutoSync等）或开启飞行模式
 *************/

public class AlarmStart extends BroadcastReceiver
{
	private final String TAG = AlarmStart.class.getSimpleName();
	private Utils util;

	private final int SAVER_MODE = 1; //自动开启节电模式参数
	private final int AIRPLANE_MODE = 2; //自动开启飞行模式的参数

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Kept in a field because the handler reads it later, after onReceive has returned; the
		// cast requires the application object to be a Utils.
		util = (Utils)context.getApplicationContext();
		Bundle bundle = intent.getExtras();
		boolean nightSaverModeEnabled = bundle.getBoolean("NightSaverMode"); //是否夜间节电模式
		boolean nightAirplaneModeEnabled = bundle.getBoolean("NightAirplaneMode"); //是否使用夜间飞行模式

		if (nightSaverModeEnabled) { //当正常节电模式打开时
			//启动节电模式
			Message msg = Message.obtain(handler, SAVER_MODE, context);
			handler.sendMessage(msg);
		}
		if (nightAirplaneModeEnabled) { //当飞行模式节电模式打开时
			Message msg = Message.obtain(handler, AIRPLANE_MODE, context);
			handler.sendMessage(msg);
		}
	}

	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case SAVER_MODE:
					util.startSaverMode((Context)msg.obj);
					break;
				case AIRPLANE_MODE:
					//开启飞行模式
					Utils.setAirplaneMode((Context)msg.obj, true);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

}
