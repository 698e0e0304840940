/*
 * Shows a draggable overlay window with location text for the incoming number. onCreate inflates
 * the view, builds window parameters from saved preferences and starts a background lookup. A
 * non-null result that arrives while the static isRunning flag is set goes to a handler, which
 * sizes the window to the text and adds it. Dragging moves the window and saves its position, and
 * onDestroy removes the window only if it was added.
 */
package com.zendeza.android.callinfowindow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.phonenumberquery.MobileInfoService;
import com.zendeza.android.taskmanager.R;

import java.io.InputStream;

public class CallInfoWindowService extends Service {
	protected static final String TAG = (CallInfoWindowService.class
			.getSimpleName());
	private static WindowManager.LayoutParams params;
	private static WindowManager wm;
	private RelativeLayout floatView;
	private TextView tvTrafficData;
	private String callInfoStr;
	private int densityDpi;
	/**
	 * Shared with the static start and stop helpers, so a lookup that finishes after the call was
	 * answered or ended does not show the window.
	 */
	private static boolean isRunning = false;
	
	/**
	 * Set only after addView, so onDestroy never removes a view that was never added.
	 */
	private boolean isAdded = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The width grows by 20 units per character, scaled from 240 dpi, so 8 characters at
			// 320 dpi give 8*20*320/240 = 213 px.
			params.width = callInfoStr.length()*20 * densityDpi/240;
			
			tvTrafficData.setText(callInfoStr);
			wm.addView(floatView, params);
			isAdded = true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		createFloatView();
	}

	@Override
	public void onDestroy() {
		if (isAdded){
			wm.removeView(floatView);
		}
		super.onDestroy();
	}

	private void createFloatView() {
		floatView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.cpu_window, null);
		tvTrafficData = (TextView) floatView.findViewById(R.id.tvTrafficData);
		wm = (WindowManager) getApplicationContext().getSystemService("window");
		params = new WindowManager.LayoutParams();

		// Not focusable and not touch-modal, so key input and touches outside the window go to the
		// windows below it.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.format = PixelFormat.RGBA_8888;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// 通过Sharedpreference获取悬浮窗所在的位置值
		SharedPreferences mprefs = getSharedPreferences("TaskManager",
				MODE_PRIVATE);
		params.x = mprefs.getInt("callinfow_xposition", 0);
		params.y = mprefs.getInt("callinfow_yposition", 0);
		Log.i(TAG, "X:" + params.x + " Y:" + params.y);
		densityDpi = mprefs.getInt("densityDpi", 240);

		params.height = densityDpi*35/240;
		floatView.setOnTouchListener(new View.OnTouchListener() {
			int paramX, paramY, lastX, lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Saves the raw pointer and the window origin at press time. Each move then
					// sets the origin to that saved origin plus the total pointer offset, so
					// rounding does not build up between events.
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
					wm.updateViewLayout(floatView, params);
					break;
				case MotionEvent.ACTION_UP:
					// A click fires only if both axes moved less than 3 px. The position is
					// saved on every release, clicks included.
					if (Math.abs(event.getRawX() - lastX) < 3
							&& Math.abs(event.getRawY() - lastY) < 3)
						v.performClick();
					SharedPreferences mprefs = getSharedPreferences(
							"TaskManager", MODE_PRIVATE);
					SharedPreferences.Editor editor = mprefs.edit();
					editor.putInt("callinfow_xposition", params.x);
					editor.putInt("callinfow_yposition", params.y);
					editor.commit();
					break;
				default:
					break;
				}
				// Consuming every event keeps the move and up events of the gesture coming to this
				// view.
				return true;
			}
		});
		new MyAsyncTask().execute(new String());
	}

	private class MyAsyncTask extends AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			String result = null;
			// A failure in opening the asset, in the query or in parseString is logged and leaves
			// result null, so no window is shown.
			try {
				InputStream inStream = getAssets().open("mobilesoap.xml");
				result = parseString(MobileInfoService.getMobileAddress(
						inStream, Utils.incomingCallNumber));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && isRunning) {
				callInfoStr = result;
				handler.sendEmptyMessage(0);
			}
		}

	}

	protected String parseString(String mobileAddress) {
		String[] strArray = mobileAddress.trim().split(" ");
		// Keeps the first token minus its first 12 characters and joins the second token to it. It
		// then appends whichever of three fixed labels the third token contains, checked in order,
		// or nothing.
		String str = strArray[0].substring(12) + strArray[1];
		if (strArray[2].contains("移动"))
			str += "移动";
		else if (strArray[2].contains("联通"))
			str += "联通";
		else if (strArray[2].contains("电信"))
			str += "电信";
		return str;
	}

	/** 开启服务 */
	public static void startFloatingWindowService(Context context) {
		context.startService(new Intent(context, CallInfoWindowService.class));
		isRunning = true;
	}

	/** 停止服务 */
	public static void stopFloatingWindowService(Context context) {
		context.stopService(new Intent(context, CallInfoWindowService.class));
		isRunning = false;
	}
}
