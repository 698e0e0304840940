/*
 * Watches the phone's call state and drives the floating caller-info window. Every callback with a
 * non-null number stores that number in Utils.incomingCallNumber. Ringing with an 11-character
 * number starts CallInfoWindowService, and going off-hook or idle stops it. The static helpers
 * start and stop this service.
 */
package com.zendeza.android.callinfowindow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zendeza.android.onekeyclean.tools.Utils;

public class CallInfoService extends Service {
	protected static final String TAG = CallInfoService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The listener is saved to a field in the same expression so that onDestroy can unregister
		// that exact object with LISTEN_NONE.
		tm.listen(listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				// A null number skips the whole switch, so that callback neither starts nor stops
				// the window.
				if (incomingNumber != null) {
					Log.i(TAG, "Number: " + incomingNumber);
					// The number is stored before the window service is started because that
					// service reads it from Utils when its background lookup runs.
					Utils.incomingCallNumber = incomingNumber;
					switch (state) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.i(TAG, "Call State Offhook");
						CallInfoWindowService
								.stopFloatingWindowService(CallInfoService.this);
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						Log.i(TAG, "Call State Idle");
						CallInfoWindowService
								.stopFloatingWindowService(CallInfoService.this);
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						Log.i(TAG, "Call State Ringing");
						// 号码为11位时才开始查询
						if (incomingNumber.length() == 11)
							CallInfoWindowService
									.startFloatingWindowService(CallInfoService.this);
						break;
					}
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private PhoneStateListener listener;

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/** 开启服务 */
	public static void startCallInfoService(Context context) {
		context.startService(new Intent(context, CallInfoService.class));
	}

	/** 停止服务 */
	public static void stopCallInfoService(Context context) {
		context.stopService(new Intent(context, CallInfoService.class));
	}
}
