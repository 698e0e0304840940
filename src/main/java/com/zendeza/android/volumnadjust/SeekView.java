/*
 * Custom view that draws a fixed-size green arc and then a thumb bitmap over it, with no touch
 * handling of its own.
 */
package com.zendeza.android.volumnadjust;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.android.taskmanager.R;

public class SeekView extends View {

	/**
	 * Runs once per instance after the View constructor, so getResources() is already available.
	 */
	Bitmap Seektumb = BitmapFactory.decodeResource(getResources(), R.drawable.seektumb);
	public SeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rec= new Rect();
		rec.set(0,0,canvas.getWidth(),canvas.getHeight());
		Log.i("debug", "width:"+canvas.getWidth()+" height:"+canvas.getHeight());
		RectF recf=new RectF();
		recf.set(rec);
		Paint pBlue =new Paint();
		pBlue.setAntiAlias(true);
		pBlue.setStyle(Paint.Style.FILL);
		pBlue.setColor(Color.BLUE);
		Paint pGreen =new Paint();
		pGreen.setStyle(Paint.Style.STROKE);
		pGreen.setStrokeWidth(10);
		pGreen.setColor(Color.GREEN);
		// The arc sweeps 274 degrees counterclockwise from 47 and stops at 133, leaving an
		// 86-degree gap at the bottom. Its pixel bounds stay the same whatever the view size.
		canvas.drawArc(new RectF(50,50,355,355), 47, -274, false, pGreen);
		// Drawn after the arc, so it sits on top at the view's top-left corner.
		canvas.drawBitmap(Seektumb,0, 0, new Paint());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Falls back to View's default handling.
		return super.onTouchEvent(event);
	}
}
