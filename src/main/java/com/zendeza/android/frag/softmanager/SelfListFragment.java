package com.zendeza.android.frag.softmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zendeza.android.taskmanager.R;

/**
 * Tab 3 of the software manager, the custom query: the button picks one of the lists 1-5 of
 * AllSoftListAdapter (item i of menu_show_list is list i+1); the choice is kept under "SoftType"
 * in "TaskManager" and that list is shown.
 */
public class SelfListFragment extends Fragment implements View.OnClickListener {
	private ListView lv;
	private Button btnList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lay3, null);
		lv = (ListView) view.findViewById(R.id.listbody);
		btnList = (Button) view.findViewById(R.id.btnList);
		btnList.setOnClickListener(this);
		showList(getActivity().getSharedPreferences("TaskManager", Context.MODE_PRIVATE)
				.getInt("SoftType", 1));
		return view;
	}

	private void showList(int index) {
		btnList.setText(getResources().getStringArray(R.array.menu_show_list)[index - 1]);
		lv.setAdapter(new AllSoftListAdapter(getActivity(), index));
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(getActivity()).setTitle("请选择程序类型")
				.setItems(R.array.menu_show_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = getActivity().getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
						prefs.edit().putInt("SoftType", which + 1).commit();
						showList(which + 1);
					}
				}).create().show();
	}
}
