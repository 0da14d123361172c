package com.cyratia.clock_widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.stubs.ShadowSensorAdapter;
import com.cyratia.stubs.ShadowSensorSocket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sensor temperature in the widget, the control screen and the full-screen clock. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	static final String ADDR = ShadowSensorAdapter.ADDRESS;
	Application app = RuntimeEnvironment.getApplication();
	AppWidgetManager awm = AppWidgetManager.getInstance(app);
	int id;

	@Before
	public void battery() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	// runs the main looper until the value is as wanted (links run on worker threads)
	static String await(Supplier<String> value, String want) {
		return await(value, want, 400);
	}

	static String await(Supplier<String> value, String want, int steps) {
		for (int i = 0; i < steps && !want.equals(value.get()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return value.get();
	}

	void placeWidget() {
		id = shadowOf(awm).createWidget(ClockWidgetProvider.class, R.layout.widget);
		Bundle o = new Bundle();
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80);
		awm.updateAppWidgetOptions(id, o);
		send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, ClockWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String left() {
		return ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.clock_text_left)).getText().toString();
	}

	void store(String name, String address) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("bt_connect_name", name).putString("bt_connect_address", address).commit();
	}

	void connectWidget() {
		placeWidget();
		store(ShadowSensorAdapter.NAME, ADDR);
		ShadowSensorSocket.setTemperature(21.5);
		send("com.cyratia.clock_widget.BLUETOOTH_CONNECT");
		assertEquals("21.5 \u00BA", await(this::left, "21.5 \u00BA"));
	}

	static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(views(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	static void clickMenu(ClockWidgetControl a, String item) {
		ListView list = views(a.getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(item))
				list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void widgetShowsSensorTemperatureRereadsOnTapAndClearsOnDisconnect() {
		connectWidget();
		ShadowSensorSocket.setTemperature(19.8);
		shadowOf(awm).getViewFor(id).findViewById(R.id.widget_left).performClick();
		assertEquals("19.8 \u00BA", await(this::left, "19.8 \u00BA"));
		send("com.cyratia.clock_widget.BLUETOOTH_DISCONNECT");
		assertEquals("", left());
		// the link is closed: a tap gets no reading any more
		shadowOf(awm).getViewFor(id).findViewById(R.id.widget_left).performClick();
		assertEquals("", await(this::left, "19.8 \u00BA", 60));
	}

	@Test
	public void lostLinkClearsWidgetReading() {
		connectWidget();
		ShadowSensorSocket.dropLink();
		assertEquals("", await(this::left, ""));
	}

	@Test
	public void sensorNotFoundReportsDisconnectedAndMessage() {
		final List<String> got = new ArrayList<>();
		Bluetooth bt = new Bluetooth(app, "tmp") {
			public void handle_message(String msg) {
				got.add(msg);
			}

			public void update_device(String name, String address, String state, String info) {
				got.add(state);
			}
		};
		bt.registerReceiver();
		bt.scan_and_connect("tps-away", "00:11:22:33:44:55", 12000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		assertEquals(Arrays.asList("00:11:22:33:44:55 not found", "disconnected"), got);
	}

	@Test
	public void controlScreenBluetoothMenuFindsAndConnectsSensor() {
		placeWidget();
		ClockWidgetControl a = Robolectric.buildActivity(ClockWidgetControl.class).setup().get();
		clickMenu(a, "Bluetooth");
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
				.contains("android.permission.BLUETOOTH_SCAN"));

		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
				"android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
		clickMenu(a, "Bluetooth");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView sensor = null;
		for (TextView t : views(dialog.getWindow().getDecorView(), TextView.class))
			if (t.getText().toString().equals(ShadowSensorAdapter.NAME + "\n" + ADDR))
				sensor = t;
		sensor.performClick();
		assertEquals(ADDR, PreferenceManager.getDefaultSharedPreferences(app).getString("bt_connect_address", ""));

		assertEquals("true", await(() -> "" + a.isFinishing(), "true"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fullScreenFooterTapConnectsAndLongPressScans() {
		DigitalClockActivity clock = Robolectric.buildActivity(DigitalClockActivity.class,
				new Intent().putExtra("mode", "day")).setup().get();
		TextView footer = clock.findViewById(R.id.footer);
		store("", ADDR);
		ShadowSensorSocket.setTemperature(21.5);
		footer.performClick();
		assertEquals("21.5 \u2103", await(() -> footer.getText().toString(), "21.5 \u2103"));

		ShadowSensorSocket.setTemperature(18.0);
		footer.performLongClick();
		assertEquals("18.0 \u2103", await(() -> footer.getText().toString(), "18.0 \u2103"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(i.getAction())));
	}
}
