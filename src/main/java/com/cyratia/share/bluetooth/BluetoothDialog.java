package com.cyratia.share.bluetooth;

import java.util.ArrayList;
import java.util.List;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Dialog that shows the connected device, scans for devices and lists them; the caller
 * connects and disconnects through the handlers.
 */
@SuppressLint("MissingPermission")
public class BluetoothDialog {

	Activity activity;
	BluetoothAdapter adapter;
	AlertDialog dialog;
	boolean german = false;

	String type = "";
	String connect_name = "", connect_address = "";
	int connect_state = 0;	// 0 disconnected, 1 connected, 2 available
	boolean initial_scan, auto_connect, filter, disconnect_before_scan, show_auto_connect, show_filter;
	String filter_name = "", filter_type, filter_address;
	int title_icon, title_icon_padding, title_progress;

	boolean scanning = false;
	List<BluetoothDevice> found = new ArrayList<>();
	TextView device_view;
	LinearLayout list;
	View progress;

	public BluetoothDialog(Activity activity) {
		this.activity = activity;
		adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	// handlers for the caller
	public void writeLog(String msg) {
	}

	public void showToast(String msg) {
	}

	public void showHandler(String msg) {
	}

	public void flagHandler(String flag, String id, boolean value) {
	}

	public void connectHandler(String id, String name, String address) {
	}

	public void disconnectHandler(String id, String name) {
	}

	public void timeoutHandler(String id) {
	}

	public void setType(String t) { type = t; }
	/**
	 * Only exactly "Deutsch" selects German.
	 */
	public void setLanguage(String lang) { german = lang.equals("Deutsch"); }
	public void setConnectName(String name) { connect_name = name == null ? "" : name; }
	public void setConnectAddress(String addr) { connect_address = addr == null ? "" : addr; }
	public void setConnectState(int state) { connect_state = state; }
	public int getConnectState() { return connect_state; }
	public void setInitialScan(boolean b) { initial_scan = b; }
	public void setAutoConnect(boolean b) { auto_connect = b; }
	public void setFilter(boolean b) { filter = b; }
	public void setFilterName(String name) { filter_name = name; }
	public void setFilterType(String t) { filter_type = t; }
	public void setFilterAddress(String addr) { filter_address = addr; }
	public void setDisconnectBeforeScan(boolean b) { disconnect_before_scan = b; }
	public void setShowAutoConnect(boolean b) { show_auto_connect = b; }
	public void setShowFilter(boolean b) { show_filter = b; }
	public void setTitleIcon(int id) { title_icon = id; }
	public void setTitleIconPadding(int px) { title_icon_padding = px; }
	public void setTitleProgress(int layout) { title_progress = layout; }

	String text(String de, String en) {
		return german ? de : en;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		Context c = builder.getContext();
		// 12 dp in pixels, e.g. 36 at density 3.
		int pad = (int) (12 * c.getResources().getDisplayMetrics().density);

		// title: icon, text, progress while scanning
		LinearLayout title = new LinearLayout(c);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(pad, pad, pad, pad);
		if (title_icon != 0) {
			ImageView icon = new ImageView(c);
			icon.setImageResource(title_icon);
			icon.setPadding(0, 0, title_icon_padding, 0);
			title.addView(icon);
		}
		TextView title_text = new TextView(c);
		title_text.setText("Bluetooth");
		title_text.setTextSize(20);
		// Width 0 with weight 1 (-2 is WRAP_CONTENT) lets the text fill the row and pushes the
		// progress view to the right end.
		title.addView(title_text, new LinearLayout.LayoutParams(0, -2, 1));
		if (title_progress != 0) {
			// Not attached by inflate; addView below adds it.
			progress = LayoutInflater.from(c).inflate(title_progress, title, false);
			progress.setVisibility(View.GONE);
			title.addView(progress);
		}
		builder.setCustomTitle(title);

		// body: current device, found devices, check boxes
		LinearLayout body = new LinearLayout(c);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(pad, 0, pad, 0);
		device_view = new TextView(c);
		device_view.setPadding(0, 0, 0, pad);
		body.addView(device_view);
		TextView header = new TextView(c);
		header.setText(text("Gefundene Geräte:", "Devices found:"));
		body.addView(header);
		list = new LinearLayout(c);
		list.setOrientation(LinearLayout.VERTICAL);
		body.addView(list);
		if (show_auto_connect)
			body.addView(checkBox(c, text("Automatisch verbinden", "Auto connect"), "auto_connect", auto_connect));
		if (show_filter)
			body.addView(checkBox(c, "Filter \"" + filter_name + "\"", "filter", filter));
		ScrollView scroll = new ScrollView(c);
		scroll.addView(body);
		builder.setView(scroll);

		// Listeners stay null here because AlertDialog buttons dismiss on click; the real ones are
		// set after show(), as getButton gives null before.
		builder.setPositiveButton(text("Suchen", "Scan"), null);
		builder.setNeutralButton(text("Trennen", "Disconnect"), null);
		builder.setNegativeButton(text("Schließen", "Close"), null);
		// However the dialog closes, a running scan ends and its receiver is unregistered.
		builder.setOnDismissListener(d -> stop_scan());
		dialog = builder.create();
		dialog.show();

		// Scan and Disconnect keep the dialog open
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			// With disconnect_before_scan a link is dropped first, through disconnectHandler.
			if (disconnect_before_scan && connect_state > 0)
				disconnect();
			scan();
		});
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> disconnect());

		update();
		showHandler(type);
		// update() runs first so the current device shows before the scan.
		if (initial_scan)
			scan();
	}

	CheckBox checkBox(Context c, String label, final String id, boolean value) {
		CheckBox cb = new CheckBox(c);
		cb.setText(label);
		cb.setChecked(value);
		// A filter change relists at once; auto_connect is only stored; both are reported as
		// flagHandler("flag", id, checked).
		cb.setOnCheckedChangeListener((b, checked) -> {
			if (id.equals("filter")) {
				filter = checked;
				update();
			} else {
				auto_connect = checked;
			}
			flagHandler("flag", id, checked);
		});
		return cb;
	}

	// shows the current device and the found devices
	public void update() {
		// Does nothing before show() creates the views, so the setters may be used earlier.
		if (dialog == null)
			return;
		String state = connect_state == 2 ? text("bereit", "available")
				: connect_state == 1 ? text("verbunden", "connected") : text("getrennt", "disconnected");
		// An empty address means no device, whatever the name.
		if (connect_address.equals(""))
			device_view.setText(text("Kein Gerät", "No device"));
		else
			device_view.setText(connect_name + "  " + connect_address + "\n" + state);

		list.removeAllViews();
		for (final BluetoothDevice d : shown()) {
			final String name = d.getName() == null ? "" : d.getName();
			TextView item = new TextView(list.getContext());
			item.setText(name + "\n" + d.getAddress());
			item.setPadding(0, 12, 0, 12);
			item.setOnClickListener(v -> {
				writeLog("connect " + name + " " + d.getAddress());
				// The scan ends before the caller connects.
				stop_scan();
				connectHandler(type, name, d.getAddress());
			});
			list.addView(item);
		}
	}

	// found devices that pass the filter
	List<BluetoothDevice> shown() {
		List<BluetoothDevice> l = new ArrayList<>();
		for (BluetoothDevice d : found) {
			String name = d.getName() == null ? "" : d.getName();
			// With the filter on, a name must start with filter_name, contain filter_type when
			// set, and the address must match filter_address ignoring case when set; the default
			// filter_name "" passes every name.
			if (filter && (!name.startsWith(filter_name)
					|| (filter_type != null && !name.contains(filter_type))
					|| (filter_address != null && !d.getAddress().equalsIgnoreCase(filter_address))))
				continue;
			l.add(d);
		}
		return l;
	}

	void disconnect() {
		disconnectHandler(type, connect_name);
		connect_name = "";
		connect_address = "";
		connect_state = 0;
		update();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// BluetoothDevice equality is by address, so a device reported twice is listed
				// once.
				if (d != null && !found.contains(d)) {
					found.add(d);
					update();
				}
			} else if (scanning) {
				stop_scan();
				if (shown().isEmpty()) {
					showToast(text("Kein Gerät gefunden", "No device found"));
					timeoutHandler(type);
				}
			}
		}
	};

	void scan() {
		// Ends any earlier scan first so the receiver is never registered twice.
		stop_scan();
		writeLog("scan");
		found.clear();
		update();
		IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered only while scanning is true; the flag keeps registering and unregistering
		// paired, as unregistering an unregistered receiver throws IllegalArgumentException.
		activity.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
		scanning = true;
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
		adapter.startDiscovery();
	}

	void stop_scan() {
		// Not scanning means the receiver is not registered, so nothing to undo.
		if (!scanning)
			return;
		scanning = false;
		activity.unregisterReceiver(receiver);
		adapter.cancelDiscovery();
		if (progress != null)
			progress.setVisibility(View.GONE);
	}

	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
}
