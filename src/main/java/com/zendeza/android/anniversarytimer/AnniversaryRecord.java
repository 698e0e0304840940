/*
 * Plain data holder for one anniversary entry: an id, a title, a time value, an alarm flag, a
 * key-day number and a reminder count, each readable and writable through a getter and setter
 * pair.
 */
package com.zendeza.android.anniversarytimer;

public class AnniversaryRecord {
	/**
	 * The fields are public as well as wrapped by accessors, so callers can read or assign them
	 * directly; neither path checks or converts values.
	 */
	public long id;
	public String title;
	public long anni_time;
	public boolean bAlarm;
	public int keyDay;
	public int remindBefore;//提醒天数

	public long getId() {
		return id;
	}

	public void setId(long _id) {
		this.id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getAnni_time() {
		return anni_time;
	}

	public void setAnni_time(long anni_time) {
		this.anni_time = anni_time;
	}

	public boolean isbAlarm() {
		return bAlarm;
	}

	public void setbAlarm(boolean bAlarm) {
		this.bAlarm = bAlarm;
	}

	public int getKeyDay() {
		return keyDay;
	}

	public void setKeyDay(int keyDay) {
		this.keyDay = keyDay;
	}

    //闹铃提醒
	public int getRemindBefore() {
		return remindBefore;
	}

	public void setRemindBefore(int remindBefore) {
		this.remindBefore = remindBefore;
	}
}
