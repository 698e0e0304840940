package com.zendeza.android.missedcallpopup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

public class SmsReceiverService extends Service {
	private static final String ACTION_SMS_RECEIVED =
		"android.provider.Telephony.SMS_RECEIVED";

	private static final String ACTION_CALL_STATE_RECEIVED =
		"android.intent.action.PHONE_STATE";

	private static final String ACTION_MMS_RECEIVED =
		"android.provider.Telephony.WAP_PUSH_RECEIVED";

    private static final String MMS_DATA_TYPE =
        "application/vnd.wap.mms-message";

	private static final String ACTION_MESSAGE_RECEIVED =
		"com.zendeza.android.missedcallpopup.MESSAGE_RECEIVED";

	private static final int MESSAGE_RETRY = 8;
	private static final int MESSAGE_RETRY_PAUSE = 1000;

	public static final String MESSAGE_SENT_ACTION =
        "com.android.mms.transaction.MESSAGE_SENT";

	private static PowerManager.WakeLock mStartingService;
	private static final Object mStartingServiceSync = new Object();

	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;

	private Context context;

	private String[] projection= new String[] { "number","type","date"};

	private int sId;

	@Override
	public void onCreate() {
		Log.v("SMSReceiverService: onCreate()");
		//To prevent this service gets killed caused by huge-task running on default monitor-Thread again and again
		HandlerThread thread = new HandlerThread("MissedCallPopup",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		//Preparations
		context = getApplicationContext();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.v("SMSReceiverService: onStart()");
		// Each start is queued to the worker looper, so intents are handled one at a time in
		// arrival order.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public void onDestroy() {
		Log.v("SMSReceiverService: onDestroy()");
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) { return null;	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.v("SMSReceiverService: handleMessage()");

			final int serviceId = msg.arg1;
			Intent intent = (Intent) msg.obj;

			String action = intent.getAction();
			String dataType = intent.getType();
			boolean isCallStateChangeReceived = false; //exception, we don't finish itself

			if (ACTION_SMS_RECEIVED.equals(action)) {
				handleSmsReceived(intent);
			}
			else if (ACTION_MMS_RECEIVED.equals(action) &&
				MMS_DATA_TYPE.equals(dataType)) {
				handleMmsReceived(intent);
			}
			else if (ACTION_MESSAGE_RECEIVED.equals(action)) {
				handleMessageReceived(intent);
			}
			else if (ACTION_CALL_STATE_RECEIVED.equals(action)) {
				Log.v("Call State changed");
				isCallStateChangeReceived = true;
				handleCallStateChanged(serviceId);
			}

			// Call-state starts are finished by handleCallStateChanged or the delayed runnable
			// instead.
			if ((!isCallStateChangeReceived))
				finishStartingService(SmsReceiverService.this, serviceId);
		}
	}

	private void handleCallStateChanged(int serviceId){
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		//we have to remember what happened and get information from the good old DBs
		final SharedPreferences settings = context.getSharedPreferences("call-state.xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		boolean finishItself = true;		 //default, finish onHandleMessage
		// Call state is kept in preferences because each state change arrives as a separate start;
		// the default 0 equals CALL_STATE_IDLE.
		int prevCallState = settings.getInt("prevCallState", TelephonyManager.CALL_STATE_IDLE);
	    int curCallState = telephonyManager.getCallState();

		switch (curCallState) {

		case TelephonyManager.CALL_STATE_RINGING: //means someone is calling
			// The missed-call count at ringing time is the baseline; a higher count after idle
			// means this call was missed.
			Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.TYPE + "=" +CallLog.Calls.MISSED_TYPE, null,null );
			//จดค่า Cursor ไว้    
		    editor.putInt("missedCallCount", cursor.getCount());
		    Log.v("Ringing missedCallCount:" +cursor.getCount());
		    cursor.close();
			editor.putLong("prevTimeStamp", System.currentTimeMillis());
			Log.v("Call State Ringing");
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			 if(prevCallState == TelephonyManager.CALL_STATE_RINGING){
				 //ring-->~idle have to run some logic
				 finishItself = false;
				 // Only the latest start id is kept for the delayed runnable.
				 sId = serviceId;
				 // The start stays open past this method; the runnable finishes it with sId after
				 // the 5.5 s delay and compares the missed-call count with the one saved at
				 // ringing.
				 handler.postDelayed(runnable, 5500 );
			 }

			Log.v("Call State Idle");
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.v("Call State Connected");
			break;
		}

		prevCallState = curCallState;
		editor.putInt("prevCallState", prevCallState);
		editor.commit();

		if (finishItself)
			finishStartingService(SmsReceiverService.this, serviceId);
	}
	/**
	 * This handler is built with the service object, so it binds to the main thread's looper and
	 * the runnable runs there, not on the MissedCallPopup worker thread.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		public void run() {
			           Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.TYPE + "=" +CallLog.Calls.MISSED_TYPE, null,null );
					   final SharedPreferences settings = context.getSharedPreferences("call-state.xml", Context.MODE_PRIVATE);
					   Long date;
					   long newestDate ;
					   long duration;
					   String numb;
					   long timeStamp = settings.getLong("prevTimeStamp", System.currentTimeMillis());
					   int pastMissedCalls = settings.getInt("missedCallCount", 0);

					   Log.v("IDLE after Ring missedCallCount:" + cursor.getCount());
						// Only runs when the count grew since ringing, so an answered or rejected
						// call shows nothing.
						if (cursor.getCount() > pastMissedCalls){
					        if (cursor.moveToFirst() == false) { return; }
					        date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
					        newestDate = date;
					        if (cursor.moveToLast() == false) { return; }
					        date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
					        // The query has no sort order, so the later of the first and last rows
					        // is taken as the newest missed call. For example, first 1000 and last
					        // 2000 picks the last row with newestDate = 2000; a tie keeps the first row.
					        if(date>newestDate)
					        	{
					        		newestDate = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
					        		cursor.moveToLast();
					        	}
					        else
					        	{
					        		cursor.moveToFirst();
					        	}

							numb = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));

							Log.v("Missed Call!");
							Log.v("Number: " + numb);

							// The 5000 ms roughly offsets the 5500 ms post delay. Ringing at 0,
							// idle at 10000 and the runnable at 15500 gives 10500 ms, which is
							// logged and shown as 10 after integer division.
							duration = System.currentTimeMillis()-timeStamp-5000;
							Log.v("Ring Duration:" + duration/1000);
												SmsMmsMessage message = new SmsMmsMessage(context, numb,"未接来电号码: " + numb + "\n"+" 响铃时长: " + duration/1000 + "秒", newestDate, 0L, 1, 0L,CallLog.Calls.MISSED_TYPE);
												notifyMessageReceived(message);
						}
						cursor.close();
						finishStartingService(SmsReceiverService.this, sId);  //implicit
		}
	};

	private void handleSmsReceived(Intent intent) {
		Log.v("SMSReceiver: Intercept SMS");

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Get SMS map from Intent
			SmsMessage[] messages = SmsPopupUtils.getMessagesFromIntent(intent);
			if (messages != null) {
				// Get details from SMS map
				SmsMmsMessage message = new SmsMmsMessage(context, messages, System.currentTimeMillis());
				// Notify
				notifyMessageReceived(message);
			}
		}
	}

	/**
	 * Notify a new message has been received. This will show a popup dialog
	 * if the phone is idle.
	 */
	private void notifyMessageReceived(SmsMmsMessage message) {

		// Class 0 SMS messages are not shown
		if (message.getMessageType() == 0
				&& message.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
			return;
		}
		if (message.isSprintVisualVoicemail()) {
			return;
		}


		boolean onlyShowOnKeyguard = false;

		//If we are phone idle, show the popup activity
		TelephonyManager mTM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isIdle = false;

		if(mTM.getCallState()==TelephonyManager.CALL_STATE_IDLE) {
			isIdle = true;
		}
		ManageKeyguard.initialize(context);

		//Show the popup
		if (isIdle) {
			// onlyShowOnKeyguard is always false, so the popup is skipped only when the screen is
			// unlocked and a messaging app is in front.
			if (!ManageKeyguard.inKeyguardRestrictedInputMode() && (onlyShowOnKeyguard
					|| SmsPopupUtils.inMessagingApp(context))) {
				//If we are not locker or phone locked,
				//and the user wants popup only when locked, or they are already
				//using messaging, don't show anything.
				return;
			}
			//This wakelock will be released when the popup activity is ready.
			Log.v("^^^^^^Showing SMS Popup");
			ManageWakeLock.acquireFull(context);
			context.startActivity(message.getPopupIntent());
		}
	}

	private void handleMmsReceived(Intent intent) {
		Log.v("MMS received!");
		SmsMmsMessage message = null;

		// Retries up to MESSAGE_RETRY times with MESSAGE_RETRY_PAUSE between tries, about 8 s at
		// most, blocking the worker thread; interrupts are ignored.
		int count = 0;
		// Loop until the message has been added to the content provider
		while (message == null && count < MESSAGE_RETRY) {
			// Get the recent MMS message
			message = SmsPopupUtils.getMmsDetails(context);
				if (message != null) {
				Log.v("MMS found in content provider");
				notifyMessageReceived(message);
			}
			else {
				Log.v("MMS not found, sleeping (count is " + count + ")");
				count++;
				try {
					Thread.sleep(MESSAGE_RETRY_PAUSE);
				} catch (InterruptedException e) { }
			}
		}
	}

	/**
	 * Called when ACTION_MESSAGE_RECEIVED intent is received.
	 */
	private void handleMessageReceived(Intent intent) {
		Log.v("SMSReceiver: Intercept Message");

		Bundle bundle = intent.getExtras();
	}

	public static void beginStartingService(Context context, Intent intent) {
		synchronized (mStartingServiceSync) {
			Log.v("SMSReceiverService: beginStartingService()");

			if (mStartingService == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MissedCallPopup.SmsReceiverService");
				// Not reference counted, so a single release drops the lock however many times it
				// was acquired.
				mStartingService.setReferenceCounted(false);
			}
			// The lock is taken before startService so the device stays awake until the intent is
			// handled.
			mStartingService.acquire();
			context.startService(intent);
		}
	}

	public static void finishStartingService(Service service, int startId) {
		synchronized (mStartingServiceSync) {
			Log.v("SMSReceiverService: finishStartingService()");
			if (mStartingService != null) {
				// stopSelfResult is true only for the most recent start id, so the wake lock stays
				// held while newer starts are pending.
				if (service.stopSelfResult(startId)) {
					mStartingService.release();
				}
			}
		}
	}
}
