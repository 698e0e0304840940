/*
 * Lists the apps on the shared lock list, Utils.app_lock_list, one row each with icon, name and a
 * toggle button. load rebuilds the rows from that list and hands rmList to each AppLockItem
 * constructor. Whatever the constructors collect in rmList is removed from the shared list and
 * saved. The toggles change only the rows' isChecked flags; deleteItems applies them to the shared
 * list, then saves, reloads and refreshes.
 */
package com.zendeza.android.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.PrefsStringSetHandler;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;

/**
 * Rows of the locked apps (Utils.app_lock_list), each with a checkbox. Names of apps no longer
 * installed are dropped from the list. deleteItems takes the checked apps off the list and saves it
 * under "app_lock_list" in "TaskManager".
 */
public class AppLockAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AppLockItem> items = new ArrayList<AppLockItem>();

	public AppLockAdapter(Context ctx) {
		context = ctx;
		load();
	}

	private void load() {
		items.clear();
		ArrayList<String> rmList = new ArrayList<String>();
		for (String packName : Utils.app_lock_list) {
			AppLockItem item = new AppLockItem(packName, context.getPackageManager(), rmList);
			// Items that come back without a label are not shown.
			if (item.label != null)
				items.add(item);
		}
		// Preferences are written only when something was actually dropped from the list.
		if (rmList.size() > 0) {
			Utils.app_lock_list.removeAll(rmList);
			save();
		}
	}

	private void save() {
		SharedPreferences.Editor editor = context.getSharedPreferences("TaskManager",
				Context.MODE_PRIVATE).edit();
		// The list is stored as a string set under "app_lock_list" in the "TaskManager"
		// preferences.
		PrefsStringSetHandler.putStringSet(editor, Utils.app_lock_list, "app_lock_list");
		editor.commit();
	}

	public void deleteItems() {
		for (AppLockItem item : items) {
			if (item.isChecked)
				Utils.app_lock_list.remove(item.packageName);
		}
		save();
		// Reloading replaces every item object with a new one built from the shortened list, so
		// the deleted rows disappear.
		load();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.soft_item, null);
		final AppLockItem item = items.get(position);
		((ImageView) convertView.findViewById(R.id.list_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.list_name)).setText(item.label);
		Button check = (Button) convertView.findViewById(R.id.list_checkbox);
		check.setBackgroundResource(item.isChecked ? R.drawable.dx_checkbox_on : R.drawable.dx_checkbox_off);
		// A fresh listener on each bind ties the button to this position's item, so a recycled row
		// never toggles the item it showed before.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.isChecked = !item.isChecked;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
