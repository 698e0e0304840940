/*
 * Base list adapter for the software screens. It keeps one MyPackageInfo per row in a map keyed by
 * position and draws each row with an icon, a label and a toggle check box. Subclasses set context
 * and pm, then call setDataFromPackageInfo or setDataFromPackageName. The activities read ticked
 * rows back through getData.
 */
package com.zendeza.android.softmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SoftListAdapter extends BaseAdapter {
	protected Context context;
	protected PackageManager pm;
	/**
	 * Keys run 0 to n-1 with no gaps, and getCount, getItem and the activities' loops depend on
	 * that. The map stays null until a setData method runs.
	 */
	protected HashMap<Integer, MyPackageInfo> map;

	/**
	 * It is an inner class, so its constructor can use the outer pm, which must be set before any
	 * instance is created.
	 */
	public class MyPackageInfo {
		public Drawable icon;
		public String label;
		public String packageName;
		public boolean isChecked;

		public MyPackageInfo(PackageInfo pinfo, boolean b) {
			icon = pinfo.applicationInfo.loadIcon(pm);
			label = pinfo.applicationInfo.loadLabel(pm).toString();
			packageName = pinfo.packageName;
			isChecked = b;
		}
	}

	public HashMap<Integer, MyPackageInfo> getData() {
		return map;
	}

	@SuppressLint("UseSparseArrays")
	public void setDataFromPackageInfo(ArrayList<PackageInfo> list) {
		int i = 0;
		// Each call replaces the previous map, so every row starts unchecked again.
		map = new HashMap<Integer, MyPackageInfo>();
		for (PackageInfo pi : list) {
			map.put(i++, new MyPackageInfo(pi, false));
		}
	}

	@SuppressLint("UseSparseArrays")
	public void setDataFromPackageName(ArrayList<String> list) {
		int i = 0;
		map = new HashMap<Integer, MyPackageInfo>();
		for (String str : list) {
			try {
				// advance the index only for packages that are still installed, so the keys stay contiguous
				map.put(i, new MyPackageInfo(pm.getPackageInfo(str, 0), false));
				i++;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		// Assumes a setData method has already run. The subclasses call one in their constructors.
		return map.size();
	}

	@Override
	public Object getItem(int position) {
		return map.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A new row caches its three child views in a ViewHolder tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.soft_item, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.list_icon);
			vh.name = (TextView) convertView.findViewById(R.id.list_name);
			vh.checkBtn = (Button) convertView.findViewById(R.id.list_checkbox);
			convertView.setTag(vh);
		} else
			vh = (ViewHolder) convertView.getTag();
		if (map != null) {
			final MyPackageInfo mpi = map.get(position);
			// When either the icon or the label is null, these views are left as they were.
			if (mpi.icon != null && mpi.label != null) {
				vh.icon.setImageDrawable(mpi.icon);
				vh.name.setText(mpi.label);
			}
			if (!mpi.isChecked) {
				vh.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_off);
			} else {
				vh.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_on);
			}
			// The listener is bound again on every call because recycled rows move between
			// positions. Flipping the flag and calling notifyDataSetChanged redraws the box in its
			// new state.
			vh.checkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mpi.isChecked = !mpi.isChecked;
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView icon;
		TextView name;
		Button checkBtn;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the base class.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
