/*
 * Shows the packages held in Utils.unkill_list with check boxes. Pressing the button removes each
 * ticked package from that list and recreates the parent SoftManagerActivity with start item 1, so
 * the list is rebuilt.
 */
package com.zendeza.android.softmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zendeza.android.onekeyclean.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.HashMap;

public class UnkillListActivity extends Activity implements View.OnClickListener {
	private ListView lv;
	private Button btnKillAll;
	private UnkillListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay2);
		btnKillAll = (Button) findViewById(R.id.btnKillAll);
		btnKillAll.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.listbody);
		adapter = new UnkillListAdapter(this);
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnKillAll:
			HashMap<Integer, SoftListAdapter.MyPackageInfo> map = adapter.getData();
			if (map != null) {
				for (int i = 0; i < map.size(); i++) {
					// The parent is recreated once per ticked row, inside the loop, right after
					// that row's package is removed.
					if (map.get(i).isChecked) {
						Utils.unkill_list.remove(map.get(i).packageName);
						((SoftManagerActivity) getParent()).setStartItem(1);
						((SoftManagerActivity) getParent()).recreate();
					}
				}
			}
			break;
		}
	}
}
