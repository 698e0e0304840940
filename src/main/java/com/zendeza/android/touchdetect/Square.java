/*
 * A grid cell: an inner view, inset from the cell's top and left edges and filled with one fixed
 * colour, which setColor switches to a second colour.
 */
package com.zendeza.android.touchdetect;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class Square extends FrameLayout{
	private View background = new View(getContext());

	public Square(Context context) {
		super(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT);
		// The 2-pixel gap at the top and left separates neighbouring cells.
		lp.setMargins(2, 2, 0, 0);
		background.setBackgroundColor(0xffe3dfdf);
		addView(background, lp);
	}

	public void setColor() {
		background.setBackgroundColor(0xff29ed09);
	}
}
