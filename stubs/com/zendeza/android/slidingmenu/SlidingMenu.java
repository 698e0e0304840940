/*
 * Stand-in for the SlidingMenu class of the open-source sliding-menu library (the view that holds
 * a left menu, a right menu and the content above them). Small working replacement with only the
 * members this project calls: the content slides aside to show the left menu (showMenu, a swipe to
 * the right) or the right menu (showSecondaryMenu, a swipe to the left), and slides back with
 * showContent, the opposite swipe or a tap on the strip of content left in view.
 */
package com.zendeza.android.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	/** attachToActivity style: the activity's content view is the part that slides. */
	public static final int SLIDING_CONTENT = 1;

	private static final int SHOW_CONTENT = 0, SHOW_MENU = 1, SHOW_SECONDARY = 2;

	private View mMenu, mSecondaryMenu, mContent;
	private int mMode = LEFT;
	private int mShowing = SHOW_CONTENT;
	/** Width of the strip of content that stays in view while a menu is open. */
	private final int mOffset;
	/** Width of the edges of the content where a swipe that no child takes up may start. */
	private final int mEdge;
	private final int mSwipeSlop;
	private float mDownX, mDownY;
	private boolean mSwiped;

	public SlidingMenu(Context context) {
		super(context);
		mOffset = (int) (60 * getResources().getDisplayMetrics().density);
		mEdge = (int) (30 * getResources().getDisplayMetrics().density);
		mSwipeSlop = 2 * ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Takes the activity's content view into this menu and puts this menu in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContent(content);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	private void setContent(View v) {
		if (mContent != null)
			removeView(mContent);
		mContent = v;
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		show(mShowing);
	}

	public void setMenu(View v) {
		mMenu = putBehind(mMenu, v, Gravity.LEFT);
	}

	public void setSecondaryMenu(View v) {
		mSecondaryMenu = putBehind(mSecondaryMenu, v, Gravity.RIGHT);
	}

	private View putBehind(View old, View v, int gravity) {
		if (old != null)
			removeView(old);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		if (gravity == Gravity.LEFT)
			lp.rightMargin = mOffset;
		else
			lp.leftMargin = mOffset;
		addView(v, 0, lp);
		show(mShowing);
		return v;
	}

	public void showContent() {
		show(SHOW_CONTENT);
	}

	public void showMenu() {
		show(SHOW_MENU);
	}

	public void showSecondaryMenu() {
		show(SHOW_SECONDARY);
	}

	/** Opens the left menu when the content shows, otherwise goes back to the content. */
	public void toggle() {
		show(mShowing == SHOW_CONTENT ? SHOW_MENU : SHOW_CONTENT);
	}

	private void show(int which) {
		mShowing = which;
		if (mMenu != null)
			mMenu.setVisibility(which == SHOW_MENU ? VISIBLE : GONE);
		if (mSecondaryMenu != null)
			mSecondaryMenu.setVisibility(which == SHOW_SECONDARY ? VISIBLE : GONE);
		if (mContent != null) {
			int shift = Math.max(getWidth() - mOffset, 0);
			mContent.setTranslationX(which == SHOW_MENU ? shift : which == SHOW_SECONDARY ? -shift : 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		show(mShowing);
	}

	/** True while x lies on the strip of content left in view beside an open menu. */
	private boolean onContentStrip(float x) {
		return mShowing == SHOW_MENU ? x > getWidth() - mOffset
				: mShowing == SHOW_SECONDARY && x < mOffset;
	}

	/** Follows a gesture; a horizontal swipe opens or closes a menu once. Returns true after it. */
	private boolean trackSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiped = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mSwiped && Math.abs(dx) > mSwipeSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mSwiped = true;
				if (dx > 0) {
					if (mShowing == SHOW_SECONDARY)
						showContent();
					else if (mShowing == SHOW_CONTENT && mMode != RIGHT)
						showMenu();
				} else {
					if (mShowing == SHOW_MENU)
						showContent();
					else if (mShowing == SHOW_CONTENT && mMode != LEFT)
						showSecondaryMenu();
				}
			}
			break;
		}
		return mSwiped;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean swiped = trackSwipe(ev);
		return swiped || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && onContentStrip(ev.getX()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// As in the library's margin touch mode: while the content shows, a touch that no child takes
		// up is followed here only from an edge; elsewhere it goes on to the activity.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mShowing == SHOW_CONTENT
				&& ev.getX() > mEdge && ev.getX() < getWidth() - mEdge)
			return false;
		trackSwipe(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mSwiped && onContentStrip(ev.getX()))
			showContent();
		return true;
	}
}
