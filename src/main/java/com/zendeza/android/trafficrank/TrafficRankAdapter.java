/*
 * The constructor builds a ranked list of per-app network traffic for one period. getView shows
 * each entry as a row with an icon, name, megabyte total and proportional bar. Mode 1 reads
 * yesterday, mode 2 the last seven days, and any other mode today. Data comes from per-day records
 * loaded through TrafficRecordDAO and keyed by month*32+date. Every non-system app granted
 * INTERNET is summed. Traffic under uid 1000 beyond the apps' total becomes a single system row.
 * maxValue, the largest listed sum, scales every bar.
 */
package com.zendeza.android.trafficrank;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficrecord.TrafficDiff;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TrafficRankAdapter extends BaseAdapter{
	Context mContext;
	protected PackageManager pm;
	ArrayList<AppTrafficInfo> list;
	DecimalFormat df;
	/**
	 * Starting at 1 keeps the bar-width division in getView away from zero, even when nothing is
	 * listed.
	 */
	long maxValue = 1;
	int densityDpi = 0;


	public TrafficRankAdapter(Context ctx,int mode){
		mContext = ctx;
		pm = mContext.getPackageManager();
		list = new ArrayList<AppTrafficInfo>();
		df = new DecimalFormat( "####.##" );
		SharedPreferences pref = mContext.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// Falls back to 240 dpi, the density the bar widths are defined for.
		densityDpi = pref.getInt("densityDpi", 240);

		TrafficRecordDAO trDAO = new TrafficRecordDAO(mContext);
		HashMap<Integer,TrafficDiff> uidmap;
		long trafficSum = 0;
		long allTrafficSum = 0;
		Calendar cal = Calendar.getInstance();
		if (mode == 1) {
			// Yesterday is found by stepping back 24 hours from now.
			cal.setTimeInMillis(cal.getTimeInMillis() - 24 * 60 * 60 * 1000);
		}
		int month = cal.get(Calendar.MONTH);
		int date = cal.get(Calendar.DATE);
		for(PackageInfo pi : pm.getInstalledPackages(0)){
			if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 
					&& pm.checkPermission(Manifest.permission.INTERNET, pi.packageName) == PackageManager.PERMISSION_GRANTED){
				uidmap = trDAO.readUID(pi.applicationInfo.uid, pi.packageName);
				if(mode == 2){
					trafficSum = getWeekTrafficSum(uidmap);
				}else{
					trafficSum = getTrafficSum(uidmap, month, date);
				}

				if (trafficSum != 0) {
					AppTrafficInfo ati;
					try {
						ati = new AppTrafficInfo(pm.getPackageInfo(pi.packageName, 0),trafficSum);
						// Apps under 10486 bytes (about 0.01 MB) and this app itself stay out of
						// the list. They are still added to allTrafficSum, so their traffic is not
						// later credited to the system row.
						if(trafficSum >= 10486L && !pi.packageName.equals(mContext.getPackageName())){
							if(trafficSum > maxValue)
								maxValue = trafficSum;
							list.add(ati);
						}
						allTrafficSum += trafficSum;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Only what uid 1000's record holds beyond all counted app traffic is shown. For example,
		// 50 MB under uid 1000 against 30 MB from apps gives a 20 MB system row.
		uidmap = trDAO.readUID(1000, null);
		if (mode == 2) {
			trafficSum = getWeekTrafficSum(uidmap);
		} else {
			trafficSum = getTrafficSum(uidmap, month, date);
		}
		if(trafficSum > allTrafficSum){
			AppTrafficInfo ati;
			long systemSum = trafficSum-allTrafficSum;
			try {
				ati = new AppTrafficInfo(pm.getPackageInfo("android", 0),systemSum);
			} catch (PackageManager.NameNotFoundException e) {
				// Without an "android" package, the row uses a built-in label and icon.
				ati = new AppTrafficInfo(trafficSum-allTrafficSum);
			}
			if(systemSum > maxValue)
				maxValue = systemSum;
			list.add(ati);
		}


		// Sorts by trafficSum, largest first. Equal sums compare as 0, and Collections.sort is
		// stable, so ties keep their scan order.
		Collections.sort(list, new Comparator<AppTrafficInfo>(){
			@Override
			public int compare(AppTrafficInfo lhs, AppTrafficInfo rhs) {
				if (rhs.trafficSum == lhs.trafficSum) {
					return 0;
				}
				return rhs.trafficSum > lhs.trafficSum ? 1 : -1;
			}
		});
	}

	/**
	 * Adds one day's sent and received bytes. The key uses the zero-based month, so 5 March is
	 * 2*32+5 = 69. The factor 32 exceeds any date, so no two days in a year share a key. A day
	 * with no record gives 0.
	 */
	public long getTrafficSum(HashMap<Integer,TrafficDiff> uidmap,int month,int date){
		long daySum = 0;
		if(uidmap.containsKey(month * 32 + date)){
			daySum +=uidmap.get(month * 32 + date).getDiff_tx();
			daySum +=uidmap.get(month * 32 + date).getDiff_rx();
		}
		return daySum;
	}

	/**
	 * Adds the day sums for today and the six days before it, stepping back 24 hours per pass.
	 * Crossing a month simply changes the key, for example from 2*32+1 to 1*32+28.
	 */
	public long getWeekTrafficSum(HashMap<Integer,TrafficDiff> uidmap){
		Calendar cal = Calendar.getInstance();
		long weekSum = 0;
		for(int i =0;i<7;i ++){
			int month = cal.get(Calendar.MONTH);
			int date = cal.get(Calendar.DATE);
			if(uidmap.containsKey(month * 32 + date)){
				weekSum += uidmap.get(month * 32 + date).getDiff_tx();
				weekSum += uidmap.get(month * 32 + date).getDiff_rx();
			}
			cal.setTimeInMillis(cal.getTimeInMillis() - 24 * 60 * 60 * 1000);
		}
		return weekSum;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	public class ViewHolder{
		ImageView icon;
		TextView name;
		ImageView trafficBar;
		TextView totalTraffic;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered. Otherwise the child lookups
		// are reused from the tag.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.traffic_app_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.list_icon);
			holder.name = (TextView) view.findViewById(R.id.list_name);
			holder.totalTraffic = (TextView) view.findViewById(R.id.tvTotalTraffic);
			holder.trafficBar = (ImageView) view.findViewById(R.id.ivTrafficBar);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (list != null) {
			AppTrafficInfo ati = list.get(position);
			if(ati != null && ati.icon != null && ati.label != null){
				holder.icon.setImageDrawable(ati.icon);
				holder.name.setText(ati.label);
				// Bytes are shown as megabytes with up to two decimals. For example, 1,572,864
				// bytes shows " 1.5M".
				holder.totalTraffic.setText(" " + df.format(ati.trafficSum*1.0/1024/1024) + "M");
				ViewGroup.LayoutParams para = holder.trafficBar.getLayoutParams();
				// The largest entry gets 300 pixels at 240 dpi. Other entries scale by their share
				// of maxValue and by densityDpi/240, and the 300L keeps the product in long
				// arithmetic. For example, half of maxValue at 480 dpi gives 300*0.5*2 = 300
				// pixels.
				para.width = (int) ((300l * ati.trafficSum*densityDpi)/(maxValue*240));
				// The bar is never narrower than 15 pixels at 240 dpi (30 at 480), so small
				// entries still show one.
				if(para.width < 15*densityDpi/240){
					para.width = 15*densityDpi/240;
				}
				holder.trafficBar.setLayoutParams(para);
			}
		}
		return view;
	}

	public class AppTrafficInfo {
		public Drawable icon;
		public String label;
		public String packageName;
		public int uid;
		public long trafficSum;

		public AppTrafficInfo(PackageInfo pinfo,long sum) {
			icon = pinfo.applicationInfo.loadIcon(pm);
			label = pinfo.applicationInfo.loadLabel(pm).toString();
			uid = pinfo.applicationInfo.uid;
			// A label longer than 12 characters is cut to 12 plus "..." when its first upper-cased
			// character sorts after 'Z', such as a CJK character.
			if((label.toUpperCase()).charAt(0) > 'Z' && label.length() > 12){
				label = label.substring(0, 12) + "...";
			}
			packageName = pinfo.packageName;
			trafficSum = sum;
		}

		/**
		 * Used for the system row when no "android" package can be found.
		 */
		public AppTrafficInfo(long sum){
			uid = 1000;
			label = "Android System";
			packageName = "android";
			icon = mContext.getResources().getDrawable(R.drawable.android_system);
			trafficSum = sum;
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if(observer != null){
			super.unregisterDataSetObserver(observer);
		}
	}
}
