/*
 * Lists running apps that hold INTERNET, with their per-second upload and download, plus one
 * "Android System" row for traffic no listed app accounts for. The constructor picks the apps,
 * takes baseline counters and posts a runnable. The runnable then runs once a second: it computes
 * each row's delta, works out the system row as the remainder, re-sorts the rows by activity and
 * notifies the list. stopRefresh ends the loop, and tapping a row opens TrafficGraphActivity for
 * that uid.
 */
package com.zendeza.android.trafficwindow;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 流量信息列表适配器
 */
public class TrafficAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TrafficInfo> list;
	private PackageManager pm;
	/**
	 * Device-wide sent and received totals at the previous tick.
	 */
	private long systemUp;
	private long systemDown;
	/**
	 * Sum of all non-system rows' deltas within the current tick, subtracted from the device delta
	 * for the system row.
	 */
	private long totalAppUp;
	private long totalAppDown;
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		long tmpUp, tmpDown;
		@Override
		public void run() {
			totalAppDown = totalAppUp = 0;
			int systemPos = -1;
			int i = 0;
			for (TrafficInfo ti : list) {
				// The "android" row is skipped here and filled in after the loop, once the app
				// totals are known.
				if (ti.packName.equals("android")) {
					systemPos = i++;
					continue;
				}
				tmpUp = TrafficStats.getUidTxBytes(ti.uid);
				tmpDown = TrafficStats.getUidRxBytes(ti.uid);
				totalAppUp += tmpUp - ti.lastUp;
				totalAppDown += tmpDown - ti.lastDown;
				// Combined up and down delta, used as the sort key.
				ti.diff = tmpUp + tmpDown - ti.lastUp - ti.lastDown;
				ti.strUp = dataFormat(tmpUp - ti.lastUp);
				ti.strDown = dataFormat(tmpDown - ti.lastDown);
				ti.lastUp = tmpUp;
				ti.lastDown = tmpDown;
				++i;
			}
			// When the constructor kept no "android" package, a system row is appended on the
			// first tick. Later ticks find it by package name, because sorting moves it.
			if (systemPos == -1) {
				TrafficInfo ti = new TrafficInfo();
				list.add(ti);
				systemPos = i;
			}
			TrafficInfo systemTI = list.get(systemPos);
			tmpUp = TrafficStats.getTotalTxBytes();
			tmpDown = TrafficStats.getTotalRxBytes();
			// The device delta minus every app's delta. For example, if the total grew by 10000
			// bytes and the apps by 7000, the system row gets 3000.
			systemTI.diff = tmpUp + tmpDown - systemUp - systemDown - totalAppUp - totalAppDown;
			systemTI.strUp = dataFormat(tmpUp - systemUp - totalAppUp);
			systemTI.strDown = dataFormat(tmpDown - systemDown - totalAppDown);
			systemUp = tmpUp;
			systemDown = tmpDown;
			
			handler.postDelayed(runnable, 1000);
			
			// Busiest rows first, so row positions change from tick to tick.
			Collections.sort(list, new Comparator<TrafficInfo>() {
				@Override
				public int compare(TrafficInfo lhs, TrafficInfo rhs) {
					return (int) (rhs.diff - lhs.diff);
				}
			});
			notifyDataSetChanged();
		}
	};

	public TrafficAdapter(Context ctx) {
		context = ctx;
		list = new ArrayList<TrafficInfo>();
		ArrayList<String> list_name = new ArrayList<String>();

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		pm = context.getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		
		systemUp = TrafficStats.getTotalTxBytes();
		systemDown = TrafficStats.getTotalRxBytes();

		for (ActivityManager.RunningAppProcessInfo rInfo : processes) {
			// Only the first package of each process is checked, and only if it holds INTERNET.
			if (pm.checkPermission(Manifest.permission.INTERNET,
					rInfo.pkgList[0]) == PackageManager.PERMISSION_GRANTED) {
				/*
				 * 过滤信息，加入自定义过滤器
				 */
				TrafficInfo ti = new TrafficInfo(rInfo.pkgList[0], rInfo.uid);
				// System apps are left out except the "android" package, which becomes the system
				// row, and this app is left out too.
				if ((ti.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !ti.packName.equals("android")
						|| ti.packName.equals(ctx.getPackageName()))
					continue;
				// Several processes can share one package; only the first is kept.
				if (list_name.contains(ti.packName))
					continue;
				list.add(ti);
				list_name.add(ti.packName);
			}
		}
		
		// The first tick runs right away, replacing each row's "0" text with real deltas.
		handler.post(runnable);
	}
	
	/** Stops the once-a-second refresh; the list's screen calls it when it is destroyed. */
	public void stopRefresh() {
		handler.removeCallbacks(runnable);
	}
	
	//格式化数据大小
	public String dataFormat(long value) {
		// Same KB thresholds as the floating window: 0 gives "0", 10240 bytes or more gives whole
		// KB (20480 gives "20"), and less gives up to two decimals (1536 gives "1.5").
		if (value == 0)
			return "0";
		else if (value >= 10 * 1024)
			return String.valueOf(value / 1024);
		else
			return new DecimalFormat("##.##").format(value / 1024.0);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Recycled rows reuse the ViewHolder stored in their tag and skip the findViewById
		// lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.traffic_item, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.list_icon);
			vh.name = (TextView) convertView.findViewById(R.id.list_name);
			vh.upSpeed = (TextView) convertView.findViewById(R.id.tvUp);
			vh.downSpeed = (TextView) convertView.findViewById(R.id.tvDown);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		int pos = position;
		vh.name.setText(list.get(pos).label);
		vh.icon.setImageDrawable(list.get(pos).icon);
		vh.upSpeed.setText(list.get(pos).strUp);
		vh.downSpeed.setText(list.get(pos).strDown);
		
		// The listener is replaced on every bind, so it reads the row currently shown at this
		// position. It passes the label, uid and package name to the graph screen.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				Intent intent = new Intent(context, TrafficGraphActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("label", list.get(position).label);
				bundle.putInt("uid", list.get(position).uid);
				bundle.putString("packname", list.get(position).packName);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
		TextView upSpeed;
		TextView downSpeed;
	}

	/**
	 * One list row: counter readings from the last tick, their formatted deltas, and the app's
	 * identity and display data.
	 */
	private class TrafficInfo {
		long lastUp;
		long lastDown;
		String strUp;
		String strDown;
		Drawable icon;
		String label;
		String packName;
		int uid;
		int flags;
		long diff;

		public TrafficInfo(String name, int id) {
			try {
				uid = id;
				packName = name;
				// If the package lookup fails, the stack trace is printed and flags, icon, label,
				// counters and texts stay at their defaults.
				PackageInfo pinfo = pm.getPackageInfo(name, 0);
				flags = pinfo.applicationInfo.flags;
				icon = pinfo.applicationInfo.loadIcon(pm);
				label = pinfo.applicationInfo.loadLabel(pm).toString();
				lastUp = TrafficStats.getUidTxBytes(uid);
				lastDown = TrafficStats.getUidRxBytes(uid);
				strUp = "0";
				strDown = "0";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The system row uses uid 1000 and starts from the device-wide totals, matching how
		 * readUID treats uid 1000.
		 */
		public TrafficInfo () {
			uid = 1000;
			label = "Android System";
			packName = "android";
			icon = context.getResources().getDrawable(R.drawable.android_system);
			lastUp = TrafficStats.getTotalTxBytes();
			lastDown = TrafficStats.getTotalRxBytes();
			strUp = "0";
			strDown = "0";
		}
	}
}
