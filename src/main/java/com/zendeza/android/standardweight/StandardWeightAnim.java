package com.zendeza.android.standardweight;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Vertical moves of the scale screen. Distances are in pixels; "up" moves toward the top of the
 * screen (negative translationY).
 */
public class StandardWeightAnim {
	private static final long DURATION = 800;

	/** Moves v down from its place by d. */
	public static Animator down(View v, float d) {
		return ObjectAnimator.ofFloat(v, "translationY", 0, d).setDuration(DURATION);
	}

	/** Moves v up from its place by d. */
	public static Animator up(View v, float d) {
		return ObjectAnimator.ofFloat(v, "translationY", 0, -d).setDuration(DURATION);
	}

	/** Moves v from "from" above its place to "to" above its place. */
	public static Animator up(View v, float from, float to) {
		return ObjectAnimator.ofFloat(v, "translationY", -from, -to).setDuration(DURATION);
	}
}
