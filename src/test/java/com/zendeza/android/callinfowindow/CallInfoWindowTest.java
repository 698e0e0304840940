/*
 * Runs the caller-location feature against a local MobileCodeSoapServer. CallInfoService watches
 * the call state and starts CallInfoWindowService for a ringing 11-digit number. That service
 * looks the number up and adds an overlay window with the place text, then is stopped when the
 * call goes off hook. setUp points the "mobile.service.url" system property at the server and
 * grants phone permissions; tearDown stops the server and clears the property. The reply parsing
 * in parseString is checked separately on sample replies.
 */
package com.zendeza.android.callinfowindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zendeza.android.stubs.MobileCodeSoapServer;
import com.zendeza.android.taskmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallInfoWindowTest {
	private MobileCodeSoapServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new MobileCodeSoapServer();
		// start() returns the address that is put into the property CallInfoWindowService reads.
		System.setProperty("mobile.service.url", server.start());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALL_LOG);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("mobile.service.url");
	}

	/**
	 * Views currently added through the window manager, i.e. the overlay windows on screen.
	 */
	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
				.getViews();
	}

	/**
	 * Idles first so posted work runs, then returns the next started service, or null when none
	 * was started.
	 */
	private Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void ringingNumberShowsLocationWindowUntilOffhook() throws Exception {
		// the setting switch starts the listener service
		CallInfoService.startCallInfoService(app);
		// The listener is created from the very intent startCallInfoService sent.
		ServiceController<CallInfoService> listener = Robolectric.buildService(CallInfoService.class,
				nextStarted()).create();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "95555");
		assertNull("only 11-digit numbers are looked up", nextStarted());

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13012345678");
		// An 11-digit ringing number makes the listener start the window service.
		Intent windowStart = nextStarted();
		assertEquals(CallInfoWindowService.class.getName(), windowStart.getComponent().getClassName());
		ServiceController<CallInfoWindowService> window = Robolectric.buildService(
				CallInfoWindowService.class, windowStart).create();
		// The lookup reaches a real socket, so this waits up to 500 rounds of 10 ms (about 5 s).
		// Each round idles the looper so the window can be added.
		for (int i = 0; i < 500 && windows().isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, windows().size());
		assertEquals("广东广州联通",
				((TextView) windows().get(0).findViewById(R.id.tvTrafficData)).getText().toString());

		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "13012345678");
		// Robolectric hands listeners a null number once the phone stops ringing; a phone hands ""
		phone.getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		// Going off hook stops the window service, and destroying it removes its overlay.
		assertEquals(CallInfoWindowService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		window.destroy();
		assertEquals(0, windows().size());

		// switched off: later calls show nothing
		listener.destroy();
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13012345678");
		assertNull(nextStarted());
	}

	@Test
	public void replyBecomesProvinceCityAndCarrier() {
		// Built directly, outside any lifecycle, because parseString works only on the reply text.
		// The second case shows that a leading space and a trailing newline do not change the
		// result.
		CallInfoWindowService window = new CallInfoWindowService();
		assertEquals("上海上海电信", window.parseString("13312345678：上海 上海 上海电信CDMA卡"));
		assertEquals("江苏南京移动", window.parseString(" 13912345678：江苏 南京 江苏移动全球通卡\n"));
		assertEquals("海南海口", window.parseString("13812345678：海南 海口 卫星卡"));
	}
}
