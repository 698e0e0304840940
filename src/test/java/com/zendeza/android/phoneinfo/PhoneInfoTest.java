/*
 * Checks the device-information screen and the screen-colour test under Robolectric. device()
 * gives the simulated device a phone-state permission, a device ID, a connected Wi-Fi network with
 * an SSID and one back-facing camera. clear() removes the camera info and the speed-test address
 * so one test's setup cannot leak into the next. The screen tests build PhoneInfoActivity, run the
 * main looper for a second so the details get collected, then read each info group back through
 * rows(). SuStub either scripts or refuses the root command behind the GPU group, a local
 * SpeedTestServer answers the speed test, and CpuManager's parser is fed cpuinfo texts directly.
 */
package com.zendeza.android.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.zendeza.android.onekeyclean.SuStub;
import com.zendeza.android.stubs.SpeedTestServer;
import com.zendeza.android.taskmanager.R;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Phone info and screen test. */
@RunWith(RobolectricTestRunner.class)
// SpeedTest reads the test's paused clock: the whole download, and so its last progress update, spans 0 ms.
@Config(shadows = PhoneInfoTest.PictureSizes.class, instrumentedPackages = "com.zendeza.android.phoneinfo.SpeedTest")
public class PhoneInfoTest {
	/**
	 * The application of the running test's Robolectric environment; every system service shadowed
	 * in device() is obtained from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The camera answers two picture sizes, as a phone's would (Robolectric's answers none). */
	@Implements(Camera.Parameters.class)
	public static class PictureSizes extends ShadowCamera.ShadowParameters {
		/**
		 * The Camera.Parameters instance this shadow stands behind; its owning Camera is read from
		 * it below.
		 */
		@RealObject
		Camera.Parameters real;

		/**
		 * Builds a new list on every call. The back camera's expected "800万" matches the larger
		 * size: 3264 × 2448 = 7,990,272 pixels, about eight million.
		 */
		@Implementation
		protected List<Camera.Size> getSupportedPictureSizes() {
			// Camera.Size is a non-static inner class, so its constructor takes the owning Camera
			// as a first argument; the Parameters' enclosing Camera is read reflectively from its
			// this$0 field.
			Camera cam = ReflectionHelpers.getField(real, "this$0");
			List<Camera.Size> l = new ArrayList<Camera.Size>();
			l.add(ReflectionHelpers.callConstructor(Camera.Size.class, ClassParameter.from(Camera.class, cam),
					ClassParameter.from(int.class, 640), ClassParameter.from(int.class, 480)));
			l.add(ReflectionHelpers.callConstructor(Camera.Size.class, ClassParameter.from(Camera.class, cam),
					ClassParameter.from(int.class, 3264), ClassParameter.from(int.class, 2448)));
			return l;
		}
	}

	@Before
	public void device() {
		// Runs before each test, since the tests set SuStub up differently: one scripts dumpsys
		// output and another refuses root.
		SuStub.reset();
		// Android only hands out the device ID to callers holding READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// This value comes back unchanged as 手机IMEI串号 in the system group.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// A Wi-Fi network that is connected and available, with subtype 0, registered as the
		// TYPE_WIFI entry.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		// The SSID assertion uses contains() because a WifiInfo SSID may come back wrapped in
		// quotes.
		shadowOf(wi).setSSID("HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// ShadowCamera keeps this registry statically, so clear() must empty it after each test.
		ShadowCamera.addCameraInfo(0, back);
	}

	@After
	public void clear() {
		ShadowCamera.clearCameraInfo();
		// The speed test sets this JVM-wide property; clearing it stops a stale server address
		// from reaching later tests.
		System.clearProperty("speedtest.url");
	}

	/**
	 * Maps each row's text1 label to its text2 value, starting at child 1 and so skipping the
	 * group's first child. A hidden group gives an empty map, so get() returns null and the
	 * chained call in the caller fails.
	 */
	private static Map<String, String> rows(PhoneInfoActivity act, int group) {
		ViewGroup g = (ViewGroup) act.findViewById(group);
		Map<String, String> m = new HashMap<String, String>();
		if (g.getVisibility() != View.VISIBLE)
			return m;
		for (int i = 1; i < g.getChildCount(); i++)
			m.put(((TextView) g.getChildAt(i).findViewById(R.id.text1)).getText().toString(),
					((TextView) g.getChildAt(i).findViewById(R.id.text2)).getText().toString());
		return m;
	}

	@Test
	public void groupsAreFilledFromTheDeviceAndTheSpeedTestShowsTheAverage() throws Exception {
		SuStub.cmd("dumpsys", "SurfaceFlinger state:\nGLES: Qualcomm, Adreno (TM) 330, OpenGL ES 3.0 V@45.0\nend\n");
		// The baseband row is read from the gsm.version.baseband system property.
		ShadowSystemProperties.override("gsm.version.baseband", "MPSS.DI.4.0");
		PhoneInfoActivity act = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get();
		// The details are collected only after a second has passed, so the clock must run at least
		// that far before any group is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Confirms that the GPU values came through the root command rather than some other
		// source.
		assertTrue(SuStub.log().contains("dumpsys SurfaceFlinger"));

		assertFalse(rows(act, R.id.cpu_group).get("CPU 型号").isEmpty());
		Map<String, String> gpu = rows(act, R.id.gpu_group);
		assertEquals("Qualcomm", gpu.get("GPU 供应商"));
		assertEquals("Adreno (TM) 330", gpu.get("GPU 渲染器"));
		assertEquals("OpenGL ES 3.0 V@45.0", gpu.get("GPU 版本(OpenGL)"));
		// Shown as available/total in megabytes, for example "512/2048MB".
		assertTrue(rows(act, R.id.storage_group).get("RAM (可用/全部)").matches("\\d+/\\d+MB"));
		// Shown as width*height, for example "480*800".
		assertTrue(rows(act, R.id.screen_group).get("屏幕分辨率").matches("\\d+\\*\\d+"));
		assertTrue(rows(act, R.id.network_group).get("SSID").contains("HomeNet"));
		assertEquals("800万", rows(act, R.id.camera_group).get("后置摄像头"));
		assertEquals("860000000000001", rows(act, R.id.system_group).get("手机IMEI串号"));
		assertEquals("MPSS.DI.4.0", rows(act, R.id.system_group).get("基带版本"));

		// The server serves a body of SpeedTest.EXPECTED_SIZE_IN_BYTES bytes.
		SpeedTestServer server = new SpeedTestServer(SpeedTest.EXPECTED_SIZE_IN_BYTES);
		try {
			System.setProperty("speedtest.url", server.url());
			View btn = act.findViewById(R.id.btnSpeedTest);
			assertEquals(View.VISIBLE, btn.getVisibility());
			btn.performClick();
			// The button stays disabled while a test is running, so the test cannot be started
			// twice.
			assertFalse(btn.isEnabled());
			AlertDialog dg = null;
			// The download runs off the main thread. The loop polls up to 200 × 50 ms = 10 s,
			// idling the main looper each time so the posted result can open its dialog.
			for (int i = 0; i < 200 && dg == null; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
				dg = ShadowAlertDialog.getLatestAlertDialog();
			}
			assertNotNull(dg);
			// Digits, dots and commas allow any locale's number format, for example
			// "网络平均下载速度：1,234.5kB/s".
			assertTrue(shadowOf(dg).getMessage().toString().matches("网络平均下载速度：[0-9.,]+kB/s"));
			assertTrue(btn.isEnabled());
		} finally {
			// Stops the server even when an assertion fails, so its port and thread do not outlive
			// the test.
			server.stop();
		}
	}

	@Test
	public void withoutRootTheGpuGroupStaysHiddenAndTheRestIsFilled() throws Exception {
		// With root refused, the dumpsys command behind the GPU group gets no answer.
		SuStub.refuse();
		PhoneInfoActivity act = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Only the GPU group is hidden; the other groups and the speed-test button still appear.
		assertEquals(View.GONE, act.findViewById(R.id.gpu_group).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.system_group).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.btnSpeedTest).getVisibility());
	}

	/** Back within the second before the details are collected closes the screen; the collection is dropped. */
	@Test
	public void backBeforeTheDetailsAreCollectedClosesTheScreen() {
		// resumed but not yet drawn: here drawing the loading animation runs the clock past that second
		PhoneInfoActivity act = Robolectric.buildActivity(PhoneInfoActivity.class).create().start().resume().get();
		// Pressed while the one-second delay is still pending.
		act.onBackPressed();
		// Runs the clock past the point where the collection would have happened.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(act.isFinishing());
	}

	/**
	 * Wraps a cpuinfo text in a reader so the parser can be fed without a real /proc file.
	 */
	private static String model(String cpuinfo) throws Exception {
		return CpuManager.parseCpuModel(new BufferedReader(new StringReader(cpuinfo)));
	}

	@Test
	public void cpuModelIsReadFromCpuinfo() throws Exception {
		// The x86 form, where the model comes from the "model name" line.
		assertEquals("Intel(R) Core(TM) i5-8250U CPU @ 1.60GHz", model("processor\t: 0\nvendor_id\t: GenuineIntel\n"
				+ "model name\t: Intel(R) Core(TM) i5-8250U CPU @ 1.60GHz\nflags\t\t: fpu vme\n"));
		// The older ARM form: the "Processor" value wins even though a "Hardware" line is also
		// present.
		assertEquals("ARMv7 Processor rev 0 (v7l)", model("Processor\t: ARMv7 Processor rev 0 (v7l)\nprocessor\t: 0\n"
				+ "BogoMIPS\t: 13.53\n\nHardware\t: Qualcomm MSM 8974\n"));
		// With neither a "model name" nor a "Processor" line, the "Hardware" value is used.
		assertEquals("Qualcomm Technologies, Inc SDM845", model("processor\t: 0\nBogoMIPS\t: 38.40\n\n"
				+ "Hardware\t: Qualcomm Technologies, Inc SDM845\n"));
		// An empty "model name" value gives 未知.
		assertEquals("未知", model("processor\t: 0\nmodel name\t:\n"));
		// The frequency string is digits only, and may be empty where no frequency file can be
		// read.
		assertTrue(CpuManager.getMaxCpuFreq().matches("[0-9]*"));
	}

	@Test
	public void screenTestShowsTheNextColourOnEachTap() {
		LcdTestActivity act = Robolectric.buildActivity(LcdTestActivity.class).setup().get();
		TextView tv = (TextView) act.findViewById(R.id.myText);
		// The cycle has ten states: these four solid colours, four patterned backgrounds, white,
		// and then red again.
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.BLACK };
		for (int c : colours) {
			tv.performClick();
			assertEquals(c, ((ColorDrawable) tv.getBackground()).getColor());
		}
		for (int i = 0; i < 4; i++) {
			tv.performClick();
			assertFalse(tv.getBackground() instanceof ColorDrawable); // colour bars and grey scales
		}
		tv.performClick();
		assertEquals(Color.WHITE, ((ColorDrawable) tv.getBackground()).getColor());
		tv.performClick();
		assertEquals(Color.RED, ((ColorDrawable) tv.getBackground()).getColor());
	}
}
