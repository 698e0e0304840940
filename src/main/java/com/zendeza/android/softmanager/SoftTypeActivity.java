/*
 * Shows the installed apps that hold one chosen permission, using AllSoftListAdapter with a filter
 * index read from the "SoftType" preference in "TaskManager". The button shows the current
 * filter's name and opens a chooser. Picking an entry stores the new index, then recreates the
 * parent SoftManagerActivity with start item 3, so the screen is rebuilt with that index.
 */
package com.zendeza.android.softmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zendeza.android.taskmanager.R;

public class SoftTypeActivity extends Activity implements View.OnClickListener {
	private Button btnList;
	private ListView lv;
	private AllSoftListAdapter adapter;
	private static final int AUTO_START = 1;
	private static final int SEND_SMS = 2;
	private static final int CALL_PHONE = 3;
	private static final int INTERNET = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay3);
		lv = (ListView) findViewById(R.id.listbody);
		SharedPreferences sharedPreferences = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// Defaults to AUTO_START. The constants 1 to 4 match the filter indexes of
		// AllSoftListAdapter.
		int index = sharedPreferences.getInt("SoftType", AUTO_START);
		adapter = new AllSoftListAdapter(this, index);
		lv.setAdapter(adapter);
		btnList = (Button) findViewById(R.id.btnList);
		// Each case sets the caption for the active filter. A stored value outside 1 to 4 leaves
		// the layout's caption unchanged.
		switch (index) {
			case AUTO_START:
				btnList.setText("自启动列表");
				break;
			case SEND_SMS:
				btnList.setText("发送短信列表");
				break;
			case CALL_PHONE:
				btnList.setText("拨打电话列表");
				break;
			case INTERNET:
				btnList.setText("使用网络列表");
				break;
		}
		btnList.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnList:
			Dialog dg = new AlertDialog.Builder(this).setTitle("请选择程序类型").setItems(R.array.menu_show_list,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sharedPreferences = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							// which is 0-based, so the first menu entry is stored as 1
							// (AUTO_START). Index 0, the unfiltered list, is never chosen here.
							editor.putInt("SoftType", which + 1);
							// commit writes synchronously, so the recreated screen reads the new
							// value in onCreate.
							editor.commit();
							((SoftManagerActivity) getParent()).setStartItem(3);
							((SoftManagerActivity) getParent()).recreate();
						}
					}).create();
			dg.show();
			break;
		}
	}
}
