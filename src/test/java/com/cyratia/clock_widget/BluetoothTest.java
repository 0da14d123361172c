package com.cyratia.clock_widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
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
	int id;

	@Before
	public void battery() {
		AppHost.battery(0);
	}

	// runs the main looper until the value is as wanted (links run on worker threads)
	static String await(Supplier<String> value, String want) {
		// 400 steps of 50 ms looper time give up to 20 s of looper time, with a 10 ms real pause
		// per step.
		return await(value, want, 400);
	}

	static String await(Supplier<String> value, String want, int steps) {
		// Stops as soon as the value matches. Otherwise it returns whatever the value is at the
		// end, so the caller's assertEquals shows the actual value.
		for (int i = 0; i < steps && !want.equals(value.get()); i++) {
			// Advancing the looper clock runs delayed tasks. The real sleep gives worker threads
			// time to post theirs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return value.get();
	}

	void send(String action) {
		AppHost.send(id, action);
	}

	String left() {
		return ((TextView) AppHost.widgetView(id, R.id.clock_text_left)).getText().toString();
	}

	void store(String name, String address) {
		// commit, not apply, so the address is written before the connect broadcast reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("bt_connect_name", name).putString("bt_connect_address", address).commit();
	}

	void connectWidget() {
		id = AppHost.placeWidget();
		store(ShadowSensorAdapter.NAME, ADDR);
		// Set before connecting, so the first reading is 21.5.
		ShadowSensorSocket.setTemperature(21.5);
		send("com.cyratia.clock_widget.BLUETOOTH_CONNECT");
		assertEquals("21.5 \u00BA", await(this::left, "21.5 \u00BA"));
	}

	@Test
	public void widgetShowsSensorTemperatureRereadsOnTapAndClearsOnDisconnect() {
		connectWidget();
		ShadowSensorSocket.setTemperature(19.8);
		// A tap on the left part reads the sensor again.
		AppHost.widgetView(id, R.id.widget_left).performClick();
		assertEquals("19.8 \u00BA", await(this::left, "19.8 \u00BA"));
		send("com.cyratia.clock_widget.BLUETOOTH_DISCONNECT");
		// The disconnect clears the reading at once, without waiting.
		assertEquals("", left());
		// the link is closed: a tap gets no reading any more
		AppHost.widgetView(id, R.id.widget_left).performClick();
		// Waits for a value that must not come. The 60 steps only bound the wait, and the text
		// must still be empty.
		assertEquals("", await(this::left, "19.8 \u00BA", 60));
	}

	@Test
	public void lostLinkClearsWidgetReading() {
		connectWidget();
		ShadowSensorSocket.dropLink();
		assertEquals("", await(this::left, ""));
	}

	@Test
	public void connectingAgainWhileTheLinkOpensLeavesOnlyTheNewLink() {
		final List<String> got = new ArrayList<>();
		// The anonymous subclass records callbacks in the order they arrive.
		Bluetooth bt = new Bluetooth(app, "tmp") {
			public void update_device(String name, String address, String state, String info) {
				got.add(state);
			}

			public void update_data(String[] fields) {
				// fields[1] is the temperature times 100 as text, e.g. 21.5 becomes "2150".
				got.add(fields[1]);
			}
		};
		ShadowSensorSocket.setTemperature(21.5);
		bt.connect(ADDR);
		// The second connect comes while the first link is still opening.
		bt.connect(ADDR);
		// Three callbacks: connected, available, first reading. A leftover first link would add
		// more.
		await(() -> "" + got.size(), "3");
		ShadowSensorSocket.setTemperature(19.8);
		bt.read();
		// A short wait. A second reading from a stale link would put a fifth entry into the list
		// checked below.
		await(() -> "" + got.size(), "4", 40);
		assertEquals(Arrays.asList("connected", "available", "2150", "1980"), got);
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
		// Without the receiver, discovery results never reach this instance.
		bt.registerReceiver();
		// The shadow adapter never finds this address. The timeout is 12000 ms.
		bt.scan_and_connect("tps-away", "00:11:22:33:44:55", 12000);
		// 13 s of looper time passes the 12 s timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		assertEquals(Arrays.asList("00:11:22:33:44:55 not found", "disconnected"), got);
	}

	@Test
	public void controlScreenBluetoothMenuFindsAndConnectsSensor() {
		id = AppHost.placeWidget();
		ClockWidgetControl a = Robolectric.buildActivity(ClockWidgetControl.class).setup().get();
		AppHost.tap(a, "Bluetooth");
		// The first tap only asks for permissions.
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
				.contains("android.permission.BLUETOOTH_SCAN"));

		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
				"android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
		// Once the permissions are granted, the same entry opens the device list.
		AppHost.tap(a, "Bluetooth");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView sensor = null;
		// A sensor row reads the name, a newline, then the address.
		for (TextView t : AppHost.views(dialog.getWindow().getDecorView(), TextView.class))
			if (t.getText().toString().equals(ShadowSensorAdapter.NAME + "\n" + ADDR))
				sensor = t;
		sensor.performClick();
		assertEquals(ADDR, PreferenceManager.getDefaultSharedPreferences(app).getString("bt_connect_address", ""));

		// The screen closes after the sensor is picked, though not necessarily at once.
		assertEquals("true", await(() -> "" + a.isFinishing(), "true"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fullScreenFooterTapConnectsAndLongPressScans() {
		DigitalClockActivity clock = Robolectric.buildActivity(DigitalClockActivity.class,
				new Intent().putExtra("mode", "day")).setup().get();
		TextView footer = clock.findViewById(R.id.footer);
		// The name is empty and only the address is stored, so the tap connects by address.
		store("", ADDR);
		ShadowSensorSocket.setTemperature(21.5);
		footer.performClick();
		assertEquals("21.5 \u2103", await(() -> footer.getText().toString(), "21.5 \u2103"));

		ShadowSensorSocket.setTemperature(18.0);
		footer.performLongClick();
		assertEquals("18.0 \u2103", await(() -> footer.getText().toString(), "18.0 \u2103"));
		// A long press starts a discovery, seen here as its broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(i.getAction())));
	}
}
