/*
 * Plays MainActivity's colour-word quiz. It reads the ink colour of the target word and finds the
 * button whose text is the name at the same index in the parallel arrays colorVal and colorStr. A
 * wrong click must leave the buttons unchanged, and 19 right answers end the test with a dialog
 * giving elapsed seconds and a brain age. calcAge is also checked directly against its integer
 * formula.
 */
package com.zendeza.android.braintest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BrainTestTest {
	private static final int[] BUTTONS = { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6 };

	private MainActivity activity;

	/** The button whose text names the ink the target word is written in. */
	private Button answer() {
		// The index i whose colorVal matches the ink selects colorStr[i]. An AssertionError is
		// thrown when no button carries that name.
		TextView target = (TextView) activity.findViewById(R.id.tvTarget);
		int ink = target.getCurrentTextColor();
		for (int i = 0; i < 6; i++) {
			if (MainActivity.colorVal[i] == ink) {
				for (int id : BUTTONS) {
					Button b = (Button) activity.findViewById(id);
					if (b.getText().toString().equals(MainActivity.colorStr[i])) return b;
				}
			}
		}
		throw new AssertionError("no button names the ink");
	}

	/**
	 * Snapshot of every button's text and text colour, used to tell whether a new question was
	 * dealt.
	 */
	private String buttons() {
		StringBuilder s = new StringBuilder();
		for (int id : BUTTONS) {
			Button b = (Button) activity.findViewById(id);
			s.append(b.getText()).append(b.getCurrentTextColor()).append(' ');
		}
		return s.toString();
	}

	@Test
	public void nineteenRightAnswersGiveTimeAndBrainAge() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnStart).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.btnStart).getVisibility());

		// a wrong button keeps the question
		String before = buttons();
		for (int id : BUTTONS) {
			// Compared by identity: findViewById returns the same view object, so the first button
			// that is not the answer gets clicked.
			if (activity.findViewById(id) != answer()) {
				activity.findViewById(id).performClick();
				break;
			}
		}
		assertEquals(before, buttons());

		// q runs from 1 to 18, giving 18 right answers with no dialog. The earlier wrong click
		// does not count, so the click after the loop is the 19th.
		for (int q = 1; q < 19; q++) {
			answer().performClick();
			assertTrue(ShadowAlertDialog.getLatestDialog() == null);
		}
		answer().performClick();
		AlertDialog result = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Group 1 captures the seconds as a decimal and group 2 a possibly negative whole age.
		Matcher m = Pattern.compile("您用了([0-9.]+)秒完成测试，大脑年龄相当于(-?\\d+)岁!")
				.matcher(shadowOf(result).getMessage());
		assertTrue(m.matches());
		long seconds = (long) Double.parseDouble(m.group(1));
		// Seconds are truncated, then age = 25 + (s - 30) * 10 / 25 in long arithmetic; for
		// example, 55 s gives 25 + 250 / 25 = 35.
		assertEquals(25 + (seconds - 30) * 10 / 25, Long.parseLong(m.group(2)));
	}

	@Test
	public void ageGrowsOneYearPerTwoAndAHalfSeconds() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(25, activity.calcAge(30));
		assertEquals(35, activity.calcAge(55));
		// Integer division truncates toward zero. 10 s gives 25 + (-200 / 25) = 17, while 29 s
		// gives 25 + (-10 / 25) = 25 + 0 = 25.
		assertEquals(17, activity.calcAge(10));
		assertEquals(25, activity.calcAge(29));
	}
}
