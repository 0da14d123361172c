package com.cyratia.share.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and copies files from the app's assets.
 */
public class Assets {

	private Context context;

	public Assets(Context context) {
		this.context = context;
	}

	// copies an asset to dest; false when it fails
	public boolean copyFile(String asset, File dest) {
		try (InputStream in = context.getAssets().open(asset);
				OutputStream out = new FileOutputStream(dest)) {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end and 0 only for an empty buffer, so > 0 stops at end of
			// stream.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			// dest may be left partly written.
			return false;
		}
	}

	// the asset's text, trimmed; "" when missing
	public String getString(String asset) {
		try (InputStream in = context.getAssets().open(asset)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toString("UTF-8").trim();
		} catch (IOException e) {
			return "";
		}
	}

	// the asset's text as a number; dflt when missing or not a number
	public long getLong(String asset, long dflt) {
		try {
			// getString trims, so a trailing newline is accepted; a missing asset gives "", which
			// fails to parse and yields dflt.
			return Long.parseLong(getString(asset));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
