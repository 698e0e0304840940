/*
 * Shows a loading screen driven by a main-thread Handler. Every TICK_MS the tick adds 5 to
 * progress, decodes one bitmap whenever progress is a multiple of 25, and redraws the bar. At 100
 * it stops posting and sends message 1 to the activity's handler. setThreadFlag(false) removes any
 * pending tick, so the screen can be left before loading finishes.
 */
package com.zendeza.android.flappybird;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.zendeza.android.taskmanager.R;

/**
 * Start screen: loads the game's bitmaps into mainActivity.bitmapResMap one per tick while a bar
 * fills, sets the screen size in Constants, then asks the activity (message 1) for the game view.
 */
public class LoadingView extends View {
	private static final int TICK_MS = 50;
	private static final String[] NAMES = { "bird", "pipe", "land", "background" };
	private static final int[] RES = { R.drawable.flappy_bird, R.drawable.flappy_pipe,
			R.drawable.flappy_land, R.drawable.flappy_background };

	private MainActivity mainActivity;
	private Handler handler = new Handler();
	private Paint paint = new Paint();
	private boolean threadFlag = true;
	private int progress = 0; // 0..100

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!threadFlag) {
				return;
			}
			// Bitmaps load at progress 0, 25, 50 and 75, giving indexes 0 to 3, so NAMES and RES
			// must keep the same length and order.
			if (progress / 25 < NAMES.length && progress % 25 == 0) {
				int i = progress / 25;
				mainActivity.bitmapResMap.put(NAMES[i],
						BitmapFactory.decodeResource(getResources(), RES[i]));
			}
			progress += 5;
			invalidate();
			// Progress reaches 100 after 20 ticks, at least a second at 50 ms each, plus decode
			// time.
			if (progress >= 100) {
				threadFlag = false;
				mainActivity.getHandler().sendEmptyMessage(1);
			} else {
				handler.postDelayed(tick, TICK_MS);
			}
		}
	};

	public LoadingView(MainActivity mainActivity) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		// The screen size is stored before the game view exists because MainView's constructor
		// reads these constants.
		Constants.SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		Constants.SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		paint.setAntiAlias(true);
		handler.postDelayed(tick, TICK_MS);
	}

	public void setThreadFlag(boolean threadFlag) {
		this.threadFlag = threadFlag;
		if (!threadFlag) {
			handler.removeCallbacks(tick);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0xFF4EC0CA);
		float w = getWidth(), h = getHeight();
		paint.setColor(Color.WHITE);
		paint.setTextSize(w / 12);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Flappy Bird", w / 2, h / 3, paint);
		paint.setColor(0xFF2E7D32);
		// The bar spans two thirds of the width scaled by progress. For example, on a 600-wide
		// view at 50% it runs from x=100 to 100+400*50/100=300.
		canvas.drawRect(w / 6, h / 2, w / 6 + (w * 2 / 3) * progress / 100, h / 2 + h / 40, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(w / 20);
		canvas.drawText("Loading " + progress + "%", w / 2, h / 2 + h / 12, paint);
	}
}
