/*
 * Shows three traffic-ranking fragments from the layout as ViewPager pages, with a TabHost above
 * used only for its indicators. onCreate takes each fragment's view out of its layout parent and
 * gives it to PageAdapter. PageAdapter adds and removes these same three views rather than
 * creating new ones. Tabs and pages stay in step. Picking a tab moves the pager and shows only
 * that tab's cursor image. Swiping to a page selects the matching tab, which runs the tab listener
 * in turn.
 */
package com.zendeza.android.trafficrank;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TrafficRankActivity extends FragmentActivity {
	private ViewPager pager;
	private FragmentManager manager;
	View view1,view2,view3;
	ImageView iv1,iv2,iv3;
	int currentView = 0;
	private List<View> views;
	TabHost tHost;
	/** The screen's layout, title and tab indicators; a screen built the same way sets its own. */
	protected int layoutId = R.layout.traffic_rank_frag, titleId = R.string.traffic_rank_title;
	protected int[] tabLayoutIds = { R.layout.tab_today, R.layout.tab_yesterday, R.layout.tab_thisweek };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		Utils.setActionBar(this, getString(titleId), 0);
		pager = (ViewPager) findViewById(R.id.viewpager);
		tHost = (TabHost) findViewById(android.R.id.tabhost);
		tHost.setup();

		LayoutInflater inflater = LayoutInflater.from(this);
		view1 = inflater.inflate(tabLayoutIds[0], null);
		view2 = inflater.inflate(tabLayoutIds[1], null);
		view3 = inflater.inflate(tabLayoutIds[2], null);
		iv1 = (ImageView) view1.findViewById(R.id.cursor);
		iv2 = (ImageView) view2.findViewById(R.id.cursor);
		iv3 = (ImageView) view3.findViewById(R.id.cursor);
		views = new ArrayList<View>();
		manager = getSupportFragmentManager();
		// This relies on the layout's fragments having built their views by the time
		// setContentView returns; calling getView() on a missing fragment would throw.
		views.add(manager.findFragmentById(R.id.fragment1).getView());
		views.add(manager.findFragmentById(R.id.fragment2).getView());
		views.add(manager.findFragmentById(R.id.fragment3).getView());
		// The <fragment> tags already put these views in the layout; the pager can only add them
		// once they have left that parent.
		for (View v : views) ((android.view.ViewGroup) v.getParent()).removeView(v);

		// Every tab needs content, but the pager shows the real pages, so each tab gets an empty
		// placeholder view.
		TabHost.TabContentFactory cf = new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(TrafficRankActivity.this);
			}
		};

		// These tags must match the strings TabChangeListener compares. Tab order must match page
		// order, because onPageSelected passes the page index straight to setCurrentTab.
		TabHost.TabSpec spec = tHost.newTabSpec("today");
		spec.setIndicator(view1);
		spec.setContent(cf);
		tHost.addTab(spec);

		spec = tHost.newTabSpec("yesterday");
		spec.setIndicator(view2);
		spec.setContent(cf);
		tHost.addTab(spec);

		spec = tHost.newTabSpec("thisweek");
		spec.setIndicator(view3);
		spec.setContent(cf);
		tHost.addTab(spec);

		pager.setAdapter(new PageAdapter());
		// With the limit equal to the page count, every page stays attached while the user pages
		// between them.
		pager.setOffscreenPageLimit(views.size());
		pager.setOnPageChangeListener(new PageChangeListener());
		tHost.setOnTabChangedListener(new TabChangeListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super already finishes the activity. The pending-transition override follows finish() so
		// the slide animations replace the default exit animation.
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/** Called each time page position comes into view; a screen built the same way may update it. */
	protected void onPageShown(int position) {
	}

	/**
	 * Maps a tab tag to its page and shows only that tab's cursor image; an unknown tag changes
	 * nothing. When the pager is already on the requested page, setCurrentItem reports no new
	 * selection, so this listener and onPageSelected do not call each other endlessly.
	 */
	private class TabChangeListener implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tabId) {
			if ("today".equals(tabId)) {
				pager.setCurrentItem(0);
				iv1.setVisibility(View.VISIBLE);
				iv2.setVisibility(View.GONE);
				iv3.setVisibility(View.GONE);
			} else if("yesterday".equals(tabId)){
				pager.setCurrentItem(1);
				iv1.setVisibility(View.GONE);
				iv2.setVisibility(View.VISIBLE);
				iv3.setVisibility(View.GONE);
			} else if("thisweek".equals(tabId)){
				pager.setCurrentItem(2);
				iv1.setVisibility(View.GONE);
				iv2.setVisibility(View.GONE);
				iv3.setVisibility(View.VISIBLE);
			}
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The tab follows the page. This re-enters onTabChanged, which updates the cursor
			// images, before onPageShown runs.
			tHost.setCurrentTab(position);
			onPageShown(position);
		}

	}

	/**
	 * Serves the three prebuilt views by position. Each page object is the view itself, which is
	 * why isViewFromObject compares by identity. saveState returns null, so the pager keeps no
	 * adapter state.
	 */
	private class PageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}

		@Override
		public void destroyItem(View view, int position, Object arg2) {
			((ViewPager) view).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
