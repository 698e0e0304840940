/*
 * Wraps one package for the lock list: its name, label, icon and a checked flag that starts false.
 * If the package manager cannot find the package, label and icon stay null and the name is added
 * to the caller's rmList.
 */
package com.zendeza.android.applock;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class AppLockItem {
	String label = null;
	String packageName;
	boolean isChecked;
	Drawable icon;
	public AppLockItem(String packName, PackageManager pm, ArrayList<String> rmList) {
		packageName = packName;
		isChecked = false;
		try {
			PackageInfo pi = pm.getPackageInfo(packName, 0);
			label = pi.applicationInfo.loadLabel(pm).toString();
			icon = pi.applicationInfo.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			//app已卸载，记录待删除的包名
			rmList.add(packageName);
		}
	}
}
