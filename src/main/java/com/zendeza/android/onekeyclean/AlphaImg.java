/*
 * Blinks an ImageView by chaining two 500 ms alpha animations. AnimationStart plays the fade-in,
 * and each end callback starts the opposite fade until the counter runs out.
 */
package com.zendeza.android.onekeyclean;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class AlphaImg implements Animation.AnimationListener {
	ImageView img;
	int count = 0;
	AlphaAnimation fadeIn;
	AlphaAnimation fadeOut;

	public AlphaImg(ImageView img) {
		this.img = img;
		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(500);
		fadeIn.setAnimationListener(this);
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(this);
	}

	public void AnimationStart() {
		img.startAnimation(fadeIn);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Count values 0 to 9 pass, so ten fades follow the first. The eleventh and last is a
		// fade-in, and fill-after leaves the image visible; count is never reset.
		if (count++ < 10) {
			if (animation.equals(fadeIn)) {
				img.startAnimation(fadeOut);
			} else {
				img.startAnimation(fadeIn);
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
