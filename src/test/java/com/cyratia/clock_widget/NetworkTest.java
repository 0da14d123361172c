package com.cyratia.clock_widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyratia.stubs.DataServer;
import com.cyratia.stubs.SntpServer;
import com.cyratia.stubs.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The network parts, against the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	int id;

	interface Check {
		boolean ok() throws Exception;
	}

	// runs the main looper until c holds (background threads need real time)
	static void until(Check c) throws Exception {
		// nanoTime is used for the 20 s deadline because it does not jump when the wall clock
		// changes.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!c.ok()) {
			assertTrue("timed out", System.nanoTime() < end);
			// Advancing the paused main looper by 500 ms each round lets scheduled ticks and
			// posted results run. Without it, work handed back to the main thread would never be
			// handled.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
		}
	}

	@After
	public void down() throws Exception {
		UpdateServer.stop(); // no update offers in other tests
	}

	// --- widget ---

	void place() {
		id = AppHost.placeWidget();
	}

	void send(String action) {
		AppHost.send(id, action);
	}

	void showExtra() {
		prefs.edit().putBoolean("show_extra", true).commit();
		send("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // next tick
	}

	String dateLine() {
		return ((TextView) AppHost.widgetView(id, R.id.clock_date)).getText().toString();
	}

	// dax.txt on the data server, an older line first
	void dax(String last) throws Exception {
		File f = new File(tmp.getRoot(), "home/user/www/depot/dax.txt");
		f.getParentFile().mkdirs();
		// There are two lines, so only the last one may be shown. The first line's values 1, 2 and
		// 3 must never reach the widget.
		Files.write(f.toPath(), ("2024-05-02,09:00,1,2,3\n" + last + "\n").getBytes());
		DataServer.start(tmp.getRoot());
	}

	@Test
	public void widgetShowsDaxLineOfDataServer() throws Exception {
		dax("2024-05-02,17:35,18001.5,17900.2,18100.9");
		place();
		showExtra();
		until(() -> dateLine().equals("18001.5 / 17900.2 / 18100.9"));
	}

	@Test
	public void daxLineWithoutFiveFieldsClearsCurrentAndKeepsValues() throws Exception {
		ClockWidgetProvider p = new ClockWidgetProvider();
		// The flag is static, so it is read through reflection with a null receiver.
		java.lang.reflect.Field current = ClockWidgetProvider.class.getDeclaredField("dax_is_current");
		current.setAccessible(true);
		dax("2024-05-03,17:35,15000.1,14900.2,15100.3");
		p.getDax(app);
		assertTrue(current.getBoolean(null));
		// This line has only four fields. It is rejected: the flag drops, but the values shown
		// stay those of the last good line.
		dax("2024-05-03,17:40,15010.0,14900.2");
		p.getDax(app);
		assertFalse(current.getBoolean(null));
		place();
		showExtra();
		assertEquals("15000.1 / 14900.2 / 15100.3", dateLine());
	}

	static String weekday(long offset) {
		return new SimpleDateFormat("EEEE").format(new Date(System.currentTimeMillis() + offset));
	}

	@Test
	public void widgetFollowsSntpServerClock() throws Exception {
		// Three days ahead means the weekday differs from today's, so the date line proves the
		// offset was applied.
		long ahead = 3 * 86_400_000L;
		SntpServer.start();
		SntpServer.setOffset(ahead);
		try {
			place(); // syncs with time1.google.com
			until(() -> dateLine().startsWith(weekday(ahead)));
		} finally {
			// back to this machine's time for the other tests
			SntpServer.setOffset(0);
			// The update makes the widget sync again, now at offset 0. Only then does the date
			// line return to today's weekday.
			send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			until(() -> dateLine().startsWith(weekday(0)));
		}
	}

	@Test
	public void sntpServerNotAnsweringGivesFalseWithError() throws Exception {
		SntpServer.stop();
		SntpClient c = new SntpClient();
		// The 500 ms timeout keeps the failure quick. A silent server must give false and set an
		// error, not throw.
		assertFalse(c.requestTime("time1.google.com", 500));
		assertNotNull(c.getError());
	}

	// --- control screen ---

	ClockWidgetControl start() {
		ClockWidgetControl a = Robolectric.buildActivity(ClockWidgetControl.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	// the next dialog shown after old
	static AlertDialog dialog(AlertDialog old) throws Exception {
		// The comparison with old is by identity, so a dialog still open from the previous step is
		// never taken as the next one.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != old
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void printerStatusToastsLpqOfServer() throws Exception {
		// The expected text is whatever this host's lpq prints, error output included. The
		// comparison therefore holds whether or not a queue exists.
		Process p = new ProcessBuilder("sh", "-c", "lpq").redirectErrorStream(true).start();
		String lpq = new String(p.getInputStream().readAllBytes());
		DataServer.start(tmp.getRoot());
		ClockWidgetControl a = start();
		AppHost.tap(a, "System");
		// Item 2 of the System list is the printer status.
		shadowOf(dialog(null)).clickOnItem(2);
		until(() -> lpq.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wakeOnLanSendsMagicPacket() throws Exception {
		// The socket is bound on loopback port 9 before the tap, so the packet cannot arrive
		// before anything listens. The receive below waits at most 5 s.
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9))) {
			s.setSoTimeout(5000);
			ClockWidgetControl a = start();
			AppHost.tap(a, "System");
			AlertDialog system = dialog(null);
			shadowOf(system).clickOnItem(3);
			AlertDialog wol = dialog(system);
			((EditText) wol.findViewById(R.id.ip_edit)).setText("127.0.0.1");
			((EditText) wol.findViewById(R.id.mac_edit)).setText("02:00:00:00:00:0a");
			wol.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DatagramPacket p = new DatagramPacket(new byte[200], 200);
			s.receive(p);
			byte[] b = Arrays.copyOf(p.getData(), p.getLength());
			// A magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 * 6 = 102
			// bytes.
			assertEquals(102, b.length);
			assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1}, Arrays.copyOf(b, 6));
			for (int i = 6; i < 102; i += 6)
				assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 10}, Arrays.copyOfRange(b, i, i + 6));
			until(() -> "Packet sent successfully.".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void wakeOnLanRefusesOneDigitOctet() {
		// The first octet has a single hex digit, and each octet must have two.
		WakeOnLan w = new WakeOnLan("127.0.0.1", "2:00:00:00:00:0a");
		assertFalse(w.wakeup());
		assertTrue(w.getError().startsWith("Invalid MAC"));
	}

	static final byte[] APK = "PK stand-in apk".getBytes();

	void serve(String version) throws Exception {
		File d = tmp.newFolder("clockwidget");
		Files.write(new File(d, "version.txt").toPath(), version.getBytes());
		Files.write(new File(d, "ClockWidget.apk").toPath(), APK);
		UpdateServer.start(tmp.getRoot());
	}

	@Test
	public void quietCheckAtStartOffersUpdateThenReleaseNotesOnce() throws Exception {
		// Served 1.01 is newer than installed 1.00, so the quiet check at start offers it.
		serve("1.01\n");
		start();
		AlertDialog offer = dialog(null);
		assertTrue(message(offer).startsWith("New version: 1.01\nInstalled: 1.00"));
		// Starts from start() are dropped, so the next activity taken is the one the offer's
		// button launches.
		shadowOf(app).clearNextStartedActivities();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// A one-element array holds the intent because the lambda can only capture effectively
		// final locals.
		until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("content", install[0].getData().getScheme());
		assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The content URI must yield the served file byte for byte.
		try (InputStream in = app.getContentResolver().openInputStream(install[0].getData())) {
			assertArrayEquals(APK, in.readAllBytes());
		}
		assertTrue(prefs.getBoolean("release_notes", false));
		// The next start shows the release notes once.
		assertEquals("Release Notes", shadowOf(start()).getNextStartedActivity().getStringExtra("title"));
		// A second start must show nothing, because the release_notes flag is used up.
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void updateMenuInDeveloperModeSaysNoNewerVersion() throws Exception {
		serve("1.00\n");
		// This number puts the control screen into developer mode, where the Update item is
		// tapped.
		prefs.edit().putString("phone_number", "0100 0000001").commit();
		ClockWidgetControl a = start();
		AppHost.tap(a, "Update");
		assertTrue(message(dialog(null)).startsWith("No newer version"));
	}

	@Test
	public void updateServerDownShowsErrorThroughErrorHandler() throws Exception {
		// With nothing listening, the connection is refused, and that text must reach the dialog.
		UpdateServer.stop();
		prefs.edit().putString("phone_number", "0100 0000001").commit();
		ClockWidgetControl a = start();
		AppHost.tap(a, "Update");
		AlertDialog d = dialog(null);
		assertEquals("Update Error", shadowOf(d).getTitle().toString());
		assertTrue(message(d).contains("Connection refused"));
	}
}
