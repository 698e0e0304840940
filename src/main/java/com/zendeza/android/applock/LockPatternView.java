/*
 * Draws a 3x3 grid of dots and records which dots one drag touches. Touch handling appends each
 * newly hit dot's index (row*3+col) to a shared StringBuilder and skips repeats. onDraw reads the
 * same buffer to draw the joining lines, a line to the finger's last position and the highlighted
 * dots. On release the string goes to the listener, which may call clearPattern to empty the
 * buffer.
 */
package com.zendeza.android.applock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3x3 grid of dots. A drag joins the dots it passes (each once); on lifting the finger the
 * listener gets the pattern as the dot numbers 0-8 in drawing order, e.g. "0124".
 */
public class LockPatternView extends View {
	public interface OnPatternListener {
		void onPatternDetected(String pattern);
	}

	private final StringBuilder pattern = new StringBuilder();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener;
	private float lastX, lastY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(0xFF1E88E5);
		linePaint.setStrokeWidth(8);
	}

	public void setOnPatternListener(OnPatternListener l) {
		listener = l;
	}

	public void clearPattern() {
		pattern.setLength(0);
		invalidate();
	}

	private float cellW() {
		// Cells are a third of the view each way, so dot positions and hit areas scale with the
		// view's size.
		return getWidth() / 3f;
	}

	private float cellH() {
		return getHeight() / 3f;
	}

	/** The dot under (x, y), or -1 when the point is not within a dot's radius. */
	private int dotAt(float x, float y) {
		int col = (int) (x / cellW()), row = (int) (y / cellH());
		if (col < 0 || col > 2 || row < 0 || row > 2)
			return -1;
		float dx = x - (col + 0.5f) * cellW(), dy = y - (row + 0.5f) * cellH();
		// A hit needs the point within a third of the smaller cell side from the dot's centre. For
		// example, in a 900x900 view r is 100, and a touch at (190,160) lies (40,10) from dot 0's
		// centre at (150,150); 1700 <= 10000, so it hits dot 0.
		float r = Math.min(cellW(), cellH()) / 3f;
		return dx * dx + dy * dy <= r * r ? row * 3 + col : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new press drops the previous pattern, then falls through to the move case so the
			// dot under the first touch is caught too.
			pattern.setLength(0);
			// fall through
		case MotionEvent.ACTION_MOVE:
			int dot = dotAt(event.getX(), event.getY());
			// Each dot joins only once. Since every index is a single digit, indexOf on its text
			// finds a repeat.
			if (dot >= 0 && pattern.indexOf(String.valueOf(dot)) < 0)
				pattern.append(dot);
			lastX = event.getX();
			lastY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// A release that touched no dot reports nothing.
			if (listener != null && pattern.length() > 0)
				listener.onPatternDetected(pattern.toString());
			return true;
		}
		return super.onTouchEvent(event);
	}

	private float cx(int dot) {
		return (dot % 3 + 0.5f) * cellW();
	}

	private float cy(int dot) {
		return (dot / 3 + 0.5f) * cellH();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Dots are drawn at half the hit radius used in dotAt.
		float r = Math.min(cellW(), cellH()) / 6f;
		for (int i = 1; i < pattern.length(); i++) {
			// Digits are turned back into dot indexes by subtracting '0'.
			int a = pattern.charAt(i - 1) - '0', b = pattern.charAt(i) - '0';
			canvas.drawLine(cx(a), cy(a), cx(b), cy(b), linePaint);
		}
		if (pattern.length() > 0) {
			int last = pattern.charAt(pattern.length() - 1) - '0';
			// The last joined dot is linked to the finger's last reported position. After release
			// this line stays until clearPattern.
			canvas.drawLine(cx(last), cy(last), lastX, lastY, linePaint);
		}
		for (int dot = 0; dot < 9; dot++) {
			dotPaint.setColor(pattern.indexOf(String.valueOf(dot)) >= 0 ? 0xFF1E88E5 : Color.GRAY);
			canvas.drawCircle(cx(dot), cy(dot), r, dotPaint);
		}
	}
}
