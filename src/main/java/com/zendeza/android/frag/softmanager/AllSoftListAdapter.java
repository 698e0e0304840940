/*
 * Builds the app list for one of several filtered modes, chosen by the index passed to the
 * constructor, and hands it to the base adapter's position map. Installed packages are filtered by
 * system flag and, in some modes, by a granted permission, then sorted by label. getView reuses
 * the base row and then adds a click handler that opens a task menu for the package. It also hides
 * or repurposes row parts depending on the same index.
 */
package com.zendeza.android.frag.softmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.MiscUtil;
import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AllSoftListAdapter extends SoftListAdapter {
	private static final String BOOT_START_PERMISSION="android.permission.RECEIVE_BOOT_COMPLETED";
	private static final String CALL_PHONE_PERMISSION="android.permission.CALL_PHONE";
	private static final String SEND_SMS_PERMISSION="android.permission.SEND_SMS";
	private static final String INTERNET_PERMISSION="android.permission.INTERNET";

	private int index;
	/**
	 * Index 0 keeps every non-system package. Index 5 keeps those plus system packages whose
	 * public source path contains "/system/app". Indexes 1 to 4 keep non-system packages granted
	 * the matching permission, and any other value yields an empty list.
	 */
	public AllSoftListAdapter(Object ctx,int ind) {
		super();
		context=(Context) ctx;
		pm=context.getPackageManager();
	    index=ind;
		// 首先设置软件列表显示列表
		ArrayList<PackageInfo> list = new ArrayList<PackageInfo>();
		try {
			for (PackageInfo pi : pm.getInstalledPackages(0)) {
				// A zero FLAG_SYSTEM bit marks a user-installed package; only index 5 looks at the
				// other branch.
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					//添加普通程序
					switch (index) {
					case 0:
					case 5:
						list.add(pi);// 列出全部程序信息
						break;
					case 1:
						if(pm.checkPermission(BOOT_START_PERMISSION, pi.packageName)==PackageManager.PERMISSION_GRANTED){
							list.add(pi);// 列出开机自启动程序信息
						}
						break;
					case 2:
						if(pm.checkPermission(SEND_SMS_PERMISSION, pi.packageName)==PackageManager.PERMISSION_GRANTED){
							list.add(pi);// 列出发送短信程序信息
						}
						break;
					case 3:
						if(pm.checkPermission(CALL_PHONE_PERMISSION, pi.packageName)==PackageManager.PERMISSION_GRANTED){
							list.add(pi);// 列出拨打电话程序信息
						}
						break;
					case 4:
						if(pm.checkPermission(INTERNET_PERMISSION, pi.packageName)==PackageManager.PERMISSION_GRANTED){
							list.add(pi);// 列出联网程序信息
						}
						break;
					default:
						break;
					}
				}else{
					if(index==5&&pi.applicationInfo.publicSourceDir.contains("/system/app")){
						list.add(pi);// 列出系统软件信息
					}
				}
			}
		} catch (Exception e) {
		}
		// Upper-casing both labels makes the order ignore case, so "alpha" sorts before "Beta".
		// Labels are reloaded from the package manager on every comparison.
		Collections.sort(list, new Comparator<PackageInfo>() {
			@Override
			public int compare(PackageInfo lhs, PackageInfo rhs) {
				return lhs.applicationInfo.loadLabel(pm).toString()
						.toUpperCase().compareTo(
								rhs.applicationInfo.loadLabel(pm).toString()
										.toUpperCase());
			}
		});

		// Map keys follow this sorted order, so position 0 is the first label alphabetically.
		this.setDataFromPackageInfo(list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
        if( map!=null&&view!=null) {
			final MyPackageInfo mpi = map.get(position);
			// The listener is set on every bind because rows are recycled and must open the menu
			// for the package now shown.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setBackgroundColor(Color.YELLOW);
					// getLaunchIntentForPackage returns null for a package with no launcher
					// activity. The last argument is 1 only in mode 1, otherwise 0.
					MiscUtil.getTaskMenuDialog(context, mpi.packageName,
							pm.getLaunchIntentForPackage(mpi.packageName),
							v, index==1?1:0);
				}
			});
			// The check button stays only in modes 0 and 5, the full lists.
			if(index!=0 && index !=5){
				((ViewHolder)view.getTag()).checkBtn.setVisibility(View.GONE);
			}
			// In mode 1 the system-app text view is reused as a marker for packages in
			// Utils.noautostart_list. It is hidden for the rest, which overrides the visibility
			// the base class set.
			if(index==1){
				TextView tv = ((ViewHolder)view.getTag()).systemApp;
				if(Utils.noautostart_list.contains(mpi.packageName)){
					tv.setVisibility(View.VISIBLE);
					tv.setText("开机禁自启动");
				}else{
					tv.setVisibility(View.GONE);
				}
			}
		}
		return view;
    }
}
