package com.zendeza.android.anniversarytimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.android.anniversarytimer.AnniversaryPad.AnniversaryNotes;
import com.zendeza.android.taskmanager.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Anniversaries, their reminders and the widget. */
@RunWith(RobolectricTestRunner.class)
public class AnniversaryTest {
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private Application app;
	private ContentResolver cr;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		pref = app.getSharedPreferences("TaskManager", 0);
	}

	private void insert(String title, long millis) {
		ContentValues v = new ContentValues();
		v.put(AnniversaryNotes.TITLE, title);
		v.put(AnniversaryNotes.ANNIVERSARY_DATE, millis);
		cr.insert(AnniversaryNotes.CONTENT_URI, v);
	}

	private List<String> storedTitles() {
		List<String> t = new ArrayList<String>();
		Cursor c = cr.query(AnniversaryNotes.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) t.add(c.getString(c.getColumnIndex(AnniversaryNotes.TITLE)));
		c.close();
		return t;
	}

	private static View row(AnniversaryList a, int i) {
		ListView lv = a.getListView();
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps row i and picks entry which of the anniversary_selection menu. */
	private static void choose(AnniversaryList a, int i, int which) {
		ListView lv = a.getListView();
		lv.performItemClick(row(a, i), i, lv.getAdapter().getItemId(i));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds an anniversary through the add dialog, picking the day unless it is null. */
	private static void add(AnniversaryList a, String name, Calendar day) {
		a.findViewById(R.id.btnNoteAdd).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.etAnniversaryName)).setText(name);
		if (day != null) {
			add.findViewById(R.id.btnChooseDate).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
			picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addWithNameAndDateThenReminderAlarmPostsNotification() {
		ActivityController<AnniversaryList> c = Robolectric.buildActivity(AnniversaryList.class).setup();
		AnniversaryList a = c.get();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 30);
		add(a, "婚礼", day);

		assertEquals(1, a.getListView().getAdapter().getCount());
		String date = day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE);
		View r = row(a, 0);
		assertEquals("婚礼 (" + date + ")", text(r, R.id.text1));
		assertEquals("距离婚礼还有" + text(r, R.id.text3) + "天！", text(r, R.id.text2));
		assertEquals("婚礼", pref.getString("AnniversaryName", null));

		choose(a, 0, 2); // set reminder: 10th day, 3 days ahead
		AlertDialog dg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dg.findViewById(R.id.key_day)).setText("10");
		((EditText) dg.findViewById(R.id.remind_before)).setText("3");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[婚礼|1|10|3]", storedTitles().toString());
		choose(a, 0, 3);
		assertEquals("距婚礼10天为关键纪念日，提前3天提醒!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		c.pause().stop().destroy(); // leaving the list sets the next reminder alarm
		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = sam.getNextScheduledAlarm();
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(pref.getLong("AnniversaryMillis", 0) - 13 * DAY);
		due.set(Calendar.HOUR_OF_DAY, 10);
		due.set(Calendar.MINUTE, 10);
		due.set(Calendar.SECOND, 0);
		assertEquals(due.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new AlarmStart().onReceive(app, fired);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("纪念日提醒", shadowOf(n).getContentTitle());
		assertEquals("再过3天距离婚礼正好有10天！", shadowOf(n).getContentText());
		assertEquals(AnniversaryList.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(alarm.getTriggerAtMs(), sam.getNextScheduledAlarm().getTriggerAtMs());

		// opening the list clears the notification; cancelling the reminder keeps the plain name
		c = Robolectric.buildActivity(AnniversaryList.class).setup();
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		choose(c.get(), 0, 4);
		assertEquals("[婚礼]", storedTitles().toString());
		c.pause().stop().destroy();
		assertEquals(null, sam.getNextScheduledAlarm());
	}

	@Test
	public void anAddWithoutAPickedDateTakesTodayNotTheEarlierPick() {
		AnniversaryList a = Robolectric.buildActivity(AnniversaryList.class).setup().get();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 30);
		add(a, "A", day); // A picks a date 30 days ahead; B picks none
		add(a, "B", null);
		assertEquals("B", pref.getString("AnniversaryName", null));
		assertEquals(System.currentTimeMillis(), pref.getLong("AnniversaryMillis", 0), 60000);
	}

	@Test
	public void leavingTheListArmsTheNearestReminder() {
		long now = System.currentTimeMillis();
		insert("A|1|30|0", now + 40 * DAY); // newest date first: reminders in +10, +30, +5 days
		insert("B|1|5|0", now + 35 * DAY);
		insert("C|1|15|0", now + 20 * DAY);
		Robolectric.buildActivity(AnniversaryList.class).setup().pause().stop().destroy();
		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(sam.getNextScheduledAlarm().getTriggerAtMs() < now + 6 * DAY);
	}

	@Test
	public void dayCountsAndTextsBeforeAndAfterTheDate() {
		long now = System.currentTimeMillis();
		Calendar yearAgo = Calendar.getInstance(), yearAhead = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		yearAhead.add(Calendar.YEAR, 1);
		insert("F", now + 3 * DAY + 2 * HOUR);
		insert("P", now - 3 * DAY - HOUR / 2);
		insert("T", now - HOUR);
		insert("Y", yearAgo.getTimeInMillis());
		insert("N", yearAhead.getTimeInMillis());
		AnniversaryList a = Robolectric.buildActivity(AnniversaryList.class).setup().get();
		String[][] expected = { { "距离N还有1年整！", null }, { "距离F还有4天！", "4" }, { "今天是T纪念日！", "0" },
				{ "今天是P3天纪念日！", "3" }, { "今天是Y1年纪念日！", null } }; // newest date first
		for (int i = 0; i < expected.length; i++) {
			View r = row(a, i);
			assertEquals(expected[i][0], text(r, R.id.text2));
			if (expected[i][1] != null) assertEquals(expected[i][1], text(r, R.id.text3));
		}
		assertEquals(0xFFD0B20B, ((TextView) row(a, 1).findViewById(R.id.text3)).getCurrentTextColor()); // ahead
		assertEquals(0xFF0BD08D, ((TextView) row(a, 3).findViewById(R.id.text3)).getCurrentTextColor()); // past
	}

	@Test
	public void showOnWidgetDeleteAndDeleteAll() throws Exception {
		insert("A", System.currentTimeMillis() + 5 * DAY);
		insert("B", System.currentTimeMillis() - 5 * DAY);
		AnniversaryList a = Robolectric.buildActivity(AnniversaryList.class).setup().get();

		choose(a, 1, 0);
		assertEquals("请先添加桌面widget小工具，谢谢！", ShadowToast.getTextOfLatestToast());
		pref.edit().putBoolean("AnniversaryService", true).commit();
		choose(a, 1, 0);
		assertEquals("B", pref.getString("AnniversaryName", null));
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.zendeza.android.anniversarytimer.appwidget.refresh", sent.getAction());

		choose(a, 0, 1); // delete A: B becomes the widget's
		assertEquals("[B]", storedTitles().toString());
		assertEquals(1, a.getListView().getAdapter().getCount());
		assertEquals("B", pref.getString("AnniversaryName", null));

		insert("C", System.currentTimeMillis());
		Field f = AnniversaryList.class.getDeclaredField("popup");
		f.setAccessible(true);
		((PopupWindow) f.get(a)).getContentView().findViewById(R.id.llMenu1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", storedTitles().toString());
		assertEquals(0, a.getListView().getAdapter().getCount());
	}

	@Test
	public void widgetStartsServiceWhichShowsTheDaysAndRemovalStopsIt() throws Exception {
		pref.edit().putString("AnniversaryName", "考试")
				.putLong("AnniversaryMillis", System.currentTimeMillis() + 10 * DAY + 2 * HOUR).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.createWidget(AnniversaryWidget.class, R.layout.anniversary_widget);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AnniversaryService.class.getName(), started.getComponent().getClassName());

		AnniversaryService service = Robolectric.buildService(AnniversaryService.class, started).create().get();
		assertTrue(pref.getBoolean("AnniversaryService", false));
		Field timer = AnniversaryService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((java.util.Timer) timer.get(service)).cancel();
		Constructor<?> tick = Class.forName(AnniversaryService.class.getName() + "$MyTime")
				.getDeclaredConstructor(AnniversaryService.class);
		tick.setAccessible(true);
		((Runnable) tick.newInstance(service)).run(); // one refresh, as the hourly timer does
		// the views the service pushes to every AnniversaryWidget
		assertEquals("距离考试还有11天！", text(service.views.apply(app, new FrameLayout(app)), R.id.days));

		// the last widget removed: the system sends the provider its disabled broadcast
		new AnniversaryWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(AnniversaryService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(pref.getBoolean("AnniversaryService", true));
	}
}
