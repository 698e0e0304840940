/*
 * Snapshots installed applications once through the application context and resolves a name to its
 * ApplicationInfo by scanning that snapshot. TaskManager builds one and hands it to each
 * DetailProcess through fetchApplicationInfo.
 */
package com.zendeza.android.taskmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackagesInfo
{
    private List<ApplicationInfo> appList=null;

    public PackagesInfo(Context ctx)
    {
        appList=ctx.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
    }

    public ApplicationInfo getInfo(String name)
    {
        if(name!=null)
        {
            for(ApplicationInfo appinfo:appList)
            {
                // The comparison uses processName, so a process running under a name other than
                // its application's processName finds no entry.
                if(name.equals(appinfo.processName))
                {
                    return appinfo;
                }
            }
        }
        return null;
    }
}
