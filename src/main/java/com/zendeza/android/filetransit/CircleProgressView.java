/*
 * Draws a circular progress indicator: a thin outline circle plus a filled wedge whose sweep, in
 * degrees, is set through setElapseAngle, which triggers a redraw. The geometry is fixed in pixels
 * at construction, scaled from a 240 dpi layout by the densityDpi value stored in the TaskManager
 * preferences.
 */
package com.zendeza.android.filetransit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 描述：自定义圆形进度条
 */
public class CircleProgressView extends View {
    private Paint paint;
    private float elapseAngle = 0;
    private int cx, cy, radius, left, top;
    private Context mContext;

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
     * Each base coordinate is scaled by densityDpi/240, multiplying before dividing so integer
     * division loses little: at 480 dpi cx becomes 150*480/240 = 300 and radius 160. A missing
     * preference falls back to 240, which keeps the base values.
     */
    private void initProgressView() {
        int densityDpi = mContext.getSharedPreferences(
                "TaskManager", Context.MODE_PRIVATE).getInt("densityDpi", 240);
        cx = 150 * densityDpi / 240;
        cy = 82 * densityDpi / 240;
        radius = 80 * densityDpi / 240;
        left = 70 * densityDpi / 240;
        top = 2 * densityDpi / 240;
        paint = new Paint();
        paint.setColor(0xff339966);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);// 设置画笔去锯齿
    }

    // 设置弧度的变化
    public void setElapseAngle(int elapseAngle) {
        this.elapseAngle = elapseAngle;
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);// 设置空心
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);// 设置实心
        // The bounds square spans left to left+2*radius, so at base density its centre is (150,
        // 82), the outline circle's centre. The wedge starts at three o'clock, sweeps clockwise,
        // and closes to the centre because useCenter is true.
        canvas.drawArc(new RectF(left, top, left + radius * 2, top
                + radius * 2), 0, elapseAngle, true, paint);
    }
}
