package com.zendeza.android.missedcallpopup;

/** Verbose log lines of the missed-call/SMS popup under one tag. */
public class Log {
	public static final String TAG = "MissedCallPopup";

	public static void v(String msg) {
		android.util.Log.v(TAG, msg);
	}
}
