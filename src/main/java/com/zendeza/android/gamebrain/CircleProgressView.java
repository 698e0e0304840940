/*
 * A pie-style countdown view that strokes a circle and fills a wedge that grows as time passes.
 * setElapseTime resets the angle and starts a runnable on a Handler. Each tick redraws, adds a
 * fixed step, and reposts itself after 50 ms until the angle reaches 360; then it calls the
 * FinishListener once, if one is set. All drawing sizes are scaled from a densityDpi read from the
 * "TaskManager" preferences, with 240 as the default.
 */
package com.zendeza.android.gamebrain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

//自定义的饼图进度条
public class CircleProgressView extends View {
	private Context mContext;
	private int cx;
	private int cy;
	private int radius;
	private int left;
	private int top;
	private Paint paint;
	FinishListener finishListener = null;

	/**
	 * Called once, at the tick where the sweep reaches a full circle.
	 */
	interface FinishListener {
		public abstract void onProgressFinished();
	}

	public void setOnFinishListener(FinishListener listener) {
		this.finishListener = listener;
	}

	/**
	 * A Handler made with no arguments posts to the looper of the thread that builds the view.
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			invalidate(); // 重绘
			elapseAngle += smallDegree; // 转过的角度
			if (elapseAngle >= 360) { // 超过一圈了
				if (finishListener != null)
					finishListener.onProgressFinished(); // 完成
			} else
				handler.postDelayed(runnable, 50); // 继续
		}
	};

	public CircleProgressView(Context context) {
		super(context);
		mContext = context;
		initProgressView();
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initProgressView();
	}

	private void initProgressView() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"TaskManager", android.content.Context.MODE_PRIVATE);
		// At 240 dpi the circle centre is (30, 23) with radius 20; at 480 dpi every value doubles.
		// left and top equal cx and cy minus radius, so the arc's bounding square covers the same
		// circle.
		int densityDpi = settings.getInt("densityDpi", 240);
		// 根据设备实际分辨率调整参数值
		cx = 30 * densityDpi / 240;
		cy = 23 * densityDpi / 240;
		radius = 20 * densityDpi / 240;
		left = 10 * densityDpi / 240;
		top = 3 * densityDpi / 240;

		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true); // 抗锯齿
	}

	private float elapseAngle = 0;
	private float smallDegree = 0;

	public void setElapseTime(int sec) { // 秒钟
		elapseAngle = 0;
		// A full circle over sec seconds at 20 ticks a second gives 360 / (20 * sec) = 18 / sec
		// degrees per tick. For sec = 10 that is 1.8 degrees, or 200 ticks. For sec = 0 the step
		// is infinite, so the first tick finishes.
		smallDegree = (float) (18.0 / sec);
		// Dropping any pending tick keeps a single chain running; otherwise a second call would
		// advance the angle twice per period.
		handler.removeCallbacks(runnable); // 避免重复
		handler.post(runnable);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.FILL);
		// The wedge starts at 0 degrees, the three o'clock position, and sweeps clockwise;
		// useCenter true closes it through the centre.
		RectF rectF = new RectF(left, top, left + radius * 2, top + radius * 2);
		canvas.drawArc(rectF, 0, elapseAngle, true, paint);
	}
}
