package com.zendeza.android.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * SlidingActivityBase is the interface that any base activity implementation should use
 * when using SlidingMenu.
 */
public interface SlidingActivityBase {
	public void setBehindContentView(int id);
	/**
	 * The overloads take a layout id, a view, or a view with layout params.
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);
	public void setBehindContentView(View v);
	public void showContent();
	public void showMenu();
	public void showSecondaryMenu();
	public void toggle();
	public SlidingMenu getSlidingMenu();
	public void setSlidingActionBarEnabled(boolean b);
}
