/*
 * Pairs a sent byte count with a received byte count, both set by the constructor.
 */
package com.zendeza.android.trafficwindow;

public class TrafficData {
	long dataSend;
	long dataRecv;
	
	public TrafficData(long dSend, long dRecv) {
		dataSend = dSend;
		dataRecv = dRecv;
	}
}
