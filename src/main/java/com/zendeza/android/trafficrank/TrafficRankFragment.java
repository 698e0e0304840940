/*
 * Base for the ranking pages. It spins a loading image and builds the subclass's adapter on a
 * background thread through createAdapter. It then swaps the image for the list on the main
 * thread. Tapping a row opens TrafficGraphActivity for that entry. Subclasses only choose which
 * adapter to create.
 */
package com.zendeza.android.trafficrank;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficwindow.TrafficGraphActivity;

public abstract class TrafficRankFragment extends Fragment {
	protected ListView lv;
	private ImageView imgLoading;
	private Animation rotateAnimation;
	protected TrafficRankAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.traffic_app_rank, null);
		lv = (ListView) view.findViewById(R.id.listbody);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Ignores taps made before an adapter exists or beyond its rows.
				if(adapter != null && position < adapter.getCount()){
					TrafficRankAdapter.AppTrafficInfo ati = (TrafficRankAdapter.AppTrafficInfo) adapter.getItem(position);
					if(ati != null){
						Intent intent = new Intent(getActivity(),TrafficGraphActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("label", ati.label);
						// The system row passes uid 1000 and package "android", like any other
						// entry.
						bundle.putInt("uid", ati.uid);
						bundle.putString("packname", ati.packageName);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}	
			}
		});

		imgLoading = (ImageView) view.findViewById(R.id.imgLoading);
		rotateAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.rotate);
		// lv and imgLoading must be assigned before this call, because refresh uses them at once.
		refresh();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Created with the fragment on the main thread, so handleMessage runs there and may touch
	 * views. The adapter is attached only after createAdapter has finished.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			imgLoading.clearAnimation();
			lv.setVisibility(View.VISIBLE);
			imgLoading.setVisibility(View.GONE);
			lv.setAdapter(adapter);
		}
	};

	public void refresh(){
		lv.setVisibility(View.GONE);
		imgLoading.startAnimation(rotateAnimation);
		imgLoading.setVisibility(View.VISIBLE);
		// The adapter constructor scans installed packages and reads stored records, so this work
		// runs off the main thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				createAdapter();
				handler.sendEmptyMessage(0);				
			}

		});
		t.start();
	}

	abstract protected void createAdapter();
}
