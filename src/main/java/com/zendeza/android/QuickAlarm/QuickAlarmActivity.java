/*
 * Screen for a one-shot countdown alarm. The user picks a waiting time with six preset buttons or
 * the circular seek bar. The control button starts or cancels an RTC_WAKEUP alarm through
 * AlarmManager, whose broadcast goes to AlarmReceiver. startBit, maxMinutes and waitingMinutes
 * live in the private preferences file "QuickAlarmActivity": onCreate reads them, and the control
 * button, the maximum dialog and onDestroy write them, while AlarmReceiver reads waitingMinutes
 * for its notification text. Because the activity listens to its own seek bar, every setProgress
 * call here also runs onProgressChange, which clears the preset highlights and overwrites
 * waitingMinutes.
 */
package com.zendeza.android.QuickAlarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;

import java.util.Calendar;

public class QuickAlarmActivity extends Activity implements View.OnClickListener, CircularSeekBar.OnSeekChangeListener {
    private static final String TAG = QuickAlarmActivity.class.getSimpleName();
    static final boolean DEBUG_MODE = false;

    private CircularSeekBar seekBar;
    private Button btnFiveM, btnTenM, btnFifteenM, btnTwentyM, btnTwentyfiveM, btnThirtyM, btnTimeSet, btnControl;
    private int waitingMinutes; 	// 等待时间
    /**
     * Whether this screen last started an alarm; it is persisted so a recreated activity shows the
     * matching control image and toggles the right way.
     */
    private boolean startBit = false;	// 程序状态位，true代表运行中
    private int maxMinutes = 100;
    /**
     * Rebuilt in each onCreate from the same receiver intent and request code 0, so it matches an
     * alarm scheduled by an earlier instance and stopAlarm can cancel it.
     */
    private PendingIntent pendingIntent;    // define a intent
    private AlarmManager alarmManager;  // define a alarm manager

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //背景模糊
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        setContentView(R.layout.main_alarm);

        btnFiveM = (Button) findViewById(R.id.fiveMBtn);
        btnFiveM.setOnClickListener(this);
        btnTenM = (Button) findViewById(R.id.tenMBtn);
        btnTenM.setOnClickListener(this);
        btnFifteenM = (Button) findViewById(R.id.fifteenMBtn);
        btnFifteenM.setOnClickListener(this);
        btnTwentyM = (Button) findViewById(R.id.twentyMBtn);
        btnTwentyM.setOnClickListener(this);
        btnTwentyfiveM = (Button) findViewById(R.id.twentyfiveMBtn);
        btnTwentyfiveM.setOnClickListener(this);
        btnThirtyM = (Button) findViewById(R.id.thirtyMBtn);
        btnThirtyM.setOnClickListener(this);
        btnTimeSet = (Button) findViewById(R.id.timeSetBtn);
        btnTimeSet.setOnClickListener(this);
        btnControl = (Button) findViewById(R.id.controlBtn);
        btnControl.setOnClickListener(this);
        seekBar = (CircularSeekBar) findViewById(R.id.CircularSeekBar);
        // The listener is attached before the setProgress calls below, so restoring the dial also
        // runs onProgressChange.
        seekBar.setSeekBarChangeListener(this);     // 设置监听

        //闹钟设置
        alarmManager  = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        //获取preference
        SharedPreferences pref = getSharedPreferences("QuickAlarmActivity", Context.MODE_PRIVATE);
        startBit = pref.getBoolean("startBit", false);
        maxMinutes = pref.getInt("maxMinutes", maxMinutes);
        waitingMinutes = pref.getInt("waitingMinutes", waitingMinutes);
        seekBar.setMaxProgress(maxMinutes);     // 设置最大时间
        //waitingMinutes小于最大值则初始时间为waitingMinutes，否则初始时间为0
        if(waitingMinutes < maxMinutes){
            // onProgressChange resets waitingMinutes to the seek bar's rounded progress and shows
            // a toast when it is above 0. The percent step can drop small values: 5 of 1000
            // minutes gives 0 percent, angle 0 and progress 0.
            seekBar.setProgress(waitingMinutes , 0);
        }else{
            // A stored time at or above the maximum is discarded, because the listener sets
            // waitingMinutes to 0.
            seekBar.setProgress(0 , 0);
        }

        // Must run after setProgress, since onProgressChange has just reset all six preset
        // backgrounds.
        initImageBtn();
        btnTimeSet.setText(new StringBuilder().append(maxMinutes).append("分钟").toString());
        // Shows the first image when stopped and the second while running.
        btnControl.setBackgroundResource(!startBit ? R.drawable.btn_float_accelera_alarm : R.drawable.btn_float_accelera_alarm2); 

    }


    public void initImageBtn(){
        // Only the six preset values get a highlight; any other restored time leaves every button
        // plain.
        switch(waitingMinutes){
        case 5:
            btnFiveM.setBackgroundResource(R.drawable.alarm_p5);
            break;
        case 10:
            btnTenM.setBackgroundResource(R.drawable.alarm_p10);
            break;
        case 15:
            btnFifteenM.setBackgroundResource(R.drawable.alarm_p15);
            break;
        case 20:
            btnTwentyM.setBackgroundResource(R.drawable.alarm_p20);
            break;
        case 25:
            btnTwentyfiveM.setBackgroundResource(R.drawable.alarm_p25);
            break;
        case 30:
            btnThirtyM.setBackgroundResource(R.drawable.alarm_p30);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.controlBtn:
            //等待时间waitingMinutes是否大于0，大于0则可以设置闹钟，否则需先设定
            if (waitingMinutes > 0) {
                SharedPreferences pref = getSharedPreferences("QuickAlarmActivity", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // On start the time is also saved so AlarmReceiver can show it; on stop the stored
                // value is left as it was.
                if (!startBit) {
                    startAlarm(waitingMinutes);
                    editor.putInt("waitingMinutes", waitingMinutes);
                } else {
                    stopAlarm();
                }
                // The image is chosen from the state before the toggle below, so starting shows
                // the second image and stopping shows the first.
                btnControl.setBackgroundResource(startBit ? R.drawable.btn_float_accelera_alarm : R.drawable.btn_float_accelera_alarm2); 
                startBit = !startBit;
                editor.putBoolean("startBit", startBit);
                editor.commit();
            } else {
                ToastMaster.showTextToast(this, "请先设置闹钟，谢谢！");
            }
            break;
        case R.id.timeSetBtn:
            // Managed dialog: the activity builds it through onCreateDialog on the first call for
            // id 0 and reuses it afterwards.
            showDialog(0);
            break;
        case R.id.fiveMBtn:
            recoverBackgroundResource();
            btnFiveM.setBackgroundResource(R.drawable.alarm_p5); 
            // Preset buttons change waitingMinutes only; the seek bar stays where it was.
            setWaitingMinutes(5);
            break;
        case R.id.tenMBtn:
            recoverBackgroundResource();
            btnTenM.setBackgroundResource(R.drawable.alarm_p10); 
            setWaitingMinutes(10);
            break;
        case R.id.fifteenMBtn:
            recoverBackgroundResource();
            btnFifteenM.setBackgroundResource(R.drawable.alarm_p15);
            setWaitingMinutes(15);
            break;
        case R.id.twentyMBtn:
            recoverBackgroundResource();
            btnTwentyM.setBackgroundResource(R.drawable.alarm_p20);
            setWaitingMinutes(20);
            break;
        case R.id.twentyfiveMBtn:
            recoverBackgroundResource();
            btnTwentyfiveM.setBackgroundResource(R.drawable.alarm_p25);
            setWaitingMinutes(25);
            break;
        case R.id.thirtyMBtn:
            recoverBackgroundResource();
            btnThirtyM.setBackgroundResource(R.drawable.alarm_p30);
            setWaitingMinutes(30);
            break;
        default:
            break;
        }
    }

    /**
     * 设置闹钟
     * @param minutes
     */
    public void startAlarm(int minutes) {
        Calendar calendar =  Calendar.getInstance();    // calendar
        // 5 minutes adds 300000 ms. The product is a long, so any int count of minutes fits.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 1000L * minutes);
        // Setting again with the same PendingIntent replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);     // 设定闹钟
    }

    /**
     * 取消闹钟
     */
    public void stopAlarm() {
        // Cancels any alarm whose intent matches pendingIntent, including one set by an earlier
        // instance of this screen.
        alarmManager.cancel(pendingIntent);
    }

    /**
     * 调整为为初始背景资源
     */
    public void recoverBackgroundResource(){
        btnFiveM.setBackgroundResource(R.drawable.alarm5);
        btnTenM.setBackgroundResource(R.drawable.alarm10); 
        btnFifteenM.setBackgroundResource(R.drawable.alarm15);
        btnTwentyM.setBackgroundResource(R.drawable.alarm20);
        btnTwentyfiveM.setBackgroundResource(R.drawable.alarm25);
        btnThirtyM.setBackgroundResource(R.drawable.alarm30);
    }

    /**
     * 设置等待时间
     * @param minutes
     */
    @SuppressLint("ShowToast")
    public void setWaitingMinutes(int minutes){
        waitingMinutes = minutes;
        if (minutes > 0) {
            // A running alarm keeps its scheduled time, so the toast says the new time applies
            // only after the alarm is restarted.
            ToastMaster.showTextToast(this, startBit ? "已设置"+minutes+"分钟后响铃,重启闹钟后生效！" : "已设置"+minutes+"分钟后响铃");
        }
    }

    @Override
    public void onProgressChange(CircularSeekBar view, int newProgress, int type) {
        // Called on seek bar release and on every setProgress, so choosing a time on the dial
        // clears any preset highlight; type is ignored.
        recoverBackgroundResource();
        setWaitingMinutes(newProgress);
    }

    // 设置闹钟最大时间
    @Override
    protected Dialog onCreateDialog(int id){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.alarm_dialog_text_entry, null);

        return new AlertDialog.Builder(this)
        .setTitle("快速闹钟")
        .setView(textEntryView)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText et = (EditText)textEntryView.findViewById(R.id.percent_value);
                String str = et.getText().toString();
                // An empty entry closes the dialog and changes nothing.
                if(str==null || str.length()==0) return;	// 输入为空则不设置

                try {
                    // Non-numeric text and values beyond the int range throw NumberFormatException
                    // before the assignment, so maxMinutes keeps its old value.
                    maxMinutes = Integer.valueOf(str);
                } catch (NumberFormatException e) {
                    Toast.makeText(QuickAlarmActivity.this, "请输入有效数值！" , Toast.LENGTH_LONG).show();
                    return;
                }
                // Values below 1 only show a message; the preference and the seek bar keep the
                // previous maximum.
                if(maxMinutes < 1){
                    Toast.makeText(QuickAlarmActivity.this, "请输入大于1数值！" , Toast.LENGTH_LONG).show();
                }else{
                    SharedPreferences uiState = getSharedPreferences("QuickAlarmActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = uiState.edit();
                    editor.putInt("maxMinutes", maxMinutes);    // 写入参数
                    editor.commit();

                    btnTimeSet.setText(new StringBuilder().append(maxMinutes).append("分钟").toString());    // 修改按钮
                    // setMaxProgress alone does not redraw; the setProgress call below recomputes
                    // the angle against the new maximum and invalidates.
                    seekBar.setMaxProgress(maxMinutes); // 修改最大值
                    // 修改滑块位置
                    if(waitingMinutes < maxMinutes){
                        // This runs onProgressChange too, so lowering the maximum to or below the
                        // current time sets waitingMinutes to 0.
                        seekBar.setProgress(waitingMinutes , 0);
                    }else{
                        seekBar.setProgress(0 , 0);
                    }
                }

            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .create();
    }

    @Override
    protected void onDestroy() {
        //记录闹钟设置时的时间
        SharedPreferences uiState = getSharedPreferences("QuickAlarmActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uiState.edit();
        // AlarmReceiver reads this key; the start button saves it too.
        editor.putInt("waitingMinutes", waitingMinutes);
        // Saved even when no alarm is running, so the next onCreate restores the last chosen time.
        editor.commit();

        super.onDestroy();
    }

}
