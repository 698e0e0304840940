/*
 * Draws a gradient arc that starts at a fixed angle and has a bitmap marker at its tip, and
 * animates the arc when setProgress is called. onMeasure derives the centre, radius, bounding rect
 * and paint from the measured size. setProgress turns progress into a target angle and posts
 * mRunnable, which raises angle step by step and invalidates the view. onDraw reads angle to place
 * both the arc and the marker, so all three methods share the angle fields and onMeasure must run
 * before drawing gives a sensible result.
 */
package com.zendeza.android.onekeyclean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.zendeza.android.taskmanager.R;

@SuppressLint("DrawAllocation")
public class CircularSeekBar extends View {

	private static final String TAG = CircularSeekBar.class.getSimpleName();
	private Context mContext;
	private float cx, cy;
	private float outerRadius;
	private float left, right, top, bottom;
	private Paint circleColor = new Paint();
	private int width, height;
	private float markPointX, markPointY;
	private Bitmap progressMark;
	private int progressPercent;
	private int bitmapAdjust;
	private int angle = 0;
	private int finalAngle = 0;
	/**
	 * Canvas angles run clockwise from 3 o'clock. The arc begins at 133 degrees and sweeps up to
	 * ANGLE_RANGE, so a full arc ends at 408, which is 48 degrees.
	 */
	private int startAngle = 133;
	private int maxProgress = 15;
	private int progress = 0;
	private int type = 0;
	private RectF rect = new RectF();
	private static final float ANGLE_RANGE = 275;
	private OnSeekChangeListener mListener;
	private Handler handler;
	private float dx, dy;
	/**
	 * Each run steps angle by 5 degrees, every 25 ms, until angle exceeds finalAngle. setAngle
	 * also rewrites progress from every intermediate angle.
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			setAngle(angle);
			invalidate();
			if (angle <= finalAngle) {
				angle += 5;
				handler.postDelayed(mRunnable, 25);
			}
		}
	};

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
		handler = new Handler();
		progressMark = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.scrubber_control_pressed_holo);
		// The marker's width is used as the offset on both axes to centre the bitmap on the mark
		// point.
		bitmapAdjust = progressMark.getWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 获取控件宽度
		width = getMeasuredWidth();

		// 获取控件高度
		height = getMeasuredHeight();

		// The smaller side of the view sets the radius, so the circle fits a view that is not
		// square.
		int radius = width;
		if (width > height) {
			radius = height;
		}
		// 获取中点位置信息
		cx = (float) ((float) (width) / 2.0);
		cy = (float) ((float) (height) / 2.0);

		// 获取外圆半径
		outerRadius = (float) (radius / 2.0f - 32.667 * width / 270);
		left = cx - outerRadius;
		right = cx + outerRadius;
		top = cy - outerRadius;
		bottom = cy + outerRadius;
		rect.set(left, top, right, bottom);

		// 画笔设置
		LinearGradient lg = new LinearGradient(0, 0, 150, 150, Color.RED,
				Color.GREEN, Shader.TileMode.MIRROR);
		circleColor.setShader(lg);
		circleColor.setAntiAlias(true);
		circleColor.setStrokeWidth((float) (8.5 * width / 270));
		circleColor.setStyle(Paint.Style.STROKE);

		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 获取初始化的标记点坐标
		markPointX = (float) (cx - outerRadius
				* Math.sin((angle + 45) * Math.PI / 180));
		markPointY = (float) (cy + outerRadius
				* Math.cos((angle + 45) * Math.PI / 180));

		// 选择标记点坐标
		dx = getXFromAngle();
		dy = getYFromAngle();

		// 绘制渐变色圆弧
		canvas.drawArc(rect, startAngle, angle, false, circleColor);

		// 绘制标记点坐标
		canvas.drawBitmap(progressMark, dx, dy, null);

		super.onDraw(canvas);
	}

	public float getXFromAngle() {
		// Subtracting half the width (integer division) shifts the bitmap's top-left so that its
		// centre lands on the mark point.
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
		// Converts the angle back to progress. With maxProgress 15 and angle 110, round(15 × 110 /
		// 275) = 6.
		this.progress = Math.round((this.getMaxProgress() * angle / ANGLE_RANGE));
	}

	public void setSeekBarChangeListener(OnSeekChangeListener listener) {
		this.mListener = listener;
	}
	
	public OnSeekChangeListener getSeekBarChangeListener() {
		return this.mListener;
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

	public void setProgress(int progress, int type) {
		// A call is ignored when both progress and type match the current values, so the animation
		// and the listener only fire on a change.
		if (this.type != type || this.progress != progress) {
			this.type = type;
			progress = progress > maxProgress ? maxProgress : progress;
			this.progress = progress;
			// maxProgress must be nonzero. Progress 6 of 15 gives percent 40 and finalAngle
			// round(40 × 275 / 100) = 110. Integer percent drops the fraction first, so 7 of 15
			// gives 46.
			int percent = this.progress * 100 / maxProgress;
			int finalAngle = Math.round((percent * ANGLE_RANGE / 100));
			// Type 0, or a target below the current angle, restarts the sweep from zero, since
			// the runnable only moves up; any other type animates on from the current angle.
			if(type == 0 || this.angle > finalAngle) {
				this.angle = 0;
			}
			this.finalAngle = finalAngle;
			setProgressPercent(percent);
			// A sweep still running is replaced, so only one chain moves the angle.
			handler.removeCallbacks(mRunnable);
			handler.post(mRunnable);
			// The listener receives the clamped progress, because the posted runnable has not run
			// yet.
			if(mListener != null) {
				mListener.onProgressChange(this, this.getProgress(),
						this.type);
			}
		}
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	private void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	public interface OnSeekChangeListener {
		void onProgressChange(CircularSeekBar CircularSeekBar, int progress,
				int type);
	}

	public void setProgressColor(int color) {
		circleColor.setColor(color);
	}

}
