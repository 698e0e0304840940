package com.zendeza.android.QuickAlarm;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * OS Toast Master The Helper to show Toast for users.<br>
 * 
 */

public class ToastMaster {

    private static Toast sToast = null;

    public static void showTextToast(Context context, String msg) {
        // One shared Toast, so a new message replaces the text instead of queuing. It keeps the
        // first context passed in.
        if (sToast == null) {
            sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            sToast.setGravity(Gravity.TOP, 0, 70);   // x, y offset
        } else {
            sToast.setText(msg);
        }
        sToast.show();
    }
}
