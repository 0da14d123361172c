package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;

/**
 * Lets the user set a colour with red/green/blue sliders.
 * Extras: title, color. OK returns RESULT_OK with int extra color1; back returns RESULT_CANCELED.
 */
public class ColorPickerActivity extends Activity {

	private SeekBar[] bars = new SeekBar[3];
	private View preview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		// White when no color is given; alpha is dropped, the result is always opaque since
		// Color.rgb is used.
		int color = getIntent().getIntExtra("color", 0xffffffff);

		LinearLayout layout = FileViewerActivity.titled(this, title);

		preview = new View(this);
		layout.addView(preview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 200));

		String[] names = {"Rot", "Gr\u00fcn", "Blau"};
		int[] values = {Color.red(color), Color.green(color), Color.blue(color)};

		for (int i = 0; i < 3; i++) {
			TextView label = new TextView(this);
			label.setText(names[i]);
			label.setTextColor(0xffffffff);
			label.setPadding(20, 20, 20, 0);
			layout.addView(label);

			bars[i] = new SeekBar(this);
			// One channel byte, 0 to 255.
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			// Set after setProgress so the initial values do not call update_preview while later
			// bars are still null.
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					update_preview();
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(bars[i]);
		}

		LinearLayout buttons = new LinearLayout(this);

		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("color1", picked_color());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		buttons.addView(ok);

		Button cancel = new Button(this);
		cancel.setText("Abbrechen");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No setResult, so the caller gets RESULT_CANCELED as with back.
				finish();
			}
		});
		buttons.addView(cancel);

		layout.addView(buttons);

		// The listeners did not fire for the initial values, so the preview gets its first colour
		// here.
		update_preview();
		setContentView(layout);
		adjustLayout(layout, 0xff333333);
		layout.setBackgroundColor(0xff333333);
	}

	private int picked_color() {
		return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}

	private void update_preview() {
		preview.setBackgroundColor(picked_color());
	}
}
