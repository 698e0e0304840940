package com.zendeza.android.missedcallpopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each incoming SMS and MMS push to SmsReceiverService. */
public class SmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, SmsReceiverService.class);
		SmsReceiverService.beginStartingService(context, intent);
	}
}
