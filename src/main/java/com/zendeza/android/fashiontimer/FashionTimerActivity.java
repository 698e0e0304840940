/*
 * Runs a stopwatch or a countdown whose value is counted in hundredths of a second. A tap on the
 * time starts or stops a java.util.Timer that changes timeValue every 10 ms on its own thread.
 * updateTimeValue splits the value into whole seconds and a fraction and sends them through
 * mHandler, which formats the text. A settings dialog picks continuous mode and countdown with its
 * target. When a countdown reaches zero it plays a looping alarm sound, and the next tap on the
 * time stops the sound.
 */
package com.zendeza.android.fashiontimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FashionTimerActivity extends Activity implements View.OnClickListener {
    private Button btnTimerSetting;
    private TextView tvTime;
    /**
     * bContinusMode makes startTime resume from the current value instead of resetting, bCountDown
     * counts down from targetValue, and bMediaRunning is set while the alarm sound plays.
     */
    private boolean bRunning, bContinusMode, bCountDown, bMediaRunning;
    /**
     * timeValue is in hundredths of a second; targetValue is the countdown length in whole
     * seconds.
     */
    private int timeValue, targetValue;
    private Timer timer; // 循环记时器
    private TimerTask task;
    private MediaPlayer mMediaPlayer;

    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A fraction under 10 is padded only while it is in hundredths, e.g. arg1 12 and arg2
            // 5 give "12.05"; at 1000 s and above arg2 holds tenths, so 1234 and 5 give "1234.5".
            if (msg.arg2 < 10 && msg.arg1 < 1000) {
                tvTime.setText(msg.arg1 + ".0" + msg.arg2);
            } else {
                tvTime.setText(msg.arg1 + "." + msg.arg2);
            }
            // 这边显示数字,用上面的变量操作就行了
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.fashion_timer_main);
        // 设置标题栏
        Utils.setActionBar(this, getResources().getString(R.string.fashion_timer_title), 2);
        // The sound source is set once here; playAlert prepares the player again before each
        // start.
        mMediaPlayer = new MediaPlayer();
        // Returning true marks the error as handled, so no completion callback follows. The
        // player is gone afterwards, so a tap on the time no longer has a ringing alarm to stop.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mMediaPlayer = null;
                bMediaRunning = false;
                return true;
            }
        });
        try {
            setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.in_call_alarm);
        } catch (IOException e) {
            e.printStackTrace();
        }
        tvTime = (TextView) findViewById(R.id.tvTime);
        btnTimerSetting = (Button) findViewById(R.id.btnTimerSetting);
        btnTimerSetting.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        bRunning = false;
        bContinusMode = false;
        bCountDown = false;
        bMediaRunning = false;
        targetValue = 0;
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
        if (timer != null) {
            timer.cancel();
        }
        // onError may already have released the player and cleared the field.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTime:
                // A tap while the alarm rings stops the sound first. The timer was cancelled at
                // zero but bRunning is still true, so the same tap then goes to stopTime.
                if (bMediaRunning) {
                    bMediaRunning = false;
                    mMediaPlayer.stop();
                }
                if (bRunning) {
                    stopTime();
                } else {
                    startTime();
                }
                break;
            case R.id.btnTimerSetting:
                View dgView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_timer_setting, null);
                final CheckBox cbContinusMode = (CheckBox) dgView.findViewById(R.id.cbContinusMode);
                final CheckBox cbCountDown = (CheckBox) dgView.findViewById(R.id.cbCountDown);
                final EditText etTargetValue = (EditText) dgView.findViewById(R.id.etTargetValue);
                cbContinusMode.setChecked(bContinusMode);
                cbCountDown.setChecked(bCountDown);
                // A zero target leaves the field empty rather than showing "0".
                etTargetValue.setText(targetValue != 0 ? String.valueOf(targetValue) : "");

                cbCountDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        etTargetValue.setEnabled(isChecked);
                    }
                });

                // The target field is enabled only while countdown is ticked, both at open time
                // and as the box changes.
                etTargetValue.setEnabled(bCountDown);
                Dialog dg = new AlertDialog.Builder(this).setMessage("计时设置").setView(dgView)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                timeValue = 0;
                                tvTime.setText("0.00");
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both modes are stored before the target is checked, so they stay
                                // saved even when the target is rejected.
                                bContinusMode = cbContinusMode.isChecked();
                                bCountDown = cbCountDown.isChecked();
                                if (bCountDown) {
                                    if (etTargetValue.getText().length() == 0) {
                                        Toast.makeText(FashionTimerActivity.this, "请输入倒计时长,谢谢！", Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        int value;
                                        try {
                                            value = Integer.parseInt(etTargetValue.getText().toString()); // 赋值给时间值
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            Toast.makeText(FashionTimerActivity.this, "请输入倒计时范围(<10000s),谢谢！",
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Accepted range is 1 to 9999 seconds, e.g. 90 gives
                                        // timeValue 9000 and shows "90.00" at once.
                                        if (value < 10000 && value > 0) {
                                            targetValue = value;
                                            timeValue = targetValue * 100; // 当前时间
                                            updateTimeValue();
                                        } else {
                                            Toast.makeText(FashionTimerActivity.this, "请输入倒计时范围(<10000s),谢谢！",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    timeValue = 0;
                                    tvTime.setText("0.00");
                                }
                            }
                        }).create();
                dg.show();
                break;
        }
    }

    public void updateTimeValue() {
        Message message = mHandler.obtainMessage();
        message.arg1 = timeValue / 100;
        // At 100000 (1000 s) and above only the tenths digit is sent, e.g. 123456 gives arg1 1234
        // and arg2 5, which keeps the shown value to four digits before the point and one after.
        if (timeValue < 100000) {
            message.arg2 = timeValue % 100;
        } else {
            message.arg2 = (timeValue / 10) % 10;
        }
        // The timer thread cannot touch the view, so the value goes through mHandler and the text
        // is set on the handler's thread.
        mHandler.sendMessage(message);
    }

    public void startTime() {
        bRunning = true;
        if (!bContinusMode) {
            // Without continuous mode each start resets, to the full target for a countdown or to
            // 0 otherwise; in continuous mode it goes on from the value left by the last stop.
            timeValue = bCountDown ? targetValue * 100 : 0; // 这里是赋值一开始的值
        }
        // A countdown already at 0 schedules no timer.
        if (timeValue != 0 || bCountDown == false) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    if (bCountDown) {
                        // At zero the timer cancels itself and sounds the alarm; bRunning stays
                        // true until the next tap.
                        if (timeValue <= 0) {
                            timer.cancel();
                            playAlert();
                            return;
                        }
                        timeValue -= 1;
                    } else {
                        timeValue += 1;
                    }
                    updateTimeValue();
                }
            };
            // One tick every 10 ms, each worth one hundredth of a second, with fixed-rate timing
            // so late ticks are caught up.
            timer.scheduleAtFixedRate(task, 10, 10);
        }
    }

    public void playAlert() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Nothing plays when the alarm volume is 0. prepare is needed because stop leaves the
            // player unprepared. Any exception here is only printed, including when onError has
            // already released the player.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                bMediaRunning = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        // openRawResourceFd gives null for a compressed resource, and the player is then left
        // without a source. The player API allows the descriptor to be closed as soon as
        // setDataSource returns.
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    public void stopTime() {
        bRunning = false;
        if (timer != null) {
            // A cancelled Timer cannot be reused, so startTime always builds a new Timer and task.
            timer.cancel(); // 退出计时器
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Runs after finish so the close uses the left-to-right slide instead of the default
        // transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
