package com.cyratia.clock_widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.cyratia.share.activity.ColorPickerActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.app.Assets;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The control screen, driven as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

	static final int OK = AlertDialog.BUTTON_POSITIVE, NEG = AlertDialog.BUTTON_NEGATIVE;
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ClockWidgetControl start(Intent intent) {
		// setup runs create, start and resume; idle then runs what they posted.
		ClockWidgetControl a = Robolectric.buildActivity(ClockWidgetControl.class, intent).setup().get();
		idle();
		return a;
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	static ListView list(Activity a) {
		return AppHost.views(a.getWindow().getDecorView(), ListView.class).get(0);
	}

	static List<String> menu(ClockWidgetControl a) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			items.add((String)list(a).getAdapter().getItem(i));
		return items;
	}

	static AlertDialog dialog() {
		// This stays the last dialog shown even after it closes, so isShowing can be checked
		// afterwards.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// first view of a type in the latest dialog
	static <T extends View> T in(Class<T> type) {
		return AppHost.views(dialog().getWindow().getDecorView(), type).get(0);
	}

	static void item(int i) {
		// For dialogs built with setItems.
		shadowOf(dialog()).clickOnItem(i);
		idle();
	}

	static void button(int which) {
		// performClick goes through whatever listener the button holds now, so a button set to
		// keep the dialog open leaves it showing.
		dialog().getButton(which).performClick();
		idle();
	}

	static String texts(View v) {
		String s = "";
		for (TextView t : AppHost.views(v, TextView.class))
			s += t.getText() + "\n";
		return s;
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	// picks r,g,b in the ColorPickerActivity the screen started and feeds back its result
	static void pick(ClockWidgetControl a, int r, int g, int b) {
		// Works only after the screen has started the picker for a result. Otherwise req is null.
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		ColorPickerActivity p = open(ColorPickerActivity.class, req.intent);
		List<SeekBar> bars = AppHost.views(p.getWindow().getDecorView(), SeekBar.class);
		// Red, green and blue, in the order the bars appear in the layout.
		bars.get(0).setProgress(r);
		bars.get(1).setProgress(g);
		bars.get(2).setProgress(b);
		for (Button button : AppHost.views(p.getWindow().getDecorView(), Button.class))
			if (button.getText().equals("OK"))
				button.performClick();
		// Activities built on their own get no result routed between them, so it is fed back by
		// hand.
		shadowOf(a).receiveResult(req.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		idle();
	}

	@Test
	public void launchTicksPreviewShowsInfoAndMenuAndStartReturnsWidgetId() {
		// Stored before start so the info line shows it.
		prefs.edit().putString("phone_number", "0123 4567").commit();
		ClockWidgetControl a = start(new Intent(app, ClockWidgetControl.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		ImageView clock = a.findViewById(R.id.clock_image);
		// Two ticks one second apart must yield different drawables.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Object first = clock.getDrawable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(first);
		assertNotSame(first, clock.getDrawable());
		assertTrue(((TextView)a.findViewById(R.id.info_text2)).getText().toString().startsWith("0123 4567"));
		// German labels in a fixed order. "Update" and "Root" appear only once enabled, as later
		// tests show.
		assertEquals(Arrays.asList("Digitaluhr", "Nachtuhr", "Wecker", "Bluetooth", "System", "App-Info",
				"Einstellungen"), menu(a));
		a.findViewById(R.id.button_start).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result must carry back the widget id given in the start intent.
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void previewStopsTickingWhenScreenCloses() {
		ActivityController<ClockWidgetControl> c = Robolectric.buildActivity(ClockWidgetControl.class).setup();
		ImageView clock = c.get().findViewById(R.id.clock_image);
		// After destroy no tick may replace the drawable, checked over 3 s.
		c.pause().stop().destroy();
		Object last = clock.getDrawable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertSame(last, clock.getDrawable());
	}

	@Test
	public void releaseNotesOnceAfterUpdateAndOnClockTap() throws Exception {
		String notes;
		try (InputStream in = app.getAssets().open("Release-Notes.txt")) {
			// Only the first line of the notes is looked for.
			notes = new String(in.readAllBytes(), "UTF-8").trim().split("\n")[0];
		}
		// The flag marks notes as due. They are shown once and the flag is cleared.
		prefs.edit().putBoolean("release_notes", true).commit();
		ClockWidgetControl a = start(null);
		assertEquals("Release Notes", next(a).getStringExtra("title"));
		assertFalse(prefs.getBoolean("release_notes", true));
		a.findViewById(R.id.clock_image).performClick();
		Intent shown = next(a);
		assertEquals(FileViewerActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue(texts(open(FileViewerActivity.class, shown).getWindow().getDecorView()).contains(notes));
	}

	@Test
	public void infoLineTapShowsDeviceInfo() {
		ClockWidgetControl a = start(null);
		a.findViewById(R.id.info_text2).performClick();
		idle();
		assertTrue(dialog().isShowing());
		// The device info names the SDK level the test runs at.
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("SDK-35"));
	}

	@Test
	public void menuOpensClocksAlarmsAndAppInfo() {
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Wecker");
		assertEquals(AlarmClock.ACTION_SHOW_ALARMS, next(a).getAction());
		AppHost.tap(a, "App-Info");
		Intent info = next(a);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals("package:com.cyratia.clock_widget", info.getDataString());
		AppHost.tap(a, "Nachtuhr");
		// Nachtuhr closes the screen, so a new one is started for Digitaluhr.
		assertEquals("night", next(a).getStringExtra("mode"));
		assertTrue(a.isFinishing());
		ClockWidgetControl b = start(null);
		AppHost.tap(b, "Digitaluhr");
		Intent day = next(b);
		assertEquals(DigitalClockActivity.class.getName(), day.getComponent().getClassName());
		assertEquals("day", day.getStringExtra("mode"));
	}

	@Test
	public void fileExplorerPickToastsPath() throws Exception {
		File dir = new File(app.getFilesDir(), "notes");
		dir.mkdirs();
		File file = new File(dir, "a.txt");
		Files.write(file.toPath(), "x".getBytes());
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "System");
		// Entry 0 of System is the file explorer, started for a result.
		item(0);
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		ExplorerActivity e = open(ExplorerActivity.class, req.intent);
		// Opens the folder, then the file, looking each up by name in the list shown at that time.
		for (String name : new String[] {"notes", "a.txt"}) {
			ListView l = list(e);
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				if (((File)l.getAdapter().getItem(i)).getName().equals(name))
					l.performItemClick(null, i, i);
		}
		assertTrue(e.isFinishing());
		shadowOf(a).receiveResult(req.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		idle();
		assertEquals(file.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appListLaunchesAndLongPressOpensDetails() throws Exception {
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "System");
		item(1);
		assertTrue(a.isFinishing());
		AppListActivity l = open(AppListActivity.class, next(a));
		ListView lv = list(l);
		// The list loads off the main thread. The adapter is polled for up to 100 times 20 ms,
		// that is 2 s.
		for (int n = 0; n < 100 && lv.getAdapter() == null; n++) {
			Thread.sleep(20);
			idle();
		}
		// Entry 0 is expected to launch this app's control screen.
		lv.performItemClick(null, 0, 0);
		assertEquals(ClockWidgetControl.class.getName(), next(l).getComponent().getClassName());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(l).getAction());
	}

	@Test
	public void appListClosedWhileLoadingTakesItsProgressAlong() throws Exception {
		ActivityController<AppListActivity> c = Robolectric.buildActivity(AppListActivity.class).create();
		// The progress dialog is shown during create.
		Dialog loading = ShadowDialog.getLatestDialog();
		c.destroy();
		assertFalse(loading.isShowing());
		// the list that comes in after the close is dropped quietly
		Thread.sleep(300);
		idle();
	}

	@Test
	public void layoutStoresChoicesFontAndTextColor() {
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(0);
		((CheckBox)dialog().findViewById(R.id.show_seconds)).setChecked(true);
		((Spinner)dialog().findViewById(R.id.spinner_font)).setSelection(3);
		idle();
		assertEquals("Roboto-Regular", prefs.getString("clock_font", ""));
		button(OK);
		assertTrue(prefs.getBoolean("show_seconds", false));
		AppHost.tap(a, "Einstellungen");
		item(0);
		// The negative button of the layout dialog opens the colour picker.
		button(NEG);
		pick(a, 10, 20, 30);
		assertEquals(Color.rgb(10, 20, 30), prefs.getInt("clock_color", 0));
	}

	@Test
	public void displaySetsBrightnessKeepOnAndBackgroundWallpaper() throws Exception {
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(1);
		((SeekBar)dialog().findViewById(R.id.seekbar1)).setProgress(128);
		// Brightness is written while the bar moves, not on OK.
		assertEquals(128, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		((RadioGroup)dialog().findViewById(R.id.radio_group)).check(R.id.radio_always);
		button(OK);
		// radio_always is stored as 2.
		assertEquals(2, prefs.getInt("keep_screen_on", 0));
		AppHost.tap(a, "Einstellungen");
		item(1);
		button(NEG);
		pick(a, 40, 50, 60);
		assertEquals(Color.rgb(40, 50, 60), prefs.getInt("display_color", 0));
		// The background colour also becomes the wallpaper, checked at one pixel.
		assertEquals(Color.rgb(40, 50, 60), WallpaperManager.getInstance(app).getBitmap().getPixel(0, 0));
	}

	// the system's screen for the right to write settings answers "cancelled", also after a grant
	@Test
	public void brightnessWaitsForWriteSettingsAnswer() {
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// With MODE_ERRORED, writing settings is not allowed.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(1);
		SeekBar bar = (SeekBar)dialog().findViewById(R.id.seekbar1);
		bar.setProgress(100);
		// The first change asks for the right through the system screen.
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, req.intent.getAction());
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		idle();
		// refused: the next change asks again
		bar.setProgress(80);
		req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, req.intent.getAction());
		// Changed while the request is open. The latest value, 90, is applied once the answer
		// comes and the right is held.
		bar.setProgress(90);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(90, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
		bar.setProgress(60);
		// Once allowed, each change is written directly.
		assertEquals(60, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
	}

	@Test
	public void audioSetsRingerModeAndStoresVolumes() {
		AudioManager am = app.getSystemService(AudioManager.class);
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(2);
		((RadioGroup)dialog().findViewById(R.id.radio_group)).check(R.id.radio_vibrate);
		((SeekBar)dialog().findViewById(R.id.seekbar1)).setProgress(3);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_RING));
		button(OK);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		// The ring volume is stored on OK under "volume-0".
		assertEquals(3, prefs.getInt("volume-0", -1));
		assertFalse(dialog().isShowing());
	}

	@Test
	public void audioResetRestoresStoredVolumesAndStaysOpen() {
		AudioManager am = app.getSystemService(AudioManager.class);
		// As the asserts show: "volume-0" is ring, "volume-1" music, "volume-2" alarm.
		prefs.edit().putInt("volume-0", 2).putInt("volume-1", 4).putInt("volume-2", 5).commit();
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(2);
		((SeekBar)dialog().findViewById(R.id.seekbar2)).setProgress(9);
		// The negative button resets the stored volumes and keeps the dialog open.
		button(NEG);
		assertTrue(dialog().isShowing());
		assertEquals(4, ((SeekBar)dialog().findViewById(R.id.seekbar2)).getProgress());
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void nightModeAsksOverlayThenStoresTimes() {
		// Without the overlay right, OK first asks for it.
		ShadowSettings.setCanDrawOverlays(false);
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(3);
		button(OK);
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, req.intent.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		// The result code is ignored, and the right is checked afterwards.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("OVERLAY_PERMISSION granted.", ShadowToast.getTextOfLatestToast());
		AppHost.tap(a, "Einstellungen");
		item(3);
		((TimePicker)dialog().findViewById(R.id.begin_time_picker)).setHour(22);
		button(OK);
		assertEquals(22, prefs.getInt("night_mode_begin_hour", 0));
	}

	@Test
	public void phoneNumberDotBecomesDeveloperNumber() {
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(4);
		// A lone dot is replaced by a fixed number, and the Update menu entry appears.
		in(EditText.class).setText(".");
		button(OK);
		assertEquals("0100 0000001", prefs.getString("phone_number", ""));
		assertTrue(((TextView)a.findViewById(R.id.info_text2)).getText().toString().startsWith("0100 0000001"));
		assertTrue(menu(start(null)).contains("Update"));
	}

	@Test
	public void permissionsRequestOverlayDndAndRootRestart() {
		ClockWidgetControl a = start(null);
		AppHost.tap(a, "Einstellungen");
		item(5);
		// Entry 0 requests runtime permissions, location among them.
		item(0);
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
				.contains("android.permission.ACCESS_FINE_LOCATION"));
		for (String entry : new String[] {Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS}) {
			AppHost.tap(a, "Einstellungen");
			item(5);
			// Entry 1 opens the overlay setting, entry 2 the do-not-disturb access setting.
			item(entry.contains("OVERLAY") ? 1 : 2);
			assertEquals(entry, next(a).getAction());
		}
		AppHost.tap(a, "Einstellungen");
		item(5);
		item(3);
		// Ticking root and pressing OK closes the screen and starts it again after a short delay.
		in(CheckBox.class).setChecked(true);
		button(OK);
		assertTrue(prefs.getBoolean("root_access", false));
		assertTrue(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The restarted screen lists "Root".
		assertTrue(menu(start(next(a))).contains("Root"));
	}

	@Test
	public void permissionResultsToastReasonWhenOneDenied() {
		ClockWidgetControl a = start(null);
		// a request Android cancelled (asked again while its prompt was open) comes back empty
		a.onRequestPermissionsResult(1003, new String[0], new int[0]);
		idle();
		// An empty result must toast nothing.
		assertNull(ShadowToast.getTextOfLatestToast());
		String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN"};
		// A single denial is enough for the reason toast.
		a.onRequestPermissionsResult(1003, perms, new int[] {PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED});
		idle();
		assertEquals("Digital Clock Widget ben\u00f6tigt die Berechtigung zum Zugriff auf den Standort.",
				ShadowToast.getTextOfLatestToast());
		// new int[2] is all zeros, which is PERMISSION_GRANTED for both.
		a.onRequestPermissionsResult(1003, perms, new int[2]);
		idle();
		assertEquals("All permissions granted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startExtrasUpdateAudioDisplay() {
		// param1 picks a shortcut: "update" broadcasts the preferences and closes the screen.
		ClockWidgetControl u = start(new Intent(app, ClockWidgetControl.class).putExtra("param1", "update"));
		assertTrue(u.isFinishing());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.cyratia.clock_widget.PREFERENCES_UPDATE".equals(i.getAction())));
		// "audio" opens the audio dialog directly, and OK closes the screen.
		ClockWidgetControl au = start(new Intent(app, ClockWidgetControl.class).putExtra("param1", "audio"));
		assertTrue(dialog().isShowing());
		assertNotNull(dialog().findViewById(R.id.seekbar1));
		assertFalse(au.isFinishing());
		button(OK);
		assertTrue(au.isFinishing());
		ClockWidgetControl d = start(new Intent(app, ClockWidgetControl.class).putExtra("param1", "display"));
		// "display" opens the system settings and closes the screen.
		assertEquals(Settings.ACTION_SETTINGS, next(d).getAction());
		assertTrue(d.isFinishing());
	}

	@Test
	public void assetsGetLongFallsBackWhenMissingOrNotANumber() {
		Assets assets = new Assets(app);
		// buildtime.txt holds a positive number. A file that is not a number, or a missing file,
		// gives the fallback.
		assertTrue(assets.getLong("buildtime.txt", -1) > 0);
		assertEquals(-1, assets.getLong("Release-Notes.txt", -1));
		assertEquals(5, assets.getLong("missing.txt", 5));
	}
}
