package com.cyratia.share.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GET requests over HTTP or HTTPS.
 */
public class HttpsClient {

	private String host;
	/**
	 * The port stays "443" after setSSL(false), so plain HTTP also needs setPort. It is pasted
	 * into the URL as text.
	 */
	private String port = "443";
	private boolean ssl = true;

	public static class HttpsResult {
		private String text;
		private String error;

		HttpsResult(String text, String error) {
			this.text = text;
			this.error = error;
		}

		public boolean hasError() {
			return error != null;
		}

		public String getError() {
			return error;
		}

		public String getString() {
			return text;
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	// GET path and copy the body to out; null or the error
	private String get(String path, OutputStream out) {
		HttpURLConnection c = null;
		try {
			// path is appended as given, so it must start with "/". A null host becomes "null" in
			// the URL.
			URL url = new URL((ssl ? "https" : "http") + "://" + host + ":" + port + path);
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(15000);
			int code = c.getResponseCode();
			// Any status other than 200 comes back as error text, and its body is not read.
			if (code != HttpURLConnection.HTTP_OK)
				return url + ": HTTP " + code;
			InputStream in = c.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return null;
		} catch (Exception e) {
			// Failures are returned as text and never thrown.
			return e.toString();
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	/** GET path as text. */
	public HttpsResult loadString(String path) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String error = get(path, bytes);
		// The body is decoded as UTF-8, whatever charset the server names.
		return new HttpsResult(error == null ? new String(bytes.toByteArray(), StandardCharsets.UTF_8) : null, error);
	}

	/** GET path into file. */
	public HttpsResult loadFile(String path, File file) {
		String error;
		try (OutputStream out = new FileOutputStream(file)) {
			error = get(path, out);
		} catch (Exception e) {
			error = e.toString();
		}
		// FileOutputStream truncates on open, so after a failure the file is empty or holds part
		// of the body.
		return new HttpsResult(error == null ? file.getPath() : null, error);
	}
}
