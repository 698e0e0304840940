/*
 * Draws one or two line series over labelled axes from values fixed at construction; margins set
 * later only shift the plot and redraw it. onDraw works out the plot rectangle from text widths,
 * then draws the axes and y grid, thinned x labels, the optional mark line, the series as lines
 * with dots, and a legend below. All drawing shares one Paint, so each step sets the style, colour
 * and alignment it needs.
 */
package com.zendeza.android.trafficwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Line chart shared by the traffic graph, the phone-use and the battery-usage screens. The keys of
 * the first map are the x labels in order; the second series may be null. The y axis runs from 0
 * to yMax with a grid line every yStep. The optional markIndex draws a vertical line at that
 * column (battery usage: the column of 0:00).
 */
public class MyGraphicView extends View {
	private final List<String> keys = new ArrayList<String>();
	private final List<Double> values1 = new ArrayList<Double>();
	/**
	 * Aligned to keys. It is null when no second series was given, which also hides that series'
	 * legend entry.
	 */
	private final List<Double> values2;
	private final double yMax;
	private final double yStep;
	private final String xName;
	private final String yName;
	private final boolean showGrid;
	private final String label1;
	private final String label2;
	private final int markIndex;
	private int marginb = 0;
	private int margint = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public MyGraphicView(Context context, LinkedHashMap<String, Double> map1, LinkedHashMap<String, Double> map2,
			double yMax, double yStep, String xName, String yName, boolean showGrid, String label1, String label2) {
		this(context, map1, map2, yMax, yStep, xName, yName, showGrid, label1, label2, -1);
	}

	public MyGraphicView(Context context, LinkedHashMap<String, Double> map1, LinkedHashMap<String, Double> map2,
			double yMax, double yStep, String xName, String yName, boolean showGrid, String label1, String label2,
			int markIndex) {
		super(context);
		for (Map.Entry<String, Double> e : map1.entrySet()) {
			keys.add(e.getKey());
			values1.add(e.getValue());
		}
		if (map2 != null) {
			values2 = new ArrayList<Double>();
			for (String k : keys) {
				Double v = map2.get(k);
				// Keys absent from map2 plot as 0, and keys found only in map2 are dropped.
				values2.add(v == null ? 0.0 : v);
			}
		} else {
			values2 = null;
		}
		this.yMax = yMax > 0 ? yMax : 1;
		// Non-positive inputs are replaced so the y loop in onDraw always advances and yToPx never
		// divides by zero. A yStep of 0 gives just the labels 0 and yMax.
		this.yStep = yStep > 0 ? yStep : this.yMax;
		this.xName = xName;
		this.yName = yName;
		this.showGrid = showGrid;
		this.label1 = label1;
		this.label2 = label2;
		this.markIndex = markIndex;
		density = context.getResources().getDisplayMetrics().density;
	}

	/** Space below the plot, in px (x labels and the legend go there). */
	public void setMarginb(int marginb) {
		this.marginb = marginb;
		invalidate();
	}

	/** Space above the plot, in px. */
	public void setMargint(int margint) {
		this.margint = margint;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Added with no LayoutParams: take the parent's width and whatever height it allows.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// An UNSPECIFIED height, as inside a ScrollView, gets 220 dp plus both margins. Otherwise
		// the view takes the full height offered.
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (220 * density) + marginb + margint : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float text = 11 * density;
		paint.setTextSize(text);
		float widest = 0;
		for (String k : keys) widest = Math.max(widest, paint.measureText(k));
		// Room for the y labels and for half of the first and last x label.
		float left = Math.max(paint.measureText(format(yMax)) + 8 * density, widest / 2 + 2 * density);
		float right = getWidth() - Math.max(12 * density, widest / 2 + 2 * density);
		float top = margint;
		float bottom = getHeight() - marginb;
		// A view too small for the plot draws nothing rather than inverted axes.
		if (right <= left || bottom <= top) return;
		int n = keys.size();
		// With one key dx is 0, so every point and label sits on the y axis.
		float dx = n > 1 ? (right - left) / (n - 1) : 0;

		// Axes, y labels and grid.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(Color.DKGRAY);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setStyle(Paint.Style.FILL);
		// The 1e-9 slack keeps the top label when repeated addition falls just short, as ten steps
		// of 0.1 summing to 0.9999999999999999 against a yMax of 1.
		for (double y = 0; y <= yMax + 1e-9; y += yStep) {
			float py = yToPx(y, top, bottom);
			paint.setColor(Color.DKGRAY);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(format(y), left - 4 * density, py + text / 3, paint);
			if (showGrid && y > 0) {
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(left, py, right, py, paint);
			}
		}
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(yName, left + 4 * density, top - 4 * density + text, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(xName, right, bottom - 4 * density, paint);

		// X labels, skipping some when they would overlap.
		paint.setTextAlign(Paint.Align.CENTER);
		// Shows every k-th label, where k is the number of columns one label needs: widest 40 px,
		// density 1 and dx 20 give ceil(44 / 20) = 3, so labels 0, 3, 6 and the last are drawn.
		int every = dx > 0 ? Math.max(1, (int) Math.ceil((widest + 4 * density) / dx)) : 1;
		for (int i = 0; i < n; i++) {
			if (i % every == 0 || i == n - 1)
				canvas.drawText(keys.get(i), left + i * dx, bottom + text + 4 * density, paint);
		}

		if (markIndex >= 0 && markIndex < n) {
			paint.setColor(Color.rgb(0xE0, 0x80, 0x00));
			canvas.drawLine(left + markIndex * dx, top, left + markIndex * dx, bottom, paint);
		}

		int color1 = Color.rgb(0x1E, 0x88, 0xE5);
		int color2 = Color.rgb(0x43, 0xA0, 0x47);
		drawSeries(canvas, values1, color1, left, dx, top, bottom);
		if (values2 != null) drawSeries(canvas, values2, color2, left, dx, top, bottom);

		// Legend: a colour swatch then the label.
		float ly = bottom + 2 * text + 16 * density;
		// The legend row sits below the x labels inside marginb, so with a small marginb it falls
		// past the view's bottom edge.
		float lx = left;
		lx = drawLegend(canvas, label1, color1, lx, ly, text);
		if (values2 != null) drawLegend(canvas, label2, color2, lx + 16 * density, ly, text);
	}

	private void drawSeries(Canvas canvas, List<Double> values, int color, float left, float dx, float top, float bottom) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		Path path = new Path();
		for (int i = 0; i < values.size(); i++) {
			float x = left + i * dx;
			float y = yToPx(values.get(i), top, bottom);
			if (i == 0) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < values.size(); i++) {
			canvas.drawCircle(left + i * dx, yToPx(values.get(i), top, bottom), 3 * density, paint);
		}
		// Puts the stroke back to one density unit, the width the other lines in onDraw use.
		paint.setStrokeWidth(density);
	}

	private float drawLegend(Canvas canvas, String label, int color, float x, float y, float text) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRect(x, y - text, x + text, y, paint);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(label, x + text + 4 * density, y, paint);
		// Returns the x just past the label so the next entry can be placed after it.
		return x + text + 4 * density + paint.measureText(label);
	}

	private float yToPx(double v, float top, float bottom) {
		// Values are clamped to 0..yMax. With top 0, bottom 200 and yMax 100, a value of 25 maps
		// to 150, and 150 is drawn at 0, the top edge.
		double c = Math.max(0, Math.min(v, yMax));
		return (float) (bottom - (bottom - top) * c / yMax);
	}

	private static String format(double v) {
		// Whole numbers print without a decimal point, so 5.0 shows as "5". Others keep one
		// decimal, so 2.25 shows as "2.3".
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
	}
}
