/*
 * Backs the daily traffic list. The constructor copies the date-to-traffic map into DataUnit rows
 * and reverses them, so a map built oldest first shows the newest day at position 0. getView fills
 * one row per day with the date, the received and sent amounts and their sum. Each number is
 * followed by the unit string the caller supplies; the amounts are shown as given, already scaled.
 */
package com.zendeza.android.trafficwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TrafficShowAdapter extends BaseAdapter{
	Context mContext;
	ArrayList<DataUnit> list;
	String strUnit;
	public TrafficShowAdapter(Context context, LinkedHashMap<String,TrafficData> map,String unit)
	{
		mContext=context;
		list=new ArrayList<DataUnit>();
		
		Iterator<Map.Entry<String, TrafficData>> iterator=map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, TrafficData> entry=iterator.next();
			list.add(new DataUnit(entry.getKey(),entry.getValue()));
		}
		
		Collections.reverse(list);
		strUnit=unit;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a layout is inflated only when convertView is null, and its four
		// TextViews are cached in a ViewHolder stored as the view's tag. Reused views fetch that
		// holder back instead of looking the views up again.
		ViewHolder hd=null;
		
		if(convertView==null)
		{
			convertView=LayoutInflater.from(mContext).inflate(R.layout.traffic_line, null);
			
			hd=new ViewHolder();
			hd.tvDate=(TextView)convertView.findViewById(R.id.riqi);
			hd.tvSend=(TextView)convertView.findViewById(R.id.dailysend);
			hd.tvRecv=(TextView)convertView.findViewById(R.id.dailyrec);
			hd.tvTotal=(TextView)convertView.findViewById(R.id.dailytotal);
			
			convertView.setTag(hd);
		}
		else
		{
			hd=(ViewHolder)convertView.getTag();
		}
		
		DataUnit du=list.get(position);
		hd.tvDate.setText(du.date);
		hd.tvRecv.setText(String.valueOf(du.trafficData.dataRecv)+strUnit);
		hd.tvSend.setText(String.valueOf(du.trafficData.dataSend)+strUnit);
		// The total is computed here as send plus receive rather than stored.
		hd.tvTotal.setText(String.valueOf(du.trafficData.dataSend+du.trafficData.dataRecv)+strUnit);
		
		return convertView;
	}

	/**
	 * Pairs a date label such as "3/5" with that day's traffic figures.
	 */
	public class DataUnit
	{
		String date;
		TrafficData trafficData;
		public DataUnit(String date,TrafficData trafficData)
		{
			this.date=date;
			this.trafficData=trafficData;
		}
	}
	
	class ViewHolder
	{
		TextView tvSend;
		TextView tvRecv;
		TextView tvTotal;
		TextView tvDate;
	}
}
