/*
 * Runs a full-screen, portrait-only game that shows a loading view first and then switches to the
 * game layout. Other code drives the switch through the Handler from getHandler(): message 1 calls
 * toMainView and message 0 calls endGame. endGame clears the thread flags of whichever views are
 * still set and finishes the activity. onDestroy then recycles every cached bitmap and releases
 * the sound pool.
 */
package com.zendeza.android.flappybird;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * a simple flappy bird game
 */
public class MainActivity extends Activity {

	// 主游戏视图
	public MainView mainView;
	// 启动界面
	private LoadingView loadingView;
	
	public SoundPlayer soundPlayer;
	public HashMap<String, Bitmap> bitmapResMap;

	/**
	 * Created during construction, so it binds to the UI thread's looper and lets background
	 * threads trigger view changes safely.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				MainActivity.this.toMainView();
			if (msg.what == 0)
				MainActivity.this.endGame();
		}
	};

	/**
	 * Time of the last Back press; 0 means there has been no press yet.
	 */
	private long exitMillis = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		soundPlayer = new SoundPlayer(this);
		soundPlayer.initSounds();
		bitmapResMap = new HashMap<String, Bitmap>();
		
		loadingView = new LoadingView(this);
		setContentView(loadingView);
	}

	public void toMainView() {
		setContentView(R.layout.flappy_bird_main);
		// Dropping the reference stops endGame from touching the loading view after it has been
		// replaced.
		loadingView = null;
	}

	public void endGame() {
		if (mainView != null)
			mainView.setThreadFlag(false);
		if (loadingView != null)
			loadingView.setThreadFlag(false);
		finish();
	}

	public Handler getHandler() {
		return handler;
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bitmaps that are already recycled are skipped, and the map is cleared so no recycled
		// bitmap remains reachable.
		if (bitmapResMap.size() != 0) {
			for (Iterator<Map.Entry<String, Bitmap>> it = bitmapResMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Bitmap> entry = it.next();
				Bitmap img = entry.getValue();
				if (!img.isRecycled())
					img.recycle();
			}
			bitmapResMap.clear();
		}
		soundPlayer.release();
	}

	// 监听Back键事件
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second Back within 3000 ms exits; otherwise the time is recorded and a hint is
			// shown, and the key is consumed either way.
			if (System.currentTimeMillis() - exitMillis < 3000) {
				endGame();
			} else {
				exitMillis = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出！", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return super.onKeyUp(keyCode, msg);
	}

}
