/*
 * Runs NtpSyncActivity against local servers chosen through system properties: ntp.server and
 * ntp.port for the NTP query, and ntp.http.url for the HTTP Date fallback. awaitToast() polls the
 * main looper until the expected toast and a shown offset appear. SuStub records the su commands
 * the sync button runs, or refuses them. setUp and tearDown point ntp.http.url at DEAD_URL, so no
 * test reaches a web address it did not set itself.
 */
package com.zendeza.android.ntpsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.SuStub;
import com.zendeza.android.stubs.HttpDateServer;
import com.zendeza.android.stubs.NtpStubServer;
import com.zendeza.android.taskmanager.R;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** Network time from the NTP stand-in or the HTTP Date header, and the root clock sync. */
@RunWith(RobolectricTestRunner.class)
public class NtpSyncTest {
	private NtpStubServer ntp;
	private HttpDateServer http;
	private DatagramSocket silent;
	private ActivityController<NtpSyncActivity> controller;

	@Before
	public void setUp() throws Exception {
		SuStub.reset();
		System.setProperty("ntp.http.url", DEAD_URL);
	}

	@After
	public void tearDown() throws Exception {
		// Destroying the activity and stopping the servers and socket keeps one test's ports and
		// threads from answering the next.
		if (controller != null) controller.pause().stop().destroy();
		if (ntp != null) ntp.stop();
		if (http != null) http.stop();
		if (silent != null) silent.close();
		System.clearProperty("ntp.server");
		System.clearProperty("ntp.port");
		// a query thread still waiting must not fall back to the real web address
		System.setProperty("ntp.http.url", DEAD_URL);
	}

	/**
	 * Port 1 on loopback, where a connection is expected to fail, so the HTTP fallback fails too.
	 */
	private static final String DEAD_URL = "http://127.0.0.1:1/";

	private NtpSyncActivity start(int ntpPort) {
		// Set before the activity is built, so its first query already goes to this address and
		// port.
		System.setProperty("ntp.server", "127.0.0.1");
		System.setProperty("ntp.port", String.valueOf(ntpPort));
		controller = Robolectric.buildActivity(NtpSyncActivity.class).setup();
		return controller.get();
	}

	/** Runs the main looper until a toast with this text shows and the clock tick shows an offset. */
	private void awaitToast(NtpSyncActivity a, String text) throws InterruptedException {
		TextView offset = (TextView) a.findViewById(R.id.offset);
		// Polls every 50 ms for at most 10 s, and also keeps waiting while the offset still reads
		// "--".
		long end = System.currentTimeMillis() + 10000;
		while ((!text.equals(ShadowToast.getTextOfLatestToast()) || offset.getText().toString().equals("--"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails with the last toast seen if the deadline passed first.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static double shown(NtpSyncActivity a, int id) {
		// Throws NumberFormatException while the field still shows a non-number such as "--".
		return Double.parseDouble(((TextView) a.findViewById(id)).getText().toString());
	}

	@Test
	public void ntpServerGivesOffsetAndRootSyncSetsTheClock() throws Exception {
		ntp = new NtpStubServer(5000); // the server's clock is 5 s ahead
		NtpSyncActivity a = start(ntp.port());
		awaitToast(a, "获取NTP时间成功！");
		// A server 5 s ahead is shown as an offset of -5, within 0.05 s.
		assertEquals(-5.0, shown(a, R.id.offset), 0.05);
		assertTrue(((TextView) a.findViewById(R.id.date)).getText().toString()
				.matches("(Sun|Mon|Tue|Wed|Thu|Fri|Sat), \\d\\d [A-Z][a-z]{2} \\d{4}"));

		a.findViewById(R.id.btnTimeSync).performClick();
		awaitToast(a, "同步时钟成功！");
		// su received exactly one date command with a 12-digit stamp and two-digit seconds,
		// followed by exit.
		assertTrue(SuStub.log().matches("date \\d{8}\\d{4}\\.\\d\\d\nexit\n"));
		ShadowVibrator vibrator = shadowOf((android.os.Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE));
		// A successful sync vibrates for 300 ms.
		assertEquals(300, vibrator.getMilliseconds());
		// After a clock tick of more than a second, the shown offset reads exactly 0.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.0, shown(a, R.id.offset), 0.0);
	}

	@Test
	public void withoutNtpAnswerUsesHttpDateAndSyncIsRefusedWithoutRoot() throws Exception {
		// The socket takes requests but never answers, so the NTP query must time out and the HTTP
		// date is used.
		silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")); // takes requests, never answers
		long t0 = System.currentTimeMillis();
		http = new HttpDateServer(60000); // its clock is a minute ahead
		System.setProperty("ntp.http.url", http.url());
		NtpSyncActivity a = start(silent.getLocalPort());
		awaitToast(a, "获取WEB时间成功！");
		double waited = (System.currentTimeMillis() - t0) / 1000.0;
		double shown = shown(a, R.id.offset);
		// The offset is expected near -60. The lower bound allows 10 ms of error, and the upper
		// bound grows by the seconds spent waiting, e.g. -55.5 after 3.5 s.
		assertTrue(shown + " after " + waited, shown >= -60.01 && shown <= -59 + waited);

		SuStub.refuse();
		a.findViewById(R.id.btnTimeSync).performClick();
		awaitToast(a, "请ROOT后再设置时间，谢谢！");
		// Although root was refused, the date command was still sent to su.
		assertTrue(SuStub.log().startsWith("date "));
	}

	@Test
	public void screenKeepsRunningWhileTheRootGrantIsPending() throws Exception {
		ntp = new NtpStubServer(5000);
		NtpSyncActivity a = start(ntp.port());
		awaitToast(a, "获取NTP时间成功！");
		File hold = new File(SuStub.DIR, "hold"); // su waits for the user to grant root
		hold.createNewFile();
		long t0 = System.currentTimeMillis();
		a.findViewById(R.id.btnTimeSync).performClick();
		// The click returns within a second while su is held, so the sync does not block the main
		// thread.
		assertTrue(System.currentTimeMillis() - t0 < 1000);
		hold.delete();
		awaitToast(a, "同步时钟成功！");
	}

	@Test
	public void syncNeedsANetworkTime() throws Exception {
		NtpSyncActivity a = start(1); // nothing answers on either address

		a.findViewById(R.id.btnTimeSync).performClick();
		// The toast appears on the click itself, without idling the looper, and su is never
		// called.
		assertEquals("不好意思，网络时间获取失败！", ShadowToast.getTextOfLatestToast());
		assertEquals("", SuStub.log());
	}

	@Test
	public void ntpPacketKeepsUnsignedSecondsAndFractions() {
		byte[] reply = new byte[48];
		// receive 0xE0000000.80000000 = 3758096384.5 s, transmit 0xE0000001.40000000 = ...1.25 s
		reply[32] = (byte) 0xE0;
		reply[36] = (byte) 0x80;
		reply[40] = (byte) 0xE0;
		reply[43] = 1;
		reply[44] = 0x40;
		NtpMessage m = new NtpMessage(reply);
		assertEquals(3758096384.5, m.receiveTimestamp, 1e-9);
		assertEquals(3758096385.25, m.transmitTimestamp, 1e-9);
		// Parsing and then serialising gives back the same 48 bytes.
		assertArrayEquals(reply, m.toByteArray());

		byte[] request = new NtpMessage().toByteArray();
		// A new message stamps its own transmit time.
		assertEquals(48, request.length);
		assertEquals(0x1B, request[0]); // version 3, client mode
		double sent = new NtpMessage(request).transmitTimestamp;
		// 2208988800 is the number of seconds between the NTP and Unix epochs; the stamp must be
		// within 2 s of now.
		assertEquals(System.currentTimeMillis() / 1000.0 + 2208988800.0, sent, 2.0);
	}
}
