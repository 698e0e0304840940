package com.zendeza.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zendeza.android.onekeyclean.Onekeyclean;
import com.zendeza.android.onekeyclean.tools.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the launcher activity under Robolectric (the host) and saves screenshots of the
 * dashboard, the left menu and the right menu into the folder named by -Dstart.out (default target).
 * Run with: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The phone's free memory, for the dial: 35% of the total that Utils reads from /proc/meminfo.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = (long) Utils.getTotalMemory() * 1024;
        info.availMem = info.totalMem * 35 / 100;
        Shadows.shadowOf(am).setMemoryInfo(info);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zendeza.android.taskmanager", Onekeyclean.class.getName());
        Onekeyclean act = Robolectric.buildActivity(Onekeyclean.class, launch).setup().get();
        File dir = new File(System.getProperty("start.out", "target"));
        dir.mkdirs();
        save(act, new File(dir, "start-dashboard.png"));
        act.toggle();
        save(act, new File(dir, "start-left-menu.png"));
        act.showSecondaryMenu();
        save(act, new File(dir, "start-right-menu.png"));
        System.out.println("Screenshots saved in " + dir.getAbsolutePath()
                + ": start-dashboard.png, start-left-menu.png, start-right-menu.png");
    }

    private static void save(Activity act, File out) throws Exception {
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        View root = act.getWindow().getDecorView();
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        assertTrue(out.length() > 0);
    }
}
