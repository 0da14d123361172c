/*
 * Stand-in for the system wallpaper service: Robolectric 4.18.1's ShadowWallpaperManager cannot
 * load on SDK 35 (it names android.app.wallpaper.WallpaperDescription, an SDK 36 class), so any
 * WallpaperManager use throws NoClassDefFoundError. This keeps the bitmap set and gives it back.
 */
package com.cyratia.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class ShadowWallpaper {

	private static Bitmap bitmap;

	@Implementation
	protected int setBitmap(Bitmap full, Rect crop, boolean backup, int which) {
		bitmap = full;
		return 1;
	}

	@Implementation
	protected Bitmap getBitmap() {
		return bitmap;
	}

	@Resetter
	public static void reset() {
		bitmap = null;
	}
}
