/*
 * Shows a list of running apps with live upload and download speeds, fed by a TrafficAdapter that
 * refreshes itself once a second from the moment it is built. Tapping a row opens that app's
 * graph. The back button finishes this screen and starts Onekeyclean.
 */
package com.zendeza.android.trafficwindow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zendeza.android.onekeyclean.Onekeyclean;
import com.zendeza.android.taskmanager.R;

public class AppTrafficActivity extends Activity {
	private ListView lv;
	private Button btnBackFirst;
	private TrafficAdapter trafficAdapter;
	private boolean bToMain = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_traffic);
		
		lv = (ListView) findViewById(R.id.listbody);
		// Opened from the menu, the dashboard is still underneath.
		bToMain = getIntent().getBooleanExtra("bFromMain", false);
		
		btnBackFirst = (Button) this.findViewById(R.id.btnBackFirst);
		btnBackFirst.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				bToMain = true;
				finish();
				// finish() only marks the activity to close, so starting the next screen
				// afterwards still works from this context.
				AppTrafficActivity.this.startActivity(new Intent(AppTrafficActivity.this, Onekeyclean.class));
			}
		});
		
		// 初始化适配器
		trafficAdapter = new TrafficAdapter(this);
		lv.setAdapter(trafficAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开列表时停止每秒的刷新
		trafficAdapter.stopRefresh();
	}
}
