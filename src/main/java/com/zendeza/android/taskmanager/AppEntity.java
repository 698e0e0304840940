/*
 * Mutable holder that the process list fills through setters. Fields stay null or 0.0 until set,
 * so readers should expect unset values.
 */
package com.zendeza.android.taskmanager;

import android.graphics.drawable.Drawable;

/** One row of the process list: package, icon, label and memory in MB. */
public class AppEntity {
	private String packageName;
	private Drawable appIcon;
	private String appName;
	/**
	 * Kept as a double so fractional megabytes such as 12.5 are not lost.
	 */
	private double memorySize;

	public AppEntity() {
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public double getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(double memorySize) {
		this.memorySize = memorySize;
	}
}
