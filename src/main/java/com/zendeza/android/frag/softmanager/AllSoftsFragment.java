/*
 * Lists every user app with checkboxes and sends each checked one to the system uninstall screen.
 * onCreateView builds the list. onClick raises the shared "bUninstall" flag before each uninstall
 * request. When the fragment resumes and sees the flag, onResume clears it and swaps in a freshly
 * built adapter, so removed apps drop out.
 */
package com.zendeza.android.frag.softmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;

import java.util.HashMap;

/**
 * Tab 1 of the software manager: every user app (list 0 of AllSoftListAdapter) with checkboxes and
 * a button that asks to uninstall the checked ones. The list is rebuilt on returning from an
 * uninstall (flag "bUninstall" in "TaskManager").
 */
public class AllSoftsFragment extends Fragment implements View.OnClickListener {
	private ListView lv;
	private AllSoftListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lay1, null);
		lv = (ListView) view.findViewById(R.id.listbody);
		((Button) view.findViewById(R.id.btnUninstallAll)).setOnClickListener(this);
		adapter = new AllSoftListAdapter(getActivity(), 0);
		lv.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = getActivity().getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// The flag is raised whether or not the user confirms the uninstall, so any return from
		// the uninstall screen rebuilds the list.
		if (prefs.getBoolean("bUninstall", false)) {
			prefs.edit().putBoolean("bUninstall", false).commit();
			adapter = new AllSoftListAdapter(getActivity(), 0);
			lv.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		HashMap<Integer, SoftListAdapter.MyPackageInfo> map = adapter.getData();
		// Reads keys 0 to size-1, so the adapter's map is expected to be keyed by row position.
		for (int i = 0; i < map.size(); i++) {
			if (map.get(i).isChecked) {
				Intent it = new Intent(Intent.ACTION_DELETE,
						Uri.fromParts("package", map.get(i).packageName, null));
				try {
					// Raised before startActivity so it is already stored when this fragment
					// resumes; each checked app opens its own uninstall screen.
					getActivity().getSharedPreferences("TaskManager", Context.MODE_PRIVATE)
							.edit().putBoolean("bUninstall", true).commit();
					startActivity(it);
				} catch (Exception e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
