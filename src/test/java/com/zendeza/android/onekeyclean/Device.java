/*
 * Static helpers that put a fake device into Robolectric's package manager and activity manager
 * shadows, so the code under test sees chosen apps, processes, services and free memory. Each
 * setter replaces the whole list or memory reading it sets.
 */
package com.zendeza.android.onekeyclean;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Sets up the Robolectric device: installed apps, running processes and services, free memory. */
public final class Device {
	private Device() {
	}

	public static void install(String pkg, String label, boolean system) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.processName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		// The data dir is a sibling of this app's own data dir, named after the package, which is
		// where the dashboard's cache trim removes PKG/cache.
		pi.applicationInfo.dataDir = new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), pkg).getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	public static ActivityManager am() {
		return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** Running processes, given as name, pid pairs. */
	public static void processes(Object... namePid) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
		// Arguments alternate name and pid; an odd count throws ArrayIndexOutOfBoundsException,
		// and each process lists only its own name as its package.
		for (int i = 0; i < namePid.length; i += 2) {
			String name = (String) namePid[i];
			list.add(new ActivityManager.RunningAppProcessInfo(name, (Integer) namePid[i + 1], new String[] { name }));
		}
		shadowOf(am()).setProcesses(list);
	}

	/** Running services, given as package, pid pairs. */
	public static void services(Object... pkgPid) {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (int i = 0; i < pkgPid.length; i += 2) {
			ActivityManager.RunningServiceInfo si = new ActivityManager.RunningServiceInfo();
			// The service class is the package name plus ".Svc", and its process is named after
			// the package.
			si.service = new ComponentName((String) pkgPid[i], pkgPid[i] + ".Svc");
			si.pid = (Integer) pkgPid[i + 1];
			si.process = (String) pkgPid[i];
			list.add(si);
		}
		shadowOf(am()).setServices(list);
	}

	public static void freeMb(long mb) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// availMem is in bytes, so freeMb(300) gives 314572800; total memory is fixed at 4096 MB.
		mi.availMem = mb * 1024 * 1024;
		mi.totalMem = 4096L * 1024 * 1024;
		shadowOf(am()).setMemoryInfo(mi);
	}

	public static List<String> list(String... s) {
		// Returns a mutable copy, unlike Arrays.asList alone.
		return new ArrayList<>(Arrays.asList(s));
	}
}
