/*
 * Supplies the list under the battery graph: 25 rows, newest first, each with an hour-range label
 * and a level. Rows are built once in the constructor from the stored sample set, using the same
 * bucketing as the activity. getView recycles row views through a ViewHolder and colours levels
 * below 16 red.
 */
package com.zendeza.android.batteryusage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BatteryUsageAdapter extends BaseAdapter {
	public static final long PERIOD = 3600000;
	Context mContext;
	private class ViewHolder {
		TextView tvPeriod;
		TextView tvLevel;
	}
	ArrayList<BatteryInfo> list;
	private class BatteryInfo{
		int battery_level;
		String period;
		public BatteryInfo( String timeperiod, int level ){
			battery_level = level;
			period = timeperiod;
		}
	}
	/**
	 * All data is loaded here, so the rows reflect preferences as they were when the adapter was
	 * created.
	 */
	public BatteryUsageAdapter(Context ctx) {
		mContext = ctx;
		list = new ArrayList<BatteryInfo>();
		
		SharedPreferences prefs = mContext.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);

        /* Get battery usage info from shared preferences.*/
        Set<String> batteryInfoSet = new HashSet<String>();
        int apiLevel = Integer.valueOf(Build.VERSION.SDK);
        if( apiLevel>=Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
        	batteryInfoSet = prefs.getStringSet("BUS_BatteryInfoSet", batteryInfoSet);
        }
        else{
        	batteryInfoSet = PrefsStringHandler.getBatteryLevelStringSet(prefs, batteryInfoSet);
        }
        
        long currentTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Starting at i=0 puts the current hour first, which is the reverse of the graph's order.
        // The zeroFlag fallback adds a row even for empty hours, so getCount is always 25.
        for( int i=0 ; i<25 ; i++ ){
        	Iterator<String> it = batteryInfoSet.iterator();
        	boolean zeroFlag = true;
        	while( it.hasNext() ){
        		long value = Long.valueOf(it.next());
        		if( value<(currentTime-i*PERIOD) && value>(currentTime-(i+1)*PERIOD) ){
        			// value%1000 is the level stored in the low three digits. The first match in
        			// the set's iteration order is used.
        			list.add(new BatteryInfo(getHourTime(i, hour), (int) (value%1000)));
    				zeroFlag = false;
        			break;
        		}
        	}
        	if( zeroFlag ){
    			list.add(new BatteryInfo(getHourTime(i, hour), 0));
        	}
        }
	}
	
	/**
	 * At hour 14, index 0 gives "14:00 ~ 15:00" and index 14 gives "0:00 ~ 1:00". The modulo wraps
	 * the labels past midnight.
	 */
	private String getHourTime(int index, int hour){
		return ((24-index+hour)%24) + ":00" + " ~ " + ((25-index+hour)%24) + ":00";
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

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.battery_usage_line, null);
			vh = new ViewHolder();
			vh.tvPeriod = (TextView) convertView.findViewById(R.id.period);
			vh.tvLevel = (TextView) convertView.findViewById(R.id.batterylevel);
			convertView.setTag(vh);
		} else {
			// A recycled view carries the holder set when it was inflated.
			vh = (ViewHolder) convertView.getTag();
		}

		if (vh == null) {
			return convertView;
		}

		BatteryInfo bi = list.get(position);
		if (bi == null) {
			return convertView;
		}
		
		vh.tvPeriod.setText(bi.period);
		// Empty slots hold 0, so they are shown in red too.
		if( bi.battery_level<16 ){
			vh.tvLevel.setTextColor(Color.RED);
		}
		else{
			vh.tvLevel.setTextColor(0xFF445667);
		}
		vh.tvLevel.setText(String.valueOf(bi.battery_level));

		return convertView;
	}
}
