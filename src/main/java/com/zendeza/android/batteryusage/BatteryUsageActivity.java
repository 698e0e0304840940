/*
 * Shows the last 25 hours of battery samples as a graph, with a list below it. Each stored sample
 * is a string holding a timestamp in milliseconds whose last three digits are the level, as
 * written by BatteryUsageService.updateData. The set is read from preferences, either as a string
 * set or through PrefsStringHandler's joined string on older APIs. Samples are bucketed into
 * hour-long slots counted back from now and passed to MyGraphicView as an ordered label-to-level
 * map. The list comes from BatteryUsageAdapter, which buckets the samples the same way.
 */
package com.zendeza.android.batteryusage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficwindow.MyGraphicView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

@SuppressLint("NewApi") public class BatteryUsageActivity extends Activity {
		public static final long PERIOD = 3600000;

		private MyGraphicView graphView; 
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        setContentView(R.layout.battery_usage_main);
	        	        
	        Utils.setActionBar(this, this.getResources().getString(
	        		R.string.battery_usage_title), 0);
	        
	        /*-------------------Graphic ---------------------*/
	        LinkedHashMap<String,Double> map = new LinkedHashMap<String,Double>();
	        SharedPreferences prefs = this.getSharedPreferences("TaskManager", Activity.MODE_PRIVATE);
	        
	        /* Get battery usage info from shared preferences.*/
	        Set<String> batteryInfoSet = new HashSet<String>();
	        int apiLevel = Integer.valueOf(Build.VERSION.SDK);
	        if( apiLevel>=Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
	        	// The returned set is only read here, never modified.
	        	batteryInfoSet = prefs.getStringSet("BUS_BatteryInfoSet", batteryInfoSet);
	        }
	        else{
	        	batteryInfoSet = PrefsStringHandler.getBatteryLevelStringSet(prefs, batteryInfoSet);
	        }
	        
	        long currentTime = System.currentTimeMillis();
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(currentTime);
	        int hour = cal.get(Calendar.HOUR_OF_DAY);
	        // Counting i down from 24 inserts the oldest slot first, so the LinkedHashMap runs
	        // oldest to newest. Slot i is the open interval (now-(i+1)h, now-ih). A slot with no
	        // sample keeps 0.0. A sample lying exactly on a boundary falls into no slot.
	        for( int i=24 ; i>=0 ; i-- ){
	        	map.put(getHourTime(i, hour), 0.0);
		        Iterator<String> it = batteryInfoSet.iterator();
	        	while( it.hasNext() ){
	        		long value = Long.valueOf(it.next());
	        		if( value<(currentTime-i*PERIOD) && value>(currentTime-(i+1)*PERIOD) ){
	        			// The first match in the HashSet's iteration order wins, so when an hour
	        			// holds several samples, which level is shown is not fixed. value%1000
	        			// recovers the level: a timestamp of x*1000+57 gives 57.
	        			map.put(getHourTime(i, hour), (double) ((value%1000)));
	        			break;
	        		}
	        	}
	        }
	        
			graphView = new MyGraphicView(this, map, null, 100L, 20L, "", "", 
					true, "电池电量:", "", 24-hour);
			graphView.setMarginb(100);
			graphView.setMargint(30);
			LinearLayout llGraph = (LinearLayout) findViewById(R.id.llGraph);
			llGraph.addView(graphView);
			
			ListView lv = (ListView) findViewById(R.id.listview);
	        BatteryUsageAdapter adapter = new BatteryUsageAdapter(BatteryUsageActivity.this);
	        lv.setAdapter(adapter);
	    }
	    
	    /**
	     * The label is the clock hour (24-index+hour)%24, with ":00" added on every fourth slot.
	     * For example, at hour 14, index 4 gives "10:00" and index 3 gives "11". Index 24 is
	     * excluded because it yields the same hour as index 0. With ":00" both keys would be
	     * "14:00", and the second put would overwrite the first slot's entry.
	     */
	    private String getHourTime(int index, int hour){
	    	if( index%4==0 && index!=24 ){
	    		return ((24-index+hour)%24) + ":00";
	    	}
	    	else{
	    		return String.valueOf((24-index+hour)%24);
	    	}
	    }
	    
	    @Override
	    protected void onDestroy() {  
	    	super.onDestroy();
	    }
	    
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	MobclickAgent.onResume(this);
	    }
	    
	    @Override
	    protected void onPause() {
	    	super.onPause();
	    	MobclickAgent.onPause(this);
	    }
	    
	    @Override
	    public void onBackPressed() {
			super.onBackPressed();
			this.finish();
			this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}

}
