package com.zendeza.android.batterysaver;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RotateImg {
	ImageView img;
	RotateAnimation rotateAnimation; 

	public RotateImg(ImageView imgIndex,int progress){
		img = imgIndex;
		// Sweeps from 80 to progress*2+80 degrees about the view centre. Fill-after keeps the
		// final angle.
		rotateAnimation = new RotateAnimation(80, progress * 2 + 80, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(2000);
	}
	
	public void AnimationStart(){
		img.startAnimation(rotateAnimation);
	}
	
}
