/*
 * Shows the never-kill packages and lets the user take checked ones off that list, or open a
 * per-app action dialog by tapping a row. refresh builds a new UnkillListAdapter and installs it.
 * onResume, SoftManagerActivity and onClick all call refresh, so the shown rows follow
 * Utils.unkill_list after each change.
 */
package com.zendeza.android.frag.softmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zendeza.android.onekeyclean.tools.MiscUtil;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.HashMap;

/**
 * Tab 2 of the software manager: the never-kill list (Utils.unkill_list). The button takes the
 * checked apps off that list; tapping a row opens the operation dialog.
 */
public class UnkillListFragment extends Fragment implements View.OnClickListener {
	private ListView lv;
	private UnkillListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lay2, null);
		lv = (ListView) view.findViewById(R.id.listbody);
		((Button) view.findViewById(R.id.btnKillAll)).setOnClickListener(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				SoftListAdapter.MyPackageInfo mpi = (SoftListAdapter.MyPackageInfo) adapter.getItem(position);
				// Rows the adapter has no package info for are ignored.
				if (mpi == null)
					return;
				MiscUtil.getTaskMenuDialog(getActivity(), mpi.packageName, getActivity()
						.getPackageManager().getLaunchIntentForPackage(mpi.packageName), row, 0);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// built here and again each time the tab is shown (SoftManagerActivity.onPageShown)
		refresh();
	}

	/**
	 * Needs lv, so it works only after onCreateView has run; the old adapter and its check marks
	 * are dropped.
	 */
	void refresh() {
		adapter = new UnkillListAdapter(getActivity());
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		HashMap<Integer, SoftListAdapter.MyPackageInfo> map = adapter.getData();
		for (int i = 0; i < map.size(); i++) {
			// Keys 0 to size-1 are read; a missing key is skipped rather than dereferenced.
			if (map.get(i) != null && map.get(i).isChecked) {
				Utils.unkill_list.remove(map.get(i).packageName);
			}
		}
		// Rebuilds so removed packages vanish and no row stays checked.
		refresh();
	}
}
