package com.cyratia.share.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of the data and command server: one request line per connection,
 * "LINE <index> <file>" or "CMD <command>". A LINE answer is one line,
 * "+" and the text or "-" and the error; a CMD answer is the command's output.
 */
public class XClient {

	private String host;
	/**
	 * This default is used unless setPort is called.
	 */
	private int port = 9668;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	// sends one request and returns the whole answer
	private String request(String req) throws Exception {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setSoTimeout(15000);
			OutputStream out = s.getOutputStream();
			// The server reads one line, so a file or command containing a newline would split the
			// request.
			out.write((req + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			StringWriter sw = new StringWriter();
			char[] buf = new char[4096];
			int n;
			// The end of the answer is known only by the server closing the connection. If it
			// stays open, the 15 s read timeout throws.
			while ((n = in.read(buf)) > 0)
				sw.write(buf, 0, n);
			return sw.toString();
		} finally {
			s.close();
		}
	}

	/** Line index of a text file on the server, -1 the last; null on any failure. */
	public String getLine(String file, int index) {
		try {
			String a = request("LINE " + index + " " + file);
			// An empty answer or one starting with "-" gives null.
			if (!a.startsWith("+"))
				return null;
			// Drops the "+" and the trailing line breaks, e.g. "+21.5\r\n" becomes "21.5".
			return a.substring(1).replaceAll("[\r\n]+$", "");
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs cmd on the server; its output, or an error text. */
	public String runCmd(String cmd) {
		try {
			return request("CMD " + cmd);
		} catch (Exception e) {
			// Failures come back as text too, told apart from output only by this prefix.
			return "XClient: " + e;
		}
	}
}
