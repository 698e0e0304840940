/*
 * Fills the shared row adapter from the package names in Utils.unkill_list, sorted by name.
 * setDataFromPackageName drops any that are no longer installed.
 */
package com.zendeza.android.softmanager;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zendeza.android.onekeyclean.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class UnkillListAdapter extends SoftListAdapter {
	@SuppressLint("UseSparseArrays")
	public UnkillListAdapter(Object obj) {
		context = (Context) obj;
		pm = context.getPackageManager();
		ArrayList<String> list = new ArrayList<String>();
		// Copied into a new list, so sorting leaves unkill_list itself unchanged.
		for (String p : Utils.unkill_list) {
			list.add(p);
		}
		Collections.sort(list);
		setDataFromPackageName(list);
	}
}
