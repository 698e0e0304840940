package com.zendeza.android.frag.softmanager;

import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficrank.TrafficRankActivity;

/**
 * Software manager: built like the traffic rank screen, with three tabs (all apps, never-kill list,
 * custom query) kept in step with a ViewPager whose pages are the views of the three layout
 * fragments ccy.fragment.Fragment1/2/3.
 */
public class SoftManagerActivity extends TrafficRankActivity {
	{
		layoutId = R.layout.soft_manager_frag;
		titleId = R.string.soft_manager_title;
		tabLayoutIds = new int[] { R.layout.tab1, R.layout.tab2, R.layout.tab3 };
	}

	@Override
	protected void onPageShown(int position) {
		// the never-kill tab shows the list as it stands, with changes made from the other tabs
		if (position == 1)
			((UnkillListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment2)).refresh();
	}
}
