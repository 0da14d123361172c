package com.cyratia.share.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.network.HttpsClient;

import java.io.File;
import java.util.Locale;

/**
 * Updates the app from the update server (HTTP, port 80): the version text
 * lies in /<remoteDir>/version.txt, the APK in /<remoteDir>/<appFileName>.apk.
 */
public class SoftwareUpdate {

	private Activity activity;
	private File folder;
	private String remote_dir;
	private String app_file_name;
	private float version;
	/**
	 * -1 means unknown; fetch resets it first, so a failed fetch never leaves an old version
	 * behind.
	 */
	private float remote_version = -1;
	private String svn_revision = "";
	private String build_time = "";
	private String host;

	public SoftwareUpdate(Activity activity, File folder, String remoteDir, String appFileName, float version) {
		this.activity = activity;
		this.folder = folder;
		this.remote_dir = remoteDir;
		this.app_file_name = appFileName;
		this.version = version;
	}

	/** Called on the UI thread with what went wrong. */
	public void error_handler(String error) {
	}

	public void set_svn_revision(String revision) {
		svn_revision = revision;
	}

	public void set_build_time(String time) {
		build_time = time;
	}

	public void set_host(String host) {
		this.host = host;
	}

	private HttpsClient client() {
		HttpsClient c = new HttpsClient();
		// set_host must be called before any fetch or download.
		c.setHost(host);
		c.setPort("80");
		c.setSSL(false);
		return c;
	}

	// fetches the remote version; null or the error
	private String fetch() {
		remote_version = -1;
		HttpsClient.HttpsResult r = client().loadString("/" + remote_dir + "/version.txt");
		if (r.hasError())
			return "Update server: " + r.getError();
		try {
			// Version text such as "1.23"; surrounding whitespace and newline are trimmed.
			remote_version = Float.parseFloat(r.getString().trim());
			return null;
		} catch (NumberFormatException e) {
			return "Update server: bad version text \"" + r.getString().trim() + "\"";
		}
	}

	private void report(final String error) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				error_handler(error);
			}
		});
	}

	/** Quiet check: offers a newer version, says nothing else. Not on the UI thread. */
	public void check() {
		// Errors are dropped here to keep it quiet.
		if (fetch() == null)
			update_dialog(true, remote_version);
	}

	/** Fetches the remote version; failures go to error_handler. Not on the UI thread. */
	public void updateRemoteVersion() {
		String error = fetch();
		if (error != null)
			report(error);
	}

	private static String str(float v) {
		return String.format(Locale.US, "%.2f", v);
	}

	/** Offers the update when v (negative: the fetched version) is newer; else says so unless quiet. */
	public void update_dialog(final boolean quiet, float v) {
		// Negative v takes the fetched version; when that is -1 too nothing is shown.
		final float remote = v < 0 ? remote_version : v;
		if (remote < 0)
			return; // not known
		// Compared in hundredths so float error does not matter: 1.1f * 100 may be 110.00001, both
		// round to 110; 1.11 beats 1.10.
		final boolean newer = Math.round(remote * 100) > Math.round(version * 100);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				MyDialog dialog = new MyDialog(activity, "Update");
				if (newer) {
					dialog.setMessage("New version: " + str(remote) + "\nInstalled: " + str(version)
							+ "\nRevision: " + svn_revision + "\nBuild: " + build_time);
					dialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							// Network calls are not allowed on the UI thread, so the download gets
							// its own thread.
							new Thread() {
								public void run() {
									download_and_install();
								}
							}.start();
						}
					});
					dialog.setNegativeButton("Cancel", null);
				} else if (!quiet) {
					dialog.setMessage("No newer version.\nServer: " + str(remote) + "\nInstalled: " + str(version));
					dialog.setPositiveButton("OK", null);
				} else {
					// Quiet and not newer: no dialog at all.
					return;
				}
				dialog.show();
			}
		});
	}

	private void download_and_install() {
		File apk = new File(folder, app_file_name + ".apk");
		HttpsClient.HttpsResult r = client().loadFile("/" + remote_dir + "/" + apk.getName(), apk);
		if (r.hasError()) {
			report("Download failed: " + r.getError());
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// A content Uri from UpdateProvider; the read grant lets the package installer open it.
		intent.setDataAndType(UpdateProvider.uri(activity, apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// ClockWidgetControl shows the release notes once at its next start
				PreferenceManager.getDefaultSharedPreferences(activity).edit()
						.putBoolean("release_notes", true).commit();
				activity.startActivity(intent);
			}
		});
	}
}
