package com.zendeza.android.anniversarytimer;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.anniversarytimer.AnniversaryPad.AnniversaryNotes;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AnniversaryListAdapter extends BaseAdapter {
	
	/**
	 * Rows are read by getColumnIndex, so this order is not relied on here.
	 */
	public static final String[] PROJECTION = new String[] {
		AnniversaryNotes._ID,					// 0
		AnniversaryNotes.TITLE,		  			// 1
		AnniversaryNotes.ANNIVERSARY_DATE		// 2
	};
	private AnniversaryList mActivity;
	private ArrayList<AnniversaryRecord> list;
	
	
	public AnniversaryListAdapter(AnniversaryList activity){
		mActivity = activity;
		list = new ArrayList<AnniversaryRecord>();
		
        // All rows are loaded once in the constructor, newest anniversary date first. Changes need
        // a new adapter or removeItem.
        Cursor cursor = mActivity.getContentResolver().query(mActivity.getIntent().getData(), PROJECTION, null, null,
        								AnniversaryPad.AnniversaryNotes.DEFAULT_SORT_ORDER);
        if (cursor != null){
        	while (cursor.moveToNext()){
            	AnniversaryRecord record = new AnniversaryRecord();
        		record.setId(cursor.getLong(cursor.getColumnIndex(AnniversaryNotes._ID)));
        		record.setTitle(cursor.getString(cursor.getColumnIndex(AnniversaryNotes.TITLE)));
        		record.setAnni_time(cursor.getLong(cursor.getColumnIndex(AnniversaryNotes.ANNIVERSARY_DATE)));
        		// analyseTitle is applied to each record as it is loaded.
        		Utils.analyseTitle(record);
        		list.add(record);
        	}
        	cursor.close();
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
		return list.get(position).getId();
	}
	
	/**
	 * Removes only the in-memory entry. The caller deletes the provider row.
	 */
	public void removeItem(int position){
		list.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null){
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.noteslist_item, null);
			vh = new ViewHolder();	    
		    vh.tvTitle = (TextView)convertView.findViewById(R.id.text1);
		    vh.tvResult = (TextView)convertView.findViewById(R.id.text2);
		    vh.tvDays = (TextView)convertView.findViewById(R.id.text3);
		    vh.ivAlarm = (ImageView)convertView.findViewById(R.id.iv_alarm);
		    convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
	    
		if (vh != null){
			AnniversaryRecord record = list.get(position);
			vh.tvTitle.setText(new StringBuilder(String.valueOf(record.getTitle())).append(" (").append(dateFormat(record.getAnni_time())).append(")").toString());
			vh.tvResult.setText(calculateResult(record.getAnni_time(), record.getTitle()));
			long days = calculateDays(record.getAnni_time());
			// Negative means the date has passed. The count is shown as positive, with the colour
			// telling past (green) from future (yellow).
			if (days < 0){
				vh.tvDays.setTextColor(0xFF0BD08D);
				vh.tvDays.setText(String.valueOf(-days));
			}else{
				vh.tvDays.setTextColor(0xFFD0B20B);
				vh.tvDays.setText(String.valueOf(days));
			}
			
			vh.ivAlarm.setVisibility(View.VISIBLE);
			if (record.isbAlarm()){			
				vh.ivAlarm.setImageResource(R.drawable.alarm_icon_getup);
			}else{
				vh.ivAlarm.setImageResource(R.drawable.alarm_icon_getup2);
			}
		}

		return convertView;
	}
	
	private class ViewHolder {
		TextView tvTitle;
		TextView tvResult;
		TextView tvDays;
		ImageView ivAlarm;
	}
	
	/**
	 * Both times are truncated to whole epoch hours before subtracting. A future gap is rounded up
	 * to whole days; e.g. now the 5th at 10:00 or 00:30 and target the 11th at 00:00 gives 134 h or
	 * 144 h, and both give 6. Anything up to 23 h in the past truncates to 0, which means today.
	 */
	public long calculateDays(long targetDayMillis) {
		long days;
		days = (targetDayMillis/(1000*3600) - System.currentTimeMillis()/(1000*3600));
		if (days > 0){
			days = (days + 23)/24;  // 从今天算起。比如：今天是5号，11号是纪念日，则days应该是6天
		}else{
			days = days/24;
		}
		return days;
	}
	
	private String calculateResult(long targetDayMillis, String targetString){
		
		long days = calculateDays(targetDayMillis);
		int years = calculateYear(targetDayMillis);
		
		if (days > 0){
			if (years != 0){
				return new StringBuilder("距离").append(targetString).append("还有").append(years).append("年整！").toString();
			}else{
				return new StringBuilder("距离").append(targetString).append("还有").append(days).append("天！").toString();
			}
		}else if (days < 0){
			if (years != 0){
				return new StringBuilder("今天是").append(targetString).append(Math.abs(years)).append("年纪念日！").toString();
			}else{
				return new StringBuilder("今天是").append(targetString).append(Math.abs(days)).append("天纪念日！").toString();
			}
		}else{
			return new StringBuilder("今天是").append(targetString).append("纪念日！").toString();
		}
	}
	
	/**
	 * Returns the year difference only when today's month and day equal the target's. It is
	 * negative for past dates and 0 otherwise.
	 */
	private int calculateYear(long targetDayMillis){
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(targetDayMillis);
		if ((month == calendar.get(Calendar.MONTH)) && (day == calendar.get(Calendar.DAY_OF_MONTH))){
			return calendar.get(Calendar.YEAR) - year;
		}else{
			return 0;
		}
	}
	
	/**
	 * Convert time in milliseconds to a "year/month/day" string.
	 */
	public String dateFormat(long milliseconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);
		StringBuilder sbString = new StringBuilder(String.valueOf(calendar.get(Calendar.YEAR)));
		sbString.append("/").append(String.valueOf(calendar.get(Calendar.MONTH)+1));
		sbString.append("/").append(calendar.get(Calendar.DAY_OF_MONTH));
		return sbString.toString();
	}
}
