package com.zendeza.android.anniversarytimer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.anniversarytimer.AnniversaryPad.AnniversaryNotes;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class AnniversaryList extends ListActivity{

	private Uri mUri;
	private String title;
	private AnniversaryListAdapter adapter;
	private Calendar calendar;
	private Calendar todayCalendar;
	private Button btnNoteAdd;
	private Button btnChooseDate;
	private PopupWindow popup;
	private LinearLayout llMenu1;
	
	/**
	 * Overflow popup with a single "delete all" entry.
	 */
	@SuppressLint("InflateParams")
	public void initPopupView(){
		
		View sub_view = LayoutInflater.from(this).inflate(R.layout.menu_view, null);
		popup = Utils.initPopupWindow(this, sub_view, R.drawable.home_tips_bg_purple);
		Utils.setActionBarMore(this, popup);		
		((TextView)sub_view.findViewById(R.id.tvMenu1)).setText(getString(R.string.menu_delete_all));		
		llMenu1 = (LinearLayout)sub_view.findViewById(R.id.llMenu1);
		llMenu1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				deleteAll();
				popup.dismiss();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_note_main);
		
		Utils.setActionBar(this, getString(R.string.anniversary_note_title), 2);
		initPopupView();
		
		final Intent intent = getIntent();
		// The adapter, insert, delete and delete-all calls all use getIntent().getData(), so it
		// defaults to the anniversary table when missing.
		if (intent.getData() == null){
			intent.setData(AnniversaryNotes.CONTENT_URI);
		}
		getListView().setOnCreateContextMenuListener(this);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		refreshAdapter();
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				if (adapter != null && position < adapter.getCount()){
					final AnniversaryRecord record = (AnniversaryRecord)adapter.getItem(position);
					if (record == null){
						return;
					}
			    	new AlertDialog.Builder(AnniversaryList.this)
			    	.setTitle(record.getTitle())
			    	.setItems(R.array.anniversary_selection, new DialogInterface.OnClickListener(){

			    		@SuppressLint("InflateParams")
						@Override
						public void onClick(DialogInterface dialog, int which) {
			    			switch(which){
			    			case 0:		// Start service
			    				SharedPreferences pref = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
			    				// The widget broadcast is sent only when the "AnniversaryService"
			    				// flag is set. Otherwise the user is asked to add the widget.
			    				if (pref.getBoolean("AnniversaryService", false)){
			    					sendAnniversaryBroadcast(record.title, record.anni_time);
			    				}else{
			    					Toast.makeText(AnniversaryList.this, "请先添加桌面widget小工具，谢谢！", Toast.LENGTH_SHORT).show();
			    				}
			    				break;

			    			case 1:		// Delete
			    				// The provider row is deleted by id, and the adapter list is
			    				// trimmed at the same position instead of being reloaded.
			    				Uri noteUri = ContentUris.withAppendedId(getIntent().getData(), record.getId());
			    				getContentResolver().delete(noteUri, null, null);
			    				adapter.removeItem(position);
			    				adapter.notifyDataSetChanged();
			    				// The first remaining item (sort order "anniversary DESC", latest
			    				// date first) becomes the widget's anniversary.
			    				if (adapter.getCount() != 0){
			    					sendAnniversaryBroadcast(((AnniversaryRecord)adapter.getItem(0)).title, ((AnniversaryRecord)adapter.getItem(0)).anni_time);
			    				}
			    				break;
			    				
			    			case 2:		// select ALARM
			    				final View view = LayoutInflater.from(AnniversaryList.this).inflate(R.layout.alert_dialog_anniversary_reminder, null);
			    				Dialog dg = new AlertDialog.Builder(AnniversaryList.this)
			    							.setTitle("纪念日提醒设置")
			    							.setView(view)
			    							.setPositiveButton("OK", new DialogInterface.OnClickListener(){

			    								@Override
												public void onClick(DialogInterface dialog, int which) {
			    									EditText etKeyDay = (EditText)view.findViewById(R.id.key_day);
			    									EditText etRemindBefore = (EditText)view.findViewById(R.id.remind_before);
			    									// Both numbers are required before parsing.
			    									if (etKeyDay.getText().toString().length() == 0 || etRemindBefore.getText().toString().length() == 0){
			    										Toast.makeText(AnniversaryList.this, "请输入关键纪念日天数和提前提醒日期，谢谢！", Toast.LENGTH_SHORT).show();
			    										return;
			    									}
			    									try {
				    									int keyDay = Integer.parseInt(etKeyDay.getText().toString());
				    									int remindBefore = Integer.parseInt(etRemindBefore.getText().toString());				    									
				    									
				    									String title = record.getTitle();
				    									// Reminder settings are stored inside the title as
				    									// "title|1|keyDay|remindBefore", e.g.
				    									// "Wedding|1|100|3". The row is written with
				    									// updateTitle, then the record is passed to
				    									// Utils.analyseTitle. If parseInt throws, the catch
				    									// below returns before the record is changed.
				    									record.setTitle(new StringBuilder(String.valueOf(title)).append("|1|").append(keyDay).append("|").append(remindBefore).toString());

				    									updateTitle(record);
				    									Utils.analyseTitle(record);
			    										adapter.notifyDataSetChanged();
			    										
			    									} catch (Exception e){
			    										Toast.makeText(AnniversaryList.this, "提醒设置失败，请输入有效天数！", Toast.LENGTH_SHORT).show();
			    										return;
			    									}
			    								}
			    							})
			    							.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

			    								@Override
												public void onClick(DialogInterface dialog, int which) {
			    									return;
			    								}
			    							})
			    							.create();
			    				dg.show();
			    				break;
			    				
			    			case 3:
			    				String message;
			    				if (record.bAlarm){
			    					long days = adapter.calculateDays(record.getAnni_time());
			    					if (days < 0){
			    						// days < 0 is a past date. The reminder stays valid while
			    						// elapsed days <= keyDay - remindBefore; e.g. keyDay 100
			    						// and remindBefore 3 stay valid up to 97 days elapsed.
			    						boolean bValid = Math.abs(days) <= (record.getKeyDay() - record.getRemindBefore())? true:false;
			    						message = new StringBuilder(String.valueOf(record.getTitle())).append(record.getKeyDay()).append("天为关键纪念日，提前").append(record.getRemindBefore()).append("天提醒!").
			    								  append(bValid?"":"(已过期)").toString();
			    					}else{
			    						// For a future date the reminder stays valid while
			    						// remaining days >= keyDay + remindBefore.
			    						boolean bValid = Math.abs(days) >= (record.getKeyDay() + record.getRemindBefore())? true:false;
			    						message = new StringBuilder("距").append(record.getTitle()).append(record.getKeyDay()).append("天为关键纪念日，提前").append(record.getRemindBefore()).append("天提醒!").
			    								  append(bValid?"":"(已过期)").toString();
			    					}
			    				}else {
			    					message = "暂无纪念日提醒信息，请先设置，谢谢！";
			    				}
			    				Dialog info_dg = new AlertDialog.Builder(AnniversaryList.this)
			    							.setTitle("纪念日提醒详细信息")
			    							.setMessage(message)
			    							.setNeutralButton("OK", new DialogInterface.OnClickListener(){

												@Override
												public void onClick(DialogInterface dialog, int which) {
													
												}
			    							}).create();
			    				info_dg.show();
			    				break;
			    				
			    			// Rewrites the current title and re-runs analyseTitle, then redraws
			    			// the list.
			    			case 4:
			    				updateTitle(record);
								Utils.analyseTitle(record);
								adapter.notifyDataSetChanged();
								break;
			    			}
						}
			    	})
			    	.show();
				}
			}
		});
		
		btnNoteAdd = (Button)findViewById(R.id.btnNoteAdd);
		btnNoteAdd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startNewDialog();
			}
		});
		
		// calendar receives the picked date; todayCalendar seeds the picker. Both are set before
		// any click can use them.
		calendar = Calendar.getInstance();
		todayCalendar = Calendar.getInstance();
		
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the reminder notification that AlarmStart posts with id 0.
		mNM.cancel(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@SuppressLint("InflateParams")
	protected void startNewDialog() {

		final View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_add_anniversary, null);
		// Each new anniversary starts from now, not from the date picked for an earlier one.
		calendar = Calendar.getInstance();
		final EditText etAnniversaryName = (EditText)view.findViewById(R.id.etAnniversaryName);

		btnChooseDate = (Button)view.findViewById(R.id.btnChooseDate);
		btnChooseDate.setText("选择日期");
		btnChooseDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The name must be entered before the date picker opens.
				title = etAnniversaryName.getText().toString();
				if (title == null || title.length() == 0){
					Toast.makeText(AnniversaryList.this, "请先输入纪念日名称，谢谢!", Toast.LENGTH_SHORT).show();
					return;
				}else{
					startDatePickerDialog();
				}
			}
		});
		
    	new AlertDialog.Builder(this)
    	.setTitle("添加新纪念日")
    	.setView(view)
    	.setPositiveButton("确定", new DialogInterface.OnClickListener(){

    		@Override
			public void onClick(DialogInterface dialog, int which) {
    			// If no date was picked, calendar still holds the time this dialog was opened.
    			title = etAnniversaryName.getText().toString();
    			if (title == null || title.length() == 0){
					Toast.makeText(AnniversaryList.this, "请先输入纪念日名称，谢谢!", Toast.LENGTH_SHORT).show();
					return;
				}else{
					onDatePicker();
				}
			}
    	})
    	.setNegativeButton("取消", new DialogInterface.OnClickListener(){

    		@Override
			public void onClick(DialogInterface dialog, int which) {
    			return;
			}
    	})
    	.show();
	}

	public void startDatePickerDialog(){
		Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Hour, minute and second are zeroed so the stored millis mark the start of the
				// picked day.
				calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				btnChooseDate.setText(new StringBuilder("选择日期").append(" (").append(calendar.get(Calendar.YEAR)).append("/").
									  append(String.valueOf(calendar.get(Calendar.MONTH)+1)).append("/").
									  append(calendar.get(Calendar.DAY_OF_MONTH)).append(")").toString());
			}
		}, todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DATE));
		
		dialog.show();
	}
	
	public void onDatePicker(){
		// An empty row is inserted first to get its URI. That row is then updated with the title
		// and date.
		mUri = getContentResolver().insert(getIntent().getData(), null);

		// 更新DB
		ContentValues values = new ContentValues();
		values.put(AnniversaryNotes.TITLE, title);
		values.put(AnniversaryNotes.ANNIVERSARY_DATE, calendar.getTimeInMillis());
		getContentResolver().update(mUri, values, null, null);
		
		refreshAdapter();
		
		// 通过广播启动小工具，设置title
		sendAnniversaryBroadcast(title, calendar.getTimeInMillis());
	}
	
	public void updateTitle(AnniversaryRecord record){
		// The title is written only if the query returns a cursor. Only TITLE is updated, and the
		// date is kept.
		mUri = ContentUris.withAppendedId(getIntent().getData(), record.getId());
		Cursor mCursor = getContentResolver().query(mUri, AnniversaryListAdapter.PROJECTION, null, null, null);
		if (mCursor != null){
			// 更新DB
			ContentValues values = new ContentValues();
			values.put(AnniversaryNotes.TITLE, record.getTitle());
			getContentResolver().update(mUri, values, null, null);
            mCursor.close();
		}
	}
	
	public void sendAnniversaryBroadcast(String name, long time){
		// The widget reads the name and millis from the "TaskManager" prefs. commit() writes
		// synchronously, so the values exist before the broadcast goes out.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("AnniversaryName", name);
		edit.putLong("AnniversaryMillis", time);
		edit.commit();
		Intent intent = new Intent();
		intent.setAction("com.zendeza.android.anniversarytimer.appwidget.refresh");
		sendBroadcast(intent);
	}
	
	public void refreshAdapter(){
		// A new adapter re-queries every row from the provider.
		adapter = new AnniversaryListAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 重设提醒闹钟
		Utils.setAnniNextAlarm(this);
	}
	
	public void deleteAll(){
    	Dialog dg = new AlertDialog.Builder(this)
    				.setTitle("确定删除？")
    				.setMessage("您确定删除所有记录吗？请注意：删除后数据将永远无法恢复！！！(谨慎使用)")
    				.setPositiveButton("确定", new DialogInterface.OnClickListener(){

    					@Override
						public void onClick(DialogInterface dialog, int which) {
    						// Deletes every row at the table URI. There is no undo.
    						getContentResolver().delete(getIntent().getData(), null, null);
    						refreshAdapter();
    					}
    				})
    				.setNegativeButton("取消", new DialogInterface.OnClickListener(){

    					@Override
						public void onClick(DialogInterface dialog, int which) {

    					}
    				})
    				.create();
    	dg.show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays the slide-out animation after finish.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
