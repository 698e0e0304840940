/*
 * Watches the phone's service state and posts a notification whenever the network operator name
 * becomes empty (treated as signal loss) or non-empty again. onCreate reads the last known state
 * from the "TaskManager" preferences and registers a listener whose callback drives
 * updateSignalState. That method flips bServiceState, persists it through writeServiceState, and
 * on loss starts a Timer whose MyTimerTask switches airplane mode on and off. Recovery and
 * onDestroy cancel that timer, and onDestroy also unregisters the listener.
 */
package com.zendeza.android.signalguard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.util.Timer;
import java.util.TimerTask;

public class SignalGuardService extends Service
{
	private static final String TAG = SignalGuardService.class.getSimpleName();	
	
	/**
	 * True means the signal was present at the last check. It is persisted under the same key, so
	 * after a restart a loss that was already recorded does not raise a second notification.
	 */
	private boolean bServiceState = true;
	/**
	 * Created on each loss that happens outside airplane mode. It is cancelled on recovery, in
	 * onDestroy, or by the task itself once airplane mode is found on.
	 */
	private Timer timer = null;
	private PhoneStateListener listener;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG,"SignalGuardService Start!");
		
		SharedPreferences prefs = getSharedPreferences("TaskManager",  
                MODE_PRIVATE);
		// Defaults to true, so the first empty operator name seen on a fresh install counts as a
		// loss.
		bServiceState = prefs.getBoolean("bServiceState",true);
		
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(listener = new PhoneStateListener() 
			{
				public void onServiceStateChanged(ServiceState serviceState) 
				{
					super.onServiceStateChanged(serviceState);
					updateSignalState(tm);
				}
			},
		    PhoneStateListener.LISTEN_SERVICE_STATE);
	}
	
	/**
	 * Only state changes act here. An empty name while bServiceState is true posts the loss notice
	 * with id 0. A non-empty name while it is false posts the recovery notice with id 1. A repeat
	 * of the current state, or a null name, does nothing.
	 */
	void updateSignalState(final TelephonyManager tm)
	{
		Log.i(TAG,"NetworkOperator:"+tm.getNetworkOperatorName());
		
		String strOperatorName = tm.getNetworkOperatorName();
		if (strOperatorName != null)
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (strOperatorName.length( ) == 0)
			{
				if (bServiceState)
				{
					bServiceState = false;
					writeServiceState();
					
					Notification notification = new Notification(R.drawable.icon, "手机信号中断", System.currentTimeMillis( ));
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					
					Intent intent = new Intent( );

					// The empty intent only gives the notification a content action.
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
					PendingIntent pendingIntent = PendingIntent.getActivity(SignalGuardService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					notification.setLatestEventInfo(SignalGuardService.this,  "手机信号中断",DateFormat.format("时间：yyyy-MM-dd kk:mm:ss",System.currentTimeMillis( )).toString( ), pendingIntent);
					nm.notify(0, notification);
					
					// Recovery attempts run only outside airplane mode. The first run comes 30 s
					// after the loss (30000 ms), then one every 2 min (120000 ms) until cancelled.
					if (Utils.IsAirModeOn(SignalGuardService.this) == false)
					{
						Log.i(TAG,"Not AirPlane Mode!");
						// A cancelled Timer cannot be scheduled again, so each loss creates a
						// fresh one.
						timer = new Timer();
						timer.scheduleAtFixedRate(new MyTimerTask(), 30000,120000);
					}
				}
			}
			else
			{
				if (!bServiceState)
				{
					bServiceState = true;
					writeServiceState();
					
					Notification notification = new Notification(R.drawable.icon, "手机信号修复", System.currentTimeMillis( ));
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					
					Intent intent = new Intent( );

					PendingIntent pendingIntent = PendingIntent.getActivity(SignalGuardService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					notification.setLatestEventInfo(SignalGuardService.this,  "手机信号修复",DateFormat.format("时间：yyyy-MM-dd kk:mm:ss",System.currentTimeMillis( )).toString( ), pendingIntent);
					nm.notify(1, notification);
					
					// Still null if no loss has happened outside airplane mode.
					if (timer != null)
					{
						timer.cancel();
					}
				}
			}
		}
	}
	
	private void writeServiceState()
	{
		SharedPreferences prefs = getSharedPreferences("TaskManager",  
                MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("bServiceState", bServiceState);
		edit.commit();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stopping the guard ends the listening and the airplane-mode toggling.
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		if (timer != null) timer.cancel();
		Log.i(TAG,"SignalGuardService Stop!");
	}
	
	public static void startSignalGuardService(Context context)
	{	
		context.startService(new Intent(context,SignalGuardService.class));
	}
	
	public static void stopSignalGuardService(Context context)
	{	
		context.stopService(new Intent(context,SignalGuardService.class));
	}
	
	// Toggles airplane mode off and on to try to recover the signal
	private class MyTimerTask extends TimerTask
	{
		@Override
		public void run( )
		{
			// If airplane mode is on, toggling stops for the rest of this loss because the timer
			// is cancelled. Otherwise airplane mode is switched on and immediately off again.
			if (Utils.IsAirModeOn(SignalGuardService.this) == true)
			{
				if (timer != null)
				{
					timer.cancel();				
				}
				return;
			}
			
			Utils.setAirplaneMode(SignalGuardService.this,true);
			Utils.setAirplaneMode(SignalGuardService.this,false);
		}
	}
}
