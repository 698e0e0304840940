/*
 * A full-screen portrait touch test covers the display with a grid of 40-pixel Square cells. Each
 * cell a finger touches changes colour and stays that way. onCreate sizes the grid from the
 * display metrics. onStart rebuilds the rows and installs the touch listener. The listener maps
 * every pointer's coordinates to a cell index. Analytics sessions are reported on resume and
 * pause.
 */
package com.zendeza.android.touchdetect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

public class TouchDetectActivity extends Activity{
	private LinearLayout llTouchDetect = null;
	private Square[][] SquareMap;
	private int MaxX,MaxY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.touch_detect_main);

		DisplayMetrics dm =  new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// One extra row and column cover the leftover strip. For example, a 1080×1920 display
		// gives 1080/40+1 = 28 columns and 1920/40+1 = 49 rows, and the last ones are partly off
		// screen.
		MaxY = dm.heightPixels / 40 + 1;
		MaxX = dm.widthPixels / 40 + 1;

		// The grid is indexed [row][column], matching the y-then-x order used when it is filled
		// and when it is touched.
		SquareMap = new Square[MaxY][MaxX];
		llTouchDetect = (LinearLayout) findViewById(R.id.llTouchDetect);	
	}

	@Override
	protected void onStart() {
		super.onStart();
		addSquares();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void addSquares() {
		// onStart runs again after the activity was stopped; drop the old grid first
		llTouchDetect.removeAllViews();
		for (int y = 0; y < MaxY; y++) {
			LinearLayout line = new LinearLayout(this);
			LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,40);
			llTouchDetect.addView(line,lineLp);
			for (int x = 0; x < MaxX; x++) {
				Square c = new Square(this);
				// Each cell is a fixed 40×40 pixels, placed left to right in its row.
				line.addView(c,40,40);
				SquareMap[y][x] = c;
			}
		}
		llTouchDetect.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are relative to llTouchDetect, so dividing by the 40-pixel cell size
				// gives the grid index. Each finger (pointer) of the event paints its own cell.
				for (int i = 0; i < event.getPointerCount(); i++) {
					int y = (int) (event.getY(i) / 40);
					int x = (int) (event.getX(i) / 40);
					// Drags that leave the view still report coordinates. Points past the last row
					// or column, or far enough left or up to give a negative index, are skipped.
					if ((x >= 0 && x < MaxX) && (y >= 0 && y < MaxY)) {
						SquareMap[y][x].setColor();
					}
				}
				// Returning true consumes the down event, so move events keep arriving and a
				// dragged finger paints a trail of cells.
				return true;
			}
		});
	}


}
