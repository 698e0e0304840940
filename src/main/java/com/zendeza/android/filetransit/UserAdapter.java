/*
 * Shows one row per peer from a map of IP to nickname. updateData rebuilds the row list from a
 * copy of the map and refreshes the view; clearList empties it.
 */
package com.zendeza.android.filetransit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The peers that answered the sender's hello: one row per IP with its nickname.
 */
public class UserAdapter extends BaseAdapter {
	public static class User {
		public String UserIP;
		public String UserName;
	}

	private Context mContext;
	private ArrayList<User> list = new ArrayList<User>();

	public UserAdapter(Context ctx, HashMap<String, String> userMap) {
		mContext = ctx;
		updateData(userMap);
	}

	public void updateData(HashMap<String, String> userMap) {
		list.clear();
		// The loop works on a copy of the map. Each IP appears once because it is a map key, and
		// row order follows HashMap iteration rather than the order peers answered.
		for (Map.Entry<String, String> e : new HashMap<String, String>(userMap).entrySet()) {
			User u = new User();
			u.UserIP = e.getKey();
			u.UserName = e.getValue();
			list.add(u);
		}
		notifyDataSetChanged();
	}

	public void clearList() {
		list.clear();
		notifyDataSetChanged();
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
		// The id is the position, so ids do not stay with a peer across updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ft_user_item, parent, false);
		User u = list.get(position);
		((TextView) convertView.findViewById(R.id.tvUserName)).setText(u.UserName);
		((TextView) convertView.findViewById(R.id.tvUserIp)).setText(u.UserIP);
		return convertView;
	}
}
