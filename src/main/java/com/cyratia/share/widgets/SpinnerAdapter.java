package com.cyratia.share.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter for a list of strings, text colour matching the dialog style.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	/**
	 * Black for light styles, the default.
	 */
	private int text_color = 0xff000000;

	public SpinnerAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	// dark dialog styles get light text
	public void setStyle(int style) {
		// Only these two themes count as dark. Any other style id gets black.
		if (style == AlertDialog.THEME_HOLO_DARK || style == AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			text_color = 0xffffffff;
		else
			text_color = 0xff000000;
		// Redraws the rows already shown in the new colour.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of simple_spinner_item is a TextView, so the cast holds. The same goes for the
		// dropdown layout.
		TextView view = (TextView)super.getView(position, convertView, parent);
		view.setTextColor(text_color);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)super.getDropDownView(position, convertView, parent);
		view.setTextColor(text_color);
		return view;
	}
}
