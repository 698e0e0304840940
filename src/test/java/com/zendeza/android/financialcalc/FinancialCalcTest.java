/*
 * Robolectric tests that drive the loan calculator through its widgets. They fill amount, term and
 * rate, pick spinner options and press calculate, then build the result screen from the intent
 * that was started and read its totals and schedule rows. The "TaskManager" preferences are read
 * directly to check what the calculator and the reminder store. The reminder tests work the
 * checkbox and its dialog, then inspect the shadow alarm manager. They then hand the alarm's saved
 * intent to `AlarmStart` as if it had fired. The last test checks the activity's and `Utils`'
 * `getFirstMillis` against a `java.time` computation of the due moment.
 */
package com.zendeza.android.financialcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.time.Duration;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Loan calculator, result screen with its schedule, repayment reminder. */
@RunWith(RobolectricTestRunner.class)
public class FinancialCalcTest {
	private Context app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The activity writes to this preferences file, so assertions read keys such as
		// "FCmonthpay" and "FCDayValue" from it without going through the UI.
		pref = app.getSharedPreferences("TaskManager", 0);
	}

	private FinancialCalcActivity open() {
		return Robolectric.buildActivity(FinancialCalcActivity.class).setup().get();
	}

	private static void select(FinancialCalcActivity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Spinner selection callbacks arrive through the main looper, so it is idled for the
		// listener to run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(FinancialCalcActivity a, String amount, String term, String rate) {
		((EditText) a.findViewById(R.id.etMortgage)).setText(amount);
		((EditText) a.findViewById(R.id.etMonth)).setText(term);
		((EditText) a.findViewById(R.id.etSelfDefined)).setText(rate);
	}

	/** Presses calculate and opens the screen it starts. */
	private static ResultActivity calculate(FinancialCalcActivity a) {
		a.findViewById(R.id.calculateBtn).performClick();
		// `getNextStartedActivity` consumes the intent it returns, so a later call sees only
		// activities started after this click.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		// Building the result screen with the started intent passes it whatever the calculator put
		// in its extras.
		return Robolectric.buildActivity(ResultActivity.class, next).setup().get();
	}

	private static String text(ResultActivity r, int id) {
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	/** Row i (from 1) as payment, interest, principal, balance. */
	private static String row(ResultActivity r, int i) {
		DetailAdapter.DataUnit u = (DetailAdapter.DataUnit) ((ListView) r.findViewById(R.id.jlistdemo))
				.getAdapter().getItem(i - 1);
		// Example: "1:1032/60/972/11027" is period 1, paying 1032, of which 60 is interest and 972
		// principal, leaving 11027.
		return u.index + ":" + u.monthToPay + "/" + u.interest + "/" + u.origin + "/" + u.restOrigin;
	}

	@Test
	public void equalPaymentLoanGivesTotalsAndMonthlySchedule() {
		FinancialCalcActivity a = open();
		// At 0.5 % a month, the payment is 12000·0.005/(1−1.005^−12) ≈ 1032.797. The first month's
		// interest is 12000·0.005 = 60, and 1032.797 − 60 leaves about 972 of principal.
		fill(a, "1.2", "1", "6"); // 12000 over 1 year at 6 %
		ResultActivity r = calculate(a);
		assertEquals(1032.797f, pref.getFloat("FCmonthpay", 0), 0.001f);

		assertEquals("等额本息还款报告", text(r, R.id.jyuxi));
		assertEquals("12000", text(r, R.id.display1));
		// 1032.797 × 12 = 12393.56 is shown as 12393 and the interest 393.56 as 393, so the
		// figures are cut to whole units, not rounded.
		assertEquals("12393", text(r, R.id.display2));
		assertEquals("393", text(r, R.id.display3));
		assertEquals("12期", text(r, R.id.display4));
		assertTrue(text(r, R.id.display5).startsWith("1032.79"));
		assertEquals("6%", text(r, R.id.display6));
		ListView lv = (ListView) r.findViewById(R.id.jlistdemo);
		assertEquals(12, lv.getAdapter().getCount());
		assertEquals("1:1032/60/972/11027", row(r, 1));
		assertEquals("12:1032/5/1027/0", row(r, 12));
		// the first period is this month's and is marked
		TextView first = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.qishu);
		Calendar now = Calendar.getInstance();
		// The label is the current year and month, with the 1-based month, followed by the period
		// number.
		assertEquals(now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "-第1期", first.getText().toString());
		assertEquals(Color.YELLOW, ((ColorDrawable) ((android.view.View) first.getParent()).getBackground()).getColor());
	}

	@Test
	public void equalPrincipalAndInterestFirstSchedulesOnTheSameLoan() {
		FinancialCalcActivity a = open();
		select(a, R.id.Spinner6, 1); // term in months: the field shows the stored month count
		assertEquals("180", ((EditText) a.findViewById(R.id.etMonth)).getText().toString());
		assertEquals(" 月", ((TextView) a.findViewById(R.id.tvUnit)).getText().toString());
		fill(a, "1.2", "12", "6");
		select(a, R.id.Spinner2, 1);
		ResultActivity r = calculate(a);
		assertEquals("等额本金还款报告", text(r, R.id.jyuxi));
		// Equal principal repays 1000 a month, so interest falls from 60 by 5 each month to 5, and
		// (60 + 5) × 12 / 2 = 390.
		assertEquals("12390", text(r, R.id.display2));
		assertEquals("390", text(r, R.id.display3));
		assertEquals("1032.0", text(r, R.id.display5));
		assertEquals("1:1060/60/1000/11000", row(r, 1));
		assertEquals("12:1005/5/1000/0", row(r, 12));

		// The same activity is reused; since the earlier intent was consumed, `calculate` reads
		// the one this click starts.
		select(a, R.id.Spinner2, 2);
		r = calculate(a);
		assertEquals("先息后金还款报告", text(r, R.id.jyuxi));
		// Interest-only repayment charges 60 in each of 12 months (720), and the last period adds
		// the whole 12000 principal.
		assertEquals("12720", text(r, R.id.display2));
		assertEquals("720", text(r, R.id.display3));
		assertEquals("1060.0", text(r, R.id.display5));
		assertEquals("11:60/60/0/12000", row(r, 11));
		assertEquals("12:12060/60/12000/0", row(r, 12));

		select(a, R.id.Spinner1, 1); // housing fund loan refills the rate
		assertEquals("4.25", ((EditText) a.findViewById(R.id.etSelfDefined)).getText().toString());
	}

	@Test
	public void emptyOrBadFieldsAreRefused() {
		FinancialCalcActivity a = open();
		// Each case holds the amount, term, rate and expected toast. Null means no toast at all,
		// because `ShadowToast.reset` clears the previous one.
		String[][] cases = { { "", "1", "6", "请输入贷款额度" }, { "1", "1", "", "请输入自定义利率" },
				{ "1..2", "1", "6", "请输入正确的数据格式" }, { "1", "", "6", null } };
		for (String[] c : cases) {
			ShadowToast.reset();
			fill(a, c[0], c[1], c[2]);
			a.findViewById(R.id.calculateBtn).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void reminderDialogDismissedWithBackUnchecksTheBox() {
		FinancialCalcActivity a = open();
		CheckBox cb = (CheckBox) a.findViewById(R.id.StartReminderService);
		cb.setChecked(true);
		// Cancelling runs the dialog's cancel listener, which must undo the check and store false.
		ShadowAlertDialog.getLatestDialog().cancel(); // what back or a touch outside does
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cb.isChecked());
		assertFalse(pref.getBoolean("FCcbReminderService", true));
	}

	@Test
	public void reminderAlarmPostsNotificationAndIsCancelledWhenUnchecked() {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.DAY_OF_MONTH, 15);
		// The start month is stored before the activity opens so that it is read on creation; day
		// 15 gives a fixed due day.
		pref.edit().putLong("FCstartMonthMillis", start.getTimeInMillis()).commit();
		FinancialCalcActivity a = open();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager sam = shadowOf(am);
		CheckBox cb = (CheckBox) a.findViewById(R.id.StartReminderService);

		cb.setChecked(true);
		AlertDialog dg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dg.findViewById(R.id.day_value)).setText("-1");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("提前天数不能小于0", ShadowToast.getTextOfLatestToast());
		assertFalse(cb.isChecked());
		assertNull(sam.getNextScheduledAlarm());

		cb.setChecked(true);
		dg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dg.findViewById(R.id.day_value)).setText("2");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 10:00 on the 13th (two days before the start day), this month or, if past, the next
		Calendar due = Calendar.getInstance();
		due.set(Calendar.DAY_OF_MONTH, 13);
		due.set(Calendar.HOUR_OF_DAY, 10);
		due.set(Calendar.MINUTE, 0);
		due.set(Calendar.SECOND, 0);
		// Example: run on the 20th, the 13th has passed, so the expected alarm is the 13th of next
		// month at 10:00. Comparisons are in whole seconds because the two times are computed at
		// different instants.
		if (due.getTimeInMillis() < System.currentTimeMillis()) due.add(Calendar.MONTH, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = sam.getNextScheduledAlarm();
		assertEquals(due.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		assertTrue(pref.getBoolean("FCcbReminderService", false));
		assertEquals(2, pref.getInt("FCDayValue", 0));

		// the alarm fires
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new AlarmStart().onReceive(app, fired);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("理财提醒", shadowOf(n).getContentTitle());
		assertEquals("一大波资金即刻到来，请准备好", shadowOf(n).getContentText());
		assertEquals(ResultActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// One alarm is still scheduled after the receiver ran, so firing sets the next one.
		assertEquals(1, sam.getScheduledAlarms().size()); // set again for the next time

		cb.setChecked(false);
		assertNull(sam.getNextScheduledAlarm());
		assertFalse(pref.getBoolean("FCcbReminderService", true));
	}

	/**
	 * A reminder falls dayValue days before its month's due day: the start day, or the month's
	 * last day where the month is shorter. Once this month's has passed, it is next month's. Every
	 * start day and lead up to 31 days shows a month of another length on any run date.
	 */
	@Test
	public void passedReminderMovesToNextMonthsDueDayWhateverTheMonthLengths() {
		FinancialCalcActivity a = open();
		long now = System.currentTimeMillis();
		for (int day = 1; day <= 31; day++) {
			Calendar start = Calendar.getInstance();
			start.set(2025, Calendar.JANUARY, day);
			// Writing the private `startMonthMillis` by reflection lets one open activity be
			// checked against every start day.
			ReflectionHelpers.setField(a, "startMonthMillis", start.getTimeInMillis());
			for (int lead = 0; lead <= 31; lead++) {
				YearMonth month = YearMonth.now();
				long expected = 0;
				// This month is tried first and next month only if the result is before now.
				// Example: start day 31 with lead 2 in a 30-day month gives the 30th at 10:00 less
				// two days, the 28th.
				for (int i = 0; i < 2 && expected < now; i++, month = month.plusMonths(1))
					expected = month.atDay(Math.min(day, month.lengthOfMonth())).atTime(10, 0)
							.atZone(ZoneId.systemDefault()).minus(Duration.ofDays(lead)).toInstant().toEpochMilli();
				String c = "start day " + day + ", " + lead + " days ahead";
				assertEquals(c, expected / 1000, a.getFirstMillis(lead, false) / 1000);
				assertEquals(c, expected / 1000, Utils.getFirstMillis(lead, start.getTimeInMillis()) / 1000);
			}
		}
	}
}
