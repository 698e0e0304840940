/*
 * Hosts the 2048 board and keeps its score. The constructor publishes the instance through a
 * static field, which GameView uses to call clearScore, addScore and getScore. addScore also
 * raises the best score stored under "Game2048BestScore" in the "TaskManager" preferences.
 * GameView starts its first game from a posted task after sizing, and by then onCreate has already
 * found the score views.
 */
package com.zendeza.android.game2048;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

/** The 2048 screen: score, best score (kept in prefs "TaskManager"), restart and the board. */
public class MainActivity extends Activity {

	private TextView tvScore;
	private TextView tvBestScore;
	private GameView gameView;
	private SharedPreferences settings;
	private int score = 0;
	private static MainActivity mainActivity = null;

	public MainActivity() {
		// Set on construction, so getMainActivity returns the most recently created instance.
		mainActivity = this;
	}

	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.game_2048_main);
		Utils.setActionBar(this, getString(R.string.game_2048_title), 3);
		settings = getSharedPreferences("TaskManager", MODE_PRIVATE);

		findViewById(R.id.container).setBackgroundColor(0xfffaf8ef);
		tvScore = (TextView) findViewById(R.id.tvScore);
		tvBestScore = (TextView) findViewById(R.id.tvBestScore);
		gameView = (GameView) findViewById(R.id.gameView);
		Button btnStartAgain = (Button) findViewById(R.id.btnStartAgain);
		btnStartAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				gameView.startGame();
			}
		});
		showBestScore(getBestScore());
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

	public void clearScore() {
		score = 0;
		showScore();
	}

	public void addScore(int s) {
		score += s;
		showScore();
		// The stored best is reread on each gain: with best 100 and score 96, a merge worth 8
		// gives 104, which is written and shown.
		if (score > getBestScore()) {
			settings.edit().putInt("Game2048BestScore", score).commit();
			showBestScore(score);
		}
	}

	private void showScore() {
		// Concatenation turns the score into text; setText(int) would look it up as a string
		// resource id.
		tvScore.setText(score + "");
	}

	public int getScore() {
		return score;
	}

	public int getBestScore() {
		return settings.getInt("Game2048BestScore", 0);
	}

	private void showBestScore(int s) {
		tvBestScore.setText(s + "");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
