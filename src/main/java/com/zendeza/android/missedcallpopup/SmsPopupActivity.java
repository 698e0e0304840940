/*
 * Displays the sender and text carried in the launching intent, even over the lock screen.
 */
package com.zendeza.android.missedcallpopup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

/** Shows who sent the message (or missed call) and its text; releases the screen wake lock. */
public class SmsPopupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These window flags keep the screen lit, so the wake lock released below is no longer
		// needed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.popup);
		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ManageWakeLock.releaseAll();
	}

	@Override
	protected void onResume() {
		// Text is read here rather than in onCreate, so an intent delivered through onNewIntent is
		// shown when the activity resumes.
		super.onResume();
		((TextView) findViewById(R.id.FromTextView)).setText(
				getIntent().getStringExtra(SmsMmsMessage.EXTRA_FROM));
		((TextView) findViewById(R.id.MessageTextView)).setText(
				getIntent().getStringExtra(SmsMmsMessage.EXTRA_BODY));
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent in onResume return the newest message.
		setIntent(intent);
	}
}
