/*
 * Stores a string set under "direntListString" plus an index as one string, with each element
 * followed by ":". Reading it back splits on ":", drops empty pieces and adds the rest to the
 * given set.
 */
package com.zendeza.android.filescleaner;

import android.content.SharedPreferences;

import java.util.Set;

public class PrefsStringHandler {

	public static void putStringSet(SharedPreferences.Editor edit, Set<String> stringSet, int index) {
		String value = "";
		for (String str : stringSet) {
			value += str + ":";
		}
		edit.putString("direntListString" + index, value);
	}

	public static Set<String> getStringSet(SharedPreferences prefs, Set<String> stringSet, int index) {
		String str = prefs.getString("direntListString" + index, "");
		String[] strings = str.split(":");
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].length() > 0) {
				stringSet.add(strings[i]);
			}
		}
		return stringSet;
	}
}
