/*
 * Builds the app list for the software screens. It drops system apps and keeps the rest by a
 * filter index: 0 keeps all, and 1 to 4 each require one permission. The kept apps are sorted by
 * label and handed to SoftListAdapter as positions 0 to n-1. Tapping a row opens a menu dialog
 * from MiscUtil, and only the unfiltered list shows check boxes.
 */
package com.zendeza.android.softmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.MiscUtil;
import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AllSoftListAdapter extends SoftListAdapter {
	private int index;
	private AllSoftActivity activity = null;
	private SoftTypeActivity softTypeActivity = null;
	private final static String BOOT_START_PERMISSION = "android.permission.RECEIVE_BOOT_COMPLETED";
	private final static String SEND_SMS_PERMISSION = "android.permission.SEND_SMS";
	private final static String CALL_PHONE_PERMISSION = "android.permission.CALL_PHONE";
	private final static String INTERNET_PERMISSION = "android.permission.INTERNET";

	/**
	 * obj must be a Context. Keeping it as AllSoftActivity or SoftTypeActivity lets getView pass
	 * that activity to the row dialog. An index outside 0 to 4 matches no case and leaves the list
	 * empty.
	 */
	public AllSoftListAdapter(Object obj, int ind) {
		context = (Context) obj;
		pm = context.getPackageManager();
		index = ind;
		if(obj instanceof AllSoftActivity){
			activity = (AllSoftActivity) obj;
		}
		if (obj instanceof SoftTypeActivity) {
			softTypeActivity = (SoftTypeActivity) obj;
		}
		ArrayList<PackageInfo> list = new ArrayList<PackageInfo>();
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			// FLAG_SYSTEM is a bit mask, so any app with that bit set is skipped before the filter
			// is applied.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				continue;
			switch (index) {
			case 0:
				list.add(pi);
				break;
			case 1:
				// checkPermission checks the named package against the permission, so index 1
				// keeps only apps granted RECEIVE_BOOT_COMPLETED.
				if (pm.checkPermission(BOOT_START_PERMISSION, pi.packageName) == PackageManager.PERMISSION_GRANTED) {
					list.add(pi);
				}
				break;
			case 2:
				if (pm.checkPermission(SEND_SMS_PERMISSION, pi.packageName) == PackageManager.PERMISSION_GRANTED) {
					list.add(pi);
				}
				break;
			case 3:
				if (pm.checkPermission(CALL_PHONE_PERMISSION, pi.packageName) == PackageManager.PERMISSION_GRANTED) {
					list.add(pi);
				}
				break;
			case 4:
				if (pm.checkPermission(INTERNET_PERMISSION, pi.packageName) == PackageManager.PERMISSION_GRANTED) {
					list.add(pi);
				}
				break;
			}
		}
		// Sort by upper-cased label, so "apple" comes before "Browser".
		Collections.sort(list, new Comparator<PackageInfo>() {
			@Override
			public int compare(PackageInfo lhs, PackageInfo rhs) {
				return lhs.applicationInfo.loadLabel(pm).toString()
						.toUpperCase().compareTo(
								rhs.applicationInfo.loadLabel(pm).toString()
										.toUpperCase());
			}
		});
		setDataFromPackageInfo(list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or recycles the row and binds its icon, label and check box.
		// This override only adds click handling and hides the box.
		convertView = super.getView(position, convertView, parent);
		if (map != null && convertView != null) {
			final MyPackageInfo mpi = map.get(position);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setBackgroundColor(Color.YELLOW);
					// The dialog context is AllSoftActivity if the constructor saw one, otherwise
					// SoftTypeActivity, otherwise the stored Context.
					MiscUtil.getTaskMenuDialog(activity == null ? softTypeActivity == null ? context : softTypeActivity : activity,
							mpi.packageName,
							pm.getLaunchIntentForPackage(mpi.packageName), v,
							(TextView) v.findViewById(R.id.list_name));
				}
			});
			// With a filter active, the check box is removed with GONE, so rows cannot be marked.
			if (index != 0) {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.checkBtn.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
