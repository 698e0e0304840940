package com.zendeza.android.trafficwindow;

import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Robolectric's TrafficStats shadow with per-uid counters added (the stock one answers UNSUPPORTED
 * for every uid). Device totals are set through ShadowTrafficStats.
 */
@Implements(TrafficStats.class)
public class UidTrafficStats extends ShadowTrafficStats {
	private static final Map<Integer, long[]> uids = new HashMap<Integer, long[]>();

	public static void set(int uid, long rx, long tx) {
		uids.put(uid, new long[] {rx, tx});
	}

	public static void clear() {
		uids.clear();
		ShadowTrafficStats.restoreDefaults();
	}

	@Implementation
	protected static long getUidRxBytes(int uid) {
		return uids.containsKey(uid) ? uids.get(uid)[0] : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return uids.containsKey(uid) ? uids.get(uid)[1] : TrafficStats.UNSUPPORTED;
	}
}
