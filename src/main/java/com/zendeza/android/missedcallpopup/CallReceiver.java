/*
 * Passes phone-state broadcasts to SmsReceiverService.
 */
package com.zendeza.android.missedcallpopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each phone-state change to SmsReceiverService. */
public class CallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Redirects the same intent, with its action and extras kept, to the service.
		intent.setClass(context, SmsReceiverService.class);
		SmsReceiverService.beginStartingService(context, intent);
	}
}
