/*
 * Shows the packages from Utils.unkill_list that are still installed, sorted by package name.
 * Names that can't be found are removed from the shared set afterwards.
 */
package com.zendeza.android.frag.softmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class UnkillListAdapter extends SoftListAdapter {
    @SuppressLint("UseSparseArrays")
	public UnkillListAdapter(Object obj){
    	super();
    	context=(Context) obj;
    	pm=context.getPackageManager();
    	ArrayList<String> list=new ArrayList<String>();
    	ArrayList<String> NoFoundList=new ArrayList<String>();
    	// 首先设置软件列表显示列表
		HashSet<String> unkill_list_copy = (HashSet<String>) ((HashSet<String>) Utils.unkill_list).clone();
    	Iterator<String> iterator=unkill_list_copy.iterator();
		while(iterator.hasNext()){
			String packageName=iterator.next();
		    try{
				pm.getPackageInfo(packageName, 0);
				list.add(packageName);
		    }catch(PackageManager.NameNotFoundException e){
		    	NoFoundList.add(packageName);
		    	e.printStackTrace();
		    }
		}
		
		for(String packageName:NoFoundList){
			//遍历未找到列表，将未找到的包名移出真实数据
			Utils.unkill_list.remove(packageName);
		}
		// Natural string order of package names, not labels as in the full list.
		Collections.sort(list);

		this.setDataFromPackageName(list);
    }
}
