package com.zendeza.android.missedcallpopup;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/** One message to pop up: an SMS (type 0), an MMS (type 1) or a missed call (type 3). */
public class SmsMmsMessage {
	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_BODY = "body";
	public static final String EXTRA_TIME = "time";
	public static final String EXTRA_TYPE = "type";
	public static final int MESSAGE_TYPE_SMS = 0;
	public static final int MESSAGE_TYPE_MMS = 1;

	private Context context;
	private String fromAddress;
	private String messageBody;
	private long timestamp;
	private long threadId;
	private int unreadCount;
	private long messageId;
	private int messageType;
	private SmsMessage.MessageClass messageClass = SmsMessage.MessageClass.UNKNOWN;

	/** An SMS made of one or more parts. */
	public SmsMmsMessage(Context context, SmsMessage[] messages, long timestamp) {
		this.context = context;
		this.timestamp = timestamp;
		this.messageType = MESSAGE_TYPE_SMS;
		this.unreadCount = 1;
		SmsMessage sms = messages[0];
		fromAddress = sms.getDisplayOriginatingAddress();
		messageClass = sms.getMessageClass();
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : messages) {
			if (part.getDisplayMessageBody() != null) {
				body.append(part.getDisplayMessageBody());
			}
		}
		messageBody = body.toString();
	}

	public SmsMmsMessage(Context context, String fromAddress, String messageBody, long timestamp,
			long threadId, int unreadCount, long messageId, int messageType) {
		this.context = context;
		this.fromAddress = fromAddress;
		this.messageBody = messageBody;
		this.timestamp = timestamp;
		this.threadId = threadId;
		this.unreadCount = unreadCount;
		this.messageId = messageId;
		this.messageType = messageType;
	}

	public int getMessageType() {
		return messageType;
	}

	public SmsMessage.MessageClass getMessageClass() {
		return messageClass;
	}

	/** Visual voicemail notices arrive as SMS whose text starts with "//ANDROID:". */
	public boolean isSprintVisualVoicemail() {
		return messageType == MESSAGE_TYPE_SMS && messageBody != null
				&& messageBody.startsWith("//ANDROID:");
	}

	/** Opens the popup; started from the application context, so it needs a new task. */
	public Intent getPopupIntent() {
		Intent popup = new Intent(context, SmsPopupActivity.class);
		popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		popup.putExtra(EXTRA_FROM, fromAddress);
		popup.putExtra(EXTRA_BODY, messageBody);
		popup.putExtra(EXTRA_TIME, timestamp);
		popup.putExtra(EXTRA_TYPE, messageType);
		return popup;
	}
}
