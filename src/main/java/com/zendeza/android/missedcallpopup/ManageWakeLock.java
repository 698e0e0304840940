package com.zendeza.android.missedcallpopup;

import android.content.Context;
import android.os.PowerManager;

/** The full wake lock that keeps the screen on while the popup comes up; the popup releases it. */
public class ManageWakeLock {
	private static PowerManager.WakeLock myWakeLock = null;

	@SuppressWarnings("deprecation")
	public static synchronized void acquireFull(Context context) {
		if (myWakeLock != null) {
			myWakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		myWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "MissedCallPopup.full");
		myWakeLock.setReferenceCounted(false);
		myWakeLock.acquire();
	}

	public static synchronized void releaseAll() {
		if (myWakeLock != null) {
			myWakeLock.release();
			myWakeLock = null;
		}
	}
}
