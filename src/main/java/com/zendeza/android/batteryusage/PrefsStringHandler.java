/*
 * Stands in for string-set preferences on APIs below 14. It joins the sample set into one
 * colon-terminated string under "BUS_BatteryInfoSetString" and splits that string back into a set.
 */
package com.zendeza.android.batteryusage;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Set;

public class PrefsStringHandler {
	public static void putBatteryLevelStringSet(SharedPreferences.Editor edit, Set<String> set){
		Iterator<String> it = set.iterator();
		String value = "";
		while( it.hasNext() ){
			value += it.next() + ":";
		}
		edit.putString("BUS_BatteryInfoSetString", value);
	}
    
	/**
	 * Adds the parsed entries into the caller's set and returns that same set.
	 */
	public static Set<String> getBatteryLevelStringSet(SharedPreferences prefs, Set<String> set){
		String valueString = prefs.getString("BUS_BatteryInfoSetString", "");
		String[] list = valueString.split(":");
		for( int i=0 ; i<list.length ; i++ ){
			// Splitting "" yields one empty element, and this length check skips it.
			if( list[i].length()>0 ){
				set.add(list[i]);
			}
		}
		return set;
	}
}
