/*
 * Stores a string set in SharedPreferences as one ';'-joined string and rebuilds it later. Items
 * must not contain ';'.
 */
package com.zendeza.android.onekeyclean.tools;

import android.content.SharedPreferences;

import java.util.Set;

public class PrefsStringSetHandler {
    // Helpers for storing sets of strings in SharedPreferences
    public static void putStringSet(SharedPreferences.Editor edit, Set<String> set, String listName) {
        String setString = "";
        for (String item : set) {
            // Each item is followed by ';', so {"a","b"} becomes "a;b;" in the set's iteration
            // order.
            setString = setString.concat(item + ";");
        }
        edit.putString(listName, setString);
    }

    public static Set<String> getStringSet(SharedPreferences prefs, Set<String> set, String listName) {
        // Empty pieces are skipped, including the one an absent key yields. Items are added to the
        // caller's set, which is then returned.
        String[] listArray = prefs.getString(listName, "").split(";");

        for (int j = 0; j < listArray.length; j++) {
            if (listArray[j].length() > 0)
                set.add(listArray[j]);
        }
        return set;
    }
}
