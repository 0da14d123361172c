/*
 * Drives a home-screen clock widget that redraws itself about once a second while the screen is
 * on. timer_start runs a Handler loop that sends a SECONDS_UPDATE broadcast back to this provider,
 * and onReceive passes it to tick_action. tick_action reads the battery, ring volume, corrected
 * time and settings, and builds a fresh RemoteViews around a rendered clock bitmap. All state is
 * held in static fields, so preferences, sizes, the SNTP offset, the Bluetooth helper and the wake
 * lock are shared by every provider instance that gets a broadcast. init_widget must run before
 * ticks, because it loads prefs and creates the Bluetooth helper; onReceive calls it on the first
 * non-lifecycle broadcast through receive_count.
 */
package com.cyratia.clock_widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.cyratia.share.activity.ToastActivity;
import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.network.XClient;
import com.cyratia.share.system.MyThread;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ClockWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Carries the chain of posted runnables; before it is replaced, its pending callbacks are
	 * removed so only one chain ticks.
	 */
	private static Handler tick_handler;
	private static Runnable runnable;
	
    /**
     * Sizes in pixels. widget_w and widget_h stay 0 until update_dimensions finds size options,
     * and tick_action skips rendering while either is 0.
     */
    static int screen_h, screen_w; 
    static int widget_w, widget_h;
    static int bitmap_w, bitmap_h;
    
	private static String wifi_ssid = "";
	private static boolean wifi_connected;
	private static String display_ip = "0:0:0:0";
	private static String phone_number;

	/**
	 * 0 means the next non-lifecycle broadcast must run init_widget first; onReceive
	 * post-increments it and init_widget sets it to 1.
	 */
	private static int receive_count;
	
	/**
	 * -1 until the first check_battery; after that 0 unplugged, 1 cable (AC or USB), 2 wireless.
	 */
	private static int battery_plugged = -1; 
	private static int battery_status = -1; 
	private static int battery_level = -1; 
	private static boolean battery_changed;

	private static int dock_status = -1; 
	/**
	 * 2 keeps the screen on always, 1 only while on cable, any other value lets it go.
	 */
	private static int keep_screen_on;
	
	private static String cpu_freq;
	
	/**
	 * Filled from the five comma-separated fields of one fetched line. A failed fetch only clears
	 * dax_is_current and keeps the last values.
	 */
	private static String dax_date;
	private static String dax_time;
	private static String dax_val;
	private static String dax_min;
	private static String dax_max;
	private static boolean dax_is_current;
	
	static String bt_connect_name = "";
	static String bt_connect_address = "";
	static int bt_connect_state;

	/**
	 * Written by the SNTP thread. time_offset is in milliseconds and is added to
	 * System.currentTimeMillis() wherever the widget needs the corrected time.
	 */
	private static boolean sntp_ok;
	private static long time_offset;

	private static SharedPreferences prefs;
	
	// display
	private static String clock_font = "Roboto-Light";
	private static int clock_color = Color.WHITE;
	private static boolean show_seconds = true;
	private static boolean show_leading_zero = true;
	private static boolean show_volume = true;
	private static boolean show_battery = true;
	private static boolean show_battery_text = true;
	private static boolean show_countdown = true;
	private static boolean show_date = true;
	private static boolean show_extra = false;
	
	// night mode
	private static int night_mode_begin_hour = 20;
	private static int night_mode_begin_min = 0;
	private static int night_mode_end_hour = 9;
	private static int night_mode_end_min = 0;
	private static boolean night_mode_auto_start = true;
	private static boolean night_mode_allow_calls = true;
	
	/**
	 * Created once and reused on every tick. It is reconfigured with the current font, color and
	 * flags before each build.
	 */
	private static ClockImage ci;
	
	static Bluetooth bt_tmp;
	
	/**
	 * Left-side reading. Light grey 0xFFEEEEEE marks a fresh value; dark grey 0xFF555555 marks one
	 * waiting for a new reading.
	 */
	static int temp_clr = 0xFFEEEEEE;
	static String temp_str = "";
	
	/**
	 * Created lazily by keep_display_update; init_widget releases it and drops the reference.
	 */
	private static WakeLock wake_lock;
	
	// the instance registered for screen and dock events
	static ClockWidgetProvider screen_receiver;
	
	//------------------------------------------------------------------------
	// dimensions conversion
	//------------------------------------------------------------------------
	
	private int DipToPix(Context c, float dip) {
		// Scales by densityDpi/160 and truncates; at 320 dpi, 47 dip gives 94 px.
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		return (int) ( dip * (metrics.densityDpi / 160f) );
	}
	
	private float PixToDip(Context c, int pix) {
		// Inverse of DipToPix, without truncation.
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		return pix * (160f / metrics.densityDpi);
	}
	
	//------------------------------------------------------------------------
	// logs and toast, play ringtone
	//------------------------------------------------------------------------
	
	private void log(String text) {
		Log.v("ClockWidget", text);
	}
	
	private void log_err(String text) {
		Log.e("ClockWidget", text);
	}
		
	void show_toast(Context context, String message) {
		show_toast(context, "ClockWidget", message);
	}
	
	void show_toast(Context context, String title, String message) {
		// NEW_TASK is needed because the context here is a receiver context, not an activity.
		// ToastActivity gets the title, the text and a 2000 ms duration as extras.
		Intent i = new Intent(context, ToastActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("title", title);
		i.putExtra("text", message);
		i.putExtra("duration", 2000);
		context.startActivity(i);
	}
	
	void play_ringtone(final Context context, final int msec) {
		// Runs on its own thread so that sleep(msec) does not block the caller. It plays the
		// default ringtone on the alarm stream for msec milliseconds and then stops it.
		MyThread t = new MyThread() {
			public void run() {
				Uri default_ringtone = RingtoneManager.getActualDefaultRingtoneUri(
						context, RingtoneManager.TYPE_RINGTONE);
				Ringtone r = RingtoneManager.getRingtone(context, default_ringtone);
				r.setStreamType(AudioManager.STREAM_ALARM);
				r.play();
				sleep(msec);
				r.stop();
			}
		};
		t.start();		
	}
	
	//------------------------------------------------------------------------
	// check battery
	//------------------------------------------------------------------------
	
	void check_battery(Context context) {
    	IntentFilter ifilter = new IntentFilter (Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent only returns
		// the last battery intent; nothing stays registered.
		Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		// The integer division runs before the 0.5 is added, so the cast truncates: level 2 with
		// scale 3 gives 200/3 = 66, then 66.5, then 66. A missing scale counts as 1.
		int level_percent = (int)( ( level * 100 ) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1) + 0.5f);

		int index;
		if ( plugged == BatteryManager.BATTERY_PLUGGED_AC || 
			 plugged == BatteryManager.BATTERY_PLUGGED_USB )
			index = 1;
		else if ( plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS )
			index = 2;
		else
			index = 0;
		
		// Compares against the values stored by the previous call, which are overwritten only at
		// the end of this method.
		if ( level_percent != battery_level || status != battery_status || index != battery_plugged ) 
			battery_changed = true;
		else
			battery_changed = false;
		
		// The first call only records the state, so starting the widget never counts as a dock
		// event. Any later change of index triggers handle_dock_event, including cable to
		// wireless, which reports docked as true.
		if ( battery_plugged != -1 ) { // not initial
			if ( index != battery_plugged ) { // state is changing
				handle_dock_event(context, index > 0);
			}
		}
		
		battery_level = level_percent;
		battery_status = status;
		battery_plugged = index;		
	}
	
	void handle_dock_event(Context context, boolean docked) {
		String mode = null;
		
		// With auto start off, neither plugging nor unplugging does anything.
		if ( !night_mode_auto_start )
			return; // do nothing
		
		boolean digital_clock_active = prefs.getBoolean("digital_clock_active", false);
		// Unplugging while the digital clock is active stops it, whatever the time.
		if (!docked && digital_clock_active ) { // disable night mode on undock event
			mode = "stop";
		} else {
			// check if in night_mode range
			GregorianCalendar cal = new GregorianCalendar();
			int h = cal.get(Calendar.HOUR_OF_DAY);
			int m = cal.get(Calendar.MINUTE);
			// True only strictly between the end time and the begin time. With begin 20:00 and end
			// 9:00: at 14:30 every test passes, so this is outside night mode; at 22:00 h <= 20
			// fails, so this is inside; at 9:00 m > 0 fails, so the end minute itself still counts
			// as night.
			if ( (h != night_mode_begin_hour || m < night_mode_begin_min ) &&
				 h <= night_mode_begin_hour &&
				 (h != night_mode_end_hour || m > night_mode_end_min ) &&
				 h >= night_mode_end_hour ) {
				// before begin time and after end time
			} else {
				// in time range
				if ( docked && !digital_clock_active )  
					mode = "night";
			}
		}
		
		// mode is "stop" on undock or "night" on dock inside the window; otherwise nothing is
		// launched.
		if ( mode != null ) {
			Intent i = new Intent(context, DigitalClockActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("mode", mode);
	
			// The Bluetooth link and the left text are dropped before the clock activity takes
			// over.
			bt_disconnect(context);
			
			// Request code 4 keeps this PendingIntent apart from the click targets in create_rv,
			// which use 1 to 3. Failures to send are ignored.
			PendingIntent pi = PendingIntent.getActivity(context, 4, i, 
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			try {
				pi.send();
			} catch (Exception e) {}
		}	
	}	
	
	//------------------------------------------------------------------------
	// keep display update
	//------------------------------------------------------------------------
	
	@SuppressLint("Wakelock")
	private void keep_display_update(Context context, boolean flag) {
		// On creation the lock is acquired only if flag is set. Later calls acquire or release
		// only when the held state must change, so acquire is never repeated on a held lock.
		if ( wake_lock == null ) {
			log("create wake_lock");
	        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        wake_lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "KeepScreenOn");
	        if (flag)
	        	wake_lock.acquire();
		} else {
			if (flag) {
				if (!wake_lock.isHeld()) {
					log("wake_lock: acquire");
					wake_lock.acquire();
				}
			} else {
				if (wake_lock.isHeld()) {
					log("wake_lock: release");
					wake_lock.release();
				}
			}		
		}
	}	
	
	//------------------------------------------------------------------------
	// read preferences
	//------------------------------------------------------------------------
	
	private void read_preferences(Context context) {
		log("read_preferences");
		// Needs prefs, which init_widget assigns. Each key falls back to the default shown when
		// unset, so a missing show_leading_zero reads as false even though the field starts as
		// true.
		clock_font = prefs.getString("clock_font", "Roboto-Light");
		clock_color = prefs.getInt("clock_color", Color.WHITE);

		keep_screen_on = prefs.getInt("keep_screen_on", 0);

		night_mode_begin_hour = prefs.getInt("night_mode_begin_hour", 20);
		night_mode_begin_min = prefs.getInt("night_mode_begin_min", 0);
		night_mode_end_hour = prefs.getInt("night_mode_end_hour", 9);
		night_mode_end_min = prefs.getInt("night_mode_end_min", 0);
		night_mode_auto_start = prefs.getBoolean("night_mode_auto_start", true);
		night_mode_allow_calls = prefs.getBoolean("night_mode_allow_calls", true);

		phone_number = prefs.getString("phone_number", "");

		show_date = prefs.getBoolean("show_date1", true);
		show_seconds = prefs.getBoolean("show_seconds", true);
		show_leading_zero = prefs.getBoolean("show_leading_zero", false);

		show_battery = prefs.getBoolean("show_battery", true);
		show_battery_text = prefs.getBoolean("show_battery_text", false);
		show_volume = prefs.getBoolean("show_volume", false);
		show_extra = prefs.getBoolean("show_extra", false);
	}
	
	//------------------------------------------------------------------------
	// get DAX (thread)
	//------------------------------------------------------------------------
	
	void getDaxThread(final Context context) {
		// Runs the network fetch off the caller's thread.
		MyThread t = new MyThread() {
			public void run() {
				getDax(context);
			}
		};
		t.start();		
	}
	
	//------------------------------------------------------------------------
	// get DAX from server
	//------------------------------------------------------------------------

	void getDax(Context context) {
		XClient xc = new XClient();
		xc.setHost("data.example");
		String line = xc.getLine("/home/user/www/depot/dax.txt", -1);
		if ( line == null ) {
			dax_is_current = false;
			return;
		}
		String s[] = line.split(",");
		// Any line that does not split into exactly five fields is rejected.
		if ( s.length != 5 ) {
			dax_is_current = false;
			return;
		}
		dax_date = s[0];
		dax_time = s[1];
		dax_val = s[2];
		dax_min = s[3];
		dax_max = s[4];
		dax_is_current = true;
	}
	
	//------------------------------------------------------------------------
	// get external IP
	//------------------------------------------------------------------------

	private String getExternalIP() {
		// Plain HTTP on port 80 with SSL off. Returns the trimmed response body, or null on error.
		HttpsClient httpsclient = new HttpsClient();
		httpsclient.setHost("www.web.example");
		httpsclient.setPort("80");
		httpsclient.setSSL(false);
		HttpsClient.HttpsResult r = httpsclient.loadString("/android/ip.cgi");
		if ( r.hasError() ) {
			return null;
		} else {
			return r.getString().trim();
		}		
	}
	
	//------------------------------------------------------------------------
	// read system time from SNTP server
	//------------------------------------------------------------------------
	
	@SuppressLint("MissingPermission")
	private void syncSNTP(final Context context) {
		MyThread t = new MyThread() {
			public void run() {
				long now = 0;
				SntpClient client = new SntpClient();
				// Waits at most 5000 ms for the server.
				if (client.requestTime("time1.google.com", 5000)) {
					sntp_ok = true;
					now = System.currentTimeMillis();
					// NTP time plus the elapsed time since the NTP reading gives the current true
					// time. The offset is that minus the device clock; if the server is 1000 ms
					// ahead of the device, time_offset becomes 1000.
					long nowAsPerDeviceTimeCounter = client.getNtpTime()
							+ SystemClock.elapsedRealtime()
							- client.getNtpTimeReference();
					time_offset = nowAsPerDeviceTimeCounter - now;
					log("SNTP: offset = " + time_offset);
				} else {
					sntp_ok = false;
					log("sntp: " + client.getError());
				}
			}
		};
		t.start();
	}
	
	//------------------------------------------------------------------------
	// get_contacts_name
	//------------------------------------------------------------------------
	
    String get_contacts_name(Context context, String number) {
    	
        String[] projection = new String[] {
        		ContactsContract.PhoneLookup.DISPLAY_NAME, 
        		ContactsContract.PhoneLookup._ID};
 
        // PhoneLookup matches the encoded number against contacts. The result is the display name
        // of the first match, or null when the query returns no cursor or no row.
        Uri contactUri = Uri.withAppendedPath(
        		ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        
        String name=null;
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
        if (cursor == null) 
            return null;
        try {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(projection[0]));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading the name throws.
            cursor.close();
        }
        return name;
    }	
    
    //------------------------------------------------------------------------
    // get_cpu_freq
    //------------------------------------------------------------------------
    
	private void get_cpu_freq(Context context) {
		cpu_freq = "";
		try {
			// The file holds the current frequency of CPU 0 in kHz. Dropping the last three digits
			// gives MHz: "1512000" becomes "1512". An IOException leaves cpu_freq as "".
			String fname = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
			FileInputStream fis = new FileInputStream(fname);
			byte[] bytes = new byte[1024];
			fis.read(bytes);
			String s = new String(bytes).trim();
			// kHz
			cpu_freq = s.substring(0,s.length()-3); 
			fis.close();
		} catch (IOException e) {}
	}
    
	//------------------------------------------------------------------------
	// trigger events
	//------------------------------------------------------------------------
	
	void broadcast(Context context, String s) {
		String pkgName = context.getPackageName();
		// The explicit component means only this provider receives the action, which is then
		// handled by onReceive.
		ComponentName componentName = new ComponentName(pkgName, pkgName +
		                    ".ClockWidgetProvider");
		Intent i = new Intent(s);
		i.setComponent(componentName);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 
				PendingIntent.FLAG_IMMUTABLE);
		try {
			// The empty fill-in intent adds nothing; the action and component come from the
			// PendingIntent.
			pi.send(context, 0, new Intent());
		} catch (Exception e) {}
	}
	
	void broadcast_digital_clock(Context context, String s) {
		String pkgName = context.getPackageName();
		ComponentName componentName = new ComponentName(pkgName, pkgName +
		                    ".DigitalClockActivity");
		// Same pattern as broadcast, aimed at the DigitalClockActivity component.
		Intent i = new Intent(s);
		i.setComponent(componentName);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 
				PendingIntent.FLAG_IMMUTABLE);
		try {
			pi.send(context, 0, new Intent());
		} catch (Exception e) {}
	}	

	//------------------------------------------------------------------------
	// manage alarm
	//------------------------------------------------------------------------
	
    void alarm(Context context, long sec) {
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// The PendingIntent must match the one passed to setRepeating, with the same component,
    	// action and request code 0, for cancel to find it.
    	Intent intent = new Intent(context, ClockWidgetProvider.class);
    	intent.setAction("com.cyratia.clock_widget.TIMER_ALARM");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 
        		PendingIntent.FLAG_IMMUTABLE);
    	// A sec of 0 cancels; any other value schedules a repeat every sec seconds.
    	if ( sec == 0 ) {
    		log("Cancel Alarm");
    		am.cancel(pi);
    	} else {
    		long now = System.currentTimeMillis();
    		log("Repeating Alarm: sec = "+sec);
    		// The first trigger is the current time rounded down to a whole second. RTC alarms do
    		// not wake a sleeping device. A TIMER_ALARM restarts the tick chain through onReceive.
    		am.setRepeating(AlarmManager.RTC, now/1000*1000, sec*1000, pi);
    	}
    }    
    
	//------------------------------------------------------------------------
	// update widget dimensions
	//------------------------------------------------------------------------
    
    void update_dimensions(Context context, int widgetId) {
    	// Orientation is judged by comparing the display's width and height.
    	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	screen_w = display.getWidth();
    	screen_h = display.getHeight();
    	
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
		Integer minWidth = (Integer)options.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		Integer minHeight = (Integer)options.get(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		Integer maxWidth = (Integer)options.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		Integer maxHeight = (Integer)options.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		
		// Portrait uses min width and max height, landscape max width and min height, as launchers
		// report min width/max height for portrait and the reverse for landscape. Option values
		// are dp, so they are converted to px.
		if ( screen_h > screen_w ) { // portrait
			// A missing option leaves the size stored earlier.
			if ( minWidth != null )
				widget_w = DipToPix(context, minWidth);
			if ( maxHeight != null )
				widget_h = DipToPix(context, maxHeight);
		} else { // landscape
			if ( maxWidth != null )
				widget_w = DipToPix(context, maxWidth);
			if ( minHeight != null )
				widget_h = DipToPix(context, minHeight);			
		}
		
		// Wide widgets lose 84 dip for the side panels. On a 1080 px wide screen, a 1000 px widget
		// is wider than 810, so at 420 dpi it loses 220 px and the bitmap becomes 780 px.
		bitmap_w = widget_w;
		if ( widget_w > screen_w * 3 / 4 )
			bitmap_w -= DipToPix(context, 84);

		// A base height only; tick_action recomputes bitmap_h on every tick.
		bitmap_h = DipToPix(context, 47);	
		
		log("widget size: "+widget_w+" x "+widget_h);
		log("bitmap size: "+bitmap_w+" x "+bitmap_h);
		log("screen size: "+screen_w+" x "+screen_h);
		
    }


	// ----------------------------------------------------------------------
	// bluetooth methods (actual connection)
	// ----------------------------------------------------------------------
	
	void bt_init(final Context context) {
		log("bt_init");
		// the helper made before is closed and stops listening, so helpers do not pile up
		if ( bt_tmp != null ) {
			// Called again on re-init; this closes the previous helper and stops it listening.
			bt_tmp.disconnect();
			bt_tmp.unregisterReceiver();
		}
		// Built on the application context, so the helper outlives the receiver call that created
		// it.
		bt_tmp = new Bluetooth(context.getApplicationContext(), "tmp") {
			// --------------------------------------------------------		
			public void writeLog(String text) {
				ClockWidgetProvider.this.log(text);
			}
			// --------------------------------------------------------		
			public void handle_message(final String s) {
				// Messages are forwarded with empty name and address.
				ClockWidgetControl.update_bt_device("", "", "message", s);						
			}
			// --------------------------------------------------------		
			public void update_device(String name, String addr, String state, String rssi) {
				writeLog("bt_tmp: update_device name = "+name);
				ClockWidgetControl.update_bt_device(name, addr, state, rssi);
				// Maps the state strings to bt_connect_state: 1 connected, 2 available, 0
				// disconnected. Any other state leaves the value as it was.
				if ( state.equals("connected" ) )
					bt_connect_state = 1;
				if ( state.equals("available" ) )
					bt_connect_state = 2;
				if ( state.equals("disconnected" ) ) {
					bt_connect_state = 0;
        			temp_str = "";
					setLeftText(context, temp_str, temp_clr);
				}
				// Persists the state so that a later broadcast can read it back from prefs.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("bt_connect_state", bt_connect_state);
				edit.commit();
			}
			// --------------------------------------------------------		
			// update_data: temperature reading (hundredths of a degree)
			// --------------------------------------------------------		
			public void update_data(String[] s) {
				writeLog("bt_tmp: update_data");
				// Only "tmp" records are used; s[1] is in hundredths of a degree, so 2150 shows as
				// "21.5 º". The light grey marks it fresh, and the next tick draws it.
				if ( s != null && s[0].equals("tmp") ) {	
					int x = Integer.parseInt(s[1]);
					writeLog("x = "+x);
					temp_str = String.format(Locale.US, "%.1f \u00BA", x * 0.01);
					temp_clr = 0xFFEEEEEE;
				}
			}
		};
		// With auto connect off, a link is made only through bt_connect.
		bt_tmp.setAutoConnect(false);
		bt_tmp.registerReceiver();
	}
	
	// ----------------------------------------------------------------------
	
	void init_widget(Context context) {
		log("init_widget");
		IntentFilter filter = new IntentFilter();
		// These events reach only receivers registered at runtime, which is why the provider
		// registers itself on the application context.
		filter.addAction(Intent.ACTION_DOCK_EVENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
	
		// One provider instance at a time listens; the one registered before is let go.
		if (screen_receiver != null)
			context.getApplicationContext().unregisterReceiver(screen_receiver);
		screen_receiver = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		}
		else {
			context.getApplicationContext().registerReceiver(this, filter);
		}
		
		
    	// A held lock is released before its reference is dropped; the next tick takes a new one
    	// while keep-screen-on asks for it.
    	if (wake_lock != null && wake_lock.isHeld())
    		wake_lock.release();
    	wake_lock = null;
    	// Must be assigned before read_preferences and before any Bluetooth callback writes state.
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);

    	read_preferences(context);
    	
    	bt_init(context);
    	
		// Drops any pending ticks before the Handler is replaced, so the old chain does not keep
		// running next to a new one.
		if (tick_handler != null)
			tick_handler.removeCallbacksAndMessages(null);
		tick_handler = new Handler();

		// Marks init as done, so onReceive does not call init_widget again.
		receive_count = 1;
		
	}
	
	@SuppressLint("NewApi")
	RemoteViews create_rv(Context context) {
    	String pkgName = context.getPackageName();

		// A widget shorter than 120 px gets the small layout.
		int layout = R.layout.widget;
		if ( widget_h < 120 )
			layout = R.layout.widget_small;
		
        RemoteViews rv = new RemoteViews(pkgName, layout);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // On displays under 500 px tall, a top padding of -5 dip pulls the content up.
        if ( display.getHeight() < 500 )
        	rv.setViewPadding(R.id.widget1, 0, DipToPix(context, 1) * -5, 0, 0);
		
	    ComponentName componentName = new ComponentName(pkgName, pkgName +
	        ".ClockWidgetProvider");
	    
		Intent i;
    	PendingIntent pi;
    	
		// Each click target uses its own request code (1, 2 or 3), so the three PendingIntents do
		// not replace each other. The left side asks for a Bluetooth refresh, the center opens
		// ClockWidgetControl and the right side opens system settings.
		i = new Intent("com.cyratia.clock_widget.BLUETOOTH_UPDATE");
	    i.setComponent(componentName);
		pi = PendingIntent.getBroadcast(context, 1, i, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.widget_left, pi);	
		
		i = new Intent(context, ClockWidgetControl.class);
		pi = PendingIntent.getActivity(context, 2, i, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.widget_center, pi);
		
		i = new Intent(android.provider.Settings.ACTION_SETTINGS);
		pi = PendingIntent.getActivity(context, 3, i, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.widget_right, pi);	
		
    	return rv;
	}
	
	void update_widget(Context context, RemoteViews rv) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Updates every widget of this provider through its component, not a single widget id.
		ComponentName cn = new ComponentName(context, ClockWidgetProvider.class);
		appWidgetManager.updateAppWidget(cn, rv);	
	}
	
	//------------------------------------------------------------------------
	// synced second update
	//------------------------------------------------------------------------
	
	void tick_action(Context context, int widgetId) {
		
		// Corrected time in ms; now is in whole seconds and s is the second within the minute.
		long now_ms = System.currentTimeMillis() + time_offset;
		int now = (int) (now_ms / 1000);
		int s = now % 60;
		
		// Ticks land near half-second marks, so each second value normally appears once and this
		// runs about once a minute.
		if ( s == 0 ) { // update remote BT devices each minute
			bt_update(context); 
		}
		
		// Every 15 seconds, and only while extras are shown.
		if ( show_extra && now % 15 == 0 ) {
			getDaxThread(context);
		}
		
		// Syncs on the hour, and also once a minute until a sync has succeeded.
		if ( ( !sntp_ok && s == 0 ) || ( now % 3600 == 0 ) ) { // sync SNTP once per hour 
			syncSNTP(context);
		}

		// check phone battery
		check_battery(context);		

		RemoteViews rv = create_rv(context);			

		// Cable charging (battery_plugged 1) counts for mode 1; wireless charging does not.
		keep_display_update(context, 
				keep_screen_on == 2 || (keep_screen_on == 1 && battery_plugged == 1) );
		
		// An invalid widgetId skips the size check; the render then uses whatever size was stored
		// before, possibly 0.
		if ( widgetId != AppWidgetManager.INVALID_APPWIDGET_ID ) { 
			// check dimensions if not yet known
			if ( widget_w == 0 || widget_h == 0 ) {
				update_dimensions(context, widgetId);		    		
				if ( widget_w == 0 || widget_h == 0 ) {
					return;
				}
			}
		}
		
		if ( ci == null ) {
			ci = new ClockImage(context);	
		}

		ci.setFont(clock_font);
		ci.setColor(clock_color);
		ci.setShowSeconds(show_seconds);
		ci.setShowLeadingZero(show_leading_zero);

		// bitmap_h depends on clock settings
		bitmap_h = DipToPix(context, 47);
		if ( ! show_battery ) {
			if ( show_seconds ) {
				if ( show_date ) 
					bitmap_h *= 1.05f;
				else
					bitmap_h *= 1.15f;
			} else {
				if ( show_date ) 
					bitmap_h *= 1.1f;
				else
					bitmap_h *= 1.3f;
			}
		}
		
		if ( ci.build(new Date(now_ms), bitmap_w, bitmap_h) )
			log("bitmap created");
		
		rv.setImageViewBitmap(R.id.clock_image, ci.getBitmap());
		rv.setInt(R.id.clock_image, "setVisibility", View.VISIBLE);
		
		// update clock_date
        String language = Locale.getDefault().getISO3Language();
		String date = "";
		
		// threshold for using the long date format
		int w = screen_w * 3 / 4;
		if ( screen_w > screen_h )
			w = screen_w / 2;

		// Wide widgets show both side panels and full month names; narrow ones hide the panels and
		// abbreviate the month.
		if ( widget_w > w ) {
			rv.setInt(R.id.widget_right, "setVisibility", View.VISIBLE);
			rv.setInt(R.id.widget_left, "setVisibility", View.VISIBLE);
			if ( language.equals("deu") )
				date = new SimpleDateFormat("EEEE   d. MMMM").format(now_ms);
			else
				date = new SimpleDateFormat("EEEE  MMMM  d").format(now_ms);
		} else {
			rv.setInt(R.id.widget_right, "setVisibility", View.GONE);
			rv.setInt(R.id.widget_left, "setVisibility", View.GONE);
			if ( language.equals("deu") )
				date = new SimpleDateFormat("EEEE   d. MMM").format(now_ms);
			else
				date = new SimpleDateFormat("EEEE  MMM  d").format(now_ms);
		}	
		
		// remove trailing dot 
		if ( date.endsWith(".") )
			date = date.substring(0, date.length()-1);

		// The date size is a tenth of the bitmap width, capped at 19 dip: a 780 px bitmap gives
		// 78, and at 420 dpi it is capped to 49.
		int clock_date_max = bitmap_w / 10;
		if ( clock_date_max > DipToPix(context, 19) )
			clock_date_max = DipToPix(context, 19);      
		rv.setTextViewTextSize(R.id.clock_date, TypedValue.COMPLEX_UNIT_PX, clock_date_max);
		
		// Once any quote has been fetched it takes the place of the date; the values shown are
		// from the last successful fetch.
		if ( show_extra && dax_val != null ) {
			// show DAX stock-exchange entries
			rv.setTextViewText(R.id.clock_date, 
					dax_val+" / "+dax_min+" / "+dax_max );
		} else if ( show_date ) {        
			rv.setTextViewText(R.id.clock_date, date );
		} else {
			rv.setTextViewText(R.id.clock_date, "" );
		}        

		// left text: remote temperatures
		rv.setTextColor(R.id.clock_text_left, temp_clr);
		rv.setTextViewText(R.id.clock_text_left, temp_str);
		
		// battery progress bars
		rv.setInt(R.id.progress_frame_red, "setVisibility", View.GONE);
		rv.setInt(R.id.progress_frame_blue, "setVisibility", View.GONE);
		rv.setInt(R.id.progress_frame_green, "setVisibility", View.GONE);
		
		if ( show_battery ) {
			if ( battery_plugged == 0 ) {  // not loading
				rv.setProgressBar(R.id.progress_red, 100, battery_level, false);
				rv.setInt(R.id.progress_frame_red, "setVisibility", View.VISIBLE);
			} else if ( battery_plugged == 1 ) {  // cable load
				rv.setProgressBar(R.id.progress_green, 100, battery_level, false);
				rv.setInt(R.id.progress_frame_green, "setVisibility", View.VISIBLE);
			} else {									   // wireless load
						rv.setProgressBar(R.id.progress_blue, 100, battery_level, false);
						rv.setInt(R.id.progress_frame_blue, "setVisibility", View.VISIBLE);
			}
		}
		
		// right text: countdown or battery
		if ( show_countdown ) {
			GregorianCalendar countdown_end = new GregorianCalendar(2027, Calendar.MARCH, 31); 
			GregorianCalendar cal = new GregorianCalendar();
			// Counts whole days to a fixed end date in local time, without the SNTP offset.
			long main_diff_ms = countdown_end.getTimeInMillis() - cal.getTimeInMillis();
			long main_diff_days = main_diff_ms / (86400 * 1000);
			
			// While time remains, the count rounds up: 2.3 days shows 3. At or past the end,
			// division truncates toward zero, so 1.5 days past shows -1.
			rv.setTextViewText(R.id.clock_text_right, 
					""+(main_diff_ms > 0 ? (main_diff_days+1) : main_diff_days) );
			
		} else if ( show_battery_text ) {
			// Width-3 padding: a level of 57 shows " 57 %".
			rv.setTextViewText(R.id.clock_text_right,
					String.format("%3d %%", battery_level) );
			rv.setInt(R.id.clock_text_right, "setVisibility", View.VISIBLE);
		} else {
			rv.setInt(R.id.clock_text_right, "setVisibility", View.GONE);
		}

		// left drawable: volume
		AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audio_manager.getStreamMaxVolume(AudioManager.STREAM_RING);
		int current = audio_manager.getStreamVolume(AudioManager.STREAM_RING);
		int ringer_mode = audio_manager.getRingerMode();				
		
		int newResourceID = 0, alpha = 0;
		if ( show_volume ) {
			alpha = 255;
			switch ( ringer_mode ) {
			case AudioManager.RINGER_MODE_SILENT:
				newResourceID = R.drawable.volume_off32;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				// The thresholds use integer division. With max 7, max/4 is 1 and max/2 is 3, so
				// levels 0–1 get the small icon, 2–3 the medium one and 4–7 the large one.
				if ( current <= max / 4 )
					newResourceID = R.drawable.volume_on16;
				else if ( current <= max / 2 )
					newResourceID = R.drawable.volume_on24;
				else 
					newResourceID = R.drawable.volume_on32;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				newResourceID = R.drawable.vibrate32;
				break;
			}
		}
		// With volume hidden, alpha 0 and resource 0 blank the icon. A ringer mode not listed
		// keeps resource 0 at full alpha.
		rv.setInt(R.id.clock_image_left, "setAlpha", alpha);
		rv.setImageViewResource(R.id.clock_image_left, newResourceID);
 
	    update_widget(context, rv);
	    
	}	

	//------------------------------------------------------------------------
	// onUpdate
	//------------------------------------------------------------------------
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		log("onUpdate");
        
		// init_widget runs first because it assigns prefs, which read_preferences and the
		// Bluetooth callbacks use.
		init_widget(context);
		
		syncSNTP(context);
		
		clock_color = 0xFFFFFFAA;
		read_preferences(context);
		
		// Draws at once using the first widget id, so the size check can read its options.
		tick_action(context, appWidgetIds[0]);
		
		// Clears the Bluetooth target in memory and in prefs, so no old device is reconnected
		// after an update.
		bt_connect_name = "";
		bt_connect_address = "";
		bt_connect_state = 0;
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("bt_connect_name");
		edit.remove("bt_connect_address");
		edit.remove("bt_connect_state");	
		edit.commit();
		
		// The 60-second alarm sends TIMER_ALARM, which restarts the tick chain through onReceive;
		// the chain then resumes within a minute after its Handler is lost.
		alarm(context, 60);
		timer_start(context);
		
	}

	void setLeftText(Context context, String txt, int clr) {
		// Pushes a fresh RemoteViews carrying the left text and the click targets; the next tick
		// redraws the rest.
		RemoteViews rv = create_rv(context);
		rv.setTextColor(R.id.clock_text_left, clr);
		rv.setTextViewText(R.id.clock_text_left, txt);
		update_widget(context, rv);		
	}
	
	void bt_disconnect(Context context) {
		// Needs bt_tmp, which init_widget creates.
		bt_tmp.disconnect();
		temp_str = "";
		setLeftText(context, temp_str, temp_clr);
	}
	
	@SuppressLint({"MissingPermission"})
	void bt_connect(Context context, String name, String addr, boolean known) {
		
		log("bt_connect: "+name+" addr = "+addr);

		// Checks the static bt_connect_address, not the addr argument; with no stored address,
		// nothing happens.
		if ( bt_connect_address.equals("") )
			return;

		// With no reading yet a placeholder is shown; otherwise the old value stays, in dark grey,
		// until new data comes.
		if ( temp_str.equals("") ) {
			temp_str = "00.0 \u00BA";	
			temp_clr = 0xFFEEEEEE;
		} else {
			temp_clr = 0xFF555555;
		}
		setLeftText(context, temp_str, temp_clr);

		context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
		
		// A known device is connected by address; otherwise a scan looks for it first.
		if ( known )
			bt_tmp.connect(addr); // connect known device by address 
		else 
			bt_tmp.scan_and_connect(name, addr, 12000);
	}
	
	void bt_update(Context context) {	
		// Dims the reading to dark grey; update_data sets it back to light grey when a new value
		// arrives.
		temp_clr = 0xFF555555;
		setLeftText(context, temp_str, temp_clr);
		// A read is requested only when an address is set and the state is 2, the value set for
		// "available".
		if ( !bt_connect_address.equals("") && bt_connect_state == 2 )
			bt_tmp.read();			
	}
	
	//------------------------------------------------------------------------
	// timer start
	//------------------------------------------------------------------------
	
	void timer_start(final Context context) {
		log("TIMER_START");
		// Reuses the Handler and clears its queue, so repeated starts still leave one chain.
		if (tick_handler == null)
			tick_handler = new Handler();
		else
			tick_handler.removeCallbacksAndMessages(null);
		
		runnable = new Runnable() {
			public void run() {
				// calculate ms to next half second  
	    		long now_ms = System.currentTimeMillis() + time_offset;
	    		// Target is the next half-second mark; for now_ms % 1000 = 200 this gives 300 ms,
	    		// for 800 it gives -300. Adding 960 to start/2 pulls each later tick toward the
	    		// half-second mark: 960+150 = 1110 ms when early, 960-150 = 810 ms when late.
	    		long start = 500 - now_ms % 1000;
				// send seconds update action
	    		broadcast(context, "com.cyratia.clock_widget.SECONDS_UPDATE");
	    		// initiate next second update
	    		tick_handler.postDelayed(runnable, start/2+960);
			}
		};
		
		long now_ms = System.currentTimeMillis() + time_offset;
		// The first tick is aimed at the half-second mark so rendering falls between second
		// boundaries. Past the half second (start < 0) it aims at the next one; for now_ms % 1000 =
		// 700 the delay is 1500-700 = 800 ms.
		long start = 500 - now_ms % 1000;
		if (start < 0)
			start = 1500 - now_ms % 1000; 
		
		// The first tick goes out after start ms; the runnable then keeps the chain going.
		tick_handler.postDelayed(runnable, start);    
	}
	
	//------------------------------------------------------------------------
	// onReceive
	//------------------------------------------------------------------------

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		
		final String action = intent.getAction();
	    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	    // Ids of all widgets of this provider; the branches below use the first one.
	    final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));
	   	   
    	// Lifecycle actions are handled before the empty-id and first-receive checks, so they run
    	// even with no widgets placed.
    	if ( action.equals(Intent.ACTION_SCREEN_OFF) ) {
    		
    		log("ACTION_SCREEN_OFF");
    		return;
    		
    	} else if ( action.equals(Intent.ACTION_SCREEN_ON) ) {
    		
    		log("ACTION_SCREEN_ON");
    		// Screen off does not stop the chain; SECONDS_UPDATE skips drawing while the screen is
    		// off. Screen on refreshes Bluetooth and restarts the ticks in step with the half
    		// second.
    		bt_update(context);
    		timer_start(context);   		
    		return;
    		
    	} else if ( action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ) {
    		
    		log("APPWIDGET_UPDATE");
    		// super.onReceive has already called onUpdate for this action; the Bluetooth link is
    		// dropped after it.
    		bt_disconnect(context);
    		return;
		
    	} else if ( action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED) ) {
    		
    		log("APPWIDGET_DISABLED");
    		// Stops ticking and unregisters, and sets receive_count to 0 so the next broadcast
    		// runs init_widget again. super.onReceive has already called onDisabled, which cancels
    		// the alarm.
    		if (tick_handler != null)
    			tick_handler.removeCallbacksAndMessages(null);
    		tick_handler = null;
    		receive_count = 0;
    		if (screen_receiver != null)
    			context.getApplicationContext().unregisterReceiver(screen_receiver);
    		screen_receiver = null;
    		if (wake_lock != null && wake_lock.isHeld())
    			wake_lock.release();
    		return;
    		
    	} else if ( action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) ) {
    		
    		log("APPWIDGET_DELETED");
    		return;
    		
    	} else if ( action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE) ) {
    		
    		log("APPWIDGET_CONFIGURE");
    		return;
    		
    	} else if ( appWidgetIds.length == 0 ) {
    		
    		log("widgetIds.length = 0");
    		return;
    		
    	} else if ( receive_count++ == 0 ) {	
    		
    		log("onReceive: count = 0  action = "+action);
    		init_widget(context);
    		timer_start(context);    		
    		return;
    		
    	} else if ( action.equals("com.cyratia.clock_widget.TIMER_START") || 
    				action.equals("com.cyratia.clock_widget.TIMER_ALARM") ) {  
    		
    		if ( action.equals("com.cyratia.clock_widget.TIMER_ALARM") )
    			log("TIMER_ALARM");
    		else
    			log("TIMER_START");
    		timer_start(context);    		
    		return;
    		
    	} else if ( action.equals("com.cyratia.clock_widget.PREFERENCES_UPDATE") ) {
    		
    		log(action);
    		read_preferences(context);
    	   	
    		return;
    		
    	} else if ( action.equals("com.cyratia.clock_widget.BLUETOOTH_CONNECT") ) {
    		
    		log(action);

			// Reads the target from prefs and connects by address, as a known device.
			bt_connect_name = prefs.getString("bt_connect_name", "");
			bt_connect_address = prefs.getString("bt_connect_address", "");
			bt_connect_state = prefs.getInt("bt_connect_state", 0);
			if ( !bt_connect_address.equals("") )
				bt_connect(context, bt_connect_name, bt_connect_address, true);
     
    		return;

    	} else if ( action.equals("com.cyratia.clock_widget.BLUETOOTH_DISCONNECT") ) {	
    		
    		log(action);
    		bt_disconnect(context);

    		return;
        
    	} else if ( action.equals("com.cyratia.clock_widget.BLUETOOTH_UPDATE") ) {
    		
    		log(action);
    		bt_update(context);

    		return;

    	} else if ( action.equals("com.cyratia.clock_widget.SECONDS_UPDATE") ) {    		
    		// While the screen is off, a tick costs only this check.
    		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    		boolean screenOn = pm.isScreenOn();
        	if ( screenOn ) {	
    			tick_action(context, appWidgetIds[0]);
    		}
    		return;
    	} else {	
    		log(action);
    		return;
    	}	
	}

	//------------------------------------------------------------------------
    // onEnabled
    //------------------------------------------------------------------------
	
	@Override
    public void onEnabled(Context context) {
        log("onEnabled");
        super.onEnabled(context);
    }

	//------------------------------------------------------------------------
    // onDisabled
    //------------------------------------------------------------------------
	
	@Override
    public void onDisabled(Context context) {   	
        log("onDisabled");
        // Cancels the repeating alarm through the same PendingIntent that alarm(context, 60) set
        // up.
        alarm(context, 0);
        super.onDisabled(context);
    }

	//------------------------------------------------------------------------
    // onDeleted
    //------------------------------------------------------------------------
	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		log("onDeleted");
		super.onDeleted(context, appWidgetIds);
	}
	
	//------------------------------------------------------------------------
    // onAppWidgetOptionsChanged
    //------------------------------------------------------------------------
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
	    log("onAppWidgetOptionsChanged");
	    // Recomputes the pixel sizes after a resize; the next tick draws with them.
	    update_dimensions(context, appWidgetId);
	    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	//------------------------------------------------------------------------
    // onRestored
    //------------------------------------------------------------------------
	
	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
	    log("onRestored");
	    super.onRestored(context, oldWidgetIds, newWidgetIds);
	}		
}
