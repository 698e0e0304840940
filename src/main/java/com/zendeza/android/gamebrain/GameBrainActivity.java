/*
 * Hosts two modes, memory (0) and reaction (1), picked from a popup menu dialog and restarted
 * through GameView. It exposes a static handle to the latest instance, plus getters for the
 * progress view and the animation layer. Best results live in the "TaskManager" preferences.
 * Memory mode stores its best level under one key. Reaction mode stores a best win count and the
 * total milliseconds, shown as wins and average seconds per win. isNewRecord reflects whichever of
 * setTvScore or setBestScore ran last.
 */
package com.zendeza.android.gamebrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

public class GameBrainActivity extends Activity implements View.OnClickListener {

	private TextView tvScore;
	private TextView tvBestScore;
	private TextView tvScoreLabel;
	private Button btnStartAgain; // 重新开始
	private GameView gameView;
	private CircleProgressView circleProgressView;
	final private int MEMORY_VERSION = 0;
	final private int REACTION_VERSION = 1;
	private int play_version;
	private int historyBest = 0; // 历史最高(存在本地)
	private int score = 0; // 当前分数
	private SharedPreferences settings;
	private boolean isNewRecord = false;
	private LinearLayout root;
	private AnimLayer animLayer = null;
	/**
	 * The constructor sets this field, so it refers to the most recently created instance.
	 */
	private static GameBrainActivity mainActivity = null;
	private PopupWindow popup;
	private LinearLayout llMenu1,llMenu2;
	private DecimalFormat df;

	/**
	 * Both menu entries send their clicks to this activity's onClick.
	 */
	public void initPopupView() {
		View sub_view = LayoutInflater.from(this).inflate(R.layout.menu_view,
				null);
		popup = Utils.initPopupWindow(this, sub_view, R.drawable.home_tips_bg_yellow);
		Utils.setActionBarMore(this, popup);

		llMenu1 = (LinearLayout) sub_view.findViewById(R.id.llMenu1);
		llMenu2 = (LinearLayout) sub_view.findViewById(R.id.llMenu2);
		(llMenu2).setVisibility(View.VISIBLE);
		llMenu1.setOnClickListener(this);
		llMenu2.setOnClickListener(this);
		
		TextView tvMenu1 = (TextView) sub_view.findViewById(R.id.tvMenu1);
		tvMenu1.setText("玩法选择");
		TextView tvMenu2 = (TextView) sub_view.findViewById(R.id.tvMenu2);
		tvMenu2.setText("游戏说明");
	}

	public GameBrainActivity() {
		mainActivity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    /*强制竖屏*/
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.game_brain_main);
		Utils.setActionBar(this, getString(R.string.game_brain_title),
				3);
		initPopupView();
		// 获取数据控制器
		settings = getSharedPreferences("TaskManager",
				android.content.Context.MODE_PRIVATE);
		play_version = MEMORY_VERSION; // 默认方式
		df = new DecimalFormat("#.##");

		root = (LinearLayout)findViewById(R.id.container);
		root.setBackgroundColor(0xfffaf8ef);
		tvScore = (TextView) findViewById(R.id.tvScore);
		tvBestScore = (TextView)findViewById(R.id.tvBestScore);
		tvScoreLabel = (TextView)findViewById(R.id.tvScoreLabel);
		gameView = (GameView) findViewById(R.id.gameView);
		circleProgressView = (CircleProgressView) findViewById(R.id.cpv);
		// Build.VERSION.SDK is a string and is parsed here. The pivot equals the circle centre
		// worked out in CircleProgressView, so the -90 rotation makes the wedge start at twelve
		// o'clock.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int densityDpi = settings.getInt("densityDpi", 240);
			circleProgressView.setPivotX(30 * densityDpi / 240);
			circleProgressView.setPivotY(23 * densityDpi / 240);
			circleProgressView.setRotation(-90);
		}

		btnStartAgain = (Button) findViewById(R.id.btnStartAgain);
		btnStartAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The argument to startGame matches the mode constants, 0 for memory and 1 for
				// reaction.
				if (play_version == MEMORY_VERSION) {
					gameView.initMemSize();
					gameView.startGame(0);
				} else{
					gameView.initReactionIndex();
					gameView.startGame(1);
				}
			}
		});

		historyBest = settings.getInt("BrainGameHistoryBest", 0);
		animLayer = (AnimLayer) findViewById(R.id.animLayer);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); 
		Utils.showBannerAD(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the listener detached, a progress tick that completes after destruction calls
		// nothing.
		if (circleProgressView != null) {
			circleProgressView.setOnFinishListener(null);
			circleProgressView = null;
		}
	}

	/**
	 * The level text is always updated, but records are kept only in memory mode; in reaction mode
	 * score and isNewRecord stay unchanged. With historyBest 4, a value of 5 is saved and flags a
	 * record; calling again with 5 then clears the flag.
	 */
	public void setTvScore(int tv_score) {
		tvScore.setText("第" + tv_score + "关");
		
		if (play_version == MEMORY_VERSION) {
			score = tv_score;
			if (score > historyBest) {
				isNewRecord = true;
				historyBest = score;
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("BrainGameHistoryBest", historyBest);
				editor.commit();
			} else {
				isNewRecord = false;
			}
		}
	}
	
	public boolean isNewRecord() {
		return this.isNewRecord;
	}

	public void showBestScore(int bestscore) {
		tvBestScore.setText("第" + bestscore + "关");
	}
	
	public void showBestScore() {
		// The defaults of 1 win and 10000 ms show as "1/10秒". With 3 wins and 4500 ms the average
		// is 4500 / 3000 = 1.5 seconds; "#.##" shows at most two decimals.
		int BestReactionWin = settings.getInt("BestReactionWin", 1);// 获取历史最佳记录-连胜场数
		long BestReactionMillis = settings.getLong("BestReactionMillis", 10000);// 获取历史最佳记录-累计时间(毫秒单位)		
		tvBestScore.setText(BestReactionWin + "/"
				+ df.format(BestReactionMillis * 1.0 / (BestReactionWin * 1000)) + "秒");
	}
	
	/**
	 * The stored pair is updated without refreshing the display; showBestScore() reads it back.
	 */
	public void setBestScore(int win,long Millis) {
		int BestReactionWin = settings.getInt("BestReactionWin", 1);// 获取历史最佳记录-连胜场数
		long BestReactionMillis = settings.getLong("BestReactionMillis", 10000);// 获取历史最佳记录-累计时间(毫秒单位)
		// More wins always beat fewer, and a tie goes to the lower total time. Against a stored
		// 3/4500, 3 wins in 4000 ms is a record, while 2 wins in 1000 ms is not. Since the stored
		// count starts at the default 1 and only grows here, the average never divides by zero.
		if (win > BestReactionWin
				|| (win == BestReactionWin && Millis < BestReactionMillis)) {
			isNewRecord = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("BestReactionWin", win);
			editor.putLong("BestReactionMillis", Millis);
			editor.commit();
		} else {
			isNewRecord = false;
		}
	}
	
	/**
	 * Returns the memory-mode best level only.
	 */
	public int getBestScore() {
		return historyBest;
	}
	
	public int getScore() {
		return score;
	}

	public CircleProgressView getCircleProgressView() {
		return this.circleProgressView;
	}

	public AnimLayer getAnimLayer() {
		return this.animLayer;
	}

	public static GameBrainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	public void onClick(View c) {
		switch (c.getId()) {
		case R.id.llMenu1: {
			new AlertDialog.Builder(this)
					.setTitle("玩法选择")
					.setItems(R.array.braingame_selection,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										Log.i("", "记忆挑战赛");
										// Picking the mode already in play does nothing, so a game
										// in progress is not restarted.
										if (play_version != MEMORY_VERSION) {
											play_version = MEMORY_VERSION;
											tvScoreLabel.setText("历史最好:");
											gameView.initMemSize();
											gameView.startGame(0);
										}
										break;
									case 1:
										Log.i("", "反应力测试");
										if (play_version != REACTION_VERSION) {
											play_version = REACTION_VERSION;
											tvScoreLabel.setText("Best:");
											gameView.initReactionIndex();
											gameView.startGame(1);
										}
										break;
									}
								}
							}).show();
			break;
		}
		case R.id.llMenu2: { // 游戏说明
			new AlertDialog.Builder(GameBrainActivity.this)
					.setTitle("游戏说明")
					.setMessage(
							"1.记忆挑战赛\n"
									+ "本游戏玩法相当简单，规定时间内快速记忆卡片数字，然后从小到大找出数字！\n"
									+ "2.反应力测试\n"
									+ "玩家不需要记忆，游戏一开始即按大小顺序点击数字，速度越快越棒，共十关取平均值！\n"
									+ "相信自己，挑战自己，每天玩一玩，越活越年轻！")
					.setPositiveButton("开始吧",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;
		}
		}
		// The popup closes after either entry is chosen.
		popup.dismiss();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide transition is applied after finish so that it replaces the default exit
		// animation.
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
