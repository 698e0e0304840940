/*
 * Ranking page whose adapter sums the last seven days (mode 2).
 */
package com.zendeza.android.trafficrank;

public class WeekTrafficFragment extends TrafficRankFragment {

	@Override
	protected void createAdapter() {
		adapter = new TrafficRankAdapter(getActivity(),2);
	}
}
