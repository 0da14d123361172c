/*
 * Stands in for the data and command server that com.cyratia.share.network.XClient
 * talks to (data.example / host1.example, TCP 127.0.0.1:9668).
 * One request line per connection:
 *   LINE <index> <file>  -> "+" and line index of <folder>/<file> (-1 the last), or "-" and the error
 *   CMD <command>        -> the output (stdout and stderr) of sh -c <command> on this machine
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
import java.util.List;

public class DataServer {

	public static final int PORT = 9668;
	private static ServerSocket server;
	private static volatile File folder;

	/** Starts the server once; later calls only set the folder the files are read from. */
	public static synchronized void start(File dataFolder) throws Exception {
		folder = dataFolder;
		if (server != null)
			return;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread t = new Thread(DataServer::accept, "DataServer");
		t.setDaemon(true);
		t.start();
	}

	private static void accept() {
		while (true) {
			try {
				final Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void serve(Socket s) {
		try (Socket c = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
			String req = in.readLine();
			String answer;
			if (req != null && req.startsWith("LINE ")) {
				String[] p = req.split(" ", 3);
				try {
					List<String> lines = Files.readAllLines(new File(folder, p[2]).toPath(), StandardCharsets.UTF_8);
					int i = Integer.parseInt(p[1]);
					answer = "+" + lines.get(i < 0 ? lines.size() + i : i) + "\n";
				} catch (Exception e) {
					answer = "-" + e + "\n";
				}
			} else if (req != null && req.startsWith("CMD ")) {
				Process p = new ProcessBuilder("sh", "-c", req.substring(4)).redirectErrorStream(true).start();
				answer = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				p.waitFor();
			} else {
				answer = "-bad request\n";
			}
			OutputStream out = c.getOutputStream();
			out.write(answer.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Exception e) {
		}
	}
}
