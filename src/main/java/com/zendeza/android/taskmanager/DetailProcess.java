/*
 * Wraps one RunningAppProcessInfo and attaches the installed application, package and memory row
 * on demand, skipping each fetch once its value is set. fetchApplicationInfo must come before
 * fetchPackageInfo, which needs appinfo. isGoodProcess stays false until both have found
 * something.
 */
package com.zendeza.android.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zendeza.android.onekeyclean.tools.MiscUtil;

/**
 * A running process joined with its installed application, package and ps row. Sorted by title.
 */
public class DetailProcess implements Comparable<DetailProcess> {
	private final Context ctx;
	private final ActivityManager.RunningAppProcessInfo runinfo;
	private ApplicationInfo appinfo;
	private PackageInfo pkginfo;
	private ProcessInfo.PsRow psrow;
	private String title;

	public DetailProcess(Context ctx, ActivityManager.RunningAppProcessInfo runinfo) {
		this.ctx = ctx;
		this.runinfo = runinfo;
	}

	/** Looks the application up by process name. */
	public void fetchApplicationInfo(PackagesInfo pi) {
		if (appinfo == null) {
			appinfo = pi.getInfo(runinfo.processName);
		}
	}

	public void fetchPackageInfo() {
		if (pkginfo == null && appinfo != null) {
			pkginfo = MiscUtil.getPackageInfo(ctx.getPackageManager(), appinfo.packageName);
		}
	}

	public void fetchPsRow(ProcessInfo pi) {
		if (pi != null) {
			// Overwrites psrow, with null when the snapshot has no row for this pid.
			psrow = pi.getPsRow(runinfo.pid);
		}
	}

	/** An installed, non-system application. */
	public boolean isGoodProcess() {
		return appinfo != null && pkginfo != null && (appinfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
	}

	public String getPackageName() {
		return appinfo != null ? appinfo.packageName : runinfo.processName;
	}

	public String getTitle() {
		// The title is computed only once. If getTitle or compareTo runs before
		// fetchApplicationInfo, the process name stays as the title even after appinfo is found.
		if (title == null) {
			PackageManager pm = ctx.getPackageManager();
			title = appinfo != null ? appinfo.loadLabel(pm).toString() : runinfo.processName;
		}
		return title;
	}

	public ApplicationInfo getAppinfo() {
		return appinfo;
	}

	public ProcessInfo.PsRow getPsrow() {
		return psrow;
	}

	@Override
	public int compareTo(DetailProcess another) {
		// The comparison ignores case, so "abc" and "ABC" compare equal and sort together.
		return getTitle().compareToIgnoreCase(another.getTitle());
	}
}
