/*
 * Loan input screen. onCreate restores the amount, rate, term, method and start date from the
 * "TaskManager" preferences and fills the fields. The calculate button parses the fields, writes
 * them and the monthly payment back to the preferences, then starts ResultActivity. The reminder
 * checkbox opens a dialog for a day offset and sets a one-shot alarm that fires AlarmStart at the
 * time getFirstMillis returns. Unchecking, cancelling the dialog or picking a new start date
 * cancels the alarm and clears the stored flag. All handlers share the fields, the single
 * PendingIntent and one preferences editor.
 */
package com.zendeza.android.financialcalc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class FinancialCalcActivity extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * These match spinner positions, because ArrayAdapter.getItemId returns the position.
	 */
	public static final int BUSINESS_LOAN = 0;
	public static final int CPF_LOAN = 1;

	/**
	 * Annual rates in percent, written into the rate field when the loan type changes.
	 */
	private static final double BUSINESS_LOAN_INTEREST = 6.15;
	private static final double CPF_LOAN_INTEREST = 4.25;

	private Button btnCalculator;
	private Button btnDatePicker;

	private ArrayAdapter<?> loanTypeAdapter;
	private ArrayAdapter<?> calMethodAdapter;
	private ArrayAdapter<?> timeTypeAdapter;

	private Spinner spinnerLoanType;
	private Spinner spinnerCalMethod;
	private Spinner spinnerTimeType;

	private EditText etMortgage;
	private EditText etMonth;
	private EditText etSelfDefined;

	private TextView tvStartMonth;
	private TextView tvUnit;

	private int loan_type;
	private double yearInterest;

	/**
	 * These codes match positions in the calculation method spinner; DetailAdapter switches on the
	 * same constants.
	 */
	public static final int SAME_BENXI = 0;
	public static final int SAME_BENJIN = 1;
	public static final int FIRST_XI_THEN_JIN = 2;

	private int cal_method;

	/**
	 * Held in whole units. The field shows the value divided by 10000, so 15000 shows as 1.5.
	 */
	private int mortgage; // 贷款额度
	private long startMonthMillis;

	private AlarmManager am;

	/**
	 * Both terms are kept. timeType decides which one etMonth edits and which one getMonthPay
	 * uses.
	 */
	private int yearsToPay;
	private int monthsToPay;
	// 0：按年，1：按月
	private int timeType;
	/**
	 * Up to four decimals with no trailing zeros, so 6.15 prints as "6.15".
	 */
	private DecimalFormat df;

	private CheckBox cbReminder;
	private PendingIntent pendingIntent;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.financial_main);
		Utils.setActionBar(FinancialCalcActivity.this,
				this.getString(R.string.financial_calc_title), 2);

		// The 6.15f default read back from preferences widens to about 6.1500001, and this format
		// still prints it as "6.15".
		df = new DecimalFormat("##.####");
		pref = getSharedPreferences("TaskManager", MODE_PRIVATE); // 获取指定名字的
														// SharedPreferences
		editor = pref.edit();
		mortgage = pref.getInt("FCmortgage", 10000);

		timeType = pref.getInt("FCtimeType", 0);
		yearsToPay = pref.getInt("FCyear", 15);
		monthsToPay = pref.getInt("FCmonth", 180);

		loan_type = pref.getInt("FCloan_type", BUSINESS_LOAN);
		yearInterest = pref.getFloat("FCinterest", 6.15f);

		cal_method = pref.getInt("FCcal_method", SAME_BENXI);
		startMonthMillis = pref.getLong("FCstartMonthMillis",
				System.currentTimeMillis());
		int dayValue = pref.getInt("FCDayValue", 0);

		etMortgage = (EditText) findViewById(R.id.etMortgage);
		etMonth = (EditText) findViewById(R.id.etMonth);
		etSelfDefined = (EditText) findViewById(R.id.etSelfDefined);

		// A zero amount leaves the field empty instead of showing "0".
		if (mortgage != 0)
			etMortgage.setText(df.format((double)mortgage / 10000));
		etMonth.setText(String.valueOf(timeType == 0 ? yearsToPay
				: monthsToPay));
		etSelfDefined.setText(df.format(yearInterest));

		spinnerLoanType = (Spinner) findViewById(R.id.Spinner1);
		loanTypeAdapter = ArrayAdapter.createFromResource(this, R.array.mortageType,
				R.layout.simple_spinner_item);
		loanTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		spinnerLoanType.setAdapter(loanTypeAdapter);
		// loan_type already holds the restored value, so the first selection event sees no change
		// and keeps the saved custom rate.
		spinnerLoanType.setSelection(loan_type);
		spinnerLoanType.setOnItemSelectedListener(this);

		spinnerCalMethod = (Spinner) findViewById(R.id.Spinner2);
		calMethodAdapter = ArrayAdapter.createFromResource(this,
				R.array.calculateMethod, R.layout.simple_spinner_item);
		calMethodAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		spinnerCalMethod.setAdapter(calMethodAdapter);
		spinnerCalMethod.setSelection(cal_method);
		spinnerCalMethod.setOnItemSelectedListener(this);

		spinnerTimeType = (Spinner) findViewById(R.id.Spinner6);
		timeTypeAdapter = ArrayAdapter.createFromResource(this, R.array.timeType,
				R.layout.simple_spinner_item);
		timeTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		spinnerTimeType.setAdapter(timeTypeAdapter);
		// The selection event for this position also sets tvUnit and refills etMonth from the
		// stored term.
		spinnerTimeType.setSelection(timeType);
		spinnerTimeType.setOnItemSelectedListener(this);

		btnCalculator = (Button) findViewById(R.id.calculateBtn);
		btnCalculator.setOnClickListener(this);

		btnDatePicker = (Button) findViewById(R.id.btnDatePicker);
		btnDatePicker.setOnClickListener(this);

		tvStartMonth = (TextView) findViewById(R.id.tvStartMonth);
		tvUnit = (TextView) findViewById(R.id.tvUnit);

		cbReminder = (CheckBox) findViewById(R.id.StartReminderService);
		cbReminder.setChecked(pref.getBoolean("FCcbReminderService", false));

		DateFormat dateFormat = DateFormat.getDateInstance();
		Date date = new Date();
		// display is false, so this only computes the date for the toast below and shows nothing
		// itself.
		date.setTime(getFirstMillis(dayValue, false));
		// Only a message; the alarm is not set again here.
		if (cbReminder.isChecked()) {
			Toast.makeText(
					this,
					"还款提醒已开启，提前" + pref.getInt("FCDayValue", 0) + "天提醒\n"
							+ "下次提醒时间：" + dateFormat.format(date),
					Toast.LENGTH_LONG).show();
		}

		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmStart.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent every time, so
		// cancel and set below act on a single alarm.
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		cbReminder
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@SuppressLint("InflateParams")
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the box only opens the dialog. The alarm and flag are stored on
						// OK, and every other way out unchecks the box again.
						if (isChecked) {
							final View view = LayoutInflater.from(
									FinancialCalcActivity.this).inflate(
									R.layout.alert_dialog_financial_reminder,
									null);
							final Dialog dg = new AlertDialog.Builder(
									FinancialCalcActivity.this)
									.setTitle("提醒设置")
									.setView(view)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													EditText etDayValue = (EditText) view
															.findViewById(R.id.day_value);
													// setChecked(false) on a checked box runs this
													// listener's else branch, which cancels the alarm
													// and stores false.
													if (etDayValue.getText()
															.toString().length() == 0) {
														cbReminder
																.setChecked(false);
														Toast.makeText(
																FinancialCalcActivity.this,
																"请输入提前提醒天数！",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														int dayValue = 0;
														try {
															dayValue = Integer
																	.parseInt(etDayValue
																			.getText()
																			.toString());
														} catch (NumberFormatException e) {
															cbReminder
																	.setChecked(false);
															Toast.makeText(
																	FinancialCalcActivity.this,
																	"请输入有效提醒天数！",
																	Toast.LENGTH_SHORT)
																	.show();
															// The box is already unchecked, so nothing else is
															// stored.
															return;
														}
														if (dayValue < 0) {
															cbReminder
																	.setChecked(false);
															Toast.makeText(
																	FinancialCalcActivity.this,
																	"提前天数不能小于0",
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															// Any earlier reminder is cleared before the new
															// one-shot time is set.
															am.cancel(pendingIntent);
															// RTC_WAKEUP fires at wall-clock time even while the
															// device sleeps. display true shows the next
															// reminder date.
															am.set(AlarmManager.RTC_WAKEUP,
																	getFirstMillis(
																			dayValue,
																			true),
																	pendingIntent);
															editor.putBoolean(
																	"FCcbReminderService",
																	true);
															editor.putInt(
																	"FCDayValue",
																	dayValue);
															editor.commit();
														}
													}

												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													reminderCancel();
												}
											})
									// Back or a touch outside the dialog cancels like the button.
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(
														DialogInterface dialog) {
													reminderCancel();
												}
											}).create();
							dg.show();
						} else {
							// Unchecking by hand cancels the alarm and keeps the stored day
							// offset.
							am.cancel(pendingIntent);
							editor.putBoolean("FCcbReminderService", false);
							editor.commit();
						}
					}
				});

		// Shows the stored start date, or today's date on first run.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startMonthMillis);
		tvStartMonth.setText(new StringBuilder().append(cal.get(Calendar.YEAR))
				.append("年").append(cal.get(Calendar.MONTH) + 1).append("月")
				.append(cal.get(Calendar.DAY_OF_MONTH)).append("日"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * If the box was checked, setChecked(false) also runs the listener's unchecked branch, which
	 * cancels the alarm and stores false a second time.
	 */
	public void reminderCancel() {
		am.cancel(pendingIntent);
		editor.putBoolean("FCcbReminderService", false);
		cbReminder.setChecked(false);
		editor.commit();
	}

	/**
	 * Returns today's month and year at 10:00:00, on the day of month taken from the start date
	 * (or the month's last day if it is shorter), minus dayValue days. If that time is already
	 * past, it is next month's due day, found the same way, minus dayValue days. For example,
	 * with start day 15 and dayValue 3, the result is day 12; if day 12 has passed, it is day 12
	 * of next month. Milliseconds are not reset.
	 */
	public long getFirstMillis(int dayValue, boolean display) {
		Calendar cal = Calendar.getInstance();
		Date date = new Date();
		// Only the day of month of the start date is read from here.
		date.setTime(startMonthMillis);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// The day is clamped to the month's length, so a start day of 31 gives 30 in April.
		cal.set(Calendar.DATE, Math.min(date.getDate(), cal.getActualMaximum(Calendar.DATE)));
		// The long math avoids int overflow: 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE.
		cal.setTimeInMillis(cal.getTimeInMillis() - ((long) dayValue * 24L
				* 3600L * 1000L));
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			// The offset is added back so the month step starts from this month's due day.
			cal.setTimeInMillis(cal.getTimeInMillis() + ((long) dayValue * 24L * 3600L * 1000L));
			// Setting day 1 first keeps the month step on the next month before the due day is
			// clamped again.
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.DATE, Math.min(date.getDate(), cal.getActualMaximum(Calendar.DATE)));
			cal.setTimeInMillis(cal.getTimeInMillis() - ((long) dayValue * 24L * 3600L * 1000L));
		}
		DateFormat df = DateFormat.getDateInstance();
		date.setTime(cal.getTimeInMillis());
		if (display)
			Toast.makeText(FinancialCalcActivity.this,
					"下次提醒时间：" + df.format(date), Toast.LENGTH_LONG).show();
		return cal.getTimeInMillis();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position,
			long id) {
		// Selection events that arrive before all three adapters exist are ignored.
		if (loanTypeAdapter == null || calMethodAdapter == null || timeTypeAdapter == null) {
			return;
		}
		switch (parent.getId()) {
		case R.id.Spinner1:
			int type = (int) loanTypeAdapter.getItemId(position);
			if (type != loan_type) {
				loan_type = type;
				// Other positions leave the rate field as it is.
				switch (loan_type) {
				case BUSINESS_LOAN:
					etSelfDefined.setText(df.format(BUSINESS_LOAN_INTEREST));
					break;
				case CPF_LOAN:
					etSelfDefined.setText(df.format(CPF_LOAN_INTEREST));
					break;
				}
			}
			break;
		case R.id.Spinner2:
			cal_method = (int) (calMethodAdapter.getItemId(position));
			break;
		case R.id.Spinner6:
			// Switching units fills the field from the stored term, so text typed but not yet
			// calculated is replaced.
			switch ((int) timeTypeAdapter.getItemId(position)) {
			case 0:
				timeType = 0;
				tvUnit.setText(" 年");
				etMonth.setText(String.valueOf(yearsToPay));
				break;
			case 1:
				timeType = 1;
				tvUnit.setText(" 月");
				etMonth.setText(String.valueOf(monthsToPay));
				break;
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDatePicker:
			// The managed dialog is built by onCreateDialog on first show and reused on later
			// calls.
			showDialog(0);
			break;
		case R.id.calculateBtn:
			if (etMortgage.getText().toString().length() == 0) {
				Toast.makeText(this, "请输入贷款额度", Toast.LENGTH_SHORT).show();
				break;
			}
			if (etSelfDefined.getText().toString().length() == 0) {
				Toast.makeText(this, "请输入自定义利率", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				String strToPay;

				// Input is in units of 10000, so "1.5" becomes 15000; the cast drops any fraction.
				mortgage = (int) (Double.valueOf(etMortgage.getText()
						.toString()) * 10000);
				yearInterest = Double.valueOf(etSelfDefined.getText()
						.toString());
				strToPay = etMonth.getText().toString();
				// An empty term stops here without a message and without saving.
				if (strToPay.length() == 0)
					break;
				// A decimal such as "12.5" throws NumberFormatException and gets the format toast.
				if (timeType == 0)
					yearsToPay = Integer.valueOf(strToPay);
				else
					monthsToPay = Integer.valueOf(strToPay);
			} catch (NumberFormatException e) {
				Toast.makeText(this, "请输入正确的数据格式", Toast.LENGTH_SHORT).show();
				break;
			}

			// Both term fields are saved, whichever one was just edited.
			editor.putInt("FCyear", yearsToPay);
			editor.putInt("FCmonth", monthsToPay);
			editor.putInt("FCtimeType", timeType);
			editor.putInt("FCmortgage", mortgage);
			editor.putFloat("FCinterest", (float) yearInterest);
			// Only SAME_BENXI gives a nonzero value here; the other methods store 0.
			editor.putFloat("FCmonthpay", (float) getMonthPay());
			editor.putInt("FCcal_method", cal_method);
			editor.putInt("FCloan_type", loan_type);
			editor.putLong("FCstartMonthMillis", startMonthMillis);
			editor.commit();

			Intent intent = new Intent(this, ResultActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		final Calendar cal = Calendar.getInstance();
		return new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						tvStartMonth.setText(new StringBuilder()
								.append(year)
								.append("年")
								.append(String.valueOf(monthOfYear + 1))
								.append("月").append(dayOfMonth).append("日"));
						// cal keeps the time of day from when the dialog was built. This class
						// reads back only the date parts.
						cal.set(year, monthOfYear, dayOfMonth);
						startMonthMillis = cal.getTimeInMillis();
						editor.putLong("FCstartMonthMillis", startMonthMillis);
						editor.commit();
						// A new start date moves the due day, so any scheduled reminder is
						// cancelled and the box is unchecked.
						reminderCancel();
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Equal instalment: P·r·(1+r)^n / ((1+r)^n − 1). For example, 120000 at 6% over 120 months
	 * gives r 0.005, (1.005)^120 ≈ 1.8194 and about 1332.25 a month. A rate of 0 makes this 0/0,
	 * which is NaN.
	 */
	public double getMonthPay() {
		switch (cal_method) {
		case SAME_BENXI:
			// Converts the annual percent to a monthly fraction, so 6.15 becomes 0.005125.
			double monthInterest = yearInterest / 1200;
			double multiPay = Math.pow(1 + monthInterest,
					timeType == 0 ? yearsToPay * 12 : monthsToPay);
			double monthPay = mortgage * monthInterest * multiPay
					/ (multiPay - 1); // 即得到每月要还的金额
			return monthPay;
		case SAME_BENJIN:
			break;
		case FIRST_XI_THEN_JIN:
			break;
		}
		return 0;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Slide animation used when leaving this screen.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
