/*
 * Checks the left sliding menu of the Onekeyclean main screen: each test builds the activity with
 * open(), which shows the menu and empties the queue of activities started so far, then clicks
 * menu rows and reads which activity each click started. Root access depends on a file named
 * refuse in the directory from SU_STUB_DIR. The first test removes that file and stores
 * bTrafficRecord so no guard fires; the second creates it and leaves bTrafficRecord unset so both
 * guarded rows refuse. rootBack deletes the file after every test.
 */
package com.zendeza.android.menufragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.zendeza.android.onekeyclean.Onekeyclean;
import com.zendeza.android.taskmanager.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The left menu: each row starts the screen it names; two rows are guarded. */
@RunWith(RobolectricTestRunner.class)
public class LeftMainMenuFragmentTest {

	/**
	 * new File(null) throws NullPointerException, so SU_STUB_DIR must be set or the class fails to
	 * load.
	 */
	private static final File SU = new File(System.getenv("SU_STUB_DIR"));

	/**
	 * Pairs of view id and the activity class its click must start, clicked in this order by one
	 * loop.
	 */
	private static final Object[][] ROWS = {
			{ R.id.rlSoftManagerBtn, com.zendeza.android.frag.softmanager.SoftManagerActivity.class },
			{ R.id.rlTrafficMonitorBtn, com.zendeza.android.trafficwindow.AppTrafficActivity.class },
			{ R.id.rlTrafficRankBtn, com.zendeza.android.trafficrank.TrafficRankActivity.class },
			{ R.id.rlAppLockBtn, com.zendeza.android.applock.AppPrivacyLockActivity.class },
			{ R.id.rlBatterySaverBtn, com.zendeza.android.batterysaver.BatterySaverActivity.class },
			{ R.id.rlBatteryUsage, com.zendeza.android.batteryusage.BatteryUsageActivity.class },
			{ R.id.rlApkManagerBtn, com.zendeza.android.sdapkmanager.ApkManagerActivity.class },
			{ R.id.rlFileTransitBtn, com.zendeza.android.filetransit.MainActivity.class },
			{ R.id.rlPhoneInfoBtn, com.zendeza.android.phoneinfo.PhoneInfoActivity.class },
			{ R.id.rlNtpSyncBtn, com.zendeza.android.ntpsync.NtpSyncActivity.class },
			{ R.id.rlVolumeSetting, com.zendeza.android.volumnadjust.MainActivity.class },
			{ R.id.rlQuickAlarm, com.zendeza.android.QuickAlarm.QuickAlarmActivity.class },
			{ R.id.rlWechatFileCleaner, com.zendeza.android.wechatcleaner.WechatCleanerActivity.class },
			{ R.id.rlWifiShowPassword, com.zendeza.android.wifireader.WifiReaderActivity.class },
			{ R.id.rlScreenTestBtn, com.zendeza.android.phoneinfo.LcdTestActivity.class },
			{ R.id.rlTouchScreenTest, com.zendeza.android.touchdetect.TouchDetectActivity.class },
			{ R.id.rlQuickpicNote, com.zendeza.android.quickpicnote.NotesList.class },
			{ R.id.rlAnniversaryTimer, com.zendeza.android.anniversarytimer.AnniversaryList.class },
			{ R.id.rlFashionTimer, com.zendeza.android.fashiontimer.FashionTimerActivity.class },
			{ R.id.rlFileCleaner, com.zendeza.android.filescleaner.FilesCleanerActivity.class },
			{ R.id.rlFinancialCalc, com.zendeza.android.financialcalc.FinancialCalcActivity.class },
			{ R.id.rlPhoneUseFreq, com.zendeza.android.phoneusefrequency.PhoneUseFreqActivity.class },
			{ R.id.rlStandardWeight, com.zendeza.android.standardweight.StandardWeightActivity.class },
			{ R.id.rlPhoneNumberQuery, com.zendeza.android.phonenumberquery.MainActivity.class },
			{ R.id.rlGame2048Btn, com.zendeza.android.game2048.MainActivity.class },
			{ R.id.rlGameFlappyBird, com.zendeza.android.flappybird.MainActivity.class },
			{ R.id.rlGameBrainBtn, com.zendeza.android.gamebrain.GameBrainActivity.class },
			{ R.id.rlGameBrainTest, com.zendeza.android.braintest.MainActivity.class },
			{ R.id.rlGameCrazyCat, com.zendeza.android.gamecrazycat.MainActivity.class },
			{ R.id.rlFeedbackBtn, com.zendeza.android.feedback.FeedBackActivity.class } };

	private Onekeyclean open() {
		Onekeyclean act = Robolectric.buildActivity(Onekeyclean.class).setup().get();
		act.showMenu();
		// Runs the work the menu posted before any row is clicked.
		ShadowLooper.idleMainLooper();
		// Each call pops one recorded start, so this empties the queue and later reads see only
		// starts caused by clicks.
		while (shadowOf(act).getNextStartedActivity() != null)
			;
		return act;
	}

	@After
	public void rootBack() {
		// Puts root back to granted so a refusal set by one test never carries into the next.
		new File(SU, "refuse").delete();
	}

	@Test
	public void eachRowStartsTheScreenItNames() throws Exception {
		SU.mkdirs();
		// With no refuse file root is granted, so the root-guarded row starts its screen.
		new File(SU, "refuse").delete();
		Onekeyclean act = open();
		// Written after the activity is built, so the traffic rank row passes its guard only if it
		// reads the flag at click time.
		act.getSharedPreferences("TaskManager", Context.MODE_PRIVATE).edit()
				.putBoolean("bTrafficRecord", true).commit();
		for (Object[] row : ROWS) {
			// performClick returns true only when a click listener ran, so a row with no handler
			// fails here.
			assertTrue(act.findViewById((Integer) row[0]).performClick());
			// Pops one start per click; a click that started two screens would shift every later
			// comparison by one.
			Intent started = shadowOf(act).getNextStartedActivity();
			assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
			// the started screen is declared in the manifest
			assertTrue(act.getPackageManager().queryIntentActivities(started, 0).size() == 1);
			// Only the traffic monitor row is checked for the bFromMain extra set to true.
			if ((Integer) row[0] == R.id.rlTrafficMonitorBtn)
				assertTrue(started.getBooleanExtra("bFromMain", false));
		}
	}

	@Test
	public void guardedRowsShowTheirToastWhenTheConditionFails() throws Exception {
		SU.mkdirs();
		new File(SU, "refuse").createNewFile();
		Onekeyclean act = open();

		// bTrafficRecord is never stored in this test, so the traffic rank row must refuse.
		act.findViewById(R.id.rlTrafficRankBtn).performClick();
		// A refused row starts nothing and only shows its toast.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals("请先开启 流量记录图表 功能，谢谢！", ShadowToast.getTextOfLatestToast());

		// The refuse file makes the root check fail for the password row.
		act.findViewById(R.id.rlWifiShowPassword).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals("请先将手机ROOT，谢谢！", ShadowToast.getTextOfLatestToast());
	}
}
