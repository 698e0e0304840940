/*
 * Shows one app's network traffic for the last seven days as a graph and a list. onCreate reads
 * the uid, package name and label from the launching intent, deletes records older than ten days,
 * loads that app's per-day figures, and picks one display unit with setRatio. It then builds seven
 * dated entries, oldest first, and passes them to the graph through mapAdapter and converMaxData,
 * which share the maxData field, and to TrafficShowAdapter together with the unit string.
 */
package com.zendeza.android.trafficwindow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficrecord.TrafficDiff;
import com.zendeza.android.trafficrecord.TrafficRecordDAO;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TrafficGraphActivity extends Activity {
	private static final String TAG=TrafficGraphActivity.class.getSimpleName();
	MyGraphicView graphView;
	TrafficShowAdapter adapter;
	ListView lv;
	String strUnit;
	private enum TYPE{TOTAL,SEND,RECV};
	private long ratio=1,maxData=0;
	
	/**
	 * Each threshold is ten of the next unit, so a largest difference of 50 MiB (52428800) exceeds
	 * 10 MiB and gives ratio 1048576 with "M", while 8 MiB falls to "K". Values are later divided
	 * by ratio using integer division, so fractions are dropped.
	 */
	public void setRatio(long maxDiff)
	{
		if(maxDiff>10L*1024*1024*1024)
		{
			ratio=1024*1024*1024;
			strUnit="G";
		}
		else if(maxDiff>10*1024*1024)
		{
			ratio=1024*1024;
			strUnit="M";
		}
		else if(maxDiff>10*1024)
		{
			ratio=1024;
			strUnit="K";
		}
		else
		{
			ratio=1;
			strUnit="B";
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.traffic_graph_act);
		
		Bundle bundle=getIntent().getExtras();
		final int uid=bundle.getInt("uid");	
		
		final TextView tvDailyUp=(TextView)findViewById(R.id.dailyup);
		final TextView tvDailyDown=(TextView)findViewById(R.id.dailydown);
		// For uid 1000 the column headings become wifi and 2g/3g traffic, and the graph's second
		// series title below changes to match.
		if(uid==1000)
		{
			tvDailyUp.setText("wifi流量");
			tvDailyDown.setText("2g/3g流量");
		}
		
		SharedPreferences mPrefs=this.getSharedPreferences("TaskManager",MODE_PRIVATE);
		boolean bTrafficRecord=mPrefs.getBoolean("bTrafficRecord", false);
		if(bTrafficRecord==false)
		{
			Toast.makeText(this, "请先在系统设置中开启流量记录图表功能，谢谢！", Toast.LENGTH_LONG).show();
		}
		
		Log.i(TAG, "uid:"+bundle.getInt("uid"));
		
		//数据库中，特定应用前几日流量流入流出数据
		TrafficRecordDAO trDAO=new TrafficRecordDAO(this);
		
		//清理10天前的的所有应用数据
		trDAO.deleteDateRecord(System.currentTimeMillis()-10*24*3600*1000);
		
		HashMap<Integer,TrafficDiff> uidmap=trDAO.readUID(uid, bundle.getString("packname"));
		setRatio(trDAO.getMaxDiff());
		
		final Calendar cal=Calendar.getInstance();
		LinkedHashMap<String,TrafficData> map=new LinkedHashMap<String,TrafficData>();
		// i runs from 6 down to 0 so dates are inserted oldest first; the LinkedHashMap keeps that
		// order for the graph, and the list adapter reverses it.
		for(int i=6;i>=0;i--)
		{
			cal.setTimeInMillis(System.currentTimeMillis()-(86400*i*1000));
			int month=cal.get(Calendar.MONTH);
			int date=cal.get(Calendar.DATE);
			
			// The key uses the zero-based month as month*32+date, so March 5 gives 2*32+5=69. The
			// label uses month+1, giving "3/5". Days with no record show as zero.
			if(uidmap.containsKey(month*32+date))
			{
				map.put((month+1)+"/"+date,
						new TrafficData(uidmap.get(month*32+date).getDiff_tx()/ratio,
								        uidmap.get(month*32+date).getDiff_rx()/ratio));
			}
			else{
				map.put((month+1)+"/"+date,
						new TrafficData(0,0));
			}
			
		}
		
		TextView tvLabel=(TextView)findViewById(R.id.tvLabel);
		tvLabel.setText(bundle.getString("label"));
					
		// Arguments are evaluated left to right, so both mapAdapter calls raise maxData first,
		// then converMaxData rounds it and stores the result back, and maxData/5 sees that rounded
		// value: a peak of 37 becomes 40, passed along with 8.
		graphView=new MyGraphicView(TrafficGraphActivity.this,
				mapAdapter(map,TYPE.TOTAL), mapAdapter(map,TYPE.RECV), converMaxData(maxData),
				maxData/5, "", "", true, "日总流量:", uid==1000?"2g/3g流量:":"日下载量:");

		graphView.setMarginb(100);
		graphView.setMargint(30);
		final LinearLayout llGraph=(LinearLayout)findViewById(R.id.llGraph);
		llGraph.addView(graphView);
		
		final ListView lv=(ListView)findViewById(R.id.listview);
		adapter=new TrafficShowAdapter(this,map,strUnit);
		lv.setAdapter(adapter);		
	}
	
	/**
	 * Rounds up to the next multiple of 10 below 150, else of 100, even on an exact multiple: 37
	 * gives 40, 150 gives 200, 0 gives 10.
	 */
	private long converMaxData(long data)
	{
		if(data<150)
		{
			maxData=((data/10)+1)*10;
		}
		else
		{
			maxData=((data/100)+1)*100;
		}
		
		return maxData;
	}

	/**
	 * Reduces each day to one number for the given TYPE, keeping date order. It raises maxData but
	 * never resets it, so the later call keeps the earlier call's peak.
	 */
	private LinkedHashMap<String, Double> mapAdapter(LinkedHashMap<String,TrafficData> orig_map, TYPE type)
	{
		LinkedHashMap<String, Double> map=new LinkedHashMap<String,Double>();
		
		Iterator<Map.Entry<String, TrafficData>> iterator=orig_map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, TrafficData> entry=iterator.next();
			TrafficData td=entry.getValue();
			long data=0;
			switch(type)
			{
				case TOTAL:
					data=td.dataRecv+td.dataSend;
					break;
				case SEND:
					data=td.dataSend;
					break;
				case RECV:
					data=td.dataRecv;
					break;
			}
			if(data>maxData) maxData=data;
			map.put(entry.getKey(), (double)data);
		}
		
		return map;
	}
	
}
