package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Wrapper around AlertDialog with a common style.
 */
public class MyDialog {

	/**
	 * This is static, so setStyle changes the theme of every dialog built afterwards, not of one
	 * already built.
	 */
	private static int style = AlertDialog.THEME_HOLO_DARK;

	private AlertDialog.Builder builder;
	private AlertDialog alert;
	private View view;
	private int[] padding;
	private boolean auto_dismiss = true;
	private DialogInterface.OnClickListener positive_listener;
	private DialogInterface.OnClickListener negative_listener;

	public MyDialog(Context context, String title) {
		// The builder's context carries the theme, so views made through newTextView, newEditText
		// and newCheckBox follow it.
		builder = new AlertDialog.Builder(context, style);
		builder.setTitle(title);
	}

	public static void setStyle(int s) {
		style = s;
	}

	public TextView newTextView() {
		return new TextView(builder.getContext());
	}

	public EditText newEditText() {
		return new EditText(builder.getContext());
	}

	public CheckBox newCheckBox() {
		return new CheckBox(builder.getContext());
	}

	public void setView(View v) {
		view = v;
	}

	// inflates the layout, sets and returns it
	public View setView(int layoutId) {
		// With a null parent, the layout_ attributes of the root are not applied.
		view = LayoutInflater.from(builder.getContext()).inflate(layoutId, null);
		return view;
	}

	public void setViewPadding(int left, int top, int right, int bottom) {
		padding = new int[] {left, top, right, bottom};
	}

	public void setMessage(String message) {
		builder.setMessage(message);
	}

	public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
		builder.setItems(items, listener);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		positive_listener = listener;
		// The listener is kept so that keepOpen can hand it to the button again after show.
		builder.setPositiveButton(text, listener);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		negative_listener = listener;
		builder.setNegativeButton(text, listener);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		builder.setOnCancelListener(listener);
	}

	// check box drawable that is visible on the dialog background
	public void setButtonDrawable(CheckBox cb) {
		Context context = builder.getContext();
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] {android.R.attr.state_checked},
				context.getDrawable(android.R.drawable.checkbox_on_background));
		d.addState(new int[] {},
				context.getDrawable(android.R.drawable.checkbox_off_background));
		cb.setButtonDrawable(d);
	}

	public void setAutoDismiss(boolean b) {
		auto_dismiss = b;
	}

	public void show() {
		// View and padding go to the created dialog, not the builder, so they must be set before
		// show. Later calls don't change a dialog already showing.
		alert = builder.create();
		if (view != null) {
			if (padding != null)
				alert.setView(view, padding[0], padding[1], padding[2], padding[3]);
			else
				alert.setView(view);
		}
		alert.show();
		// Buttons exist only once the dialog is shown, so this must follow alert.show().
		if (!auto_dismiss) {
			keepOpen(AlertDialog.BUTTON_POSITIVE, positive_listener);
			keepOpen(AlertDialog.BUTTON_NEGATIVE, negative_listener);
		}
	}

	public void show_fullscreen() {
		// alert is null until show has run, so the window is reached only after it.
		show();
		alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void dismiss() {
		// Before the first show there is nothing to dismiss.
		if (alert != null)
			alert.dismiss();
	}

	// button calls its listener without closing the dialog
	private void keepOpen(final int which, final DialogInterface.OnClickListener listener) {
		Button button = alert.getButton(which);
		// A button with no text, or one with no listener, keeps its default close-on-click
		// behaviour.
		if (button == null || listener == null)
			return;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This replaces the dialog's own handler, so the dialog stays open until the
				// listener dismisses it.
				listener.onClick(alert, which);
			}
		});
	}
}
