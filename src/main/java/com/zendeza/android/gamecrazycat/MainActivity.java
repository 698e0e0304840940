/*
 * Runs the cat-trapping game screen. It fixes the layout in portrait, finds the Playground board
 * and the cat image, registers itself as the board's listener and starts the cat's frame
 * animation. Each position the board reports becomes a placement of the image. The options menu
 * restarts the board or shows a rules dialog, and resume and pause are forwarded to the analytics
 * agent.
 */
package com.zendeza.android.gamecrazycat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends Activity implements OnCatPosUpdate {

	private ImageView iv;
	private Playground pg;
	/**
	 * True from Ice Cream Sandwich on. The cat image is moved only when this is set, because setX
	 * and setY need a newer API level than the oldest one supported.
	 */
	private boolean bApiLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.lay_crazy_cat);

		// Build.VERSION.SDK holds the API level as a string, so it is parsed before the
		// comparison.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			bApiLevel = true;
		} else {
			bApiLevel = false;
		}

		pg = (Playground) findViewById(R.id.pg);
		iv = (ImageView) findViewById(R.id.ivCat);

		pg.setOnCatPosUpdateListener(this);

		AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
		ad.start();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The board sends its first position from its constructor, before this activity is its
	 * listener. The cat is therefore placed here instead, once the image has a measured size.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (bApiLevel) {
			iv.setX(pg.getCatPosX() - iv.getWidth() / 2);
			iv.setY(pg.getCatPosY() - iv.getHeight());
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void catPosUpdate(int x, int y) {
		if (bApiLevel) {
			// Centers the image horizontally on the point and rests its bottom edge on it. For
			// example, a 60x80 image at (206,453) lands at (176,373).
			iv.setX(x - iv.getWidth() / 2);
			iv.setY(y - iv.getHeight());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gamecrazycat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		// initGame places new random blocks and reports the cat's reset position back through
		// catPosUpdate.
		case R.id.restart:
			pg.initGame();
			break;
		case R.id.gameinfo:
			Dialog dg = new AlertDialog.Builder(this)
					.setTitle("游戏说明")
					.setMessage(
							"游戏开始变态猫会疯狂的往四周乱窜，" + "企图逃脱您部署的天罗地网，您只要把她成功困在圈内则挑战成功！")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dg.show();
			break;
		}
		return true;
	}

}
