/*
 * Installed through @Config in the tests that read its kill list, so their assertions see every
 * package name passed to killBackgroundProcesses.
 */
package com.zendeza.android.onekeyclean;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's ActivityManager for these tests: records every killBackgroundProcesses call and
 * answers getProcessMemoryInfo with pid * 1024 kB private dalvik memory (pid 20 = 20 MB).
 */
@Implements(ActivityManager.class)
public class RecordingActivityManager extends ShadowActivityManager {
	/**
	 * Static, so it persists across tests; each user clears it in setUp or at the start of its
	 * test.
	 */
	public static final List<String> killed = new ArrayList<String>();

	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		killed.add(packageName);
		// Hands on to the regular shadow after recording, so that shadow's own handling still
		// runs.
		super.killBackgroundProcesses(packageName);
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			result[i] = new Debug.MemoryInfo();
			// Private dirty and PSS get the same value, so code reading either field sees the same
			// size.
			result[i].dalvikPrivateDirty = pids[i] * 1024;
			result[i].dalvikPss = pids[i] * 1024;
		}
		return result;
	}
}
