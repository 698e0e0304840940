/*
 * Handles the night-end alarm broadcast, reversing AlarmStart. For each true flag in the extras it
 * posts a message to its handler, which turns airplane mode off or stops saver mode through the
 * application's Utils. Airplane mode is queued before saver mode, the opposite of AlarmStart's
 * order, and a missing extra reads as false.
 */
package com.zendeza.android.batterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendeza.android.onekeyclean.tools.Utils;

/*******
 *该类作用：夜间定时结束时触发
 *根据设置关闭飞行模式或停止节电模式（开启Wifi、Bluetooth、AutoSync等）
 *******/
public class AlarmStop extends BroadcastReceiver
{
	@SuppressWarnings("unused")
	private final String TAG = AlarmStop.class.getSimpleName();
	private Utils util;

	private final int SAVER_MODE = 1;
	private final int AIRPLANE_MODE = 2; //自动关闭飞行模式的参数

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stored in a field since the handler uses it after onReceive returns.
		util = (Utils)context.getApplicationContext();
		Bundle bundle = intent.getExtras();
		boolean nightAirplaneModeEnabled = bundle.getBoolean("NightAirplaneMode");
		boolean nightSaverModeEnabled = bundle.getBoolean("NightSaverMode");

		if (nightAirplaneModeEnabled) {
			Message msg = Message.obtain(handler, AIRPLANE_MODE, context);
			handler.sendMessage(msg);
		}

		if (nightSaverModeEnabled) { //当正常节电模式打开时
			Message msg = Message.obtain(handler, SAVER_MODE, context);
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
					util.stopSaverMode((Context)msg.obj);
					break;
				case AIRPLANE_MODE:
					//关闭飞行模式
					Utils.setAirplaneMode((Context)msg.obj, false);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

}
