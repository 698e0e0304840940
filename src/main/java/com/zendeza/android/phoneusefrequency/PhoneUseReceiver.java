package com.zendeza.android.phoneusefrequency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Counts one phone use each time the phone is unlocked (USER_PRESENT) and drops counts older than
 * the seven days the screen shows.
 */
public class PhoneUseReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PhoneFreqRecordDAO dao = new PhoneFreqRecordDAO(context);
		long now = System.currentTimeMillis();
		dao.update(now);
		dao.delBefore(dao.getFirstSecondOfDay(now) - 6 * 24 * 3600 * 1000L);
	}
}
