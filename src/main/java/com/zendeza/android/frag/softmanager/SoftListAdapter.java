/*
 * An abstract list adapter that keeps rows in a map from list position to MyPackageInfo.
 * Subclasses must set context and pm before filling the map through one of the setData methods,
 * because MyPackageInfo loads from pm. getCount returns the map size and getView looks rows up by
 * position, so keys must run from 0 to size-1 without gaps. Rows are inflated or recycled through
 * a ViewHolder kept in the view tag. Tapping a row's check button flips that entry's isChecked and
 * redraws the list.
 */
package com.zendeza.android.frag.softmanager;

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

public abstract class SoftListAdapter extends BaseAdapter {
	/**
	 * Stays null until a setData method runs, and getCount needs it set by then.
	 */
	protected HashMap<Integer,MyPackageInfo> map;
	protected Context context;
	protected PackageManager pm;
	public HashMap<Integer,MyPackageInfo> getData(){
		return map;
	}
	
	/**
	 * Holds the views looked up once per inflated row, stored as the row's tag so recycled rows
	 * skip findViewById.
	 */
	public class ViewHolder {
		ImageView icon;
		TextView name;
		TextView systemApp;
		Button checkBtn;
	}
	@SuppressLint("UseSparseArrays")
	public void setDataFromPackageInfo(ArrayList<PackageInfo> list){
		// Each call replaces the whole map, so check states from an earlier list are dropped.
		map=new HashMap<Integer, SoftListAdapter.MyPackageInfo>();
		int i=0;
		for (PackageInfo pInfo : list) {
		    map.put(i++, new MyPackageInfo(pInfo,false));
		}
	}
	@SuppressLint("UseSparseArrays")
	public void setDataFromPackageName(ArrayList<String> list){
		map=new HashMap<Integer, SoftListAdapter.MyPackageInfo>();
		int i=0;
		for (String pnInfo : list) {
		    try {
				// The key advances only for a name that is found, so the keys stay 0 to size-1.
				map.put(i, new MyPackageInfo(pm.getPackageInfo(pnInfo, 0),false));
				i++;
			} catch (PackageManager.NameNotFoundException e) {
				// A name that isn't installed is logged and left out of the list.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Icon and label are loaded once here, so getView never queries the package manager. This
	 * inner class reads the outer pm.
	 */
	public class MyPackageInfo {
		public Drawable icon;
		public String label;
		public String packageName;
		public String appSourceDir;
		public boolean isChecked;
		public boolean isSystemApp;

		public MyPackageInfo(PackageInfo pinfo, boolean isChecked) {
			this.icon = pinfo.applicationInfo.loadIcon(pm);
			this.label = pinfo.applicationInfo.loadLabel(pm).toString();
			this.packageName = pinfo.packageName;
			this.appSourceDir = pinfo.applicationInfo.publicSourceDir;
			this.isChecked = isChecked;
			// True exactly when the FLAG_SYSTEM bit is set.
			this.isSystemApp=(pinfo.applicationInfo.flags & pinfo.applicationInfo.FLAG_SYSTEM)==0?false:true;
		}

	}

	@Override
	public int getCount() {
		return map.size();
	}

	@Override
	public Object getItem(int position) {
		return map.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.soft_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.list_icon);
			holder.name = (TextView) convertView.findViewById(R.id.list_name);
			holder.systemApp = (TextView) convertView.findViewById(R.id.tvSystemApp);
			holder.checkBtn = (Button) convertView.findViewById(R.id.list_checkbox);
			convertView.setTag(holder);
		} else {
			// The holder from the tag points at this recycled row's own views.
			holder = (ViewHolder) convertView.getTag();
		}  
		
        if( map!=null) {
			final MyPackageInfo mpi = map.get(position);
			if(mpi!=null){
				if (null!=mpi.icon && null != mpi.label) {
					holder.icon.setImageDrawable(mpi.icon);
					holder.name.setText(mpi.label);
					if(mpi.isSystemApp){
						holder.systemApp.setVisibility(View.VISIBLE);
					}else{
						holder.systemApp.setVisibility(View.GONE);
					}
				}
				if(mpi.isChecked==false){
					holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_off);
				}else{
					holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_on);
				}
				// A fresh listener per bind captures the entry now shown, not the one the recycled
				// row held before.
				holder.checkBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						mpi.isChecked=!mpi.isChecked;
						// The redraw rebinds rows so the button background switches between the
						// off and on drawables.
						notifyDataSetChanged();
					}
			});
			}
			
		}  
		return convertView;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the superclass.
		if (null != observer) {
			super.unregisterDataSetObserver(observer);
		}
	}

}
