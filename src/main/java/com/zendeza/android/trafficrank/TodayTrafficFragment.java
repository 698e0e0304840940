/*
 * Ranking page whose adapter reports today's traffic (mode 0).
 */
package com.zendeza.android.trafficrank;

public class TodayTrafficFragment extends TrafficRankFragment {

	@Override
	protected void createAdapter() {
		adapter = new TrafficRankAdapter(getActivity(),0);
	}
}
