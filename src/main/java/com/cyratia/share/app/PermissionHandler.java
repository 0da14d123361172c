package com.cyratia.share.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests a list of Android permissions.
 */
public class PermissionHandler {

	/**
	 * Results for this code belong to handle_results.
	 */
	public static final int REQUEST_CODE = 1003;

	private Activity activity;
	private String app_name;
	private String language = "English";
	private List<String> permissions = new ArrayList<String>();

	public PermissionHandler(Activity activity, String app_name) {
		this.activity = activity;
		this.app_name = app_name;
	}

	public void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

	public void writeLog(String text) {
		Log.v("PermissionHandler", text);
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void add(String permission) {
		permissions.add(permission);
	}

	/**
	 * Only permissions given to add(), in that order; one added twice is listed twice.
	 */
	private List<String> missing() {
		List<String> list = new ArrayList<String>();
		for (String p : permissions)
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				list.add(p);
		return list;
	}

	// number of added permissions not granted
	public int check_permissions() {
		return missing().size();
	}

	// asks Android for the missing permissions
	public void request_permissions() {
		List<String> list = missing();
		if (list.size() == 0)
			return;
		writeLog("request " + list);
		// The answer comes later in the activity's onRequestPermissionsResult, not here.
		activity.requestPermissions(list.toArray(new String[0]), REQUEST_CODE);
	}

	// true when all are granted, else tells the user why they are needed; empty results mean the
	// request was cancelled: not granted, and nothing is told
	public boolean handle_results(String reason, String[] perms, int[] results) {
		if (results.length == 0)
			return false;
		// Stops at the first denial: one log line and one toast however many were denied.
		for (int i = 0; i < results.length; i++) {
			if (results[i] != PackageManager.PERMISSION_GRANTED) {
				writeLog("denied: " + perms[i]);
				showToast(app_name + " " + reason);
				return false;
			}
		}
		return true;
	}
}
