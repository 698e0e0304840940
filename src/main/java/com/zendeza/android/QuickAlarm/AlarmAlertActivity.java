package com.zendeza.android.QuickAlarm;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The ringing screen, opened by the quick alarm's notification and by the battery widget's
 * low-battery alert. It shows the time, loops the ring until dismiss is pressed.
 */
public class AlarmAlertActivity extends Activity implements View.OnClickListener {
	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.alarm_alert);

		Date now = new Date();
		((TextView) findViewById(R.id.timeDisplay)).setText(new SimpleDateFormat("hh:mm").format(now));
		((TextView) findViewById(R.id.am_pm)).setText(new SimpleDateFormat("a").format(now));
		findViewById(R.id.dismiss).setOnClickListener(this);

		// MediaPlayer.create returns null when the sound cannot be prepared.
		mPlayer = MediaPlayer.create(this, R.raw.fallbackring);
		if (mPlayer != null) {
			mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mPlayer.setLooping(true);
			mPlayer.start();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
}
