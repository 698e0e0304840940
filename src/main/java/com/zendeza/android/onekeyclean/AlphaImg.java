package com.zendeza.android.onekeyclean;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class AlphaImg implements Animation.AnimationListener {
	ImageView img;
	int count = 0;
	AlphaAnimation alphaAnimation1;
	AlphaAnimation alphaAnimation2;

	public AlphaImg(ImageView img) {
		this.img = img;
		alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation1.setFillAfter(true);
		alphaAnimation1.setDuration(500);
		alphaAnimation1.setAnimationListener(this);
		alphaAnimation2.setFillAfter(true);
		alphaAnimation2.setDuration(500);
		alphaAnimation2.setAnimationListener(this);
	}

	public void AnimationStart() {
		img.startAnimation(alphaAnimation1);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// count never resets, so a second AnimationStart plays only one fade-in. The first run
		// chains ten more fades after the first (eleven in all) and ends at alpha 1.
		if (count++ < 10) {
			if (animation.equals(alphaAnimation1)) {
				img.startAnimation(alphaAnimation2);
			} else {
				img.startAnimation(alphaAnimation1);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
