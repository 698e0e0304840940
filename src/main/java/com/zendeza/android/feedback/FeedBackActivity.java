/*
 * Takes the feedback text and starts a send-to intent with the app name and title as subject and
 * the text as body. Blank input stops with a toast before any intent is built, and a missing mail
 * app is also reported with a toast.
 */
package com.zendeza.android.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

/**
 * Feedback: the user's text goes to a mail app through a mailto: send-to intent, which only mail apps
 * answer; an empty text is refused.
 */
public class FeedBackActivity extends Activity implements View.OnClickListener {
	private EditText etFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_main);
		Utils.setActionBar(this, getString(R.string.feedback_title), 0);
		etFeedback = (EditText) findViewById(R.id.etFeedback);
		findViewById(R.id.btnSendFeedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Because of the trim, text made only of spaces counts as empty.
		String text = etFeedback.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// The bare mailto: URI names no recipient, so the address is left for the user to fill in
		// the mail app.
		Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + getString(R.string.feedback_title));
		send.putExtra(Intent.EXTRA_TEXT, text);
		// startActivity throws ActivityNotFoundException when no app handles the intent; it is
		// caught and shown as a toast.
		try {
			startActivity(send);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有找到邮件应用", Toast.LENGTH_SHORT).show();
		}
	}
}
