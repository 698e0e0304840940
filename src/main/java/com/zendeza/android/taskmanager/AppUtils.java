/*
 * Takes one snapshot of the installed-application list, including entries flagged as uninstalled
 * but keeping data, when constructed. It answers each lookup by scanning that fixed snapshot.
 */
package com.zendeza.android.taskmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppUtils
{
    private List<ApplicationInfo> appList=null;

	public AppUtils(Context ctx)
    {
        appList=ctx.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
    }

    public ApplicationInfo getApplicationInfo(String pkgName)
    {

        if(pkgName!=null)
        {
            for(ApplicationInfo appinfo:appList)
            {
                // Matches on processName, not packageName. The first match wins, and a null or
                // unmatched name returns null.
                if(pkgName.equals(appinfo.processName))
                {
                    return appinfo;
                }
            }
        }
        return null;
    }
}
