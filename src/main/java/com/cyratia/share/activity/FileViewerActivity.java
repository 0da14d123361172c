package com.cyratia.share.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shows a text file, scrollable, under a title.
 * Extras: file_name, title.
 */
public class FileViewerActivity extends Activity {

	// a vertical layout that starts with a bold title, as the library's screens show it
	static LinearLayout titled(Context context, String title) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title_view = new TextView(context);
		title_view.setText(title);
		title_view.setTextSize(18);
		title_view.setTypeface(Typeface.DEFAULT_BOLD);
		title_view.setTextColor(0xffffffff);
		title_view.setPadding(20, 20, 20, 20);
		layout.addView(title_view);
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String file_name = getIntent().getStringExtra("file_name");
		String title = getIntent().getStringExtra("title");

		StringBuilder text = new StringBuilder();
		// Decoded as UTF-8; every line ends with '\n' here, whatever the file used, including the
		// last.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(file_name), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null)
				text.append(line).append('\n');
		} catch (IOException e) {
			// Lines read before the error stay, the message follows them.
			text.append("Datei nicht lesbar: " + file_name);
		}

		LinearLayout layout = titled(this, title);

		ScrollView scroll = new ScrollView(this);
		TextView text_view = new TextView(this);
		text_view.setText(text);
		text_view.setTextSize(15);
		text_view.setTextColor(0xffe0e0e0);
		text_view.setPadding(20, 0, 20, 20);
		// A ScrollView takes one child, so all text sits in a single TextView.
		scroll.addView(text_view);
		layout.addView(scroll);

		setContentView(layout);
		adjustLayout(layout, 0xff333333);
		layout.setBackgroundColor(0xff333333);
	}
}
