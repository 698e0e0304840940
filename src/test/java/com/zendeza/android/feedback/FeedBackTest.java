package com.zendeza.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback: the text goes to a mail app, and only to one; an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {
	@Test
	public void emptyTextIsRefusedAndTextIsHandedToAMailApp() {
		FeedBackActivity act = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		EditText et = (EditText) act.findViewById(R.id.etFeedback);
		et.setText("   ");
		act.findViewById(R.id.btnSendFeedback).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// A refused send starts no activity.
		assertNull(shadowOf(act).getNextStartedActivity());

		et.setText(" 很好用，谢谢 ");
		// From here on, starting an intent that no registered activity resolves fails, which sends
		// the click down the no-mail-app path.
		shadowOf(act.getApplication()).checkActivities(true);
		act.findViewById(R.id.btnSendFeedback).performClick();
		assertEquals("没有找到邮件应用", ShadowToast.getTextOfLatestToast()); // the app's own file transit does not answer

		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(mail);
		// The filter accepts ACTION_SENDTO with the default category and a mailto URI, so only an
		// intent of that shape resolves to the fake app.
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(mail, filter);
		act.findViewById(R.id.btnSendFeedback).performClick();
		Intent send = shadowOf(act).getNextStartedActivity();
		assertEquals(mail, send.resolveActivity(act.getPackageManager()));
		// The surrounding spaces are trimmed from the text that is handed over.
		assertEquals("很好用，谢谢", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
