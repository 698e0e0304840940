package com.zendeza.android.applock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;

/**
 * Pattern lock screen. With extra bCreateMode true (or while no pattern is saved) a new pattern is
 * drawn twice and saved; otherwise the drawn pattern is checked against the saved one, and only
 * the right one sets "AppOpen" (read by AppLockService) and lets the locked app through. The
 * pattern and the flag live in the preferences named after this class.
 */
public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener {
	private static final int MIN_DOTS = 4;
	private SharedPreferences prefs;
	private boolean bCreateMode;
	private String firstPattern;
	private TextView tvHint;
	private LockPatternView patternView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_pattern_main);
		prefs = getSharedPreferences(LockPatternActivity.class.getName(), Context.MODE_PRIVATE);
		bCreateMode = getIntent().getBooleanExtra("bCreateMode", false)
				|| prefs.getString("pattern", null) == null;
		tvHint = (TextView) findViewById(R.id.tvLockHint);
		tvHint.setText(bCreateMode ? "请绘制新的解锁图案" : "请绘制解锁图案");
		patternView = (LockPatternView) findViewById(R.id.lockPatternView);
		patternView.setOnPatternListener(this);
	}

	@Override
	public void onPatternDetected(String pattern) {
		patternView.clearPattern();
		if (!bCreateMode) {
			if (pattern.equals(prefs.getString("pattern", null))) {
				prefs.edit().putBoolean("AppOpen", true).commit();
				finish();
			} else {
				tvHint.setText("图案错误，请重试");
			}
		} else if (firstPattern == null) {
			if (pattern.length() < MIN_DOTS) {
				tvHint.setText("至少连接" + MIN_DOTS + "个点，请重新绘制");
			} else {
				firstPattern = pattern;
				tvHint.setText("请再次绘制图案确认");
			}
		} else if (firstPattern.equals(pattern)) {
			prefs.edit().putString("pattern", pattern).commit();
			Toast.makeText(this, "解锁图案已保存", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			firstPattern = null;
			tvHint.setText("两次图案不一致，请重新绘制");
		}
	}
}
