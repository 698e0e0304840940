/*
 * Callback contract with one no-argument method, infoReceived, and nothing else.
 */
package com.zendeza.android.phoneinfo;

public interface OnGPUInfoListener {
	void infoReceived();
}
