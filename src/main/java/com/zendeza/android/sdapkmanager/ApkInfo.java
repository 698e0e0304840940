/*
 * Reads one APK file from storage: its name, size and modified time, plus, when the package
 * manager can parse the archive, its label, package name, version and icon. Callers keep an entry
 * only when label is non-null, so a missing or unparsable file ends up discarded.
 */
package com.zendeza.android.sdapkmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.zendeza.android.onekeyclean.tools.Utils;

import java.io.File;
import java.text.SimpleDateFormat;

public class ApkInfo {
	String label;		// 应用名称
    String packageName;	// 包名
    Drawable icon;		// 应用图标
    String version;		// 版本号
    boolean isChecked;	// 是否选中
    String fileName;	// 文件名称
    String filePath;	// 文件路径
    String fileSize;	// 文件大小
    String fileTime;	// 文件修改时间

    public ApkInfo(String path, Context ctx) {
    	if (path != null) {
            PackageManager pm = ctx.getPackageManager();
            isChecked = false;
            label = null;
            icon = null;
            filePath = path;
            fileSize = "";
            File file = new File(path);
    		// A missing file returns here with label still null and fileSize left empty.
    		if (file == null || !file.exists())
    			return;
    		fileName = file.getName();
    		fileSize = Utils.getFileLengthByFile(file);
    		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");     
    		fileTime = formatter.format(file.lastModified()); 
    		// Returns null when the file is not a parsable package, which leaves label null.
    		PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
    		if (info != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                // Pointing both source paths at the archive lets the package manager load the
                // label and icon resources from the file itself rather than from an installed app.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                
                label = pm.getApplicationLabel(appInfo).toString();
                packageName = appInfo.packageName;
                version = info.versionName;
                // When the icon cannot be loaded, icon stays null and the adapter shows its
                // default drawable instead.
                try {
                	icon = pm.getApplicationIcon(appInfo);
            	} catch (Resources.NotFoundException e) {
            	} catch (OutOfMemoryError e1) {}
            }
    	}
    }

}
