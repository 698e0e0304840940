package com.zendeza.android.gamebrain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

/** Layer above the board that plays the cards' animations. */
public class AnimLayer extends FrameLayout {

	public AnimLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A placed card grows from a tenth of its size to full size. */
	public void createScaleTo1(Card target) {
		ScaleAnimation sa = new ScaleAnimation(0.1f, 1, 0.1f, 1,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(100);
		target.startAnimation(sa);
	}
}
