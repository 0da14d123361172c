package com.cyratia.share.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a title and a text, finishes after the given duration (ms).
 * Extras: title, text, duration.
 */
public class ToastActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		String text = getIntent().getStringExtra("text");
		// 2000 ms when no duration is given.
		int duration = getIntent().getIntExtra("duration", 2000);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(30, 20, 30, 20);
		layout.setBackgroundColor(0xff333333);

		TextView title_view = new TextView(this);
		title_view.setText(title);
		title_view.setTextSize(18);
		title_view.setTypeface(Typeface.DEFAULT_BOLD);
		title_view.setTextColor(0xffffffff);
		layout.addView(title_view);

		TextView text_view = new TextView(this);
		text_view.setText(text);
		text_view.setTextSize(16);
		text_view.setTextColor(0xffffffff);
		layout.addView(text_view);

		setContentView(layout);

		// Created on the UI thread in onCreate, so finish() runs there; back ends it early and the
		// post still runs later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, duration);
	}
}
