/*
 * Drives incoming SMS, MMS and phone-state broadcasts through the receiver into
 * SmsReceiverService, then checks the popup activity the service asks for. TableProvider answers
 * the call log and MMS queries from rows the tests add, and setUp registers it under both
 * authorities. deliver() sends a broadcast and then calls runService(). runService() starts the
 * service with the intent the receiver passed on and idles the service's own looper. assertPopup()
 * pops the started activity, builds it and checks the sender, the text and the wake lock.
 */
package com.zendeza.android.missedcallpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zendeza.android.taskmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MissedCallPopupTest {

	/** Call log and MMS store of the device: rows per content URI. */
	public static class TableProvider extends ContentProvider {
		/**
		 * Keyed by the exact URI string; static so both registered provider instances share it,
		 * and cleared in setUp so rows do not outlive a test.
		 */
		static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<String, List<Map<String, Object>>>();

		/**
		 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
		 * and a non-String key throws ClassCastException.
		 */
		static void add(String uri, Object... keyValues) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 0; i < keyValues.length; i += 2) {
				row.put((String) keyValues[i], keyValues[i + 1]);
			}
			List<Map<String, Object>> rows = ROWS.get(uri);
			if (rows == null) {
				ROWS.put(uri, rows = new ArrayList<Map<String, Object>>());
			}
			rows.add(row);
		}

		/**
		 * Selection, arguments and sort are ignored. Every row stored under the exact URI comes
		 * back, with columns in projection order and null for any column a row lacks. An unknown
		 * URI gives an empty cursor.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			List<Map<String, Object>> rows = ROWS.get(uri.toString());
			if (rows != null) {
				for (Map<String, Object> row : rows) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						values[i] = row.get(projection[i]);
					}
					c.addRow(values);
				}
			}
			return c;
		}

		/**
		 * The remaining operations change nothing and return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Application app;
	private ServiceController<SmsReceiverService> service;
	/**
	 * Incremented on each start so every startCommand gets a fresh id.
	 */
	private int startId = 0;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TableProvider.ROWS.clear();
		// The same provider class serves both authorities, and both share ROWS.
		Robolectric.setupContentProvider(TableProvider.class, "call_log");
		Robolectric.setupContentProvider(TableProvider.class, "mms");
	}

	/** Sends the broadcast, runs the intent the receiver hands on through the service, and waits. */
	private void deliver(Intent broadcast) {
		app.sendBroadcast(broadcast);
		// Runs the receiver before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		runService();
	}

	private void runService() {
		Intent started = shadowOf(app).getNextStartedService();
		// The receiver must have started exactly this service; with no start recorded, the
		// dereference throws.
		assertEquals(SmsReceiverService.class.getName(), started.getComponent().getClassName());
		// Created once per test and reused, so successive broadcasts reach the same service
		// instance.
		if (service == null) {
			service = Robolectric.buildService(SmsReceiverService.class, started).create();
		}
		service.withIntent(started).startCommand(0, ++startId);
		// The service handles intents on its own looper, read from the private field
		// mServiceLooper; idling it runs that work on the test thread.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
	}

	/** Opens the popup the service asked for and checks its sender and text. */
	private void assertPopup(String from, String body) {
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(SmsPopupActivity.class.getName(), popup.getComponent().getClassName());
		assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The screen wake lock must be held while the popup is pending and released once the
		// activity is up.
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		SmsPopupActivity activity = Robolectric.buildActivity(SmsPopupActivity.class, popup).setup().get();
		assertEquals(from, ((TextView) activity.findViewById(R.id.FromTextView)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.MessageTextView)).getText().toString().startsWith(body));
		assertFalse(screen.isHeld());
		// The close button must finish the popup.
		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 body. */
	private static byte[] deliverPdu(String from, String body) {
		// Byte by byte: an empty service-centre field, the first octet, the sender length in
		// digits, the address type, the digits as swapped nibbles, the protocol id, the coding, a
		// seven-byte timestamp, then the user-data length in bytes and the UCS-2 body. Each length
		// is written as one byte, so above 255 only its low 8 bits survive.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x00); // no service centre
		o.write(0x04); // SMS-DELIVER
		o.write(from.length());
		o.write(0x81);
		// Two digits go into each byte, the first in the low nibble, and an odd count pads the
		// last high nibble with F. For 13800000000, '1' and '3' give 0x31 and the lone last '0'
		// gives 0xF0, six bytes in all.
		for (int i = 0; i < from.length(); i += 2) {
			int lo = from.charAt(i) - '0';
			int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			o.write((hi << 4) | lo);
		}
		o.write(0x00); // protocol id
		o.write(0x08); // UCS-2
		byte[] time = { 0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00 };
		o.write(time, 0, time.length);
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		// The UCS-2 user-data length counts bytes: the five characters used below make 10.
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	@Test
	public void incomingSmsPopsUpSenderAndText() {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { deliverPdu("13800000000", "今晚七点见") });
		// Names the PDU format so the platform parser reads it as GSM.
		sms.putExtra("format", "3gpp");
		deliver(sms);
		assertPopup("13800000000", "今晚七点见");
	}

	@Test
	public void incomingMmsPopsUpSenderAndText() {
		// The inbox row's _id 7 matches the addr URI below; the part row comes back whatever its
		// selection, because the provider ignores selection.
		TableProvider.add("content://mms/inbox", "_id", 7L, "thread_id", 2L, "date", 1700000000L, "sub", "照片");
		TableProvider.add("content://mms/7/addr", "address", "13700000000");
		TableProvider.add("content://mms/part", "text", "看看这张");
		Intent mms = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		mms.setType("application/vnd.wap.mms-message");
		// Robolectric merges a receiver's intent filters and drops the MMS mime type, so the
		// push goes to the receiver directly
		new SmsReceiver().onReceive(app, mms);
		runService();
		assertPopup("13700000000", "看看这张");
	}

	private void callState(int state) {
		// The incoming number is set on the telephony state; the broadcast itself carries no
		// extras.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "13912345678");
		deliver(new Intent("android.intent.action.PHONE_STATE"));
	}

	@Test
	public void ringingThenIdleWithMoreMissedCallsPopsUpMissedCall() {
		// Type 3 is CallLog.Calls.MISSED_TYPE. One missed call is on record when the phone rings,
		// so the count is saved as 1.
		TableProvider.add(CallLog.Calls.CONTENT_URI.toString(), "number", "13100000000", "type", 3, "date", 1000L);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(1, app.getSharedPreferences("call-state.xml", 0).getInt("missedCallCount", -1));

		// A second missed call appears before the ringing stops, so the count grows from 1 to 2.
		TableProvider.add(CallLog.Calls.CONTENT_URI.toString(), "number", "13912345678", "type", 3, "date", 2000L);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertNull("the call log is read 5.5 s after ringing stops", shadowOf(app).getNextStartedActivity());
		// Advancing the clock 5.5 s runs the delayed call-log read that raises the popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertPopup("13912345678", "未接来电号码: 13912345678");
	}

	@Test
	public void answeredOrRejectedCallShowsNothing() {
		TableProvider.add(CallLog.Calls.CONTENT_URI.toString(), "number", "13100000000", "type", 3, "date", 1000L);
		callState(TelephonyManager.CALL_STATE_RINGING);
		// An off-hook state between ringing and idle means the call was answered, and nothing pops
		// up even after 6 s.
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertNull(shadowOf(app).getNextStartedActivity());

		// rang and stopped, but the missed-call count did not grow
		callState(TelephonyManager.CALL_STATE_RINGING);
		// No row was added, so the count read at ringing and at idle is the same.
		callState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
