package com.cyratia.share.bluetooth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Serial (RFCOMM) link to a Bluetooth sensor. The link runs on a worker thread; all callbacks
 * come on the main thread. States: "connected", "available" (first answer), "disconnected".
 */
@SuppressLint("MissingPermission")
public class Bluetooth {

	/**
	 * Serial Port Profile UUID.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int RECONNECT_MS = 5000;

	Context context;
	String type;
	BluetoothAdapter adapter;
	Handler handler = new Handler(Looper.getMainLooper());
	boolean auto_connect = false;

	/**
	 * The worker's identity is the ownership token: link() checks it with current() before
	 * touching shared state.
	 */
	volatile Thread worker;		// thread of the current link, null when closed
	volatile BluetoothSocket socket;
	volatile OutputStream out;
	volatile boolean available = false;
	String address = "";
	String device_name = "";

	/**
	 * scan_name is used only when scan_address is "".
	 */
	String scan_name, scan_address;	// device searched by scan_and_connect, null when not scanning

	public Bluetooth(Context context, String type) {
		this.context = context;
		this.type = type;
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	// callbacks for the user
	public void writeLog(String text) {
	}

	public void handle_message(String msg) {
	}

	public void update_device(String name, String address, String state, String info) {
	}

	public void update_data(String[] fields) {
	}

	public void setAutoConnect(boolean on) {
		auto_connect = on;
	}

	public String getDeviceName() {
		return device_name;
	}

	public void registerReceiver() {
		context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND),
				Context.RECEIVER_EXPORTED);
	}

	public void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}

	// discovery: connect to the searched device when it is found
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (scan_address == null || d == null)
				return;
			// Empty address: match the name exactly; otherwise the address, ignoring case.
			boolean match = scan_address.equals("") ? scan_name.equals(d.getName())
					: scan_address.equalsIgnoreCase(d.getAddress());
			if (match) {
				writeLog("found " + d.getAddress());
				stop_scan();
				connect(d.getAddress());
			}
		}
	};

	Runnable scan_timeout = new Runnable() {
		public void run() {
			// Runs only while a scan is pending; stop_scan removes it.
			String what = scan_address.equals("") ? scan_name : scan_address;
			stop_scan();
			handle_message(what + " not found");
			update_device("", "", "disconnected", "");
		}
	};

	void stop_scan() {
		scan_address = null;
		handler.removeCallbacks(scan_timeout);
		adapter.cancelDiscovery();
	}

	public void scan_and_connect(final String name, final String address, final int timeout) {
		// Posted so scan state is only changed on the main thread, like in the receiver and
		// timeout.
		handler.post(() -> {
			writeLog("scan for " + name + " " + address);
			scan_name = name;
			scan_address = address;
			// A new scan restarts the timeout instead of adding a second one.
			handler.removeCallbacks(scan_timeout);
			handler.postDelayed(scan_timeout, timeout);
			adapter.cancelDiscovery();
			adapter.startDiscovery();
		});
	}

	public synchronized void connect(String address) {
		// disconnect() clears worker first, so the old thread is no longer current and exits
		// without posting.
		disconnect();
		this.address = address;
		worker = new Thread(() -> link(address));
		worker.setDaemon(true);
		worker.start();
	}

	// sends one request; the answer comes through update_data
	public void read() {
		// Local copy, since disconnect() may set out to null between check and write.
		OutputStream o = out;
		if (o == null)
			return;
		try {
			// One request is the type plus newline, in the platform default charset.
			o.write((type + "\n").getBytes());
			o.flush();
		} catch (IOException e) {
			writeLog("read: " + e.getMessage());
		}
	}

	public synchronized void disconnect() {
		// Closing the socket below makes a blocked connect or readLine in the old worker throw;
		// being no longer current, it only closes its own socket.
		worker = null;
		out = null;
		available = false;
		// A pending auto reconnect is cancelled so a disconnect stays.
		handler.removeCallbacks(reconnect);
		close(socket);
		socket = null;
	}

	static void close(BluetoothSocket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	Runnable reconnect = new Runnable() {
		public void run() {
			// Reuses the address of the last connect; runs on the main thread.
			connect(address);
		}
	};

	boolean current() {
		return worker == Thread.currentThread();
	}

	void post_device(final String name, final String addr, final String state) {
		handler.post(() -> update_device(name, addr, state, ""));
	}

	// worker: open the link, request once, then pass each answer line on. A worker replaced by
	// connect() or closed by disconnect() changes no shared state, posts nothing and closes its socket.
	void link(String addr) {
		BluetoothDevice d = adapter.getRemoteDevice(addr);
		String name = d.getName() == null ? "" : d.getName();
		String reason = "connection lost";
		BluetoothSocket s = null;
		try {
			s = d.createRfcommSocketToServiceRecord(SPP_UUID);
			// Published under the lock so disconnect() can close the socket while connect()
			// blocks.
			synchronized (this) {
				if (!current())
					throw new IOException("replaced");
				socket = s;
			}
			// Blocks outside the lock so disconnect() stays possible meanwhile.
			s.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			synchronized (this) {
				if (!current())
					throw new IOException("replaced");
				device_name = name;
				out = s.getOutputStream();
				writeLog("connected " + addr);
				post_device(name, addr, "connected");
				read();
			}
			String line;
			while ((line = in.readLine()) != null) {
				final String txt = line;
				synchronized (this) {
					if (!current())
						break;
					// Lines not starting with "<type>," are messages; data lines are split on
					// commas, the type as first field.
					if (!line.startsWith(type + ",")) {
						handler.post(() -> handle_message(txt));
						continue;
					}
					// "available" is posted once per link, on the first data line.
					if (!available) {
						available = true;
						post_device(name, addr, "available");
					}
					handler.post(() -> update_data(txt.split(",")));
				}
			}
		} catch (IOException e) {
			// Without a message the reason stays "connection lost", as when readLine ends.
			if (e.getMessage() != null)
				reason = e.getMessage();
		}
		// Only the current worker resets state and reports; a replaced one just closes its socket.
		synchronized (this) {
			if (current()) {
				disconnect();
				final String msg = name + " " + reason;
				handler.post(() -> handle_message(msg));
				post_device(name, addr, "disconnected");
				// Retry after RECONNECT_MS only with auto_connect; disconnect() cancels it.
				if (auto_connect)
					handler.postDelayed(reconnect, RECONNECT_MS);
				return;
			}
		}
		close(s);
	}
}
