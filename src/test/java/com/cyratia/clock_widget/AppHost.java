package com.cyratia.clock_widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the tests share: the phone's battery, the widget as the home screen holds it, menu taps. */
class AppHost {

	/**
	 * Runs only tasks that are due now. Delayed ones need idleFor.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the battery state, kept by the system as a sticky broadcast
	static void battery(int plugged) {
		// Level 80 of 100 is fixed; only plugged varies, and 0 means on battery.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	// places the widget on battery power and gives it a size, as a launcher does; the provider's
	// receivers of an earlier test's application are gone with it, as with a new process
	static int placeWidget() {
		// Statics outlive each test's application in the same JVM, so they are reset by hand.
		ClockWidgetProvider.screen_receiver = null;
		ClockWidgetProvider.bt_tmp = null;
		// On battery before the widget exists, so its first update already sees battery power.
		battery(0);
		AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int id = shadowOf(awm).createWidget(ClockWidgetProvider.class, R.layout.widget);
		// The default size for every test, 300 wide and 80 high.
		resize(id, 300, 80);
		return id;
	}

	static void resize(int id, int w, int h) {
		// Fixed height: min and max are the same.
		resize(id, w, h, h);
	}

	static void resize(int id, int w, int minH, int maxH) {
		Bundle o = new Bundle();
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w);
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minH);
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxH);
		AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, o);
		// Sent so the provider acts on the new size right away.
		send(id, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
	}

	// a broadcast to the widget's provider
	static void send(int id, String action) {
		Application app = RuntimeEnvironment.getApplication();
		// The explicit component means only the clock provider receives it. It carries the id both
		// alone and as an array, plus the current options.
		app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, ClockWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id})
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS,
						AppWidgetManager.getInstance(app).getAppWidgetOptions(id)));
		// Delivery runs on the main looper, so the provider has handled it when this returns.
		idle();
	}

	static View widgetView(int id, int viewId) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.getViewFor(id).findViewById(viewId);
	}

	static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth first, parent before children, so get(0) is the outermost match.
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(views(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	// taps an entry of the screen's menu list
	static void tap(Activity a, String entry) {
		// Takes the first ListView in the window. Every entry equal to the text is clicked; if
		// none matches, nothing is tapped.
		ListView list = views(a.getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(entry))
				list.performItemClick(null, i, i);
		idle();
	}
}
