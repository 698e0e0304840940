/*
 * Draws a gradient arc that covers up to 271 degrees from a start of 133 degrees, with a thumb
 * bitmap at the arc's end, and maps the arc's angle to a progress value between 0 and maxProgress.
 * setProgress sets a target angle and posts sweepRunnable, which grows the angle by 5 degrees
 * every 30 ms. Dragging sets the angle straight away, then schedules riseRunnable or fallRunnable
 * to go back toward the target. Those two runnables pass a point 5 degrees beyond the target and
 * hand off to mVibrateRunnable, which settles 1 degree at a time. All runnables share angle and
 * finalAngle and run on the Handler created in initDrawable.
 */
package com.zendeza.android.view;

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
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.android.taskmanager.R;

@SuppressLint("DrawAllocation")
public class CircularSeekBar extends View {
	private static final String TAG = CircularSeekBar.class.getSimpleName();

	/**
	 * 实例化画笔
	 */
	private Paint circleColor = new Paint();

	/**
	 * 控件宽高
	 */
	private int width, height;
	
	/**
	 * 滚动的角度
	 */
	private int angle = 0, finalAngle = 0;
	/**
	 * 开始的位置
	 */
	private int startAngle = 133;
	/**
	 * 可拖动的角度范围
	 */
	private static final float ANGLE_RANGE = 271.0f;
	/**
	 * 最大改变值
	 */
	private int maxProgress = 15;
	/**
	 * Recomputed from angle by setAngle on every animation frame, so during a sweep it tracks the
	 * drawn arc rather than the requested value.
	 */
	private int progress = 0;
	private int progressPercent;
	/**
	 * Returned to the listener as its tag argument; a value of 0 makes setProgress restart the
	 * sweep from zero.
	 */
	private int type = 0;

	/**
	 * 获取图片的直径/宽度
	 */
	private int bitmapAdjust;
	/**
	 * 圆的外接正方形
	 */
	private float outerRadius, cx, cy, left, right, top, bottom;
	/**
	 * Bounding square for drawArc, filled in onMeasure; it stays empty until the view has been
	 * measured.
	 */
	private RectF rect = new RectF();
	/**
	 * 拖动点坐标
	 */
	private float markPointX, markPointY, dx, dy;

	private OnSeekChangeListener mListener;

	// 异步消息处理器
	private Handler handler;

	private Context mContext;

	/**
	 * 拖动图片
	 */
	private Bitmap progressMark;

	public CircularSeekBar(Context context) {
		super(context);
		this.mContext = context;
		initDrawable();
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initDrawable();
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initDrawable();
	}

	/**
	 * 实例化绘图方法 获取图片直径
	 */
	public void initDrawable() {
		// A no-argument Handler binds to the looper of the thread that builds the view, so every
		// runnable below runs on that thread.
		handler = new Handler();
		progressMark = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.scrubber_control_pressed_holo);
		// The thumb's width is used for both axes when centring it on the arc, which treats the
		// bitmap as square.
		bitmapAdjust = progressMark.getWidth();
	}
	
	/**
	 * 获取外圆直径
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		int shortSide = width > height ? height : width;
		
		// 设置定界框，确定绘图框位置与大小
		cx = width / (float) 2.0;
		cy = height / (float) 2.0;
		// 外圆半径
		outerRadius = shortSide / (float) 2.0 - (float)(32.667 * width /270.0) ;
		left = cx - outerRadius;
		right = cx + outerRadius;
		top = cy - outerRadius;
		bottom = cy + outerRadius;
		rect.set(left, top, right, bottom);

		// 红到绿的线性渐变
		LinearGradient lg = new LinearGradient(0, 0, 150, 150,  
		        Color.RED, Color.GREEN, Shader.TileMode.MIRROR);  
		circleColor.setShader(lg);  
		circleColor.setAntiAlias(true); // 消除锯齿  
		// The stroke width also scales with width, for example 8.5 pixels at a width of 270.
		circleColor.setStrokeWidth((float)(8.5 * width / 270.0)); // 线宽
		circleColor.setStyle(Paint.Style.STROKE);
		
		// 刷新
		invalidate();
	}

	/**
	 * 绘图方法
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The 45-degree offset puts angle 0 at the lower left, which matches canvas angle 135 and
		// lies next to startAngle 133. Angle 271 reaches about canvas angle 44, at the lower
		// right.
		markPointX = (float) (cx - outerRadius * Math.sin(((angle + 45) * Math.PI / 180)));
		markPointY = (float) (cy + outerRadius * Math.cos(((angle + 45) * Math.PI / 180)));
		dx = getXFromAngle();
		dy = getYFromAngle();
		// The arc sweeps clockwise from startAngle by the current angle, so it ends where the
		// thumb is drawn.
		canvas.drawArc(rect, startAngle, angle, false, circleColor);
		canvas.drawBitmap(progressMark, dx, dy, null);
		super.onDraw(canvas);
	}

	/**
	 * 设置拖动图片x轴坐标
	 * 
	 * @return Dx
	 */
	public float getXFromAngle() {
		// Subtracting half the bitmap width centres the thumb on the arc point; the integer
		// division drops half a pixel for odd widths.
		return markPointX - (bitmapAdjust / 2);
	}

	/**
	 * 设置拖动图片y轴坐标
	 * 
	 * @return Dy
	 */
	public float getYFromAngle() {
		return markPointY - (bitmapAdjust / 2);
	}

	/**
	 * 获取滚动角度
	 * 
	 * @return the angle
	 */
	public int getAngle() {
		return angle;
	}

	/**
	 * 设置滚动角度
	 * 
	 * @param angle
	 *            the angle to set
	 */
	public void setAngle(int angle) {
		this.angle = angle;
		// Worked example with maxProgress 15 and angle 135: 2025 / 271.0 = 7.47, which rounds to a
		// progress of 7.
		this.progress = Math.round(getMaxProgress() * this.angle / ANGLE_RANGE);
	}

	/**
	 * Notification that the progress level has changed.
	 * 
	 * @param sbar
	 *            The CircularSeekBar whose progress has changed
	 * @param progress
	 *            The current progress level
	 * @param tag
	 *            The current type
	 */
	public interface OnSeekChangeListener {
		void onProgressChange(CircularSeekBar sbar, int progress, int tag);
	}

	/**
	 * 设置滚动监听器
	 * 
	 * @param mListener
	 *            The mListener to set
	 */
	public void setSeekBarChangeListener(OnSeekChangeListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * 获取滚动监听器
	 * 
	 * @return The mListener
	 */
	public OnSeekChangeListener getSeekBarChangeListener() {
		return mListener;
	}

	/**
	 * 获取最大值
	 * 
	 * @return The max progress value
	 */
	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * 设置最大值
	 * 
	 * @param maxProgress
	 *            the maxProgress to set
	 */
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	/**
	 * 获取内部当前值
	 * 
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * 刷新滚动条值
	 * 
	 * @param progress
	 *            the progress to set
	 * @param type
	 */
	public void setProgress(int progress, int type) {
		// Repeating the same progress and type does nothing, so no extra animation is posted.
		if (this.type != type || this.progress != progress) {
			this.type = type;
			this.progress = (progress > maxProgress) ? maxProgress : progress;
			// Worked example with progress 6 and maximum 15: the percent is 40 (integer division),
			// and the target is 40 × 271 / 100 = 108.4, which rounds to 108.
			int percentProgress = this.progress * 100 / maxProgress;
			int targetAngle = Math.round(percentProgress * ANGLE_RANGE / 100);
			// Type 0, or a target below the current angle, replays the sweep from 0, since the
			// runnable only moves up. Other types animate from the current angle.
			if (type == 0 || angle > targetAngle)
				angle = 0;
			finalAngle = targetAngle;
			setProgressPercent(percentProgress);
			// Posting the runnable, instead of running it directly, lets the first frame happen on
			// the handler's thread after this call returns.
			handler.post(sweepRunnable);
		}
	}

	/**
	 * 获取进度百分比
	 * 
	 * @return the progressPercent
	 */
	public int getProgressPercent() {
		return progressPercent;
	}

	/**
	 * 设置百分比
	 * 
	 * @param progressPercent
	 *            the progressPercent to set
	 */
	private void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	/**
	 * 设置进度颜色
	 * 
	 * @param color
	 *            the color value
	 */
	public void setProgressColor(int color) {
		circleColor.setColor(color);
	}

	Runnable sweepRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing pending copies first keeps only one sweep chain alive when setProgress is
			// called again mid-animation.
			handler.removeCallbacks(sweepRunnable);
			setAngle(angle);
			invalidate();
			// The check runs before the 5-degree step, so the last frame can pass the target. For
			// example, going from 100 toward 108 draws 100, 105, then 110. Reaching 271 clamps the
			// angle there and stops the chain.
			if (angle < finalAngle) {
				angle = angle + 5;
				if (angle >= ANGLE_RANGE) {
					setAngle(Math.round(ANGLE_RANGE));
					invalidate();
				} else
					handler.postDelayed(sweepRunnable, 30);
			}
		}
	};

	Runnable riseRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(riseRunnable);
			setAngle(angle);
			invalidate();
			// The rise keeps going until the angle is at least 5 degrees above the target, then
			// hands control to the settling runnable.
			if (angle < finalAngle + 5) {
				angle = angle + 5;
				if (angle >= ANGLE_RANGE) {
					setAngle(Math.round(ANGLE_RANGE));
					invalidate();
				} else
					handler.postDelayed(riseRunnable, 30);
			} else
				handler.postDelayed(mVibrateRunnable, 30);
		}
	};

	Runnable fallRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(fallRunnable);
			setAngle(angle);
			invalidate();
			// The mirror of the rise: it steps down until the angle is at least 5 degrees below
			// the target, then hands off to settle.
			if (angle > finalAngle - 5) {
				angle = angle - 5;
				handler.postDelayed(fallRunnable, 30);
			} else
				handler.postDelayed(mVibrateRunnable, 30);
		}
	};

	Runnable mVibrateRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(mVibrateRunnable);
			if (angle != finalAngle) {
				// Settling moves 1 degree every 20 ms, and only within 10 degrees of the target.
				// Further away it redraws once and stops.
				if (angle > finalAngle - 10 && angle < finalAngle + 10) {
					if (finalAngle > angle)
						angle = angle + 1;
					else
						angle = angle - 1;
					handler.postDelayed(mVibrateRunnable, 20);
				}
				invalidate();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// get position from event
		float x = event.getX();
		float y = event.getY();

		// take action per event
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved(x, y, false);
			break;
		case MotionEvent.ACTION_MOVE:
			moved(x, y, false);
			break;
		case MotionEvent.ACTION_UP:
			moved(x, y, true);
			break;
		default:
			break;
		}

		// Returning true for every event consumes the touch stream, so later MOVE and UP events
		// keep reaching this view.
		return true;
	}

	private void moved(float x, float y, boolean isReset) {
		// The UP event reaches this method with isReset true and changes nothing; only DOWN and
		// MOVE events update the angle.
		if (!isReset) {
			// set the value for angle from x,y
			int newAngle = (int) (90.0f * (x + outerRadius - this.cx) / outerRadius);
			if (0 <= newAngle && newAngle <= 180) {
				// Upper half: the centre column (90) becomes angle 138.
				if (y < cy) {
					setAngle(newAngle + 48);
				} else if (newAngle < 48) {
					setAngle(48 - newAngle);
				} else if (newAngle > 137) {
					setAngle(408 - newAngle);
				} else if (48 <= newAngle && newAngle <= 90) {
					setAngle(0);
					if (mListener != null)
						mListener.onProgressChange(this, this.getProgress(),type);
				} else {
					setAngle(Math.round(ANGLE_RANGE));
					if (mListener != null)
						mListener.onProgressChange(this, this.getProgress(),type);
				}
				invalidate();
				// After 500 ms the angle springs back toward finalAngle, the target last set by
				// setProgress, so a drag does not keep its position.
				handler.postDelayed((angle < finalAngle) ? riseRunnable : fallRunnable, 500);
			}
		}
	}
}
