package com.cyratia.clock_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	Application app = RuntimeEnvironment.getApplication();
	AppWidgetManager awm = AppWidgetManager.getInstance(app);
	int id;

	@Before
	public void place() {
		id = AppHost.placeWidget();
		// Two seconds let the first ticks draw the clock before any test reads it.
		tick(2);
	}

	void send(String action) {
		AppHost.send(id, action);
	}

	void tick(int seconds) {
		for (int i = 0; i < seconds; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	View view(int viewId) {
		return AppHost.widgetView(id, viewId);
	}

	String text(int viewId) {
		return ((TextView) view(viewId)).getText().toString();
	}

	Object clock() {
		return ((ImageView) view(R.id.clock_image)).getDrawable();
	}

	void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else e.putString(key, (String) value);
		// commit, not apply, stores the value before the next broadcast reads it.
		e.commit();
	}

	@Test
	public void placedWidgetShowsTimeDateCountdownAndTicks() {
		Object first = clock();
		assertNotNull(first);
		assertEquals(new SimpleDateFormat("EEEE  MMMM  d").format(new Date()), text(R.id.clock_date));
		// Days left until the calendar day below, counting today. Division floors the remainder
		// and +1 counts the partial day, so 10.3 days left gives 11.
		long days = (new GregorianCalendar(2027, Calendar.MARCH, 31).getTimeInMillis()
				- System.currentTimeMillis()) / 86400000L + 1;
		assertEquals("" + days, text(R.id.clock_text_right));
		tick(2);
		// Each tick builds a new drawable, so the object differs after two seconds.
		assertNotSame(first, clock());
	}

	@Test
	public void preferencesChangeIsSeenOnNextTick() {
		prefs("show_date1", false);
		prefs("clock_font", "Comic");
		// Changed values are picked up only after this broadcast and the following tick.
		send("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		tick(2);
		assertEquals("", text(R.id.clock_date));
	}

	@Test
	public void resizeSwitchesToShortDateAndHidesSides() {
		assertEquals(View.VISIBLE, view(R.id.widget_right).getVisibility());
		AppHost.resize(id, 200, 80);
		tick(2);
		assertEquals(View.GONE, view(R.id.widget_right).getVisibility());
		// Some locales end short month names with a dot, and the widget shows them without it.
		assertEquals(new SimpleDateFormat("EEEE  MMM  d").format(new Date()).replaceAll("\\.$", ""),
				text(R.id.clock_date));
		// upright, the launcher's height is the max height: 150 dp takes the full layout
		AppHost.resize(id, 200, 80, 150);
		tick(2);
		assertEquals(47, view(R.id.clock_image).getLayoutParams().height);
		// lying, it is the min height: 80 dp takes the compact layout
		RuntimeEnvironment.setQualifiers("+land");
		AppHost.resize(id, 200, 80, 150);
		tick(2);
		assertEquals(36, view(R.id.clock_image).getLayoutParams().height);
	}

	@Test
	public void dockOpensNightClockInsideWindowAndUndockStopsIt() {
		// a night window that begins this hour, so now is inside it
		prefs("night_mode_begin_hour", new GregorianCalendar().get(Calendar.HOUR_OF_DAY));
		send("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		// Earlier starts are cleared, so the next one read is the one caused by plugging in.
		shadowOf(app).clearNextStartedActivities();

		AppHost.battery(BatteryManager.BATTERY_PLUGGED_AC);
		tick(2);
		Intent night = shadowOf(app).getNextStartedActivity();
		assertEquals(DigitalClockActivity.class.getName(), night.getComponent().getClassName());
		assertEquals("night", night.getStringExtra("mode"));
		Robolectric.buildActivity(DigitalClockActivity.class, night).setup();

		// Plug type 0 means unplugged, and the night clock is then sent a stop intent.
		AppHost.battery(0);
		tick(2);
		Intent stop = shadowOf(app).getNextStartedActivity();
		assertEquals("stop", stop.getStringExtra("mode"));
	}

	@Test
	public void keepScreenOnModes() {
		prefs("night_mode_auto_start", false);
		// Mode 1 holds the lock only while on power, mode 2 holds it even unplugged, and mode 0
		// releases it.
		prefs("keep_screen_on", 1);
		send("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		tick(2);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(lock != null && lock.isHeld());
		AppHost.battery(BatteryManager.BATTERY_PLUGGED_USB);
		tick(2);
		lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		AppHost.battery(0);
		prefs("keep_screen_on", 2);
		send("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		tick(2);
		// Switching from mode 1 to mode 2 keeps the same lock object held.
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());
		assertTrue(lock.isHeld());
		// a widget update sets the widget up anew: the held lock is let go and taken again
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		tick(2);
		assertFalse(lock.isHeld());
		lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		prefs("keep_screen_on", 0);
		send("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		tick(2);
		assertFalse(lock.isHeld());
	}

	long screenReceivers() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)).count();
	}

	@Test
	public void disableStopsTickingReleasesLockAndLeavesScreenOnAlone() {
		// After placing and one update there is still exactly one screen-on receiver, so setting
		// up again adds no duplicate.
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals(1, screenReceivers());
		prefs("keep_screen_on", 2);
		send("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		tick(2);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertFalse(lock.isHeld());
		assertEquals(0, screenReceivers());
		Object last = clock();
		// After disable, a screen-on broadcast must not restart ticking, so the drawable stays the
		// same object.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		tick(3);
		assertSame(last, clock());
	}

	@Test
	public void fullScreenClockStopsTickAndLightSensorWhenClosed() {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// Without a light sensor there would be nothing to listen to, and the count below would be
		// 0.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		ActivityController<DigitalClockActivity> clock = Robolectric.buildActivity(DigitalClockActivity.class).setup();
		ImageView image = clock.get().findViewById(R.id.clock_image);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		clock.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		Object last = image.getDrawable();
		tick(3);
		assertSame(last, image.getDrawable());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void fullScreenClockDayAndNight() {
		// The stored alarm text has a comma after the weekday, and the header shows it without
		// one.
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mo., 07:00");
		DigitalClockActivity day = Robolectric.buildActivity(DigitalClockActivity.class,
				new Intent().putExtra("mode", "day")).setup().get();
		assertNotNull(((ImageView) day.findViewById(R.id.clock_image)).getDrawable());
		TextView alarm = day.findViewById(R.id.header_left), battery = day.findViewById(R.id.header_right);
		assertEquals("Mo. 07:00", alarm.getText().toString());
		assertTrue(battery.getText().toString().startsWith("80 %"));
		// on a 360 dp phone both header texts keep to one line
		assertEquals(1, alarm.getLineCount());
		assertEquals(1, battery.getLineCount());
		assertEquals(View.INVISIBLE, day.findViewById(R.id.header_image_right).getVisibility());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The ringer starts normal so the switch to silent is visible. Policy access is granted so
		// the night clock may change the ringer.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.setNotificationPolicyAccessGranted(true);
		ActivityController<DigitalClockActivity> night =
				Robolectric.buildActivity(DigitalClockActivity.class, new Intent().putExtra("mode", "night")).setup();
		assertEquals(View.VISIBLE, night.get().findViewById(R.id.header_image_right).getVisibility());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// Pausing the night clock restores the ringer mode it found.
		night.pause();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}
}
