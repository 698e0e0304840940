/*
 * Ranking page whose adapter reports yesterday's traffic (mode 1).
 */
package com.zendeza.android.trafficrank;

public class YesterdayTrafficFragment extends TrafficRankFragment {
	@Override
	protected void createAdapter() {
		adapter = new TrafficRankAdapter(getActivity(),1);
	}
}
