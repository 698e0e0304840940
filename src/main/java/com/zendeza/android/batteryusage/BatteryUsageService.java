/*
 * A short-lived service that records one battery sample per start. onCreate may free memory when
 * "bAutoClean" is set, calls Utils.checkStartService, copies the stored sample set, and registers
 * for battery changes. The first broadcast stores the level through updateData, unregisters the
 * receiver, and stops the service. Each sample is the current time truncated to whole seconds plus
 * the level, kept as a string in preferences.
 */
package com.zendeza.android.batteryusage;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BatteryUsageService extends Service {
	/**
	 * Assigned in onCreate and used by cleanMemory and updateData, so neither may run before
	 * onCreate.
	 */
	private SharedPreferences prefs;
	
	/**
	 * A new sample is stored only if it is more than 10 minutes after the newest one. KEEP_MILLISEC
	 * is 90,000,000 ms, i.e. 25 h, matching the 25 hourly buckets shown.
	 */
	public static final long PERIOD = 600000;
	public static final long KEEP_MILLISEC = 90000000L;

	/**
	 * A stored threshold of 0 turns cleaning off. Any exception from the Utils calls is swallowed,
	 * so a failed cleanup does not stop sampling.
	 */
	private void cleanMemory(){
		int threshold_value = prefs.getInt("threshold_value", 0); 
		if( threshold_value == 0 ){
			return;
		}

		try{
			int rest_mem = Utils.getAvailMem(this);
			if (rest_mem < threshold_value) { 
				Utils.cleanMem(this, Utils.getRunningProcess(this)); 
	 		}
		}catch(Exception e){
		}
	}
	
    private BroadcastReceiver br = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
             String action = intent.getAction();   
             if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                 int bLevel = intent.getIntExtra("level", 0);
                 Log.i("", "Battery Level:" + bLevel);
                 
                 updateData(bLevel);
                 
                 try{
                	 // The service overrides no onDestroy, so this is the only place the receiver
                	 // is unregistered. The exception catch covers a receiver that is already
                	 // unregistered.
                	 context.unregisterReceiver(br);
                 }catch(Exception e){}
                 
                 stopBatteryUsageService(context);
             }
        }
    };
    
    /**
     * The working copy that updateData edits and writes back.
     */
    private Set<String> batteryInfoSet;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	@SuppressLint("NewApi") @Override
	public void onCreate() {
		super.onCreate();
		
		prefs = this.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		
  		/*---------------- 强制系统内存清理*-------------------*/
		boolean bClean = prefs.getBoolean("bAutoClean", false);
  		if( bClean ){
  			cleanMemory();
  		}
  		
  		/*---------------- 启动MainService---------------*/
  		Utils.checkStartService(this, prefs);
  		
  		/*---------------- 电池电量统计-------------------*/
        batteryInfoSet = new HashSet<String>();
        
        int apiLevel = Integer.valueOf(Build.VERSION.SDK);
        if( apiLevel>=Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
        	// Copy, since the set returned by getStringSet must not be modified
        	batteryInfoSet = new HashSet<String>(prefs.getStringSet("BUS_BatteryInfoSet", batteryInfoSet));
        }
        else{
        	batteryInfoSet = PrefsStringHandler.getBatteryLevelStringSet(prefs, batteryInfoSet);
        }
		
		// The sticky battery broadcast arrives right after registration, so a sample is usually
		// taken soon after the service starts.
		this.registerReceiver(this.br,  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	/**
	 * The expired entries are gathered in a separate set and removed afterwards, because removing
	 * from batteryInfoSet while iterating it would throw ConcurrentModificationException. maxValue
	 * is the newest stored timestamp, including any expired entries.
	 */
	public void updateData(int level){
		long currentTime = System.currentTimeMillis();

		long maxValue = 0;
		Iterator<String> it = batteryInfoSet.iterator();
		HashSet<String> expired = new HashSet<String>();
		while( it.hasNext() ){
			String str = it.next();
			long tmpValue = Long.valueOf(str);
			if( tmpValue<currentTime-KEEP_MILLISEC ){
				expired.add(str);
			}
			if( tmpValue>maxValue ){
				maxValue = tmpValue;
			}
		}
		it = expired.iterator();
		while( it.hasNext() ){
			batteryInfoSet.remove(it.next());
		}
		
		// Truncating to whole seconds frees the three low digits for the level. For example,
		// 123456789 ms at 57% becomes 123456057.
		long value = currentTime/1000*1000+level;
		// With an empty set maxValue is 0, so the first sample is always stored. A sample nine
		// minutes after the newest is dropped.
		if( value>maxValue+PERIOD ){
			batteryInfoSet.add(String.valueOf(value));
		}
		Log.i("", "maxValue: " +maxValue);
		Log.i("", "value: " +value);
		Log.i("", "battery Size: " + batteryInfoSet.size());
		
		SharedPreferences.Editor edit = prefs.edit();
        int apiLevel = Integer.valueOf(Build.VERSION.SDK);
        if( apiLevel>=Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
        	edit.putStringSet("BUS_BatteryInfoSet", batteryInfoSet);
        }
        else{
        	PrefsStringHandler.putBatteryLevelStringSet(edit, batteryInfoSet);
        }
		edit.commit();
	}
	
	public static void startBatteryUsageService(Context context) {
		context.startService(new Intent(context, BatteryUsageService.class));
	}

	public static void stopBatteryUsageService(Context context) {
		context.stopService(new Intent(context, BatteryUsageService.class));
	}
}
