/*
 * Stands in for the SNTP server time1.google.com that the app's SntpClient asks
 * (UDP 127.0.0.1:123, RFC 4330): answers each request with this machine's clock
 * plus an offset a test sets with setOffset(ms).
 */
package com.cyratia.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SntpServer {

	public static final int PORT = 123;
	private static final long OFFSET_1900 = 2208988800L;
	private static DatagramSocket socket;
	private static Thread thread;
	private static volatile long offset;

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (socket != null)
			return;
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", PORT));
		final DatagramSocket ds = socket;
		thread = new Thread(() -> serve(ds), "SntpServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the server: it no longer answers. */
	public static synchronized void stop() throws Exception {
		if (socket == null)
			return;
		socket.close();
		thread.join(); // the port is free once receive has returned
		socket = null;
	}

	/** ms added to this machine's clock in the answers. */
	public static void setOffset(long ms) {
		offset = ms;
	}

	private static void serve(DatagramSocket ds) {
		byte[] buf = new byte[48];
		while (!ds.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ds.receive(p);
				long received = System.currentTimeMillis() + offset;
				byte[] r = new byte[48];
				r[0] = 0x24; // LI 0, version 4, mode 4 (server)
				r[1] = 1; // stratum: primary
				System.arraycopy(buf, 40, r, 24, 8); // originate = client's transmit
				writeTime(r, 16, received); // reference
				writeTime(r, 32, received);
				writeTime(r, 40, System.currentTimeMillis() + offset);
				ds.send(new DatagramPacket(r, 48, p.getSocketAddress()));
			} catch (Exception e) {
			}
		}
	}

	private static void writeTime(byte[] b, int off, long ms) {
		long sec = ms / 1000 + OFFSET_1900;
		long frac = (ms % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--) {
			b[off + i] = (byte) sec;
			b[off + 4 + i] = (byte) frac;
			sec >>= 8;
			frac >>= 8;
		}
	}
}
