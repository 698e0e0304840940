/*
 * Checks the service that watches the phone's signal, using Robolectric's telephony and
 * notification shadows and a root shell stub whose directory comes from the environment. A lost
 * signal, shown by an empty operator name, must post a notification and store false under
 * bServiceState. When the stub's settings command answers that airplane mode is off, the loss must
 * also start a recovery timer whose task switches airplane mode on and then off through root. A
 * restored signal posts a second notification, stores true and cancels that timer.
 */
package com.zendeza.android.signalguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The signal guard: lost and restored notifications, airplane toggling through root. */
@RunWith(RobolectricTestRunner.class)
public class SignalGuardServiceTest {

	/**
	 * Directory of the root stub: the tests write the stub's settings answer under cmd and read
	 * scripts.log back from it. If SU_STUB_DIR is unset, new File throws when the class loads.
	 */
	private static final File SU = new File(System.getenv("SU_STUB_DIR"));
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	private final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * The service reads an empty name as signal lost. Setting a new ServiceState is what delivers
	 * the change to its listener, so the name must be set first.
	 */
	private void operator(String name) {
		tm.setNetworkOperatorName(name);
		tm.setServiceState(new ServiceState());
	}

	/**
	 * Returns an empty string when the stub has logged nothing yet, so the contains checks fail
	 * instead of throwing.
	 */
	private static String log() throws Exception {
		File f = new File(SU, "scripts.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/**
	 * Reads the service's private timer field through reflection; null means no recovery timer was
	 * started.
	 */
	private static Timer timer(SignalGuardService s) throws Exception {
		Field f = SignalGuardService.class.getDeclaredField("timer");
		f.setAccessible(true);
		return (Timer) f.get(s);
	}

	/**
	 * Timer.schedule throws IllegalStateException once the timer is cancelled, so scheduling works
	 * as a probe. On a live timer it leaves a no-op task due 60 s later, long after the test ends.
	 */
	private static boolean cancelled(Timer t) {
		try {
			t.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void lostSignalNotifiesAndTogglesAirplaneModeUntilRestored() throws Exception {
		new File(SU, "cmd").mkdirs();
		// The refuse file and the old log are deleted so that the checks only see this run's
		// scripts.
		new File(SU, "refuse").delete();
		Files.write(new File(SU, "cmd/settings").toPath(), "0\n".getBytes()); // airplane mode off
		new File(SU, "scripts.log").delete();
		ServiceController<SignalGuardService> sc = Robolectric.buildService(SignalGuardService.class).create();

		operator("");
		assertEquals("手机信号中断", nm.getNotification(0).tickerText.toString());
		assertFalse(app.getSharedPreferences("TaskManager", 0).getBoolean("bServiceState", true));
		// The loss makes the service ask the stub for the airplane mode setting.
		assertTrue(log().contains("settings get global airplane_mode_on"));
		Timer timer = timer(sc.get());
		// With airplane mode off, the loss leaves a live, uncancelled timer.
		assertFalse(cancelled(timer));

		// one run of the recovery timer switches airplane mode on and off through root
		Class<?> task = Class.forName(SignalGuardService.class.getName() + "$MyTimerTask");
		// The task is an inner class, so its constructor takes the service. Running it directly
		// avoids waiting for the timer's schedule.
		Constructor<?> c = task.getDeclaredConstructor(SignalGuardService.class);
		c.setAccessible(true);
		((TimerTask) c.newInstance(sc.get())).run();
		String script = log();
		int on = script.indexOf("settings put global airplane_mode_on 1");
		// The command that turns airplane mode on must appear in the log before the command that
		// turns it off.
		assertTrue(on >= 0 && on < script.indexOf("settings put global airplane_mode_on 0"));

		operator("CMCC");
		assertEquals("手机信号修复", nm.getNotification(1).tickerText.toString());
		assertTrue(app.getSharedPreferences("TaskManager", 0).getBoolean("bServiceState", false));
		// The restore has cancelled the same timer that was captured above.
		assertTrue(cancelled(timer));
		sc.destroy();
	}

	@Test
	public void inAirplaneModeNoTimerAndStoppingEndsTheGuard() throws Exception {
		new File(SU, "cmd").mkdirs();
		new File(SU, "refuse").delete();
		Files.write(new File(SU, "cmd/settings").toPath(), "1\n".getBytes()); // airplane mode on
		ServiceController<SignalGuardService> sc = Robolectric.buildService(SignalGuardService.class).create();
		operator("");
		assertEquals("手机信号中断", nm.getNotification(0).tickerText.toString());
		// With airplane mode already on, the loss still notifies but starts no timer.
		assertNull(timer(sc.get()));

		sc.destroy();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		operator("CMCC");
		operator("");
		assertNull(nm.getNotification(1));
		assertNull(nm.getNotification(0));
	}
}
