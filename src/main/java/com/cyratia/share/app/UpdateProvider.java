package com.cyratia.share.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the APK that SoftwareUpdate downloaded to the package installer as a content:// Uri
 * (a file:// Uri may not leave the app), read-only. Declared in the manifest with the authority
 * <package>.update, not exported, with grantUriPermissions.
 */
public class UpdateProvider extends ContentProvider {

	/**
	 * The path is the file's absolute path and openFile opens exactly that path, so both must
	 * change together; the authority must match the manifest.
	 */
	public static Uri uri(Context context, File file) {
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".update")
				.path(file.getAbsolutePath()).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Always read-only, whatever mode asks; a missing file throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// One type for every Uri, the same the install intent sets.
		return "application/vnd.android.package-archive";
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up; true marks the provider as loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Only file access is offered; query, insert, delete and update do nothing.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
