package com.cyratia.share.dialog;

import android.content.Context;
import android.widget.Toast;

/**
 * Long toast with a text.
 */
public class MyToast {

	private Context context;
	private String text;

	public MyToast(Context context, String text) {
		this.context = context;
		this.text = text;
	}

	public void show() {
		// Each call makes a new toast with the text given at construction.
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
