package com.zendeza.android.phoneusefrequency;

/**
 * Number of phone uses counted in one quarter of a day, stamped with the time of the last use.
 */
public class PhoneFreqRecord {
	long date;
	int counter;

	public PhoneFreqRecord(long date, int counter) {
		this.date = date;
		this.counter = counter;
	}

	public long getDate() {
		return date;
	}

	public int getCounter() {
		return counter;
	}
}
