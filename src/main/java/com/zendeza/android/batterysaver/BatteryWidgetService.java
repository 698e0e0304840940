/*
 * Keeps the battery home-screen widget current by reacting to battery-changed broadcasts. On each
 * broadcast whose level differs from the last one shown, it sets the percentage text and sets a
 * gauge bitmap rotated by an angle derived from the level. It then pushes the RemoteViews to all
 * widgets of the widget class. The same path can open a low-battery alert activity, posted one
 * second later through a Handler, latched by "bLowBatteryAlert" in the "TaskManager" preferences.
 * onCreate builds the views and the bitmap before it registers the receiver, so the receiver can
 * rely on both.
 */
package com.zendeza.android.batterysaver;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.zendeza.android.QuickAlarm.AlarmAlertActivity;
import com.zendeza.android.taskmanager.R;

public class BatteryWidgetService extends Service {	
	
	private static final String TAG = BatteryWidgetService.class.getSimpleName();
	
	private RemoteViews views = null;
	private Bitmap bitmap = null;
	
	/**
	 * Starts at 0, so the first broadcast with a nonzero level always updates the widget, and the
	 * drop-below-3 alert cannot fire on that first broadcast.
	 */
	private int lastLevel = 0;
	
    /**
     * Created when the service is constructed and bound to that thread's looper. The one-second
     * delay set by the receiver elapses here before the alert opens. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from a Service context.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	Intent i = new Intent(BatteryWidgetService.this, AlarmAlertActivity.class);
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(i);
        }
    };
	
    private BroadcastReceiver br = new BroadcastReceiver() {
        // Writes the latch with commit, so the new value is stored before onReceive continues.
        public void set_bAlert(SharedPreferences pref, boolean b) {
        	SharedPreferences.Editor edit = pref.edit();
        	edit.putBoolean("bLowBatteryAlert", b);
        	edit.commit();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                 int bLevel = intent.getIntExtra("level", 0);
                 Log.i(TAG, "Widget Battery Level:" + bLevel);
                 if (bLevel != lastLevel) {
                	 SharedPreferences pref = context.getSharedPreferences("TaskManager", 
    	     				Context.MODE_PRIVATE);
                	 boolean bAlert = pref.getBoolean("bLowBatteryAlert", false);
	   	  			 // Latched and rising to 6 or more clears the latch, which re-arms the alert.
	   	  			 // Falling from 3 to 2 while unlatched, with "bBatteryAlert" enabled, posts
	   	  			 // the alert and latches it. A second drop to 1 then does nothing.
	   	  			 if (bAlert && bLevel > 5) {
	   	  				set_bAlert(pref, false);
	   	  			 }
	   	  			 else if (lastLevel >= 3 && bLevel < 3 && !bAlert) {
	   	  				boolean enableAlert = pref.getBoolean("bBatteryAlert", false);
	   	  				if (enableAlert) {
	   	  					handler.sendEmptyMessageDelayed(1, 1000);
	   	  					set_bAlert(pref, true);
	   	  				}
	   	  			 }
	   	  			 
	                 // onCreate already sets views, and this rebuilds them with the same click
	                 // target if they are ever null.
	                 if (views == null) {
		   	  	         views = new RemoteViews(getPackageName(), R.layout.mainwidget);
		   	  	         PendingIntent pendingIntent = PendingIntent.getActivity(BatteryWidgetService.this,0,
		   	  	        		 new Intent(BatteryWidgetService.this,BatterySaverActivity.class),0);
		   	  	         views.setOnClickPendingIntent(R.id.imgBatteryWidget, pendingIntent);
	                 }
	                 views.setTextViewText(R.id.txtBatteryLevelWidget, bLevel+"%");
					 AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					 ComponentName thisWidget = new ComponentName(context, widgetBattery.class);
	    	         	             
	    	         // Rotate Image
	  	  		 	 if (bitmap.isRecycled()) {
	  		 			 try {
	  		 				 bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cpustigneon);
	  		 			 }catch (OutOfMemoryError e) {
	  		 				 return;
	  		 			 }
	  		 		 }		 
	  		 		 // The angle is level*2+81, so 0% gives 81° and 100% gives 281°. Levels 20 to
	  		 		 // 80 give angles 121 to 241, which rotate draws at 40% size.
	  		 		 views.setImageViewBitmap(R.id.imgIndexWidget, rotate(bitmap, bLevel*2+81));
	  		 		 
		    		 try {
		    			 appWidgetManager.updateAppWidget(thisWidget, views);
		    			 // Set only after a successful push, so a failed update is tried again on
		    			 // the next broadcast even if the level is unchanged.
		    			 lastLevel = bLevel;
		 	         }catch (Exception e) {
	 			    	 e.printStackTrace();
	 			     }
                 }
             }
        }
    };
    
 	/**
 	 * Rotates around the bitmap's centre with a 0.4 scale in the 121–241° band. It returns the
 	 * input unchanged for 0°, for null, or when createBitmap runs out of memory. When a new bitmap
 	 * is returned, the input has been recycled and must not be used again.
 	 */
 	public static Bitmap rotate(Bitmap b, int degrees) {
 	    if (degrees != 0 && b != null) {
 	    	float scale = 1;
 	    	if (degrees >= 121 && degrees <= 241) {
 	    		scale = 0.4f;
 	    	}
 	        Matrix m = new Matrix();
 	        m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
 	        m.postScale(scale,scale);
 	        try {
 	            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);	              
 	            if (b != b2) {
 	                b.recycle();
 	                b = b2;
 	            }
 	        } catch (OutOfMemoryError ex) {
 	        }
 	    }
 	    return b;
 	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
		
		views = new RemoteViews(getPackageName(), R.layout.mainwidget);
  		bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.cpustigneon);

  		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,
     		   new Intent(this, BatterySaverActivity.class),0);
  		views.setOnClickPendingIntent(R.id.imgBatteryWidget, pendingIntent);
  		
  		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
  		// the widget is filled right after creation.
  		this.registerReceiver(this.br,  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));		
  		
  		SharedPreferences pref = this.getApplicationContext().getSharedPreferences(
										"TaskManager", Context.MODE_PRIVATE);
  		SharedPreferences.Editor edit = pref.edit();
  		edit.putBoolean("BatteryWidgetService", true);
  		edit.commit();
	}
	
	@Override
	public void onDestroy() {
		this.unregisterReceiver(br);
		super.onDestroy();
	}

}
