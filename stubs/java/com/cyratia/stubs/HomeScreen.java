/*
 * Stand-in for the phone's home screen (Robolectric has no launcher): starts the activity that
 * the manifest names for MAIN/LAUNCHER, places the clock widget as a launcher does, lets both
 * run a few seconds, prints the texts on screen and saves PNG screenshots under target/.
 * Run it with the start command in README.md.
 */
package com.cyratia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.clock_widget.ClockWidgetProvider;
import com.cyratia.clock_widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// the servers the app talks to, and the Bluetooth sensor's reading
		DataServer.start(new File("stubs/data"));
		UpdateServer.start(new File("stubs/data"));
		SntpServer.start();
		ShadowSensorSocket.setTemperature(21.5);

		// the phone's battery, which the system keeps as a sticky broadcast: on the charger
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 76)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));

		// the launcher's icon: the manifest's MAIN/LAUNCHER activity
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app.getPackageName(), ri.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();

		// the widget on the home screen, with the size a launcher reports
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager shadow = shadowOf(awm);
		int id = shadow.createWidget(ClockWidgetProvider.class, R.layout.widget);
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 360);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 360);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80);
		awm.updateAppWidgetOptions(id, options);
		Intent changed = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.setComponent(new ComponentName(app, ClockWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
		app.sendBroadcast(changed);

		int seconds = Integer.getInteger("home.seconds", 5);
		for (int i = 0; i < seconds; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(screen);
		save(screen, 1080, 1920, "target/screen-activity.png");

		View widget = shadow.getViewFor(id);
		System.out.println("== widget");
		print(widget);
		save(widget, 1080, 240, "target/screen-widget.png");
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++)
				System.out.println("  " + list.getItemAtPosition(i));
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	static void save(View v, int w, int h, String file) throws Exception {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF202830);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
