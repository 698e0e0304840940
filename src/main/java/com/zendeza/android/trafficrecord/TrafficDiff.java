/*
 * Holds one day's traffic change for a uid: the epoch-millisecond time of the reading behind it
 * and the received and sent byte deltas against the reading before.
 */
package com.zendeza.android.trafficrecord;

public class TrafficDiff {
	long date;
	long diff_rx;
	long diff_tx;
	
	public TrafficDiff(long date, long diff_rx, long diff_tx) {
		this.date = date;
		this.diff_rx = diff_rx;
		this.diff_tx = diff_tx;
	}
	
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public long getDiff_rx() {
		return diff_rx;
	}
	public void setDiff_rx(long diff_rx) {
		this.diff_rx = diff_rx;
	}
	public long getDiff_tx() {
		return diff_tx;
	}
	public void setDiff_tx(long diff_tx) {
		this.diff_tx = diff_tx;
	}
}
