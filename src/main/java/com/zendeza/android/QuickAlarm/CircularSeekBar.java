/*
 * Draws a circular seek bar: a stroked arc that sweeps up to 275 degrees from a fixed start angle,
 * with a thumb bitmap at its end. onMeasure sizes the ring from the shorter side of the view.
 * Touches inside a band around the ring are turned into an angle, and setAngle turns that angle
 * into progress against maxProgress. setProgress goes the other way through a whole percent. The
 * listener is told the progress on finger release and after every setProgress call, along with the
 * last type passed to setProgress.
 */
package com.zendeza.android.QuickAlarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.android.taskmanager.R;

@SuppressLint("DrawAllocation") public class CircularSeekBar extends View {
	private static final String TAG = CircularSeekBar.class.getSimpleName();

	private Paint circleColor = new Paint();
	private RectF rect = new RectF();

	private Context mContext;
	private Bitmap progressMark;
	private int bitmapAdjust;   // 滑块图片调整

	private OnSeekChangeListener mListener;
	/**
	 * Sweep in degrees clockwise from startAngle; touch input keeps it between 0 and ANGLE_RANGE.
	 */
	private int angle = 0;    // draw the progress, angle from rect
	/**
	 * Canvas degrees clockwise from three o'clock, so 133 lies lower left. moved subtracts 176
	 * minus this value, which is 43, to map a touch angle onto the sweep.
	 */
	private int startAngle = 133;   // good start point, not adjust now
	private float cx;
	private float cy;
	private float outerRadius;
	private float left;
	private float top;
	private float right;
	private float bottom;
	private float markPointX;
	private float markPointY;
	private float dx;
	private float dy;
	private int width;
	private int height;
	private static final float ANGLE_RANGE = 275;

	private int maxProgress = 15;   // current max of progress
	private int progress = 0;  // current progress
	private int progressPercent;
	private int type = 0;
	private float adjustmentFactor = 12;    //soft margin

	public CircularSeekBar(Context context) {
		super(context);
		mContext = context;
		initDrawable();
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initDrawable();
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initDrawable();
	}

	public void initDrawable() {
		progressMark = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.scrubber_control_pressed_holo);
		// Width of the thumb bitmap; half of it is subtracted from both coordinates so the bitmap
		// is centred on its point.
		bitmapAdjust = progressMark.getWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth(); // 获取view的宽度
		height = getMeasuredHeight(); // 获取view的高度
		int d = 0;
		if (width > height) d = height; // 获取控件边长，选择短边标准
		else d = width;
		cx = width / 2f ;
		cy = height / 2f ;
		// Example: a 270 by 400 view gives d = 270, centre (135, 200) and radius 135 - 32.667 =
		// 102.333.
		outerRadius = (float) (d / 2f - 32.667 * width / 270);// Adjust radius to the picture
		left = cx - outerRadius; // 左边x
		right = cx + outerRadius;// 右边x
		top = cy - outerRadius; // 上边y
		bottom = cy + outerRadius;// 下边y
		rect.set(left, top, right, bottom);
		Shader lg = new LinearGradient(0, 0, 150, 150, 0xffff0000, 0xff00ff00, Shader.TileMode.MIRROR);
		circleColor.setShader(lg);
		circleColor.setAntiAlias(true);
		circleColor.setStrokeWidth(8.5f * width / 270); // 设置圆环的宽度
		circleColor.setStyle(Paint.Style.STROKE); // 设置空心
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The thumb is placed from angle, not from the last touch. Measuring angle + 45 clockwise
		// from straight below puts angle 0 at canvas 135 degrees, next to the arc start.
		markPointX = (float)(cx - outerRadius * Math.sin((angle + 45) * Math.PI / 180));
		markPointY = (float)(cy + outerRadius * Math.cos((angle + 45) * Math.PI / 180));

		dx = getXFromAngle();
		dy = getYFromAngle();

		canvas.drawArc(rect, startAngle, angle, false, circleColor);
		canvas.drawBitmap(progressMark, dx, dy, null);
		super.onDraw(canvas);
	}
	
	public float getXFromAngle() {
		return markPointX - bitmapAdjust / 2;
	}

	public float getYFromAngle() {
		return markPointY - bitmapAdjust / 2;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
		// Example: maxProgress 15 and angle 137 give round(15 * 137 / 275) = round(7.47) = 7.
		progress = Math.round((getMaxProgress() * angle) / ANGLE_RANGE);
	}

	public void setSeekBarChangeListener(OnSeekChangeListener listener) {
		mListener = listener;
	}

	public OnSeekChangeListener getSeekBarChangeListener() {
		return mListener;
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress,int type) {
		this.type = type;
		this.progress = progress;
		// The percent is truncated: progress 1 of 15 gives 6 percent and angle round(16.5) = 17,
		// and setAngle then recomputes progress as round(0.93) = 1. A zero maxProgress throws
		// ArithmeticException here.
		int newPercent = (this.progress * 100) / maxProgress;
		int newAngle = Math.round((newPercent * ANGLE_RANGE) / 100);
		setAngle(newAngle);
		setProgressPercent(newPercent);
		invalidate();
		if (mListener != null) {
			mListener.onProgressChange(this, getProgress(),this.type);
		}
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	private void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	public void setProgressColor(int color) {
		circleColor.setColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchX = event.getX(); // 获取手指触摸x坐标
		float touchY = event.getY(); // 获取手指接触y坐标
		boolean upState = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved(touchX,touchY,upState);
			break;
		case MotionEvent.ACTION_MOVE:
			moved(touchX,touchY,upState);
			break;
		// Release does not move the thumb, because moved ignores up events; it only reports the
		// progress reached by the last down or move.
		case MotionEvent.ACTION_UP:
			upState = true;
			moved(touchX,touchY,upState);
			if (mListener != null)
				mListener.onProgressChange(this, getProgress(),type);
			break;
		default:
			break;
		}
		return true; // 返回true以接收后续触摸事件
	}
	
	private void moved(float touchX, float touchY, boolean up){
		float distance = (float) Math.sqrt(Math.pow(touchX - cx, 2)
				+ Math.pow(touchY - cy, 2));
		// Only touches in the band outerRadius ± adjustmentFactor count; in the example above that
		// is 90.3 to 114.3 pixels from the centre.
		if ((distance < outerRadius + adjustmentFactor)
				&& (distance > outerRadius - adjustmentFactor)&&!up) {
			// Angle from straight below, clockwise on screen: a touch directly left of centre
			// gives atan2(positive, 0) = 90 degrees, and one directly right gives -90.
			float floatTempAngle = (float) (Math.atan2(cx - touchX, touchY - cy));
			floatTempAngle = (float) (floatTempAngle / Math.PI * 180);
			// Normalises to 0..360 and subtracts 43, so left of centre becomes 47 and right of
			// centre (-90 → 270) becomes 227.
			float tempAngle = (floatTempAngle + 360.0f) % 360.0f - (176 - startAngle);
			// Touches in the gap at the bottom, under 43 or over 318 degrees from straight below,
			// leave the thumb where it is.
			if(tempAngle<0||tempAngle>ANGLE_RANGE){
				return;
			}
			markPointX = touchX;
			markPointY = touchY;
			setAngle(Math.round(tempAngle));
			invalidate();
		}
	}

	public float getAdjustmentFactor() {
		return adjustmentFactor;
	}

	public void setAdjustmentFactor(float adjustmentFactor) {
		this.adjustmentFactor = adjustmentFactor;
	}

	public interface OnSeekChangeListener {
		public void onProgressChange(CircularSeekBar view, int newProgress,int type);
	}
}
