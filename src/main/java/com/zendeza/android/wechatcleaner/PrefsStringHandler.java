/*
 * Stores string sets as single colon-joined strings for preferences without string-set support,
 * using one key per category index and one key for favourites. Writers append ":" after every
 * item, so {"/a","/b"} becomes "/a:/b:". Readers split on ":", skip empty pieces, add the rest
 * into the set passed in and return that same set.
 */
package com.zendeza.android.wechatcleaner;

import android.content.SharedPreferences;

import java.util.Set;

public class PrefsStringHandler {
	public static void putWechatStringSet(SharedPreferences.Editor edit, Set<String> direntList,
			int index) {
		String direntListString = "";
		for (String string : direntList) {
			direntListString += string + ":";
		}
		edit.putString("wechat_direntListString" + index, direntListString);
	}

	public static Set<String> getWechatStringSet(SharedPreferences sp,
			Set<String> direntList, int index) {
		String direntListString = sp.getString("wechat_direntListString"
				+ index, "");
		String[] direntListArray = direntListString.split(":");
		for (int i = 0; i < direntListArray.length; ++i) {
			if (direntListArray[i].length() > 0)
				direntList.add(direntListArray[i]);
		}
		return direntList;
	}

	public static void putWechatFavStringSet(SharedPreferences.Editor edit, Set<String> favList) {
		String favString = "";
		for (String write : favList) {
			favString += write + ":";
		}
		edit.putString("wechat_favString", favString);
	}

	public static Set<String> getWechatFavStringSet(SharedPreferences sp,
			Set<String> favList) {
		String favString = sp.getString("wechat_favString", "");
		String[] favArray = favString.split(":");
		for (int i = 0; i < favArray.length; ++i) {
			if (favArray[i].length() > 0)
				favList.add(favArray[i]);
		}
		return favList;
	}
}
