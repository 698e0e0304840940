/*
 * Runs a timed colour-word test. A word is shown in an ink colour that differs from the word, and
 * the player must tap the button whose label names that ink colour. startGame resets state and
 * calls shuffle, which advances the question counter, turns the dial and deals new labels and
 * colours. A correct tap calls shuffle again, and a wrong tap does nothing. When the counter
 * reaches 20, gameOver reports the time and a derived age, and its dialog button restarts the
 * game.
 */
package com.zendeza.android.braintest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Labels and ARGB colours are paired by index, so colorStr[i] names colorVal[i], and shuffle
     * relies on this pairing to find the right button.
     */
    public static final String[] colorStr = { "蓝色", "黄色", "红色", "黑色", "绿色", "白色" };
    public static final int[] colorVal = { 0xFF0000FF, 0xFFFFFF00, 0xFFFF0000, 0xFF000000, 0xFF339966, 0xFFFFFFFF };
    public ArrayList<String> strArray;
    public ArrayList<Integer> intArray;
    private CircleProgressView circle;
    private Button btn1, btn2, btn3, btn4, btn5, btn6, btnStart;
    public ArrayList<Button> buttonArray;
    private TextView tvTarget;
    private boolean bGameRunning;
    private long startMillis;
    /**
     * correctBtnId is a 0-based position in buttonArray. lastIndexColor holds the previous ink
     * index so that two questions in a row never share an ink, and -1 means there is none yet.
     */
    private int correctBtnId, indexQuestion, lastIndexColor;
    
    /**
     * A self-rescheduling blinker: each message flips bCheck, swaps btn5's background and posts
     * the next message 500 ms later, until message 0 is removed in startGame or onDestroy.
     */
    private Handler mHandler = new Handler() {
    	boolean bCheck = false;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			bCheck = !bCheck;
			btn5.setBackgroundResource(bCheck?R.drawable.shape2:R.drawable.shape_db);
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.brain_test_main);
        Utils.setActionBar(this, getString(R.string.brain_test_title), 3);
        circle = (CircleProgressView) findViewById(R.id.cpv);
		// Rotates the dial -90 degrees about its circle centre, which uses the same scaled 65 and
		// 43 as CircleProgressView. The wedge starts at 0 degrees on the right, so after the
		// rotation it grows from the top.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int densityDpi = getSharedPreferences("TaskManager",
					MODE_PRIVATE).getInt("densityDpi", 240);
			circle.setPivotX(densityDpi*65/240);
			circle.setPivotY(densityDpi*43/240);
			circle.setRotation(-90f);
		}

        btn1 = (Button) findViewById(R.id.btn1);
        btn1.setOnClickListener(this);
        btn2 = (Button) findViewById(R.id.btn2);
        btn2.setOnClickListener(this);
        btn3 = (Button) findViewById(R.id.btn3);
        btn3.setOnClickListener(this);
        btn4 = (Button) findViewById(R.id.btn4);
        btn4.setOnClickListener(this);
        btn5 = (Button) findViewById(R.id.btn5);
        btn5.setOnClickListener(this);
        btn6 = (Button) findViewById(R.id.btn6);
        btn6.setOnClickListener(this);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);
        tvTarget = (TextView) findViewById(R.id.tvTarget);

        strArray = new ArrayList<String>();
        intArray = new ArrayList<Integer>();
        buttonArray = new ArrayList<Button>();
        buttonArray.add(btn1);
        buttonArray.add(btn2);
        buttonArray.add(btn3);
        buttonArray.add(btn4);
        buttonArray.add(btn5);
        buttonArray.add(btn6);
        bGameRunning = false;
        
        mHandler.sendEmptyMessageDelayed(0, 500);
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
    	mHandler.removeMessages(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn1:
        case R.id.btn2:
        case R.id.btn3:
        case R.id.btn4:
        case R.id.btn5:
        case R.id.btn6:
            if (bGameRunning) {
                // Relies on btn1 to btn6 having consecutive ids in that order, so the difference
                // equals the button's index in buttonArray.
                if ((v.getId()-R.id.btn1) == correctBtnId) {
                    shuffle();
                }
            }
            break;

        case R.id.btnStart:
            startGame();
            break;
        }
    }

    public void startGame() {
        btnStart.setVisibility(View.GONE);
        circle.setVisibility(View.VISIBLE);
        circle.setElapseAngle(0);
        bGameRunning = true;
        lastIndexColor = -1;
        indexQuestion = 0;
        mHandler.removeMessages(0);
        btn5.setBackgroundResource(R.drawable.btn_shape);
        shuffle();
        // Timing starts after the first question is dealt.
        startMillis = System.currentTimeMillis();
    }

    public void gameOver() {
        bGameRunning = false;
        long timeOnGoing = System.currentTimeMillis() - startMillis;
        final Dialog dg = new AlertDialog.Builder(this).setTitle("脑龄测试结果")
                .setMessage("您用了" + timeOnGoing / 1000.0 + "秒完成测试，大脑年龄相当于" + calcAge(timeOnGoing/1000) + "岁!")
                .setNeutralButton("再来一次！", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startGame();
                    }
		        }).create();
		dg.show();
    }

    /**
     * Maps whole seconds to an age using long division that truncates toward zero. For example, 30
     * s gives 25, 55 s gives 25 + 250/25 = 35, and 10 s gives 25 + (-200)/25 = 17.
     */
    public long calcAge(long elapseTime) {
        return 25 + (elapseTime - 30) * 10 / 25;
    }

    public void shuffle() {
        // The wedge grows 18 degrees per step, so question 1 shows at 18 degrees. The call that
        // reaches 20 fills 360 degrees and ends the game, which means 19 questions are answered.
        indexQuestion++;
        circle.setElapseAngle(indexQuestion * 18);
        if (indexQuestion != 20) {
            int index, j;
            Random r = new Random();

			int textIndex = r.nextInt(6); // 显示的文字
			tvTarget.setText(colorStr[textIndex]);

			// Redraws until the ink differs from both the shown word and the previous ink. With
			// six colours at most two are excluded, so the loop ends.
			do {
				index = r.nextInt(6); // 文字颜色，即正确按钮上的文字
			} while (index == textIndex || lastIndexColor == index); // 避免相同
			lastIndexColor = index; // 记录上次出现的序号
			tvTarget.setTextColor(colorVal[index]);

            strArray.clear();
            intArray.clear();
			for (int i = 0; i < 6; i++) {
				strArray.add(colorStr[i]);
				intArray.add(colorVal[i]);
			}
            
			// Draws without replacement for positions 5 down to 0, so every button gets a distinct
			// label and a distinct, independently chosen text colour. The button labelled with the
			// ink's name becomes correctBtnId.
			for (int i = 6; i > 0; i--) {
                j = r.nextInt(i);
                String strTemp = strArray.remove(j);
                if (strTemp.equals(colorStr[index])) {
                    correctBtnId = i-1;
                }
                buttonArray.get(i-1).setText(strTemp);
                j = r.nextInt(i);
                buttonArray.get(i-1).setTextColor(intArray.remove(j));
   			}
        }else {
            gameOver();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
