/*
 * Stands in for the update server that com.cyratia.share.app.SoftwareUpdate talks to
 * (update.example, plain HTTP on 127.0.0.1:80): GET /<path> answers the file <folder>/<path>,
 * else 404. SoftwareUpdate reads /<remoteDir>/version.txt (e.g. "1.01") and
 * /<remoteDir>/<appFileName>.apk; the app uses remoteDir "clockwidget", appFileName "ClockWidget".
 */
package com.cyratia.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

	public static final int PORT = 80;
	private static ServerSocket server;
	private static Thread thread;
	private static volatile File folder;

	/** Starts the server once; later calls only set the folder it serves. */
	public static synchronized void start(File webFolder) throws Exception {
		folder = webFolder;
		if (server != null)
			return;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		final ServerSocket ss = server;
		thread = new Thread(() -> accept(ss), "UpdateServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the server: the update server is down. */
	public static synchronized void stop() throws Exception {
		if (server == null)
			return;
		server.close();
		thread.join(); // the port is free once accept has returned
		server = null;
	}

	private static void accept(ServerSocket ss) {
		while (true) {
			try (Socket c = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
				String req = in.readLine(); // GET /path HTTP/1.1
				String line;
				while ((line = in.readLine()) != null && !line.isEmpty()) {
				}
				String[] p = req == null ? new String[0] : req.split(" ");
				File f = p.length > 1 ? new File(folder, p[1]) : null;
				OutputStream out = c.getOutputStream();
				if (f != null && p[0].equals("GET") && f.isFile()) {
					byte[] body = Files.readAllBytes(f.toPath());
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
							+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(body);
				} else {
					out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
							.getBytes(StandardCharsets.ISO_8859_1));
				}
				out.flush();
			} catch (Exception e) {
				if (ss.isClosed())
					return;
			}
		}
	}
}
