package com.zendeza.android.missedcallpopup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsMessage;

import java.util.List;

public class SmsPopupUtils {
	private static final String MMS_INBOX = "content://mms/inbox";
	/** PduHeaders.FROM: the sender row of an MMS's addr table. */
	private static final String MMS_ADDR_FROM = "137";

	/** The SMS parts carried by an SMS_RECEIVED intent, or null if it has none. */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		if (pdus == null || pdus.length == 0) {
			return null;
		}
		String format = intent.getStringExtra("format");
		SmsMessage[] msgs = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			if (format != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
			} else {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
		}
		return msgs;
	}

	/** True when the messaging app is the task in front. */
	@SuppressWarnings("deprecation")
	public static boolean inMessagingApp(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& "com.android.mms".equals(tasks.get(0).topActivity.getPackageName());
	}

	/** The newest unread MMS in the inbox, or null while the provider has none yet. */
	public static SmsMmsMessage getMmsDetails(Context context) {
		Cursor c = context.getContentResolver().query(Uri.parse(MMS_INBOX),
				new String[] { "_id", "thread_id", "date", "sub" }, "read = ?",
				new String[] { "0" }, "date DESC");
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			long id = c.getLong(0);
			long threadId = c.getLong(1);
			long date = c.getLong(2) * 1000; // the MMS table keeps seconds
			String subject = c.getString(3);
			String text = getMmsText(context, id);
			String body = text != null ? text : (subject != null ? subject : "");
			return new SmsMmsMessage(context, getMmsFrom(context, id), body, date, threadId,
					c.getCount(), id, SmsMmsMessage.MESSAGE_TYPE_MMS);
		} finally {
			c.close();
		}
	}

	private static String getMmsFrom(Context context, long id) {
		return firstString(context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
				new String[] { "address" }, "type = ?", new String[] { MMS_ADDR_FROM }, null));
	}

	private static String getMmsText(Context context, long id) {
		return firstString(context.getContentResolver().query(Uri.parse("content://mms/part"),
				new String[] { "text" }, "mid = ? AND ct = ?",
				new String[] { String.valueOf(id), "text/plain" }, null));
	}

	/** The first column of the first row, or null; closes the cursor. */
	private static String firstString(Cursor c) {
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
