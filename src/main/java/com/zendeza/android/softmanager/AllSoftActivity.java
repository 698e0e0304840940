/*
 * Lists the installed non-system apps through AllSoftListAdapter with filter index 0. When the
 * uninstall button is pressed, it starts the platform uninstall screen for each row whose check
 * box is ticked. Before each launch it stores true under "bUninstall" in the "TaskManager"
 * preferences.
 */
package com.zendeza.android.softmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;

import java.util.HashMap;

public class AllSoftActivity extends Activity implements View.OnClickListener {
	private ListView lv;
	private Button btnUninstall;
	private AllSoftListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay1);
		lv = (ListView) findViewById(R.id.listbody);
		btnUninstall = (Button) findViewById(R.id.btnUninstallAll);
		btnUninstall.setOnClickListener(this);
		// Index 0 keeps all non-system apps and leaves the per-row check boxes visible, which the
		// uninstall loop relies on.
		adapter = new AllSoftListAdapter(this, 0);
		lv.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUninstallAll:
			HashMap<Integer, SoftListAdapter.MyPackageInfo> map = adapter.getData();
			if (map != null) {
				// setDataFromPackageInfo assigns keys 0 to size-1 with no gaps, so get(i) finds an
				// entry for every i here.
				for (int i = 0; i < map.size(); i++) {
					if (map.get(i).isChecked) {
						Uri uri = Uri
								.fromParts("package", map.get(i).packageName,
										null);
						Intent it = new Intent(Intent.ACTION_DELETE, uri);
						try {
							SharedPreferences sharedPreferences = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("bUninstall", true);
							// commit writes synchronously, so the flag is stored before the
							// uninstall screen opens.
							editor.commit();
							startActivity(it);
						} catch (Exception e) {
							Toast.makeText(this, e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
