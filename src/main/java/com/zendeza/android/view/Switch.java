package com.zendeza.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings menu: a CompoundButton whose setChecked calls its
 * OnCheckedChangeListener at once, and only when the state changes.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
