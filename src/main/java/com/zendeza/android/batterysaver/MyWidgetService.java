/*
 * Keeps a home-screen battery widget current from a started service. onCreate prepares the widget
 * views and the gauge image, then registers a receiver for ACTION_BATTERY_CHANGED. Each broadcast
 * writes the level as a percentage, sets the gauge image rotated in proportion to the level, and
 * pushes the views to the widget. The receiver is unregistered in onDestroy.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.zendeza.android.taskmanager.R;

public class MyWidgetService extends Service { 

	private static final String TAG = MyWidgetService.class.getSimpleName();

	private RemoteViews views = null;
	private Bitmap bitmap = null;
	private BroadcastReceiver br;

	//旋转图片  
	public static Bitmap rotate(Bitmap b, int degrees) {  
		// Rotates about the bitmap's centre. On success the input is recycled and the new bitmap
		// returned; zero degrees, a null input or an OutOfMemoryError return the input unchanged.
		if (degrees != 0 && b != null) {  
			Matrix m = new Matrix();  
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);  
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
		// Binding is not supported; the service only runs when started.
		return null;
	}  

	@Override
	public void onCreate() {
		super.onCreate();
		//创建BatteryReceiver对象
		br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				//只处理ACTION_BATTERY_CHANGED
				if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
					int bLevel = intent.getIntExtra("level", 0);// 获得当前电量
					Log.i(TAG, "Battery Level:" + bLevel);

					if (views == null) {
						views = new RemoteViews(getPackageName(), R.layout.mainwidget); 
						//点击小部件时打开BatterySaverActivity
						PendingIntent pendingIntent = PendingIntent.getActivity(MyWidgetService.this, 0, new Intent(MyWidgetService.this, BatterySaverActivity.class), 0);
						views.setOnClickPendingIntent(R.id.imgBatteryWidget, pendingIntent);
					}
					//将文字设置为电池的电量
					views.setTextViewText(R.id.txtBatteryLevelWidget, new StringBuilder().append(bLevel).append("%").toString());
					//更新指针位置  
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					ComponentName thisWidget = new ComponentName(context, widgetBattery.class);
					// rotate recycles the bitmap it is given, so after the first update this field
					// holds a recycled image and a fresh copy is decoded. Every update therefore
					// rotates from the unrotated resource.
					if (bitmap.isRecycled()){
						try{
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cpustigneon); 
						}catch (OutOfMemoryError ex){
							return;
						}
					}
					// Level 0 gives 80 degrees, 50 gives 180 and 100 gives 280, so the pointer
					// sweeps 200 degrees across the range.
					views.setImageViewBitmap(R.id.imgIndexWidget, MyWidgetService.rotate(bitmap, (bLevel * 2 + 80)));	//旋转图片  
					appWidgetManager.updateAppWidget(thisWidget, views);
				}
			}
		};
		views = new RemoteViews(getPackageName(), R.layout.mainwidget);
		// Decoded before the receiver is registered, because the receiver dereferences it on its
		// first call.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cpustigneon);
		PendingIntent pendingIntent = PendingIntent.getActivity(MyWidgetService.this, 0, new Intent(MyWidgetService.this, BatterySaverActivity.class), 0);
		views.setOnClickPendingIntent(R.id.imgBatteryWidget, pendingIntent);
		//注册BatteryReceiver接受的事件类型
		this.registerReceiver(this.br, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ;
	}

	@Override
	public void onDestroy() {
		//服务销毁时注销电池广播接收器
		this.unregisterReceiver(this.br);
		super.onDestroy();
	}

}
