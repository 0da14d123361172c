/*
 * Stand-in for the Bluetooth temperature sensor's serial (RFCOMM) link: each "tmp" line
 * written is answered with "tmp,<hundredths of a degree>" of the temperature set here.
 */
package com.cyratia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowSensorSocket {

	static volatile double temperature = 21.5;
	static final List<Link> links = new CopyOnWriteArrayList<>();	// open links

	Link link;

	// temperature the sensor reports, in degrees
	public static void setTemperature(double degrees) {
		temperature = degrees;
	}

	// ends the open links, as when the sensor goes out of range
	public static void dropLink() {
		for (Link l : links)
			l.end();
	}

	// the sensor takes a while to accept a link, more or less as a real one does
	@Implementation
	protected void connect() throws IOException {
		try {
			Thread.sleep(100 + (long) (Math.random() * 200));
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		link = new Link();
		links.add(link);
	}

	@Implementation
	protected InputStream getInputStream() {
		return link.in;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return link.out;
	}

	@Implementation
	protected boolean isConnected() {
		return link != null && !link.ended;
	}

	@Implementation
	protected void close() {
		if (link != null)
			link.end();
	}

	static class Link {
		final LinkedBlockingQueue<Integer> answer = new LinkedBlockingQueue<>();
		final StringBuilder request = new StringBuilder();
		volatile boolean ended;

		void end() {
			ended = true;
			answer.add(-1);
			links.remove(this);
		}

		final OutputStream out = new OutputStream() {
			public synchronized void write(int b) throws IOException {
				if (ended)
					throw new IOException("link lost");
				if (b != '\n') {
					request.append((char) b);
					return;
				}
				if (request.toString().equals("tmp")) {
					for (byte c : ("tmp," + Math.round(temperature * 100) + "\n").getBytes())
						answer.add((int) c);
				}
				request.setLength(0);
			}
		};

		// blocks for the first byte, then returns what is there
		final InputStream in = new InputStream() {
			public int read() throws IOException {
				try {
					int c = answer.take();
					if (c < 0)
						answer.add(-1);
					return c;
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int c = read();
				if (c < 0)
					return -1;
				int n = 0;
				b[off + n++] = (byte) c;
				while (n < len && answer.peek() != null && answer.peek() >= 0)
					b[off + n++] = (byte) (int) answer.poll();
				return n;
			}
		};
	}
}
