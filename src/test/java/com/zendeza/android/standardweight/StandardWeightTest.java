/*
 * Checks the standard weight screen. measure fills the form and clicks the button, and the ticket
 * then shows sex, inputs, standard weight, band and advice while an animation drops the body and
 * raises the ticket. Dragging the ticket rotates it; releasing past 3 degrees tears it off and
 * resets both views. The checks advance looper time with idle, so they depend on those waits being
 * long enough for the animations and sounds to finish.
 */
package com.zendeza.android.standardweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Standard weight, band and advice on the printed ticket, with its animation. */
@RunWith(RobolectricTestRunner.class)
public class StandardWeightTest {
	private StandardWeightActivity a;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(StandardWeightActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Resets toasts first, so the latest toast, or null, belongs to this click alone.
	 */
	private void measure(String height, String weight, boolean male) {
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.height)).setText(height);
		((EditText) a.findViewById(R.id.weight)).setText(weight);
		((RadioButton) a.findViewById(male ? R.id.sex1 : R.id.sex2)).setChecked(true);
		a.findViewById(R.id.button1).performClick();
	}

	private static void idle(int ms) {
		// Advances the paused main looper's clock, running any animation frames and delayed posts
		// that fall due within ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
	}

	@Test
	public void printsTicketWithAnimationAndTearsItOff() {
		measure("170", "70", true);
		assertEquals("男", text(R.id.txt_sex));
		assertEquals("您的身高：170.0cm", text(R.id.txt_height));
		assertEquals("您的体重：70.0kg", text(R.id.txt_weight));
		// For a 170 cm male the standard is 63.00 kg, which matches (170 − 100) × 0.9. At 70 kg
		// the ratio is about 1.11, which falls in the 匀称 band.
		assertEquals("标准体重：63.00kg", text(R.id.txt_stdweight));
		assertEquals("匀称", text(R.id.txt_quality));
		assertEquals("温馨建议：您目前身材还是较为匀称的，建议业余时间多做运动哦~", text(R.id.txt_paper_proposal));
		assertTrue(text(R.id.txt_paper_datetime).startsWith("检测时间:" + Calendar.getInstance().get(Calendar.YEAR) + "年"));

		View body = a.findViewById(R.id.layout_main);
		View paper = a.findViewById(R.id.layout_ticket_out);
		int dpi = a.getResources().getDisplayMetrics().densityDpi;
		idle(5000);
		// Offsets scale with densityDpi / 240: at 240 dpi the body drops 550 px and the ticket
		// rises 600 px.
		assertEquals(550 * dpi / 240, body.getTranslationY(), 0.5f); // the body dropped
		assertEquals(-600 * dpi / 240, paper.getTranslationY(), 0.5f); // the paper came up

		// a drag within 3 degrees snaps back; past 3 degrees the paper is torn off and all resets
		touch(paper, MotionEvent.ACTION_DOWN, 100);
		touch(paper, MotionEvent.ACTION_MOVE, 200);
		// A 100 px drag turns the ticket 2 degrees and a 300 px drag turns it 6 degrees, 1 degree
		// per 50 px. The first drag stays under the 3-degree limit and the second passes it.
		assertEquals(2f, paper.getRotation(), 0.01f);
		touch(paper, MotionEvent.ACTION_UP, 200);
		idle(3000);
		assertEquals(0f, paper.getRotation(), 0f);
		// After the snap-back the body stays dropped; only a tear-off lifts it.
		assertEquals(550 * dpi / 240, body.getTranslationY(), 0.5f);
		touch(paper, MotionEvent.ACTION_DOWN, 100);
		touch(paper, MotionEvent.ACTION_MOVE, 400);
		assertEquals(6f, paper.getRotation(), 0.01f);
		touch(paper, MotionEvent.ACTION_UP, 400);
		idle(3000);
		assertEquals(0f, paper.getRotation(), 0f);
		assertEquals(1f, paper.getAlpha(), 0f);
		assertEquals(0f, paper.getTranslationY(), 0f);
		assertEquals(0f, body.getTranslationY(), 0.5f);

		Button music = (Button) a.findViewById(R.id.btn_music);
		// The music button toggles, relabels itself and stores bMusicOn.
		music.performClick();
		assertEquals("关闭背景音", music.getText().toString());
		assertTrue(a.getSharedPreferences("TaskManager", 0).getBoolean("bMusicOn", false));
	}

	@Test
	public void printSoundStopsAtTheEndEvenIfMusicWasSwitchedOffMeanwhile() {
		// Gives every data source a 1000 ms duration so that the media players can prepare and
		// play under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Button music = (Button) a.findViewById(R.id.btn_music);
		music.performClick(); // on
		measure("170", "70", true);
		MediaPlayer print = ReflectionHelpers.getField(a, "mPrintPlayer");
		assertTrue(print.isPlaying());
		music.performClick(); // off while the ticket prints
		idle(5000);
		// The print player must be released by the end of the print, even though the music switch
		// changed midway.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(print).getState());
	}

	@Test
	public void weightBandsAtTheirEdges() {
		// 200 cm male: standard 90 kg; a ratio on an edge takes the band below it
		String[][] cases = { { "71.9", "过瘦" }, { "72", "偏瘦" }, { "80.9", "偏瘦" }, { "81", "优秀" },
				{ "99", "优秀" }, { "99.1", "匀称" }, { "108", "匀称" }, { "108.1", "略胖" }, { "117", "略胖" },
				{ "117.1", "较胖" }, { "135", "较胖" }, { "135.1", "肥胖" } };
		// Against the 90 kg standard the edges are 72 (0.8), 81 (0.9), 99 (1.1), 108 (1.2), 117
		// (1.3) and 135 (1.5). The set collects one advice text per band, so it must end with
		// seven.
		Set<String> advice = new HashSet<String>();
		for (String[] c : cases) {
			measure("200", c[0], true);
			assertEquals(c[0], c[1], text(R.id.txt_quality));
			advice.add(text(R.id.txt_paper_proposal));
		}
		assertEquals(7, advice.size()); // each band has its own advice
		// A 200 cm female gets a standard of 87.50 kg, below the male 90 kg, so 87.5 kg sits
		// exactly on the standard and rates 优秀.
		measure("200", "87.5", false);
		assertEquals("女", text(R.id.txt_sex));
		assertEquals("标准体重：87.50kg", text(R.id.txt_stdweight));
		assertEquals("优秀", text(R.id.txt_quality));
	}

	@Test
	public void missingOrOutOfRangeInputIsRefused() {
		String[][] cases = { { "", "60", "请输入您的身高！" }, { "170", "", "请输入您的体重！" },
				{ "139.9", "60", "请输入身高范围在140~220之间" }, { "220.1", "60", "请输入身高范围在140~220之间" },
				{ "170", "-1", "请输入体重大于0的值" }, { ".", "60", "请输入有效数值！" }, { "170", ".", "请输入有效数值！" } };
		// Each refused input shows its own toast and leaves the quality field empty.
		for (String[] c : cases) {
			measure(c[0], c[1], true);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertEquals("", text(R.id.txt_quality));
		}
		// The range edges 140 and 220 are accepted. A weight of 0 passes because only negatives
		// are refused, and 0 kg lands in the lowest band.
		measure("140", "0", true);
		assertEquals("过瘦", text(R.id.txt_quality));
		measure("220", "97.2", true);
		assertEquals("标准体重：108.00kg", text(R.id.txt_stdweight));
		// Valid input raises no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}
}
