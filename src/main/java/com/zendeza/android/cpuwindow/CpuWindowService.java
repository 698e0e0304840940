/*
 * Shows a small floating window over other apps with the overall CPU usage, refreshed every two
 * seconds and draggable by touch. onCreate builds the window, starts the repeating runnable and
 * adds the view, and onDestroy removes both. Each tick reads the first line of /proc/stat through
 * RunScript, compares it with the previous sample kept in lastCpu, and writes the busy share into
 * the text view. Dragging moves the window, and the new position is saved to the "TaskManager"
 * preferences so that the next createFloatView puts the window back in the same place.
 */
package com.zendeza.android.cpuwindow;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.RunScript;
import com.zendeza.android.taskmanager.R;

public class CpuWindowService extends Service {

    protected static final String TAG = CpuWindowService.class.getSimpleName();
    private RelativeLayout floatView;
    private TextView tvTrafficData;
    private boolean isAdded = false;
    private boolean bHeadFailed = false;
    /**
     * Static, so the touch listener, onStart and onDestroy all work on the same window manager and
     * layout params that createFloatView set up.
     */
    private static WindowManager wm;
    private static WindowManager.LayoutParams params;
    /**
     * Cumulative counters from /proc/stat; lastCpu holds the previous sample and curCpu the newest
     * one, so the usage is always a difference between two ticks.
     */
    private Cpu lastCpu, curCpu;

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // handler自带方法实现定时器
            handler.postDelayed(runnable, 2000);
            showCpuPercent();
        }
    };

    public void showCpuPercent() {
        String statInfo = null;
        // Once "head" has returned null, bHeadFailed stays true and every later call reads the whole
        // file with "cat" and keeps its first line.
        if (!bHeadFailed) {
            statInfo = RunScript.runIt("head -n 1 /proc/stat");
        }
        if (statInfo == null) {
            bHeadFailed = true;
            statInfo = RunScript.runIt("cat /proc/stat");
            if (statInfo == null) {
                return;
            }
            statInfo = statInfo.split("\n")[0];
        }
        // The aggregate line starts with "cpu" followed by two spaces, so splitting on one space
        // leaves an empty item at index 1; user is then at 2, system at 4, idle at 5 and irq at 7.
        String[] cpuInfoArr = statInfo.split(" ");
        // Fewer than 8 items would make index 7 out of range, so such a line is skipped; a field
        // that is not a number is dropped through the NumberFormatException catch.
        if (cpuInfoArr.length >= 8) {
            try {
                curCpu.user = Long.valueOf(cpuInfoArr[2]);
                curCpu.system = Long.valueOf(cpuInfoArr[4]);
                curCpu.idle = Long.valueOf(cpuInfoArr[5]);
                curCpu.irq = Long.valueOf(cpuInfoArr[7]);
                // lastCpu.idle is still 0 only before the first good sample, so that tick only
                // records a baseline and shows nothing.
                if (lastCpu.idle != 0) {
                    long dif_user = curCpu.user - lastCpu.user;
                    long dif_system = curCpu.system - lastCpu.system;
                    long dif_idle = curCpu.idle - lastCpu.idle;
                    long dif_irq = curCpu.irq - lastCpu.irq;
                    try {
                        // Busy share of the ticks since the last sample, e.g. user 30, system 10,
                        // irq 0, idle 160 gives 100*40/200 = "CPU:20%"; if no ticks passed at all
                        // the divisor is 0 and the catch leaves the text unchanged.
                        tvTrafficData.setText("CPU:" + (100 * (dif_user + dif_system + dif_irq) / (dif_user + dif_system + dif_irq + dif_idle)) + "%");
                    } catch (ArithmeticException e) {
                    }
                }
                lastCpu.user = curCpu.user;
                lastCpu.system = curCpu.system;
                lastCpu.idle = curCpu.idle;
                lastCpu.irq = curCpu.irq;
            } catch (NumberFormatException e) {
            }
        }
    }

    private class Cpu {
        long user;
        long system;
        long idle;
        long irq;

        /**
         * Arguments go in the order user, system, irq, idle, which is not the order of the fields.
         */
        public Cpu(long _user, long _system, long _irq, long _idle) {
            user = _user;
            system = _system;
            irq = _irq;
            idle = _idle;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both samples start at zero so that the first reading is treated only as a baseline.
        lastCpu = new Cpu(0, 0, 0, 0);
        curCpu = new Cpu(0, 0, 0, 0);
        createFloatView();
    }

    //在stop这个Service的时候把这个View删除掉
    @Override
    public void onDestroy() {
        wm.removeView(floatView);
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        SharedPreferences mPrefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
        // The window is added again only when the "bCpuWindow" preference is on and isAdded is
        // false; isAdded is set by createFloatView, so a repeated start does not add the view
        // twice.
        if (mPrefs.getBoolean("bCpuWindow", false) && !isAdded) {
            wm.addView(floatView, params);
            isAdded = true;
        }
    }

    @SuppressLint("InflateParams")
    private void createFloatView() {
        floatView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.cpu_window, null);
        tvTrafficData = (TextView) floatView.findViewById(R.id.tvTrafficData);

        //获取一个WindowManager
        wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        //设置好LayoutParams
        params = new WindowManager.LayoutParams();
        // 类型
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
        // 不能获得按键焦点
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        SharedPreferences mPrefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
        params.x = mPrefs.getInt("cpuw_xposition", 0);
        params.y = mPrefs.getInt("cpuw_yposition", 0);
        Log.i(TAG, "X:" + params.x + " Y:" + params.y);

        // The size is scaled from a base of 240 dpi, e.g. 240 gives 90x35 pixels and 480 gives
        // 180x70.
        int densityDpi = mPrefs.getInt("densityDpi", 240);
        params.width = densityDpi * 90 / 240;
        params.height = densityDpi * 35 / 240;

        //设置悬浮窗的Touch监听
        floatView.setOnTouchListener(new View.OnTouchListener() {
            // Raw touch point and window position saved at ACTION_DOWN; each move is measured from
            // them rather than from the last move.
            int lastX, lastY;
            int paramX, paramY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Movement under 3 pixels on both axes counts as a tap and is passed on as
                        // a click; the position is saved either way.
                        if (Math.abs(event.getRawX() - lastX) < 3 && Math.abs(event.getRawY() - lastY) < 3) {
                            v.performClick();
                        }
                        SharedPreferences mPrefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putInt("cpuw_xposition", params.x);
                        editor.putInt("cpuw_yposition", params.y);
                        editor.commit();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = params.x;
                        paramY = params.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        // Window origin plus the finger's offset since the press, e.g. a press at
                        // (100,200) with the window at (10,10), then a move to (130,190), gives
                        // (40,0).
                        params.x = paramX + dx;
                        params.y = paramY + dy;
                        // 更新悬浮窗位置
                        wm.updateViewLayout(floatView, params);
                        break;
                }
                // Every event is consumed, so the view keeps receiving the MOVE and UP events of
                // the gesture.
                return true;
            }
        });
        // Runs the first sample right away; later samples follow every two seconds.
        handler.post(runnable);
        //显示myFloatView图像
        wm.addView(floatView, params);
        isAdded = true;
    }

    public static void startFloatingWindowService(Context context) {
        // A second call on a running service reaches only onStart, which may add the window again.
        context.startService(new Intent(context, CpuWindowService.class));
    }

    public static void stopFloatingWindowService(Context context) {
        context.stopService(new Intent(context, CpuWindowService.class));
    }
}
