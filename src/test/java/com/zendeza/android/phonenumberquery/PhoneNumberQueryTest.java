/*
 * Tests the phone-number lookup screen against a local MobileCodeSoapServer. The server's address
 * reaches the app through the mobile.service.url system property, which is set before the activity
 * is built and cleared afterwards. query() types a number, clicks the button and polls until
 * either the address view shows text or a toast appears. The tests cover a full result, a locally
 * rejected short number, a number the service cannot parse, and a service that no longer answers.
 */
package com.zendeza.android.phonenumberquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.android.stubs.MobileCodeSoapServer;
import com.zendeza.android.taskmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberQueryTest {
	private MobileCodeSoapServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new MobileCodeSoapServer();
		// start() returns the server's address; it is set before setup() so the activity can find
		// it.
		System.setProperty("mobile.service.url", server.start());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The failure test stops the server itself and sets the field to null, so it must not be
		// stopped twice.
		if (server != null) {
			server.stop();
		}
		System.clearProperty("mobile.service.url");
	}

	/** Types a number, taps the button and waits for the lookup's text or toast. */
	private void query(String number) throws InterruptedException {
		// Clears toasts left by an earlier query, so both the loop's check and the caller's
		// assertion see only this one.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.mobile)).setText(number);
		activity.findViewById(R.id.button).performClick();
		TextView address = (TextView) activity.findViewById(R.id.address);
		// Waits at most 500 × 10 ms = 5 s, ending at the first result of either kind.
		for (int i = 0; i < 500 && address.getText().length() == 0
				&& ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void elevenDigitNumberShowsNumberLocationAndCardType() throws Exception {
		query("13912345678");
		String shown = ((TextView) activity.findViewById(R.id.address)).getText().toString();
		assertTrue(shown, shown.contains("手机号码：13912345678"));
		assertTrue(shown, shown.contains("号码归属地：江苏 南京"));
		assertTrue(shown, shown.contains("卡类型：江苏移动全球通卡"));
	}

	@Test
	public void shortNumberUnknownNumberAndDeadServiceShowToasts() throws Exception {
		// Seven digits are rejected before any request is sent.
		query("1391234");
		assertEquals("请输入11位手机号码，谢谢！", ShadowToast.getTextOfLatestToast());

		// the service answers "没有此号码记录": too few fields to parse
		query("18800000000");
		assertEquals("查询失败", ShadowToast.getTextOfLatestToast());

		// nothing answers at the address any more
		server.stop();
		// Prevents tearDown() from stopping the server a second time.
		server = null;
		query("13912345678");
		assertEquals("查询失败", ShadowToast.getTextOfLatestToast());
	}
}
