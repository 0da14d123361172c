package com.cyratia.clock_widget;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330): asks a server for its time over UDP port 123.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	// seconds from 1900 (NTP era 0) to 1970
	private static final long OFFSET_1900 = 2208988800L;

	private long ntpTime;
	private long ntpTimeReference;
	private String error;

	/** Sends one request; false with getError() when no valid answer comes within timeoutMs. */
	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			InetAddress addr = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);

			byte[] buf = new byte[48];
			buf[0] = 0x23; // LI 0, version 4, mode 3 (client)
			long t1 = System.currentTimeMillis();
			long r1 = SystemClock.elapsedRealtime();
			writeTime(buf, 40, t1);
			socket.send(new DatagramPacket(buf, buf.length, addr, NTP_PORT));

			DatagramPacket reply = new DatagramPacket(new byte[48], 48);
			socket.receive(reply);
			long r4 = SystemClock.elapsedRealtime();
			byte[] b = reply.getData();

			int mode = b[0] & 7;
			int stratum = b[1] & 0xff;
			// Accept only a full 48-byte answer in server mode (4) from a synchronized server
			// (stratum not 0) whose originate field echoes our transmit time, which ties the reply
			// to this request.
			if (reply.getLength() < 48 || mode != 4 || stratum == 0 || readTime(b, 24) != readTime(buf, 40)) {
				error = "SNTP: invalid reply from " + host;
				return false;
			}
			long t2 = readTime(b, 32); // server received
			long t3 = readTime(b, 40); // server sent
			// round trip without the server's own time
			long delay = (r4 - r1) - (t3 - t2);
			ntpTime = t3 + delay / 2;
			// Monotonic clock, so current time later is ntpTime + (elapsedRealtime() -
			// ntpTimeReference), unaffected by changes to the wall clock.
			ntpTimeReference = r4;
			error = null;
			return true;
		} catch (Exception e) {
			error = "SNTP " + host + ": " + e;
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	/** Server time at the reply, in ms since 1970. */
	public long getNtpTime() {
		return ntpTime;
	}

	/** SystemClock.elapsedRealtime() at the reply. */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	public String getError() {
		return error;
	}

	// NTP timestamp: 32 bit seconds since 1900 (mod 2^32), 32 bit fraction
	private static long readTime(byte[] b, int off) {
		long sec = 0, frac = 0;
		for (int i = 0; i < 4; i++) {
			sec = (sec << 8) | (b[off + i] & 0xff);
			frac = (frac << 8) | (b[off + 4 + i] & 0xff);
		}
		// Seconds below 2^31 count as era 1, so one 32-bit value covers about 1968 to 2104.
		if (sec < 0x80000000L) // after 2036: next era
			sec += 0x100000000L;
		return (sec - OFFSET_1900) * 1000 + frac * 1000 / 0x100000000L;
	}

	private static void writeTime(byte[] b, int off, long ms) {
		long sec = ms / 1000 + OFFSET_1900;
		// Fraction in units of 1/2^32 s, e.g. 500 ms gives 0x80000000; only the low 32 bits of sec
		// are written, which wraps it mod 2^32 like the era.
		long frac = (ms % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--) {
			b[off + i] = (byte) sec;
			b[off + 4 + i] = (byte) frac;
			sec >>= 8;
			frac >>= 8;
		}
	}
}
