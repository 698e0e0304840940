/*
 * Runs Api's root scripts against the stubs/su program that SuStub configures, and RunScript's
 * plain shell directly. Each test starts from an emptied stub folder, so root is granted and no
 * outputs exist until a test adds them. The su.command property is saved before each test and put
 * back after it, when it was set.
 */
package com.zendeza.android.onekeyclean.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zendeza.android.onekeyclean.SuStub;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The root shell (Api through stubs/su) and the plain shell (RunScript). */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {
	private Application app;
	private String suCommand;

	@Before
	public void setUp() {
		SuStub.reset();
		app = RuntimeEnvironment.getApplication();
		suCommand = System.getProperty("su.command");
	}

	@After
	public void tearDown() {
		if (suCommand != null) System.setProperty("su.command", suCommand);
	}

	@Test
	public void runsScriptInRootShellAndReturnsItsOutputAndCode() throws Exception {
		// The stub answers cat of /proc/stat from its data folder and any dumpsys line from its
		// cmd folder; both outputs are joined in script order.
		SuStub.data("/proc/stat", "cpu 1 2 3\n");
		SuStub.cmd("dumpsys", "GLES: Test GPU\n");
		StringBuilder out = new StringBuilder();
		int code = Api.runScriptAsRoot(app, "cat /proc/stat\ndumpsys SurfaceFlinger", out);
		assertEquals(0, code);
		assertEquals("cpu 1 2 3\nGLES: Test GPU\n", out.toString());
		// The log holds the script as sent, plus the exit line Api appends.
		assertEquals("cat /proc/stat\ndumpsys SurfaceFlinger\nexit\n", SuStub.log());
		assertTrue(Api.hasRootAccess(app, false));

		assertTrue(Api.purgeIptables(app, false));
		assertTrue(SuStub.log().contains("iptables -F "));
	}

	@Test
	public void refusedRootGivesNonZeroCodeAndStderr() throws Exception {
		SuStub.refuse();
		StringBuilder out = new StringBuilder();
		assertEquals(1, Api.runScriptAsRoot(app, "id", out));
		// The refusal's stderr text is collected into the same builder as stdout.
		assertTrue(out.toString().contains("permission denied"));
		assertFalse(Api.hasRootAccess(app, false));
		assertFalse(Api.purgeIptables(app, false));
	}

	@Test
	public void missingSuThrowsAndMeansNoRoot() {
		// Pointing su.command at a path that does not exist makes starting the shell fail with
		// IOException.
		System.setProperty("su.command", "/nonexistent/su");
		try {
			Api.runScriptAsRoot(app, "", new StringBuilder());
			throw new AssertionError("IOException expected");
		} catch (IOException expected) {
		}
		assertFalse(Api.hasRootAccess(app, true));
	}

	@Test
	public void runItReturnsStdoutLinesOrNull() {
		// The trailing newline of stdout is dropped, and a non-zero exit code gives null instead
		// of output.
		assertEquals("a\nb", RunScript.runIt("printf 'a\\nb\\n'"));
		assertNull(RunScript.runIt("echo x; exit 3"));
	}

	/** Root users of Utils: airplane mode read and write; a refused root reads as "on". */
	@Test
	public void airplaneModeThroughRoot() throws Exception {
		// settings answers 0, which reads as airplane mode off.
		SuStub.cmd("settings", "0\n");
		assertFalse(Utils.IsAirModeOn(app));
		Utils.setAirplaneMode(app, true);
		assertTrue(SuStub.log().contains("settings put global airplane_mode_on 1"));
		assertTrue(SuStub.log().contains("--ez state true"));
		SuStub.refuse();
		assertTrue(Utils.IsAirModeOn(app));
	}
}
