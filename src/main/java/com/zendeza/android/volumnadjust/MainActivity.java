/*
 * Volume control screen: one CircularSeekBar adjusts whichever audio stream was chosen last, and a
 * separate button toggles vibrate ringer mode. Each stream button resets all six stream button
 * images, highlights itself, then loads the bar's maximum and current level for that stream from
 * AudioManager; the stream constant travels as the bar's type. The bar calls back
 * onProgressChange, which writes the level to that stream and reports it in toasts. The media
 * player is created once in onCreate.
 */
package com.zendeza.android.volumnadjust;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.zendeza.android.QuickAlarm.ToastMaster;
import com.zendeza.android.taskmanager.R;

public class MainActivity extends Activity implements View.OnClickListener,
		CircularSeekBar.OnSeekChangeListener {

    private static final String TAG=MainActivity.class.getSimpleName();
	private AudioManager audio;
	/**
	 * Starts false and is set true in onCreate only when the ringer is already in vibrate mode.
	 */
	boolean isVibrate = false;
	Button btnVibrate, btnRing, btnMusic, btnAlarm, btnNotification,
			btnRecorder, btnSystem, btnReturn;
	MediaPlayer mMediaPlayer;
	CircularSeekBar seekBar;
	static final boolean DEBUG_MODE=false;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_volume);

		audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Sample sound started from onProgressChange whenever the music stream changes, so the
		// user hears the new level.
		mMediaPlayer = MediaPlayer.create(this, R.raw.record);

		btnReturn = (Button) findViewById(R.id.returnBtn);
		btnReturn.setOnClickListener(this);
		btnVibrate = (Button) findViewById(R.id.vibrateBtn);
		btnVibrate.setOnClickListener(this);
		btnMusic = (Button) findViewById(R.id.musicBtn);
		btnMusic.setOnClickListener(this);
		btnRing = (Button) findViewById(R.id.ringBtn);
		btnRing.setOnClickListener(this);
		btnAlarm = (Button) findViewById(R.id.alarmBtn);
		btnAlarm.setOnClickListener(this);
		btnNotification = (Button) findViewById(R.id.notificationBtn);
		btnNotification.setOnClickListener(this);
		btnRecorder = (Button) findViewById(R.id.recorderBtn);
		btnRecorder.setOnClickListener(this);
		btnSystem = (Button) findViewById(R.id.systemBtn);
		btnSystem.setOnClickListener(this);

		seekBar = (CircularSeekBar) findViewById(R.id.CircularSeekBar);
		seekBar.setSeekBarChangeListener(this);
		// setMaxProgress must come first, because setProgress divides by maxProgress to get the
		// percent and angle. The listener is already registered, so this first setProgress reaches
		// onProgressChange whenever the stream or level differs from the bar's starting type 0 and
		// progress 0. That call rewrites the current music volume and starts the sample sound.
		seekBar.setMaxProgress(audio
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seekBar.setProgress(
				audio.getStreamVolume(AudioManager.STREAM_MUSIC),
				AudioManager.STREAM_MUSIC);

		if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			isVibrate = true;
			btnVibrate.setBackgroundResource(R.drawable.btn_vibrate_on);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			this.finish();
			break;
		case R.id.vibrateBtn:
			// The image is chosen from the old flag value and the flag flips only at the end of
			// this case, so image, ringer mode and flag stay in step.
			btnVibrate
					.setBackgroundResource(isVibrate ? R.drawable.btn_vibrate_off
							: R.drawable.btn_vibrate_on);
			if (!isVibrate) {
				// 设置成了震动模式
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
						AudioManager.VIBRATE_SETTING_ON);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
						AudioManager.VIBRATE_SETTING_ON);
				Vibrator vibrato = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// A half-second vibration confirms that vibrate mode is on.
				vibrato.vibrate(500);
				Toast.makeText(this, "设置成功！当前为振动模式", Toast.LENGTH_SHORT).show();
			} else {
				// 设置成了正常模式
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				Toast.makeText(this, "设置成功！当前为正常模式", Toast.LENGTH_SHORT).show();
			}
			isVibrate = !isVibrate;
			break;
		case R.id.musicBtn:
			// If the chosen stream and its level equal the bar's current type and progress,
			// setProgress returns without redrawing or calling back.
			initButtonImageResource();
			btnMusic.setBackgroundResource(R.drawable.music_p);
			seekBar.setMaxProgress(audio
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			seekBar.setProgress(
					audio.getStreamVolume(AudioManager.STREAM_MUSIC),
					AudioManager.STREAM_MUSIC);
			break;
		case R.id.ringBtn:
			initButtonImageResource();
			btnRing.setBackgroundResource(R.drawable.call_p);
			seekBar.setMaxProgress(audio
					.getStreamMaxVolume(AudioManager.STREAM_RING));
			seekBar.setProgress(
					audio.getStreamVolume(AudioManager.STREAM_RING),
					AudioManager.STREAM_RING);
			break;
		case R.id.alarmBtn:
			initButtonImageResource();
			btnAlarm.setBackgroundResource(R.drawable.alarm_p);
			seekBar.setMaxProgress(audio
					.getStreamMaxVolume(AudioManager.STREAM_ALARM));
			seekBar.setProgress(
					audio.getStreamVolume(AudioManager.STREAM_ALARM),
					AudioManager.STREAM_ALARM);
			break;
		case R.id.notificationBtn:
			initButtonImageResource();
			btnNotification.setBackgroundResource(R.drawable.message_p);
			seekBar.setMaxProgress(audio
					.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
			seekBar.setProgress(
					audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
					AudioManager.STREAM_NOTIFICATION);
			break;
		case R.id.recorderBtn:

			initButtonImageResource();
			btnRecorder.setBackgroundResource(R.drawable.recorder_p);
			seekBar.setMaxProgress(audio
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
			seekBar.setProgress(
					audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
					AudioManager.STREAM_VOICE_CALL);
			break;
		case R.id.systemBtn:
			initButtonImageResource();
			btnSystem.setBackgroundResource(R.drawable.android_p);
			seekBar.setMaxProgress(audio
					.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
			seekBar.setProgress(
					audio.getStreamVolume(AudioManager.STREAM_SYSTEM),
					AudioManager.STREAM_SYSTEM);
			break;
		}
	}

	/**
	 * Restores the unselected image on the six stream buttons; the return and vibrate buttons are
	 * left as they are.
	 */
	public void initButtonImageResource() {
		btnMusic.setBackgroundResource(R.drawable.music);
		btnRing.setBackgroundResource(R.drawable.call);
		btnAlarm.setBackgroundResource(R.drawable.alarm);
		btnNotification.setBackgroundResource(R.drawable.message);
		btnRecorder.setBackgroundResource(R.drawable.recorder);
		btnSystem.setBackgroundResource(R.drawable.android);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开界面时释放播放器，示例音不再播放
		mMediaPlayer.release();
	}
	
	/**
	 * The bar calls this from setProgress and again when a touch is released. Flag 0 changes the
	 * volume without showing the system volume panel. A level of 0 or the maximum requests a
	 * second toast after the level toast.
	 */
	@Override
	public void onProgressChange(CircularSeekBar view, int newProgress, int type) {
		audio.setStreamVolume(type, newProgress, 0);
		if(type==AudioManager.STREAM_MUSIC)
			mMediaPlayer.start();
		ToastMaster.showTextToast(this, "音量：" + newProgress + "/"+ seekBar.getMaxProgress()); 
		if(newProgress==seekBar.getMaxProgress())
		{
			ToastMaster.showTextToast(this, "已达到最高音量！"); 
		}
		if(newProgress==0)
		{
			ToastMaster.showTextToast(this, "已达到最低音量！"); 
		}
		
	}
}
