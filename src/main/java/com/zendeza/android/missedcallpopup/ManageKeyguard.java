/*
 * Caches the keyguard service once and reports whether input is restricted by the lock screen.
 */
package com.zendeza.android.missedcallpopup;

import android.app.KeyguardManager;
import android.content.Context;

/** Tells whether the screen is locked. */
public class ManageKeyguard {
	private static KeyguardManager myKM = null;

	public static synchronized void initialize(Context context) {
		if (myKM == null) {
			myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		}
	}

	public static synchronized boolean inKeyguardRestrictedInputMode() {
		// False until initialize has run with a context.
		return myKM != null && myKM.inKeyguardRestrictedInputMode();
	}
}
