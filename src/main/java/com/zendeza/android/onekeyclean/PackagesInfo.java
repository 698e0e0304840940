/*
 * Loads the installed application list once at construction and looks entries up by name; apps
 * installed later are not seen.
 */
package com.zendeza.android.onekeyclean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * PackagesInfo holds the ApplicationInfo of all installed applications.
 */

public class PackagesInfo
{
	private List<ApplicationInfo> appList;

	public PackagesInfo(Context ctx)
	{
		PackageManager pm = ctx.getApplicationContext().getPackageManager();
		appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);//GET_UNINSTALLED_PACKAGES  8192
	}

	/**
	 * Linear search comparing the argument with each entry's processName, not packageName; returns
	 * null for a null argument or no match.
	 */
	public ApplicationInfo getInfo(String packagename)
	{
		if (packagename != null)
		{
			for (ApplicationInfo appinfo : appList)
			{
				if (packagename.equals(appinfo.processName))
					return appinfo;
			}
		}
		return null;
	}
}
