/*
 * Shows the result of a loan repayment calculation that earlier input stored in the "TaskManager"
 * preferences. onCreate reads the principal, the number of periods, the repayment method, the
 * monthly payment and the annual rate. It hands them to a DetailAdapter that lists each period. It
 * then uses either the stored monthly payment or the adapter's summed payments to fill in the
 * totals shown in the summary views.
 */
package com.zendeza.android.financialcalc;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * 房贷计算结果页
 */
public class ResultActivity extends Activity {

	ListView lv;
	TextView title;
	TextView tvMortgage, tvTotalPay, tvTotalInterest, tvNumToPay, tvMonthToPay, tvRate;
	int mortgage;
	/**
	 * Start month in epoch milliseconds; if none is stored it falls back to the moment the page
	 * opens.
	 */
	long firstMonth;
	int numToPay, totalpay, totalInterest;
	float monthToPay, monthInterest;
	int cal_method;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.financial_result);
		
		Utils.setActionBar(this, getString(R.string.financial_calc_title),
				2);
		tvMortgage = (TextView) findViewById(R.id.display1);
		tvTotalPay = (TextView) findViewById(R.id.display2);
		tvTotalInterest = (TextView) findViewById(R.id.display3);
		tvNumToPay = (TextView) findViewById(R.id.display4);
		tvMonthToPay = (TextView) findViewById(R.id.display5);
		tvRate = (TextView) findViewById(R.id.display6);
		title = (TextView) findViewById(R.id.jyuxi);
		lv = (ListView) findViewById(R.id.jlistdemo);
		
		SharedPreferences pref = getSharedPreferences("TaskManager", MODE_PRIVATE);
		mortgage = pref.getInt("FCmortgage", 0) ;
		int timeType = pref.getInt("FCtimeType", 0);
		// Term is stored either in years (timeType 0) or in months, e.g. 15 years gives 15 * 12 =
		// 180 periods; with no stored month count it defaults to 180.
		if(timeType == 0) {
			numToPay = pref.getInt("FCyear", 0) * 12;
		} else {
			numToPay = pref.getInt("FCmonth", 180) ;
		}
		cal_method = pref.getInt("FCcal_method", 0) ;
		monthToPay = pref.getFloat("FCmonthpay", 0);
		// The stored rate is annual, so it is divided by 12 for the per-month rate the adapter
		// uses.
		monthInterest = pref.getFloat("FCinterest", 0) / 12.0F;
		firstMonth = pref.getLong("FCstartMonthMillis", System.currentTimeMillis());
		
		// The adapter must be built before the switch, because two of the methods take their total
		// from its getSumMTP().
		DetailAdapter detailAdapter = new DetailAdapter(this, monthInterest, mortgage,
				monthToPay, numToPay, firstMonth, cal_method);
		lv.setAdapter(detailAdapter);

		switch (cal_method) {
		case FinancialCalcActivity.SAME_BENXI:
			// Equal payments: total is periods times the stored payment, truncated to int, e.g.
			// 180 * 3500.5 = 630090.
			totalpay = (int) (numToPay * monthToPay);
			title.setText("等额本息还款报告");
			break;
		case FinancialCalcActivity.SAME_BENJIN:
			totalpay = (int) detailAdapter.getSumMTP();
			// int / int, so the shown monthly figure is the truncated average of uneven payments;
			// numToPay of 0 would throw ArithmeticException here.
			monthToPay = totalpay / numToPay;
			title.setText("等额本金还款报告");
			break;
		case FinancialCalcActivity.FIRST_XI_THEN_JIN:
			totalpay = (int) detailAdapter.getSumMTP();
			monthToPay = totalpay / numToPay;
			title.setText("先息后金还款报告");
		}

		// Interest is what is paid beyond the principal; with an unmatched cal_method totalpay
		// stays 0 and this goes negative.
		totalInterest = totalpay - mortgage;
		tvMortgage.setText(String.valueOf(mortgage));
		tvTotalPay.setText(String.valueOf(totalpay));
		tvTotalInterest.setText(String.valueOf(totalInterest));
		tvNumToPay.setText(String.valueOf(numToPay) + "期");
		tvMonthToPay.setText(String.valueOf(monthToPay));
		DecimalFormat df = new DecimalFormat("#.##");
		// Multiplying back by 12 restores the annual rate, and "#.##" keeps at most two decimals,
		// e.g. 4.9 shows as "4.9%".
		tvRate.setText(String.valueOf(df.format(monthInterest * 12.0F))
				+ "%");

		NotificationManager notificationMgr = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// Removes any notification posted with id 0 once the result is on screen.
		notificationMgr.cancel(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// The slide-out animation is applied after finish() so that it replaces the default close
		// transition.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
    
}
