package com.zendeza.android.volumnadjust;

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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.android.taskmanager.R;

/**
 * Draws a 275-degree arc starting at canvas angle 133 (clockwise from three o'clock), leaving a
 * gap at the bottom. angle is the sweep from the start, and progress is that sweep's share of
 * maxProgress.
 */
@SuppressLint("DrawAllocation")
public class CircularSeekBar extends View {

	private static final String TAG = CircularSeekBar.class.getSimpleName();

	private Paint circleColor = new Paint();

	private float outerRadius, cx, cy;
	private int progressPercent, width, height, bitmapAdjust;
	private float markPointX, markPointY, dx, dy, left, top, bottom, right;
	private int angle = 0, startAngle = 133, maxProgress = 15, progress = 0,
			type = 0;
	private float adjustmentFactor = 12;
	private static final float ANGLE_RANGE=275;

	private Bitmap progressMark;
	private RectF rect = new RectF();
	private Context mContext;

	private OnSeekChangeListener mListener;

	/**
	 * Constructor method to draw onto a view (imageview, button, etc) for
	 * circular seek bars.
	 * 
	 * @param context
	 */
	public CircularSeekBar(Context context) {
		super(context);
		mContext = context;
		initDrawable();
	}

	/**
	 * Constructor method to draw onto a view (imageview, button, etc) for
	 * circular seek bars.
	 * 
	 * @param context
	 * @param attrs
	 */
	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initDrawable();
	}

	/**
	 * Constructor method to draw onto a view (imageview, button, etc) for
	 * circular seek bars.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initDrawable();
	}

	/**
	 * bitmapAdjust holds the mark bitmap's width in pixels and is used to center it.
	 */
	public void initDrawable() {
		// Initial progress Mark circle
		progressMark = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.scrubber_control_pressed_holo);
		// GET the bitmap image size
		bitmapAdjust = progressMark.getWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		/*
		 * Get default width and height.
		 */
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		// The radius is half the smaller side minus 32.667/270 of the width. At 270x270 px that is
		// 135 - 32.667 = 102.333, and the stroke set below is 8.5 px.
		int smallDimension = width > height ? height : width;

		/*
		 * Find the center of the view.
		 */
		cx = (float) (width / 2.0);
		cy = (float) (height / 2.0);

		/*
		 * Find the radius so that we know when the user is touching the
		 * circular seek bar.
		 */
		outerRadius = (float) ((smallDimension / 2.0) - (32.667 * width) / 270);

		// Used to draw arc
		left = cx - outerRadius;
		right = cx + outerRadius;
		top = cy - outerRadius;
		bottom = cy + outerRadius;
		rect.set(left, top, right, bottom);

		// The gradient spans fixed pixels 0,0 to 150,150 and mirrors beyond that, whatever the
		// view size.
		LinearGradient lg = new LinearGradient(0, 0, 150, 150, Color.RED,
				Color.GREEN, Shader.TileMode.MIRROR);
		circleColor.setShader(lg);
		circleColor.setAntiAlias(true);
		// Size of the arc
		circleColor.setStrokeWidth((float) ((8.5 * width) / 270));
		circleColor.setStyle(Paint.Style.STROKE);

		this.invalidate();
	}

	/**
	 * The mark is placed from angle, never from the touch point. Angle 0 becomes 45 degrees: cx -
	 * 0.707r, cy + 0.707r, the lower left near startAngle. Angle 275 lands lower right, near the
	 * arc end at 48.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		/*
		 * Get the right x/y coordinates since angle is calculated from the
		 * middle of the circle, and not the top left of the view.
		 */
		markPointX = (float) (cx - outerRadius
				* Math.sin((angle + 45) * Math.PI / 180));
		markPointY = (float) (cy + outerRadius
				* Math.cos((angle + 45) * Math.PI / 180));

		// Used to calculate the top left x/y coords for drawing mark circle
		dx = getXFromAngle();
		dy = getYFromAngle();

		// Draw progress Arc
		canvas.drawArc(rect, startAngle, angle, false, circleColor);
		// Draw Progress Mark Bitmap.
		canvas.drawBitmap(progressMark, dx, dy, null);

		super.onDraw(canvas);
	}

	/**
	 * Used to calculate the top left x coord of the progress Mark Bitmap.
	 * 
	 * @return x coordinate
	 */
	public float getXFromAngle() {
		// Uses the width for both axes, so centering holds only for a square bitmap. The halving
		// is integer.
		return markPointX - bitmapAdjust / 2;
	}

	/**
	 * Used to calculate the top left y coord of the progress Mark Bitmap.
	 * 
	 * @return y coordinate
	 */
	public float getYFromAngle() {
		return markPointY - bitmapAdjust / 2;
	}

	/**
	 * Returns the angle for which the progress Mark is drawn.
	 * 
	 * @return angle
	 */
	public int getAngle() {
		return angle;
	}

	/**
	 * Set the angle for which the progress Mark is drawn.
	 * 
	 * @param angle
	 */
	public void setAngle(int angle) {
		this.angle = angle;
		// Derives progress from angle. With maxProgress 15, angle 183 gives 15*183/275 = 9.98,
		// rounded to 10.
		progress = Math.round(getMaxProgress() * angle / ANGLE_RANGE);
	}

	public interface OnSeekChangeListener {
		void onProgressChange(CircularSeekBar view, int newProgress, int type);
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

	public void setProgress(int progress, int type) {
		// Does nothing when type and progress both match the current ones. Otherwise it fires the
		// listener, so calls from code also reach onProgressChange.
		if (!(this.type == type && this.progress == progress)) {
			this.type = type;
			this.progress = progress;

			// maxProgress must be nonzero, or this division throws.
			int newPercent = this.progress * 100 / maxProgress;
			// The angle comes from a whole percent, and setAngle recomputes progress from it. For
			// 7 of 15 that is 46%, angle 127, then progress 7 again.
			int newAngle = Math.round(newPercent * ANGLE_RANGE / 100);

			setAngle(newAngle);
			setProgressPercent(newPercent);

			invalidate();
			if (mListener != null) {
				mListener.onProgressChange(this, getProgress(), this.type);
			}
		}
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	private void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	/**
	 * Set the color for which the outer portion (progress) of the circular seek
	 * bar is to be shown in.
	 * 
	 * @param color
	 */
	public void setProgressColor(int color) {
		circleColor.setColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch coordinates
		float x = event.getX();
		float y = event.getY();

		boolean up = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved(x, y, up); // moved here, so even clicking will move the
								// progress mark
			break;
		// moved ignores the point when up is true, so release only reports the progress reached
		// while pressing and dragging.
		case MotionEvent.ACTION_UP:
			up = true; // Trigger that mark was released
			moved(x, y, up);
			if (mListener != null) {
				mListener.onProgressChange(this, getProgress(), type);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moved(x, y, up);
			break;
		}
		return true; // If this is false, then ACTION_MOVE, etc will not be
						// called.
	}

	/**
	 * Calculate if the actual touch event should actually move the circular
	 * seek bar's progress mark.
	 * 
	 * @param x
	 *            touch x
	 * @param y
	 *            touch y
	 * @param up
	 *            true if user released from the screen, meaning the progress
	 *            mark should not move.
	 */
	private void moved(float x, float y, boolean up) {
		/*
		 * A little math: the distance between two points formula.
		 * distance=sqrt((x2-x1)^2 + (y2-y1)^2)
		 */
		float distance = (float) Math.sqrt(Math.pow((x - cx), 2)
				+ Math.pow((y - cy), 2));

		/*
		 * If the user's finger is close to the circular seek bar and the
		 * release event did not occur, move the progress mark.
		 */
		if (distance < outerRadius + adjustmentFactor
				&& distance > outerRadius - adjustmentFactor && !up) {
			// Compute the angle: get the degrees, flip the x,y around, make 0
			// start where the
			// mark starts, etc.
			float degrees = (((float) ((Math.toDegrees(Math.atan2(cx - x, y - cy))) + 360)) % 360)
					- (176 - startAngle);

			// Check for out of bounds degrees.
			if (!(degrees < 0 || degrees > ANGLE_RANGE)) {
				// Force the bitmap point to be on the circular seek bar
				markPointX = x;
				// onDraw recomputes markPointX/Y from angle, so the touch point stored here is
				// replaced by a point on the arc.
				markPointY = y;
				// atan2(cx-x, y-cy) is 0 straight below the center and grows clockwise on screen
				// (left 90, top 180). Subtracting 43 puts 0 at the arc start, and readings outside
				// 0..275 in the bottom gap are dropped. A touch at the top gives 137, which is
				// progress 7 of 15.
				setAngle(Math.round(degrees));
				invalidate();
			}
		}
	}

	/**
	 * Half-width in pixels of the band around outerRadius that accepts touches; the default is 12.
	 */
	public float getAdjustmentFactor() {
		return adjustmentFactor;
	}

	public void setAdjustmentFactor(float adjustmentFactor) {
		this.adjustmentFactor = adjustmentFactor;
	}
}
