package com.zendeza.android.softmanager;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Older software manager: a tab host over the older screens AllSoftActivity, UnkillListActivity
 * and SoftTypeActivity. Those screens pick the tab shown after they recreate it.
 */
public class SoftManagerActivity extends TabActivity {
	private static int startItem = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec("allsoft").setIndicator("全部软件")
				.setContent(new Intent(this, AllSoftActivity.class)));
		host.addTab(host.newTabSpec("unkill").setIndicator("保留列表")
				.setContent(new Intent(this, UnkillListActivity.class)));
		host.addTab(host.newTabSpec("softtype").setIndicator("自定义查询")
				.setContent(new Intent(this, SoftTypeActivity.class)));
		host.setCurrentTab(startItem);
	}

	public void setStartItem(int item) {
		startItem = item;
	}
}
