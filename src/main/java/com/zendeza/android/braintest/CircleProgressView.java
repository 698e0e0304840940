/*
 * Draws a round progress dial made of a thin outline circle and a filled pie wedge. setElapseAngle
 * sets the wedge's sweep from outside, stores it and calls invalidate so that onDraw repaints. All
 * sizes come from a density value kept in shared preferences and are scaled against a 240
 * baseline.
 */
package com.zendeza.android.braintest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
	private Context mContext;
	private Paint paint;
	private int cx, cy, left, top, radius;
	private float elapseAngle = 0;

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

	/**
	 * Called only after mContext is set. Each size is given at 240 dpi and is multiplied before
	 * dividing, so at 320 dpi cx = 20800/240 = 86. Because left = cx - radius and top = cy -
	 * radius (25 and 3 at base), the arc's rectangle is the circle's bounding box.
	 */
	private void initProgressView() {
		int densityDpi = mContext.getSharedPreferences("TaskManager",
				MainActivity.MODE_PRIVATE).getInt("densityDpi", 240);
		cx = densityDpi * 65/240;
		cy = densityDpi * 43/240;
		radius = densityDpi * 40/240;
		left = densityDpi * 25/240;
		top = densityDpi * 3/240;

		paint = new Paint();
		paint.setColor(MainActivity.colorVal[4]);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);// 锯齿处理
	}

	// 获取的角度
	public void setElapseAngle(int angle) {
		this.elapseAngle = angle;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.FILL);
		// 第一个参数:确定绘制圆弧的矩形;第二个:绘制圆弧开始的角度;第三个:圆弧持续的角度;第四个true:扇形边缘连接圆心,
		// false:弧形两端连接;第五个:设置画笔
		RectF rect = new RectF(left, top, left + (radius * 2), top
				+ (radius * 2));
		canvas.drawArc(rect, 0, elapseAngle, true, paint);
	}

}
