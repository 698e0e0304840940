/*
 * Holds app-wide settings keys and state, memory readings, and a saver mode that turns off
 * auto-sync, Wi-Fi and Bluetooth and later restores them. The *Enabled flags choose which of the
 * three saver mode manages. startSaverMode stores each one's state in the matching *State field
 * before switching it off. stopSaverMode turns back on only what was on and then clears that
 * field, so start must run before stop.
 */
package com.zendeza.android.onekeyclean;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class Utils extends Application {

    public static final boolean DEBUG_FLAG = false;

    public static final String KEY_BATTERY_MONITOR = "BatteryMonitor";
    public static final String KEY_BATTERY_THRESHOLD = "BatteryThreshold";

    public static final String KEY_NIGHT_SAVER_MODE = "NightSaverMode";

    public static final String KEY_START_TIME = "StartTime";
    public static final String KEY_STOP_TIME = "StopTime";
    public static final String KEY_NIGHT_AIRPLANE_MODE = "NightAirplaneMode";
    public static final String KEY_AUTOSYNC = "AutoSync";
    public static final String KEY_WIFI = "Wifi";
    public static final String KEY_BLUETOOTH = "Bluetooth";

    /**
     * Static and mutable, so a single set is shared by every user of this class.
     */
    public static Set<String> unkill_list = new HashSet<String>();

    /**
     * Cached total in kB; 0 means not yet read, so getTotalMemory reads the file again on the next
     * call.
     */
    public static int TotalMemory = 0;

    /**
     * Each flag chooses whether start and stop touch that setting; all default to false.
     */
    public boolean autosyncEnabled;
    public boolean wifiEnabled;
    public boolean bluetoothEnabled;

    public boolean bluetoothState = false; // 蓝牙关闭前状态，默认为关闭
    public boolean wifiState = false;      // WiFi关闭前状态，默认为关闭
    public boolean autosyncState = false;  // 自动同步关闭前状态，默认为关闭

    public String TAG = Utils.class.getSimpleName();

    
    public static int getTotalMemory() {
        if (TotalMemory == 0) {
            // An IOException leaves TotalMemory at 0, so the method returns 0 and tries again on
            // the next call.
            try {
                String path = "/proc/meminfo";
                FileReader fileReader = new FileReader(path);
                BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.startsWith("MemTotal")) {
                        // For a line such as MemTotal:  2048000 kB, the text between index 9 and
                        // kB trims to 2048000.
                        TotalMemory = Integer.valueOf(line.substring(9, line.indexOf("kB")).trim());
                    }
                }
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return TotalMemory;
    }

    public static int getAvailMem(Context context) {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memInfo);
        // availMem is in bytes, and dividing it twice by 1024 gives whole megabytes; for example,
        // 524288000 becomes 500.
        return (int) Math.ceil(memInfo.availMem / 1024 / 1024);
    }

    public void startSaverMode(Context context) {
        if (autosyncEnabled) {
            Log.i(TAG, "autosyncEnabled");
            // The prior state is stored even when sync is already off, so stopSaverMode leaves it
            // off.
            autosyncState = ContentResolver.getMasterSyncAutomatically();
            if (autosyncState) {
                ContentResolver.setMasterSyncAutomatically(false);
            }
        }

        if (wifiEnabled) {
            Log.i(TAG, "wifiEnabled");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiState = wifiManager.isWifiEnabled();
            if (wifiState) {
                wifiManager.setWifiEnabled(false);
            }
        }

        if (bluetoothEnabled) {
            Log.i(TAG, "bluetoothEnabled");
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothState = btAdapter.isEnabled();
            if (bluetoothState) {
                btAdapter.disable();
            }
        }
    }

    public void stopSaverMode(Context context) {
        if (autosyncEnabled) {
            if (autosyncState) {
                ContentResolver.setMasterSyncAutomatically(true);
            }
            // Cleared so that a second stop call without a new start restores nothing.
            autosyncState = false;
        }

        if (wifiEnabled) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiState) {
                wifiManager.setWifiEnabled(true);
            }
            wifiState = false;
        }

        if (bluetoothEnabled) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothState) {
                btAdapter.enable();
            }
            bluetoothState = false;
        }
    }
}
