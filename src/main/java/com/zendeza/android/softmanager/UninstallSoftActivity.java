/*
 * Loads the non-system app list off the main thread and shows a spinning image until the list is
 * ready. It starts the platform uninstall screen for each ticked row. The bUninstall flag links
 * the steps: it is true at start and after any uninstall launch, and onResume rebuilds the list
 * only while it is set.
 */
package com.zendeza.android.softmanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;

import java.util.HashMap;

public class UninstallSoftActivity extends Activity implements View.OnClickListener {
	private ListView lv;
	private Button btnUninstall;
	private SoftListAdapter adapter;
	private Animation rotateAnimation;
	private ImageView imgLoading;
	private LinearLayout holder;
	/**
	 * Starts true so that the first onResume loads the list.
	 */
	private boolean bUninstall = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstall_soft);
		lv = (ListView) findViewById(R.id.listbody);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		holder = (LinearLayout) findViewById(R.id.holder);
		btnUninstall = (Button) findViewById(R.id.btnUninstallAll);
		btnUninstall.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		if (bUninstall) {
			refresh();
			bUninstall = false;
		}
		super.onResume();
	}

	/**
	 * Created during activity construction on the main thread, so posted runnables run there and
	 * may touch the views.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			imgLoading.clearAnimation();
			lv.setVisibility(View.VISIBLE);
			imgLoading.setVisibility(View.GONE);
			holder.setVisibility(View.VISIBLE);
			// The adapter is attached only here, after the background build has finished.
			lv.setAdapter(adapter);
		}
	};

	public void refresh() {
		lv.setVisibility(View.GONE);
		holder.setVisibility(View.GONE);
		imgLoading.startAnimation(rotateAnimation);
		imgLoading.setVisibility(View.VISIBLE);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Building the adapter queries the package manager and loads every icon and label.
				// The result reaches the UI only through handler.post.
				adapter = new AllSoftListAdapter(UninstallSoftActivity.this, 0);
				handler.post(runnable);
			}
		});
		t.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUninstallAll:
			HashMap<Integer, SoftListAdapter.MyPackageInfo> map = adapter.getData();
			if (map != null) {
				for (int i = 0; i < map.size(); i++) {
					if (map.get(i).isChecked) {
						Uri uri = Uri
								.fromParts("package", map.get(i).packageName,
										null);
						Intent it = new Intent(Intent.ACTION_DELETE, uri);
						try {
							startActivity(it);
							// Marks the list stale so that it is rebuilt when this activity
							// resumes after the uninstall screen closes.
							bUninstall = true;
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
