package com.zendeza.android.financialcalc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds the full repayment schedule once, in the constructor. Each row is one period, with
 * amounts truncated to int.
 */
public class DetailAdapter extends BaseAdapter {

	Context context;
	float monthRate;
	float balance;
	float payment;
	int periods;
	float paymentSum;
	private int current_index;

	ArrayList<DataUnit> dus;

	public DetailAdapter(Context ct, float monthInterest, int mortgage,
			float monthToPay, int numToPay, long firstMonth, int cal_method) {
		context = ct;
		monthRate = monthInterest;
		payment = monthToPay;
		balance = mortgage;
		periods = numToPay;
		int spaceOfMonths;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(firstMonth);
		Date d = new Date();
		// Date.getYear() is the year minus 1900, so 1900 is subtracted from the Calendar year to
		// match. For example, a first month of March in year Y, viewed in May of year Y+1, gives
		// 12 + 2 = 14.
		spaceOfMonths = (d.getYear() * 12 + d.getMonth())
				- ((cal.get(Calendar.YEAR) - 1900) * 12 + cal
						.get(Calendar.MONTH));
		// Row indexes start at 1, so the current period is the month gap plus one. A negative
		// value or one past periods highlights no row.
		current_index = spaceOfMonths + 1;
		dus = new ArrayList<DataUnit>();

		int interest = 0;
		int origin = 0;
		// The equal principal share per period, e.g. 120000 / 120 = 1000. With periods 0 the loop
		// never runs and the list is empty.
		float benjin_origin = (float) mortgage / periods;
		origin = (int) benjin_origin;
		paymentSum = 0;
		for (int i = 0; i < periods; i++) {
			switch (cal_method) {
			case FinancialCalcActivity.SAME_BENXI:
				// monthRate is a monthly rate in percent, hence the division by 100. The balance drops by
				// the untruncated principal part, not by origin.
				interest = (int) (balance * monthRate / 100);
				origin = (int) (payment - interest);
				balance -= payment - (balance * monthRate / 100);
				break;
			case FinancialCalcActivity.SAME_BENJIN:
				// The payment is interest on the remaining balance plus the fixed share. origin
				// keeps the truncated share set before the loop.
				payment = balance * monthRate / 100 + benjin_origin;
				interest = (int) (balance * monthRate / 100);
				balance -= benjin_origin;
				// paymentSum accumulates only here and for FIRST_XI_THEN_JIN. For SAME_BENXI it stays
				// 0.
				paymentSum += payment;
				break;
			case FinancialCalcActivity.FIRST_XI_THEN_JIN:
				payment = balance * monthRate / 100;
				interest = (int) payment;
				origin = 0;
				// Interest is paid every period, and the whole balance is added to the last
				// payment only.
				if (i == periods - 1) {
					payment += balance;
					origin = (int) balance;
					balance = 0;
				}
				paymentSum += payment;
				break;
			default:
				break;
			}
			// The displayed month is 1-based. add moves the calendar one month on without skipping
			// a short month (31 January gives 28 February), and December rolls into January.
			int month = cal.get(Calendar.MONTH) + 1;

			DataUnit du = new DataUnit(i + 1, (int) payment, interest, origin,
					(int) balance, cal.get(Calendar.YEAR), month);
			cal.add(Calendar.MONTH, 1);
			dus.add(du);
		}
	}

	public float getSumMTP() {
		return paymentSum;
	}

	public int getCount() {
		return dus.size();
	}

	public Object getItem(int position) {
		return dus.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.financial_line, null);
			ViewHolder vh = new ViewHolder();
			vh.tvIndex = (TextView) convertView.findViewById(R.id.qishu);
			vh.tvMonthToPay = (TextView) convertView
					.findViewById(R.id.yuehuankuan);
			vh.tvInterest = (TextView) convertView.findViewById(R.id.mlixi);
			vh.tvOrigin = (TextView) convertView.findViewById(R.id.mbenjin);
			vh.tvRestMortgage = (TextView) convertView
					.findViewById(R.id.sybenjin);

			convertView.setTag(vh);
		}
		final ViewHolder vh = (ViewHolder) convertView.getTag();
		// Highlights the row for the current calendar month.
		if (dus.get(position).index == current_index)
			convertView.setBackgroundColor(Color.YELLOW);
		else
			convertView.setBackgroundColor(Color.rgb(250, 250, 250));
		vh.tvIndex.setText(dus.get(position).year + "/"
				+ dus.get(position).month + "-" + "第" + dus.get(position).index
				+ "期");
		vh.tvMonthToPay.setText(String.valueOf(dus.get(position).monthToPay));
		vh.tvInterest.setText(String.valueOf(dus.get(position).interest));
		vh.tvOrigin.setText(String.valueOf(dus.get(position).origin));
		vh.tvRestMortgage
				.setText(String.valueOf(dus.get(position).restOrigin));

		return convertView;
	}

	public class ViewHolder {
		TextView tvIndex;
		TextView tvMonthToPay;
		TextView tvInterest;
		TextView tvOrigin;
		TextView tvRestMortgage;
	}

	public class DataUnit {
		int index;
		int monthToPay;
		int interest;
		int origin;
		int restOrigin;
		int month;
		int year;

		DataUnit(int id, int mtp, int inte, int ori, int rest, int yr, int mth) {
			index = id;
			monthToPay = mtp;
			interest = inte;
			origin = ori;
			restOrigin = rest;
			year = yr;
			month = mth;
		}
	}

}
