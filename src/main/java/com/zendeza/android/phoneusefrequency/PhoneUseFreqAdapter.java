/*
 * Supplies a ListView with one row per day for the last seven days, today first. Each row holds
 * the four six-hour slot counts and their total. All data is read from PhoneFreqRecordDAO once, in
 * the constructor, into ListRecord objects, so the list does not reflect use recorded afterwards.
 * getView only binds that cached data to recycled row views through ViewHolder.
 */
package com.zendeza.android.phoneusefrequency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.Calendar;

public class PhoneUseFreqAdapter extends BaseAdapter{
	Context mContext;
	ArrayList<ListRecord> list;
	
	public PhoneUseFreqAdapter(Context context, PhoneFreqRecordDAO pfrDAO){
		this.mContext = context;
		this.list = new ArrayList<ListRecord>();
		Calendar cal = Calendar.getInstance();
		long time = System.currentTimeMillis();
		// i = 0 is today, so rows run newest first, the reverse of the graph order in
		// PhoneUseFreqActivity.
		for(int i=0;i<7;i++){
			ListRecord listRecord = new ListRecord();
			cal.setTimeInMillis(time-1000*60*60*24*i);
			int month = cal.get(Calendar.MONTH);
			int date = cal.get(Calendar.DATE);
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			listRecord.setDate((month+1)+ "/" + date + " ("+ PhoneUseFreqActivity.dayOfWeek[weekday] + ")");
			for(int j=0;j<4;j++){
				// j follows the DAO slot constants, from 0 (EARLY_MORNING) to 3 (NIGHT). A slot
				// with no row counts as 0.
				PhoneFreqRecord record = pfrDAO.query(time-1000*60*60*24*i, j);
				if(record != null){
					listRecord.counter[j] = record.counter;
				}else{
					listRecord.counter[j] = 0;
				}
			}
			list.add(listRecord);
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its six text views are cached in a ViewHolder stored as the
		// row's tag. Recycled rows reuse that holder instead of calling findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.phone_freq_line, null);
			viewHolder = new ViewHolder();
			viewHolder.tvDate = (TextView) convertView.findViewById(R.id.riqi);
			viewHolder.tvEarlyMor = (TextView) convertView.findViewById(R.id.early_mor);
			viewHolder.tvMorning = (TextView) convertView.findViewById(R.id.morning);
			viewHolder.tvAfternoon = (TextView) convertView.findViewById(R.id.afternoon);
			viewHolder.tvNight = (TextView) convertView.findViewById(R.id.night);
			viewHolder.tvTotal = (TextView) convertView.findViewById(R.id.total);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (viewHolder != null) {
			ListRecord lr = list.get(position);
			if (lr != null) {
				viewHolder.tvDate.setText(lr.getDate());
				viewHolder.tvEarlyMor.setText(String.valueOf(lr.counter[0]));
				viewHolder.tvMorning.setText(String.valueOf(lr.counter[1]));
				viewHolder.tvAfternoon.setText(String.valueOf(lr.counter[2]));
				viewHolder.tvNight.setText(String.valueOf(lr.counter[3]));
				// The total is recomputed from the four slot counts every time the row is bound.
				viewHolder.tvTotal.setText(String.valueOf(lr.counter[0] + lr.counter[1] + lr.counter[2] + lr.counter[3]));
			}
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tvDate;
		TextView tvEarlyMor;
		TextView tvMorning;
		TextView tvAfternoon;
		TextView tvNight;
		TextView tvTotal;
	}

	public class ListRecord {
		String date;
		/**
		 * One count per six-hour slot, indexed like the DAO's EARLY_MORNING to NIGHT constants.
		 */
		int[] counter = new int[4];
		
		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

	}
}
