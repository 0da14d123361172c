/*
 * Control panel for the clock widget. It shows a live clock preview, a device info line and a list
 * menu that opens settings dialogs, Bluetooth, system, root and update actions. Settings go into
 * the default SharedPreferences, and most changes are followed by an explicit broadcast to the
 * ClockWidgetProvider component so the widget rereads them. onCreate reads an optional "param1"
 * extra that can short-cut to a preferences broadcast, the audio dialog or the system settings
 * before any layout is built. Results of the color pickers, the file explorer and the permission
 * screens come back through onActivityResult, keyed by the request codes. A static cwc_instance,
 * set in onResume and cleared in onPause, lets update_bt_device reach the activity that is
 * currently in front.
 */
package com.cyratia.clock_widget;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyratia.share.activity.ColorPickerActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.bluetooth.BluetoothDialog;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.network.XClient;
import com.cyratia.share.system.MyThread;
import com.cyratia.share.widgets.SpinnerAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ClockWidgetControl extends Activity
{
	/**
	 * Request codes for startActivityForResult; they must stay distinct because onActivityResult
	 * tells the results apart only by these values, and it treats WRITE_SETTINGS_REQUEST and
	 * OVERLAY_PERMISSION_REQUEST as permission screens.
	 */
	protected static final int ABOUT_REQUEST = 1000;
	protected static final int PICK_TEXT_COLOR_REQUEST = 1001;
	protected static final int PICK_DISPLAY_COLOR_REQUEST = 1002;
	protected static final int PERMISSIONS_REQUEST = 1003;
	protected static final int WRITE_SETTINGS_REQUEST = 1004;
	protected static final int PICK_FILE_REQUEST = 1005;
	protected static final int OVERLAY_PERMISSION_REQUEST = 1006;
	protected static final int NOTIFICATION_POLICY_ACCESS_REQUEST = 1007;
	
	/**
	 * Menu labels are both the text shown in the list and the keys that onItemClick compares with
	 * equals, so two constants must never share the same text.
	 */
	static final String MENU_DIGITAL_CLOCK = "Digitaluhr";
	static final String MENU_NIGHT_CLOCK = "Nachtuhr";
	static final String MENU_ALARM = "Wecker";
	static final String MENU_BLUETOOTH = "Bluetooth";
	static final String MENU_SYSTEM = "System";
	static final String MENU_APP_INFO = "App-Info";
	static final String MENU_SETTINGS = "Einstellungen";
	static final String MENU_PERMISSIONS = "Berechtigungen";
	static final String MENU_ROOT = "Root";
	static final String MENU_UPDATE = "Update";
	static final String MENU_DEVELOPER = "Developer";
	static final String MENU_SYSTEM_SETTINGS = "System Settings";
	
	/**
	 * Filled once in onCreate from the display metrics; the dp sizes are derived from the pixel
	 * sizes through PixelsToDip.
	 */
	float screen_density, screen_dpi, font_scale;
    float screen_width_dp, screen_height_dp;
    int screen_width, screen_height;
	
	/**
	 * Created in onCreate on the main thread; show_toast, update_bt_dialog and restart_activity
	 * post through it, so any of them called before onCreate reaches that line would fail.
	 */
	Handler handler;
	boolean root_access = false;
    boolean ask_overlay_permission = true;
	/**
	 * -1 means no write-settings request is pending; any other value is the brightness to apply
	 * once onActivityResult sees the permission granted.
	 */
	int sys_brightness = -1;
	
	ArrayAdapter<String> adapter;
	ClockImage ci;
	ListView listView;
	ImageView clockImageView, powerImageView;
	TextView infoTextView;
	/**
	 * Ticker that redraws the preview image once per second; it exists only when onCreate gets
	 * past the param1 short-cuts.
	 */
	CountDownTimer cdt;
	Activity activity = this;
	File sd_root, program_folder, relnotes_file;
	/**
	 * Holds the su process last started by the SSH item of the root menu.
	 */
	Process sshd_process;
	int widget_id;
	SharedPreferences prefs;
	/**
	 * Phone number, Wi-Fi name and IPv4 address shown together in infoTextView; ssid and ipaddr
	 * become null when no connection info or address is found.
	 */
	String telnum = "", ssid = "", ipaddr = "", build_string, app_info;
	String package_name;
	BluetoothDialog bt_dialog;
	String bt_connect_name = "", bt_connect_address = "";
	/**
	 * 0 = disconnected, 1 = connected, 2 = available, as set by update_bt_dialog and restored from
	 * preferences in onCreate.
	 */
	int bt_connect_state = 0;
	boolean bt_use_filter = true, bt_auto_connect = false;
	boolean developer_mode = false;
	/**
	 * Static reference to the resumed instance; null while none is in front, which makes
	 * update_bt_device do nothing.
	 */
	static ClockWidgetControl cwc_instance;
	PermissionHandler permission_handler;
	SoftwareUpdate update;
	/**
	 * Theme handed to MyDialog.setStyle in onCreate and to the font spinner adapter, so dialogs
	 * and spinner share one look.
	 */
	final int dialog_style = AlertDialog.THEME_HOLO_DARK;
	String app_name = "Digital Clock Widget";
	String app_file_name = "ClockWidget";
	String user_name = "";
	File user_file;
	
	
	
	/**
	 * Update BluetoothDialog of the current instance
	 */
	public static void update_bt_device(String name, String addr, String state, String msg)
	{
		// Static entry point for callers without an activity reference; the update is dropped when
		// no instance is resumed.
		if (ClockWidgetControl.cwc_instance != null)
			ClockWidgetControl.cwc_instance.update_bt_dialog(name, addr, state, msg);
	}
	
	
	
	/**
	 * Scales by densityDpi / 160 and rounds half up. Example: 60 dp at 420 dpi gives f = 2.625,
	 * 157.5 + 0.5 = 158.0, so 158 px.
	 */
	private int DipToPixels(float dip)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int dpi = dm.densityDpi;
		float f = dpi / 160.0f;
		return (int)(dip * f + 0.5);
	}
	
	
	
	/**
	 * Inverse of DipToPixels without rounding. Example: 1080 px at 420 dpi gives 1080 / 2.625 =
	 * 411.43 dp.
	 */
	private float PixelsToDip(float pixels)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int dpi = dm.densityDpi;
		float f = dpi / 160.0f;
		return pixels / f;
	}



	/**
	 * Locale.US keeps the decimal point a dot regardless of the device language, so "%.1f" of
	 * 2.625 prints "2.6" and never "2,6".
	 */
	String format(String fmt, Object... args)
	{	return String.format(Locale.US, fmt, args);
	}



	/**
	 * Zeige Device-Informationen
	 * 
	 */
	void showDeviceInfo()
	{
		// Gathers Android version, display, and free storage figures into one monospaced text and
		// shows it in a full-screen MyDialog.
		String android_version = android.os.Build.VERSION.RELEASE;
		int android_level = android.os.Build.VERSION.SDK_INT;
		String android_id = android.os.Build.ID;
		
		Field[] fields = android.os.Build.VERSION_CODES.class.getFields();
		// Picks the field at position SDK_INT + 1 of the array returned by getFields and uses its
		// name as the code name; when the array is shorter the name stays empty.
		String code_name = android.os.Build.VERSION.SDK_INT+1 < fields.length ? 
			      fields[android.os.Build.VERSION.SDK_INT+1].getName() : "";
		String model = android.os.Build.MODEL;
		String brand = android.os.Build.BRAND;
		
		File dat = Environment.getDataDirectory();
    	StatFs stats = new StatFs(dat.getPath());
    	long free_bytes = stats.getFreeBytes();

		// Divides by 2^30 bytes, so the figure is in binary gigabytes; 5368709120 free bytes print
		// as 5.00.
		float int_free_gb = free_bytes / 1073741824f;
		
    	File root_sd = null;
        
    	try {
    		// Get all available external storage directories.
            File[] dirs = this.getExternalFilesDirs(null);

            // Each external files dir is cut at "/Android" to get the root of its volume; a dir
            // whose volume root differs from the primary external storage sd_root is taken as the
            // SD card, and the last such dir wins. Any exception, such as a null entry for an
            // unmounted volume, ends the scan and keeps what was found so far.
            for (int i = 0; i < dirs.length; i++)
            {
            	String path = dirs[i].getPath();
            	int idx = path.indexOf("/Android");
            	
            	if (idx != -1)
            	{
            		File r = new File(path.substring(0, idx));
            		
            		if (! r.getCanonicalPath().equals(sd_root.getCanonicalPath()))
            			root_sd = dirs[i];
            	}
    		}
    	}
    	catch (Exception e) {}
        
        long sd_free_bytes = 0;

		if (root_sd != null)
		{	StatFs fs = new StatFs(root_sd.getPath());
			// The cast to long happens before the multiplication, so a large card does not
			// overflow int: 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes, far above the
			// int range.
			sd_free_bytes = (long)fs.getAvailableBlocks()*fs.getBlockSize(); 
		}
		
		float sd_free_gb = sd_free_bytes / 1073741824f;
		
		String title = brand + "  " + model;
		
		String dens = "";

		// Maps the density factor onto the Android bucket names with lower bounds; 2.625 is at
		// least 2.0 but below 3.0, so it is reported as xhdpi.
		if (screen_density >= 4.0) 
			dens = "xxxhdpi";
		else if (screen_density >= 3.0) 
		    dens = "xxhdpi";
		else if (screen_density >= 2.0) 
		    dens = "xhdpi";
		else if (screen_density >= 1.5) 
		    dens = "hdpi";
		else if (screen_density >= 1.0) 
		    dens = "mdpi";
		else
		    dens = "ldpi";
		
		MyDialog dialog = new MyDialog(this, title);

		TextView textview = dialog.newTextView();
		String text = "\n";
		
		text += "Android\n";
		text += " " + android_version + " (" + code_name + ")\n";
		text += " " + android_id + "\n";
		text += " SDK-" + android_level + "\n";
		text += "\n";
		
		text += "\n";
		text += "Display\n";
		text += format(" dpi    = %.0f\n", screen_dpi);
		text += format(" dens   = %.1f (%s)\n", screen_density, dens);
		text += format(" width  = %d px / %.0f dp\n", screen_width, screen_width_dp);
		text += format(" height = %d px / %.0f dp\n", screen_height, screen_height_dp);
		
		text += "\n";
		
		text += "\n";
		text += "Verf\u00fcgbarer Speicher\n";
		
		// The SD card line is added only when a second volume was found; %5.2f pads the number to
		// five characters so the two figures line up.
		text += format("  Intern   %5.2f GB\n", int_free_gb);
		
		if (root_sd != null)
			text += format(" SD-Karte %5.2f GB\n", sd_free_gb);
		
		textview.setTypeface(android.graphics.Typeface.MONOSPACE);
		textview.setTextSize(18);
		textview.setText(text);
		textview.setPadding(20, 20, 20, 20);
		
		dialog.setView(textview);
		dialog.show_fullscreen();
	}
	
	
	
	/**
	 * Walks all interfaces in enumeration order and returns the first address that is IPv4 and not
	 * loopback; both loops stop as soon as one is found. Any exception leaves the result found so
	 * far, which is null when nothing matched.
	 */
	private String getLocalIpAddress()
	{
		String ipv4 = null;

	    try
	    {	Enumeration<NetworkInterface> en;
	    	en = NetworkInterface.getNetworkInterfaces();
	    	
	    	while (ipv4 == null && en.hasMoreElements())
	    	{   NetworkInterface intf = en.nextElement();
	    	
		    	Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
		    	
		    	while (ipv4 == null && enumIpAddr.hasMoreElements())
		    	{   InetAddress inetAddress = enumIpAddr.nextElement();
		    		
			        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
			        {	ipv4 = inetAddress.getHostAddress();
			        }
		    	}
	    	}
	    }
	    catch (Exception ex)
	    {}
	    
	    return ipv4;	// null if no address was found
	}



	/**
	 * DhcpInfo.ipAddress holds the first octet in the lowest byte, so the loop prints from the low
	 * byte upward. Example: 0x0100A8C0 gives 192.168.0.1. Returns null when no DHCP info is
	 * available.
	 */
	private String getWifiIpAddress()
	{
	    WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
	    DhcpInfo dhcp = wm.getDhcpInfo();
	    
	    if (dhcp == null)
	    	return null;
	    
	    int ip = dhcp.ipAddress;
	    String addr = "";
	    
	    for (int n = 0; n < 4; n++)
        {   int b = ip >> (n*8);
        	// The mask is needed because >> is an arithmetic shift; without it an octet of 128 or
        	// more in the top byte would print as a negative number.
        	b &= 255;
        	addr += b;
        	
        	if (n < 3) addr += ".";
        }
        
        return addr;
	}
	
		
	
	/**
	 * Returns the name of the current Wi-Fi connection with the double quotes removed that
	 * WifiInfo puts around names; null when there is no connection info.
	 */
	private String getSSID()
	{
	    WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
	    WifiInfo wi = wm.getConnectionInfo();
	    
	    if (wi == null)
	    	return null;
	    
	    String ssid = wi.getSSID();
	    
	    if (ssid != null)
	    	ssid = ssid.replaceAll("\"", "");
	    
	    return ssid;
	}



	private String getBroadcastAddress()
	{
	    WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
	    DhcpInfo dhcp = wm.getDhcpInfo();
	    
	    if (dhcp == null)
	    	return null;
	    
        int ip = dhcp.ipAddress;
        
        int bcast = ip & dhcp.netmask;
        bcast |= ~dhcp.netmask;
        
        String addr = "";
        
        for (int n = 0; n < 4; n++)
        {   int b = bcast >> (n*8);
        	b &= 255;
        	addr += b;
        	
        	if (n < 3) addr += ".";
        }
        
        return addr;
	}
	
	
	/**
	 * All log output of the activity goes to the tag "ClockWidget" at verbose level.
	 */
	private void log(String s)
	{	Log.v("ClockWidget", s);
	}
	
	
	
	/**
	 * Posts the toast to the main-thread handler, so MyThread workers and other callers off the UI
	 * thread can use it; handler must already exist.
	 */
	void show_toast(final String text)
	{	
		handler.post(new Runnable()
		{	public void run()
			{	MyToast toast = new MyToast(activity, text);
				toast.show();
			}
		});
	}
	
	
	
	/**
	 * Guards against a second finish() when several paths, such as a dialog's OK and cancel
	 * handlers, both try to close the activity.
	 */
	void my_finish()
	{
		if (! isFinishing())
			finish();
	}
	
	

	/**
	 * Writes the brightness straight into the system settings when the app may modify them;
	 * otherwise it remembers the value and opens the system screen for this package. Example: the
	 * display seekbar maps progress 3 to -254, which is written as the brightness and switches the
	 * mode to automatic.
	 */
	void set_system_brightness(int x)
	{
		// While a write-settings permission request is pending, sys_brightness holds the latest
		// requested value. Later calls only update that value and return. onActivityResult resets
		// it to -1 and, once the permission is granted, applies it.
		if (sys_brightness != -1)
		{	if (x != sys_brightness)
				sys_brightness = x;
		
			return;
		}
		
		log("set_system_brightness:  x = " + x);
		
		if (Settings.System.canWrite(this))
		{	Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, x);
		
			// A positive brightness switches the mode to manual. Zero or negative switches it to
			// automatic.
			if (x > 0)
				Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			else
				Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		else
		{	sys_brightness = x;
			
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + package_name));
			// The result returns as WRITE_SETTINGS_REQUEST, where onActivityResult reapplies the
			// remembered value.
			startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
		}
	}
	
	
	
	/**
	 * Waits for the command and shows a toast when su exits with a non-zero code.
	 */
	boolean run_su(String cmd)
	{	return run_su(cmd, false);
	}



	/**
	 * Passing the command as an array keeps cmd as the single argument of "su -c", spaces
	 * included. With no_prompt the exit code is not awaited and the result is true as soon as the
	 * process starts; otherwise a non-zero exit shows "Root access denied" and returns false. A
	 * failure to start returns false without a toast.
	 */
	boolean run_su(String cmd, boolean no_prompt)
	{
		boolean success = true;
		String[] scmd = new String[3];
		scmd[0] = "su";
		scmd[1] = "-c";
		scmd[2] = cmd;
		
		log("su -c " + cmd);
		
		try
		{	Process p = Runtime.getRuntime().exec(scmd);
			
			if (no_prompt || p.waitFor() == 0)
			{
				success = true;
			}
			else
			{	Toast.makeText(activity, "Root access denied", Toast.LENGTH_SHORT).show();
				
				success = false;
			}
		}
		catch (Exception ex)
		{	success = false;
		}
		
		return success;
	}
	
	
	
	/**
	 * Runtime.exec(String) splits the command at whitespace with no shell, so quotes and
	 * redirections are not interpreted; true only for exit code 0.
	 */
	boolean exec_cmd(String cmd)
	{
		boolean success = true;
		
		try
		{	Process p = Runtime.getRuntime().exec(cmd);
			
			if (p.waitFor() == 0)
			{
				success = true;
			}
			else
			{	success = false;
			}
		}
		catch (Exception ex)
		{	success = false;
		}
		
		return success;
	}
	
	
	
	/**
	 * Hands the path and title to FileViewerActivity as the extras "file_name" and "title".
	 */
	private void show_text_file(File file, String title)
	{
		Bundle bundle = new Bundle();
		bundle.putString("file_name", file.getPath());
		bundle.putString("title", title);
		
		Intent intent = new Intent(this, FileViewerActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	
	/**
	 * Dumps the current log buffer once (-d) instead of following it.
	 */
	private void show_logcat()
	{	show_command_output("logcat -d", "logcat.txt", "Logcat");
	}
	
	
	
	/**
	 * Lists all processes (-A) into ps.txt in the app's files dir.
	 */
	private void show_ps()
	{	show_command_output("ps -A", "ps.txt", "PS");
	}
	
	
	
	/**
	 * Schreibt die Ausgabe eines Befehls in eine Datei und zeigt sie an
	 */
	private void show_command_output(String command, String file_name, String title)
	{	File file = new File(program_folder, file_name);
		// The command runs through "sh -c" because the ">" redirection needs a shell; the output
		// file goes to the app's private files dir. The file is shown only when the shell exits
		// with 0, otherwise a toast names the failed command.
		String[] cmd = {"sh", "-c", command + " > " + file.getPath()};
		
		try
		{	if (Runtime.getRuntime().exec(cmd).waitFor() == 0)
				show_text_file(file, title);
			else
				show_toast(command + " failed.");
		}
		catch (Exception ex)
		{	show_toast(ex.getMessage());
		}
	}
	
	
	
	boolean adb_over_wlan()
	{
		// Three commands joined by ";" run in a single su shell: set the TCP port, then restart
		// adbd so it picks up the port.
		String cmd = "setprop service.adb.tcp.port 5555;stop adbd;start adbd";

		// The toast shows each of the three commands on its own line.
		show_toast(cmd.replaceAll(";", "\n"));
		
		return run_su(cmd);
	}
	
	
	
	/**
	 * Setzt die Systemzeit mit Hilfe von time1.google.com
	 */ 
	private void set_system_time()
	{	new MyThread()
		{   @Override
            public void run()
            {
        		// Runs on a MyThread because the SNTP request blocks for up to 5000 ms. The time
        		// is formatted as MMddHHmm.ss in UTC for the date command.
        		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm.ss");
        		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        		SntpClient sntp = new SntpClient();

				// On failure the client's error text is shown and the clock is left unchanged.
				if (! sntp.requestTime("time1.google.com", 5000))
				{   show_toast(sntp.getError());
                	return;
				}

				// correct current_time with the sntp time

				long sntp_time = sntp.getNtpTime();
				long sntp_time_ref = sntp.getNtpTimeReference();

				// Adds the time elapsed since the SNTP answer, taking the reference as an
				// elapsedRealtime reading. Example: SNTP time 1,000,000 ms at reference 50,000 ms
				// and elapsedRealtime now 50,300 ms gives 1,000,300 ms.
				long current_time = sntp_time + (SystemClock.elapsedRealtime() - sntp_time_ref);
				long old_time = System.currentTimeMillis();

				String mmddhhmmss = sdf.format(current_time);

				// no_prompt = true avoids waiting and the Toast in run_su, which would run on this
				// worker thread; ok then only says the su process started.
				boolean ok = run_su("/vendor/bin/date -s "+mmddhhmmss, true);

				if (ok)
				{   long dt = current_time - old_time;
					String text = format("Correction: %d msec", dt);

					show_toast(text);
				}
				else
					show_toast("date -s failed.");
            }					
        }.start();
	}
	
	
	
	void poweroff()
	{
		// Uses run_su without no_prompt, so it waits for su and shows a toast when root access is
		// refused.
		run_su("reboot -p");
	}



	private void reboot()
	{
		// Offers reboot into system, bootloader or recovery on the positive button and power-off
		// on the negative button.
		final MyDialog dialog = new MyDialog(this, "Reboot/Poweroff");
		View view = dialog.setView(R.layout.reboot_layout);

		final RadioGroup radio_grp = view.findViewById(R.id.radio_group);
		// System is preselected, and any unexpected checked id keeps the plain "reboot" command.
		radio_grp.check(R.id.radio_system);

		dialog.setPositiveButton("Reboot", new DialogInterface.OnClickListener()
		{   @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
				String cmd = "reboot";
				int id = radio_grp.getCheckedRadioButtonId();
				
				
				switch (id)
				{	case R.id.radio_system:
						cmd = "reboot";
						break;
						
					case R.id.radio_bootloader:
						cmd = "reboot bootloader";
						break;
						
					case R.id.radio_recovery:
						cmd = "reboot recovery";
						break;
				}
				
				run_su(cmd);
            }
        });
		
		dialog.setNegativeButton("Poweroff", new DialogInterface.OnClickListener()
			{   @Override
	            public void onClick(DialogInterface dialogInterface, int i)
	            {	poweroff();	
	            }
	        });
		
		dialog.show();
	}
	
	
	
	/**
	 * Writing a global setting needs a permission that an ordinary install does not grant; no
	 * exception is caught here, so a refusal propagates to the caller.
	 */
	private void usb_debugging(boolean on)
	{
		if (on)
		{	Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		}
		else
		{	Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		}
	}
	
	
	
	/**
	 * Sendet ein Magic Packet an einen fest eingestellten Rechner
	 */
	private void wake_on_lan()
	{
		// Sends a magic packet to a fixed address and hardware address on the calling thread, then
		// reports success or the WakeOnLan error as a toast.
		String addr = "192.168.178.255";
		String mac = "02:00:00:00:00:01";
		WakeOnLan wol = new WakeOnLan(addr, mac);
		
		String message;
		
		if (wol.wakeup())
		{	message = "Magic packet sent successfully.";
		}
		else
			message = wol.getError();
		
		show_toast(message);
	}
		
	
	
	private void update_clock()
	{
		// Configures the preview ClockImage: the font comes from preferences, while seconds, no
		// leading zero and a light green colour are set here for the preview regardless of the
		// layout preferences.
		ci.setFont(prefs.getString("clock_font", "Roboto-Light"));
		ci.setShowSeconds(true);
	    ci.setShowLeadingZero(false);
	    ci.setColor(0xffc0ffc0);
	}


	
	/**
	 * 
	 * Waehle einen String aus der Liste und trage Server und Port
	 * ("server:port") in die Eingabefelder ein
	 * 
	 */
	private void select_string_dialog(String title, final EditText server_edit, 
			                               final EditText port_edit, String[] lst, final String[] smtp)
    {
    	// Shows lst as a list; the entry of smtp at the same index is split at ":" into server and
    	// port. The two arrays must be parallel, and an entry without a colon throws
    	// ArrayIndexOutOfBoundsException.
    	MyDialog dialog = new MyDialog(this, title);
    	
    	dialog.setItems(lst, new DialogInterface.OnClickListener()
    	{   @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	String[] s = smtp[which].split(":");
            	server_edit.setText(s[0]);
            	port_edit.setText(s[1]);
            }
        });
    	
    	dialog.show();
    }
    
    
    
    /**
	 * Dialog zum Konfigurieren des Layouts.
	 * 
	 */
	public void config_layout_dialog()
	{
		// Reads the current layout flags with their defaults; only show_date1 defaults to true.
		boolean show_sec = prefs.getBoolean("show_seconds", false);
		boolean show_zero = prefs.getBoolean("show_leading_zero", false);
		boolean show_date = prefs.getBoolean("show_date1", true);
		boolean show_battery = prefs.getBoolean("show_battery", false);
		boolean show_battery_text = prefs.getBoolean("show_battery_text", false);
		boolean show_volume = prefs.getBoolean("show_volume", false);
		boolean show_extra = prefs.getBoolean("show_extra", false);
		
		MyDialog dialog = new MyDialog(this, "Layout");
		View view = dialog.setView(R.layout.config_layout);
		
		final CheckBox cb_sec = view.findViewById(R.id.show_seconds);
		cb_sec.setChecked(show_sec);
		
		final CheckBox cb_date = view.findViewById(R.id.show_date);
		cb_date.setChecked(show_date);
		
		final CheckBox cb_zero = view.findViewById(R.id.show_zero);
		cb_zero.setChecked(show_zero);
		
		final CheckBox cb_battery_text = view.findViewById(R.id.show_battery_text);
		cb_battery_text.setChecked(show_battery_text);
		
		final CheckBox cb_battery = view.findViewById(R.id.show_battery);
		cb_battery.setChecked(show_battery);
		
		final CheckBox cb_volume = view.findViewById(R.id.show_volume);
		cb_volume.setChecked(show_volume);
		
		final CheckBox cb_extra = view.findViewById(R.id.show_extra);
		cb_extra.setChecked(show_extra);
		// The extra checkbox can be changed only in developer mode, but its state is still written
		// on OK.
		cb_extra.setEnabled(developer_mode);
		
		String font_name = prefs.getString("clock_font", "Roboto-Light");
		final Spinner spinner = view.findViewById(R.id.spinner_font);
		
		List<String> spinnerArray =  new ArrayList<String>();
		
		spinnerArray.add("Roboto-Thin");
		spinnerArray.add("Roboto-Light");
		spinnerArray.add("Roboto-Condensed");
		spinnerArray.add("Roboto-Regular");
		spinnerArray.add("AndroidClock");
		
		spinnerArray.add("NotoSans-Regular");
		
		spinnerArray.add("Trebuchet");
		spinnerArray.add("Comic");
		spinnerArray.add("Default");
		spinnerArray.add("Monospace");

		SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, spinnerArray);
		spinnerAdapter.setStyle(dialog_style);
		spinner.setAdapter(spinnerAdapter);
		
		// Linear search for the stored font; if the name is not in the list the index ends equal
		// to the count and the spinner keeps its default position.
		int idx = 0;
		
		while (idx < spinnerAdapter.getCount())
		{	String item = spinnerAdapter.getItem(idx);
			
			if (item.equals(font_name)) break;
			
			idx++;
		}
		
		if (idx < spinnerAdapter.getCount())
			spinner.setSelection(idx);
		
		// A font choice is committed, broadcast and redrawn at once, without waiting for OK, so it
		// persists even when the dialog is cancelled.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				String item = parent.getItemAtPosition(pos).toString();
				
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putString("clock_font", item);
				
				editor.commit();
				
				update_clock();
				broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
				
				// The preview is rebuilt at full screen width and 60 dp height, the same size the
				// ticker uses.
				int w = screen_width;
				int h = DipToPixels(60);
				ci.build(new Date(), w, h);
				
				clockImageView.setImageBitmap(ci.getBitmap());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
		// OK stores all seven checkbox states in one commit, then refreshes the preview and
		// notifies the widget.
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{	@Override
			public void onClick(DialogInterface di, int id)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putBoolean("show_date1", cb_date.isChecked());
				editor.putBoolean("show_seconds", cb_sec.isChecked());
				editor.putBoolean("show_leading_zero", cb_zero.isChecked());
				editor.putBoolean("show_battery", cb_battery.isChecked());
				editor.putBoolean("show_battery_text", cb_battery_text.isChecked());
				editor.putBoolean("show_volume", cb_volume.isChecked());
				editor.putBoolean("show_extra", cb_extra.isChecked());
				
				editor.commit();
				
				update_clock();
				broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
				
				di.dismiss(); 
			}
		});
		
		// The text colour picker result arrives as PICK_TEXT_COLOR_REQUEST and is stored under
		// clock_color in onActivityResult.
		dialog.setNegativeButton(getResources().getString(R.string.text_color), new DialogInterface.OnClickListener()
		{	@Override
			public void onClick(DialogInterface di, int id)
			{
				int color = prefs.getInt("clock_color", Color.WHITE);
				Bundle bundle = new Bundle();
				bundle.putString("title", "Textfarbe");
				bundle.putInt("color", color);

				Intent intent = new Intent(activity, ColorPickerActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, PICK_TEXT_COLOR_REQUEST);
			}
		});
		
	    dialog.show();
	}

    
    
	void config_phone_number_dialog()
	{
		final MyDialog dialog = new MyDialog(this, "Telefonnummer");
		
		// Edits the stored phone number; the number also decides developer_mode in onCreate.
		final EditText edit = dialog.newEditText();
		edit.setPadding(20, 20, 20, 20);
		edit.setTypeface(android.graphics.Typeface.MONOSPACE);
		edit.setTextSize(18);
		edit.setText(prefs.getString("phone_number", ""));
		dialog.setView(edit);
	
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{   @Override
	            public void onClick(DialogInterface dialogInterface, int i)
	            {
					String text = edit.getText().toString();
					
					// A single "." is replaced with a fixed number, one of the two values that
					// onCreate checks to switch on developer_mode at the next start.
					if (text.equals("."))
						text = "0100 0000001";
					
					edit.setText(text);
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("phone_number", text);
					editor.commit();
					
					broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
					
					// Rebuilds the info text like onCreate: number, Wi-Fi name and IP address on
					// separate lines, skipping null parts and avoiding a leading newline when the
					// number is empty.
					if (ssid != null)
					{	if (! text.equals("")) text += "\n";
						text += ssid;
					}
					
					if (ipaddr != null)
					{	if (! text.equals("")) text += "\n";
						text += ipaddr;
					}
					
					infoTextView.setText(text);
	            }
	        });
		
		dialog.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
	        {   public void onClick(DialogInterface dialog, int which)
	            {
	            }
	        });

		dialog.show();
	}

	
	
	void config_night_dialog()
	{
		// Without the overlay permission only an explanation is shown; OK opens the system screen
		// for this package, and cancel stores ask_overlay_permission = false. The night-mode
		// settings are reachable only after the permission is granted.
		if (!Settings.canDrawOverlays(this))
        {
			final MyDialog dialog = new MyDialog(this, "Nachtmodus");
			dialog.setMessage("Zum automatischen Start der Digitaluhr beim Auflegen des Handys auf die " +
					"Ladestation muss die Funktion '\u00dcber anderen Apps einblenden' zugelassen werden. " +
					"W\u00e4hlen Sie hierzu im folgenden Systemdialog 'Digital Clock Widget' aus " +
					"und erteilen Sie die entsprechende Erlaubnis.");
			
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{   @Override
									public void onClick(DialogInterface dialogInterface, int i)
									{	Uri paket = Uri.parse("package:" + package_name);
										Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, paket);
										
										startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
									}
								});
			
			dialog.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
							{   @Override
				                public void onClick(DialogInterface dialogInterface, int i)
				                {	ask_overlay_permission = false;
				                	
				                	SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("ask_overlay_permission", ask_overlay_permission);
									editor.commit();
									
									broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
				                }
					        });
			
			dialog.show();

			return;
        }
		
		// Defaults put the night window from 20:00 to 09:00, so the stored interval may cross
		// midnight.
		boolean auto_start = prefs.getBoolean("night_mode_auto_start", true);
		final int begin_hour = prefs.getInt("night_mode_begin_hour", 20);
		final int begin_min = prefs.getInt("night_mode_begin_min", 0);
		final int end_hour = prefs.getInt("night_mode_end_hour", 9);
		final int end_min = prefs.getInt("night_mode_end_min", 0);
		boolean allow_calls = prefs.getBoolean("night_mode_allow_calls", true);
		
		MyDialog dialog = new MyDialog(this, "Nachtmodus");
		View view = dialog.setView(R.layout.config_night);
		
		final CheckBox cb_auto_start = view.findViewById(R.id.cb_auto_start);
		dialog.setButtonDrawable(cb_auto_start);
		cb_auto_start.setChecked(auto_start);
		
		final CheckBox cb_allow_calls = view.findViewById(R.id.cb_allow_calls);
		dialog.setButtonDrawable(cb_allow_calls);
		cb_allow_calls.setChecked(allow_calls);
		
		final TimePicker begin_time_picker = view.findViewById(R.id.begin_time_picker);
		begin_time_picker.setIs24HourView(true);
		// setHour and setMinute need API level 23 or later.
		begin_time_picker.setHour(begin_hour);
		begin_time_picker.setMinute(begin_min);
		
		final TimePicker end_time_picker = view.findViewById(R.id.end_time_picker);
		end_time_picker.setIs24HourView(true);
		end_time_picker.setHour(end_hour);
		end_time_picker.setMinute(end_min);
		
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{   @Override
	            public void onClick(DialogInterface dialogInterface, int i)
	            {	int begin_hour, begin_min, end_hour, end_min;
	            	
	            	begin_hour = begin_time_picker.getHour();
	            	begin_min = begin_time_picker.getMinute();
	            	end_hour = end_time_picker.getHour();
	            	end_min = end_time_picker.getMinute();
	            		
	            	boolean auto_start = cb_auto_start.isChecked();
	            	boolean allow_calls = cb_allow_calls.isChecked();
					
					// All six night-mode values are committed together, then the widget is told to
					// reload them.
					SharedPreferences.Editor editor = prefs.edit();
					
					editor.putBoolean("night_mode_auto_start", auto_start);
					editor.putInt("night_mode_begin_hour", begin_hour);
					editor.putInt("night_mode_begin_min", begin_min);
					editor.putInt("night_mode_end_hour", end_hour);
					editor.putInt("night_mode_end_min", end_min);
					editor.putBoolean("night_mode_allow_calls", allow_calls);
					
					editor.commit();
					
					broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
	            }
	        });
		
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{	@Override
	            public void onClick(DialogInterface dialogInterface, int i)
	            {	}
	        });
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dialog)
            {	
			}
        });
		
		dialog.show();
	}

	
	
    /**
	 * 
	 * Dialog zum Einstellen der Display-Helligkeit
	 * 
	 * finish gibt an, ob die Activity nach dem Beenden des Dialog
	 * ebenfalls beendet werden soll oder nicht
	 * 
	 * @param finish
	 */
    public void config_display_dialog(boolean finish)
    {
    	// Lets the user set system brightness and the keep-screen-on mode; when finish is true, OK
    	// or cancel also closes the activity.
    	String title = getResources().getString(R.string.display_settings);

    	MyDialog dialog = new MyDialog(this, title);
    	
    	View view = dialog.setView(R.layout.config_display);
    	
	    SeekBar seekbar = view.findViewById(R.id.seekbar1);
	    TextView value_view = view.findViewById(R.id.value1);
	    
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
    	// screenBrightness is -1.0 when the window has no override, and (int)(-255 + 0.5)
    	// truncates toward zero to -254, the same value used below for automatic mode.
    	int window_brightness = (int)(lp.screenBrightness*255 + 0.5f);

    	// 256 is outside the 0..255 range and marks that reading the system setting failed, so the
    	// window value is used instead.
    	int brightness = 256;
    	
	    try
	    {	brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	    }
	    catch (Exception ex) {}
	    
	    if (brightness == 256) brightness = window_brightness;
	    
	    // Converts 0..255 to a percentage: 128 gives 50.
	    String s = format("%.0f", brightness * 100 / 255f);

	    // A negative value means automatic; the label shows "A" and the bar starts at 20.
	    if (brightness < 0)
	    {	s = "A  ";
	    	brightness = 20;
	    }
	    
	    value_view.setText(s);

	    seekbar.setMax(255);
	    seekbar.setProgress(brightness);
	    
	    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	    {
	        @Override
	        public void onStopTrackingTouch(SeekBar seekbar)
	        {   
	        }
	 
	        @Override
	        public void onStartTrackingTouch(SeekBar seekbar)
	        {
	        }
	 
	        @Override
	        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
	        {
	        	// sehr kleine Werte schalten auf automatische Helligkeit
	        	if (progress < 5)
	        		progress = -254;
	        	
	        	// Called on every step of a drag; while a permission request is pending each call
	        	// only replaces the remembered value.
	        	set_system_brightness(progress);
	        	
	        	// No override lets the window follow the system brightness again, so the value
	        	// written to Settings becomes visible at once.
	        	lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	            getWindow().setAttributes(lp);
	 
	            String s = format("%.0f", progress * 100 / 255f);
	            
	    	    if (progress < 0)
	    	    	s = "A  ";

	            value_view.setText(s);
	        }
	    });

	    final RadioGroup radio_grp = view.findViewById(R.id.radio_group);

	    // 0 = never, 1 = while charging, 2 = always; any other stored value leaves all radio
	    // buttons unchecked, and then OK writes no new value.
	    int keep_on = prefs.getInt("keep_screen_on", 0);
	    
	    switch (keep_on)
	    {	case 0:
	    		radio_grp.check(R.id.radio_never);
	    		break;
	    		
	    	case 1:
	    		radio_grp.check(R.id.radio_charging);
	    		break;
	    		
	    	case 2:
	    		radio_grp.check(R.id.radio_always);
	    		break;
	    }
	    
	    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{	@Override
				public void onClick(DialogInterface di, int id)
				{
					SharedPreferences.Editor editor = prefs.edit();
					
					switch (radio_grp.getCheckedRadioButtonId())
					{
						case R.id.radio_always:
							editor.putInt("keep_screen_on", 2);
							break;

						case R.id.radio_charging:
							editor.putInt("keep_screen_on", 1);
							break;

						case R.id.radio_never:
							editor.putInt("keep_screen_on", 0);
							break;
					}
					
					editor.commit();
					
					broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
					
					if (finish) my_finish();
				}
			});
	    
	    // The chosen background colour returns as PICK_DISPLAY_COLOR_REQUEST, where it becomes a
	    // single-colour wallpaper and the activity finishes.
	    dialog.setNegativeButton("Hintergrund", new DialogInterface.OnClickListener()
			{	@Override
			    public void onClick(DialogInterface di, int id)
			    {
					int color = prefs.getInt("display_color", 0xff406080);

					Bundle bundle = new Bundle();
					bundle.putString("title", "Background");
					bundle.putInt("color", color);

					Intent intent = new Intent(activity, ColorPickerActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, PICK_DISPLAY_COLOR_REQUEST);
			    }
			});

	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dlg)
            {	if (finish) my_finish();
			}
        });
	    
	    dialog.show();
    }
    
    
    
	/**
	 * 
	 * Dialog zum Einstellen von Klingelton-Modus und Lautstaerke
	 * 
	 * @param finish
	 */
    public void config_audio_dialog(boolean finish)
    {
    	String title = getResources().getString(R.string.volume);
    	MyDialog dialog = new MyDialog(this, title);
    	// With auto dismiss turned off, the OK handler dismisses the dialog itself and the reset
    	// button keeps it open.
    	dialog.setAutoDismiss(false);
    	View view = dialog.setView(R.layout.config_audio);
    	
    	AudioManager audio_manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	
	    // Preselects the radio button matching the current ringer mode; the mode changes only when
	    // OK is pressed.
	    int ring_mode = audio_manager.getRingerMode();
    	
    	RadioGroup radio_grp = view.findViewById(R.id.radio_group);
    	
    	switch (ring_mode)
    	{	case AudioManager.RINGER_MODE_NORMAL:
    			radio_grp.check(R.id.radio_normal);
    			break;
    		
    		case AudioManager.RINGER_MODE_SILENT:
    			radio_grp.check(R.id.radio_silent);
    			break;
    		
    		case AudioManager.RINGER_MODE_VIBRATE:
    			radio_grp.check(R.id.radio_vibrate);
    			break;
    	}
    	
	    // The arrays are indexed in parallel by i: stream, label, seekbar, name view and value
	    // view.
	    int streams[] = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM};
	    
	    String[] names = {"Klingelton", "Medien", "Alarm"};
	    
	    int[] bar_id = {R.id.seekbar1, R.id.seekbar2, R.id.seekbar3};
	    int[] text_id = {R.id.textview1, R.id.textview2, R.id.textview3};
	    int[] value_id = {R.id.value1, R.id.value2, R.id.value3};

	    for (int i = 0; i < 3; i++)
	    {
		    int max_level = audio_manager.getStreamMaxVolume(streams[i]);
		    int level = audio_manager.getStreamVolume(streams[i]);
		    
		    SeekBar seekbar = view.findViewById(bar_id[i]);
		    seekbar.setMax(max_level);
		    seekbar.setProgress(level);
		    
		    TextView name_view = view.findViewById(text_id[i]);
		    final TextView value_view = view.findViewById(value_id[i]);
		    name_view.setText(names[i]);
		    value_view.setText(format("%d", level));
		    
		    final int index = i;
		    
		    // Volume changes apply immediately while the bar moves, with flags 0 so no system
		    // volume UI appears.
		    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		    {
		        public void onStopTrackingTouch(SeekBar seekbar)
		        {   
		        }
		 
		        public void onStartTrackingTouch(SeekBar seekbar)
		        {
		        }
		 
		        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
		        {
		            value_view.setText(format("%d", progress));
		            
		       		if (index == 0) audio_manager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
			   		if (index == 1) audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		    		if (index == 2) audio_manager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
		        }
		    });
	    }
	    
	    dialog.setPositiveButton("ok", new DialogInterface.OnClickListener()
			{   @Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					int id = radio_grp.getCheckedRadioButtonId();
					
					switch (id)
					{
			            case R.id.radio_normal:
			            	audio_manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			            	break;
			            	
			            case R.id.radio_silent:
			            	audio_manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			        	    break;
			        	    
			            case R.id.radio_vibrate:
			            	audio_manager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			        	    break;
					}
					
					// Saves the three bar positions as volume-0, volume-1 and volume-2 for the
					// reset button.
					SharedPreferences.Editor editor = prefs.edit();
					
					for (int i = 0; i < 3; i++)
					{	SeekBar seekbar = view.findViewById(bar_id[i]);
						int volume = seekbar.getProgress();
						editor.putInt("volume-" + i, volume);
					}
					
					editor.commit();
					
					broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
					
					dialogInterface.dismiss();
					if (finish) my_finish();
				}
			});

	    dialog.setNegativeButton("reset", new DialogInterface.OnClickListener()
			{   @Override
				public void onClick(DialogInterface dialogInterface, int which)
				{	for (int i = 0; i < 3; i++)
					{	SeekBar seekbar = view.findViewById(bar_id[i]);
						// -1 means no volume was saved yet, so that bar stays as it is; setting a
						// bar to a saved value, such as 7, fires onProgressChanged and applies the
						// volume at once.
						int volume = prefs.getInt("volume-" + i, -1);
						
						if (volume != -1)
							seekbar.setProgress(volume);
					}
				}
			});
	    
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
        	public void onCancel(DialogInterface dialog)
        	{	if (finish) my_finish();
			}
    	});
	    
	    dialog.show();
    }
    
	
	
	/**
	 * Wake-On-Lan Dialog
	 * 
	 * Zeigt ein Dialog zum Aufwecken eines Computers an.
	 * 
	 */
	private void wol_dialog()
	{
		// Prefills the address with the broadcast address of the current Wi-Fi network, falling
		// back to the last saved address when there is no DHCP info.
		String bcast_addr = getBroadcastAddress();
		String ip_addr, mac_addr;
		
		if (bcast_addr == null)
			ip_addr = prefs.getString("wol_ip", "");
		else
			ip_addr = bcast_addr;
		
		mac_addr = prefs.getString("wol_mac", "");
		
		MyDialog dialog = new MyDialog(this, "Wake On Lan");
		View view = dialog.setView(R.layout.dialog_wol);
		
		final EditText ip_edit = view.findViewById(R.id.ip_edit); 
		ip_edit.setText(ip_addr);
		
		final EditText mac_edit = view.findViewById(R.id.mac_edit); 
		mac_edit.setText(mac_addr);
		
		dialog.setPositiveButton("Wake Up", new DialogInterface.OnClickListener()
			{   @Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					// Both entries are saved before sending, so the next dialog without Wi-Fi info
					// shows them again.
					final String ipText = ip_edit.getText().toString();
					final String macText = mac_edit.getText().toString();
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("wol_ip", ipText);
					editor.putString("wol_mac", macText);
					editor.commit();
					
					broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
									
					// The packet is sent on a worker thread, because network access on the main
					// thread is not allowed; the result comes back through show_toast.
					new MyThread()
					{	@Override
						public void run()
						{
							WakeOnLan wol = new WakeOnLan(ipText, macText);
										
							String message;
							
							if (wol.wakeup())
							{	message = "Packet sent successfully.";
							}
							else
								message = wol.getError();
										
							show_toast(message);
						}
					}.start();
					
					dialogInterface.dismiss();
				}
			});
		
	    dialog.setNegativeButton("Cancel", null);
	    
	    dialog.show();
	}
	
	
	
	/**
	 * Root-Dialog
	 * 
	 * Zeigt ein Dialog zum Ermoeglichen des Zugangs als root an.
	 * 
	 */
	public void config_root_dialog()
	{
		// Rereads the stored flag so the checkbox matches preferences even if the field was
		// changed elsewhere.
		root_access = prefs.getBoolean("root_access", false);
		
		MyDialog dialog = new MyDialog(this, "Root");
    			    
	    final CheckBox cb_root = dialog.newCheckBox();
	    cb_root.setText("  Root-Zugriff erlauben");
	    cb_root.setChecked(root_access);
	    
	    dialog.setView(cb_root);
	    
	    dialog.setViewPadding(5, 0, 0, 0);
	    
	    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{   @Override
	            public void onClick(DialogInterface dialogInterface, int i)
	            {
					root_access = cb_root.isChecked();
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("root_access", root_access);
					editor.commit();
					
					broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
					
					// Restarting rebuilds the main menu and the power icon, both of which depend
					// on root_access and are set only in onCreate.
					restart_activity();
	            }
	        });
		
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{   @Override
	            public void onClick(DialogInterface dialogInterface, int i)
	            {
	            }
	        });
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dialog)
            {	
			}
        });
		
	    dialog.show();
	}



	public void config_permissions_dialog()
	{
		// Entry point for the four permission kinds the app uses; each item first checks whether
		// the permission is already granted.
		MyDialog dialog = new MyDialog(this, "Berechtigungen");

		String[] item_list = {"Android Permissions", "Einblendung \u00fcber Apps", "Bitte nicht st\u00f6ren", "Root-Zugriff erlauben"};

		dialog.setItems(item_list, new DialogInterface.OnClickListener()
		{  	@Override
            public void onClick(DialogInterface dialog, int item)
            {   dialog.dismiss();

				switch (item)
				{
					case 0:
						// A result of 0 is taken to mean no runtime permission is missing.
						if (permission_handler.check_permissions() == 0)
							show_toast("Berechtigungen bereits erteilt.");
						else
							permission_handler.request_permissions();

						break;

					case 1:
						if (Settings.canDrawOverlays(ClockWidgetControl.this))
							show_toast("Berechtigung bereits erteilt.");
						else
						{	Uri uri = Uri.parse("package:" + package_name);
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);

							// Started without a request code, so no result arrives in
							// onActivityResult for this path.
							startActivity(intent);
						}

						break;

					case 2:
						NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

						if (nm.isNotificationPolicyAccessGranted())
							show_toast("Berechtigung bereits erteilt.");
						else
						{	Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
							startActivity(intent);
						}

						break;

					case 3:
						config_root_dialog();
						break;
				}
            }
        });

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dialog)
            {	
			}
        });

		dialog.show();
	}


	
	/**
	 * Konfigurationsdialog
	 * 
	 * Zeigt ein Menu mit den einzelnen Einstellungsdialogen an.
	 * 
	 */
	public void config_settings_dialog()
	{
		// The item index selects the settings dialog; display and audio are opened with finish =
		// false so the activity stays open after they close.
		MyDialog dialog = new MyDialog(this, "Einstellungen");
		
		CharSequence[] item_list = {"Layout", "Display", "Audio", "Nachtmodus", 
									"Telefonnummer", "Berechtigungen"};
		
		dialog.setItems(item_list, new DialogInterface.OnClickListener()
		{  	@Override
            public void onClick(DialogInterface dialog, int item)
            {   dialog.dismiss();
			
				switch (item)
				{
					case 0:
						config_layout_dialog();
						break;
						
					case 1:
						config_display_dialog(false);
						break;
						
					case 2:				
						config_audio_dialog(false);
						break;
		 
			        case 3:				
						config_night_dialog();
						break;

			        case 4:				
						config_phone_number_dialog();
						break;

					case 5:
						config_permissions_dialog();
						break;
				}
            }
        });
	    
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dialog)
            {	
			}
        });
		
	    dialog.show();
	}
	
	
	
	/**
	 * Aktualisiert den BluetoothDialog mit dem Zustand des Devices
	 * 
	 */
	void update_bt_dialog(String name, String address, String state, String msg)
	{
		// A non-empty msg is toasted first, even when no Bluetooth dialog is open.
		if (! msg.equals(""))
			show_toast(state + " " + msg);
		
		if (bt_dialog == null) return;
		
		// "connected" sets state 1, "available" sets state 2 and "disconnected" clears name and
		// address with state 0; any other state keeps the stored values but still refreshes the
		// dialog.
		if (state.equals("message"))
		{	show_toast(msg);
			return;
		}
		
		if (state.equals("connected"))
		{	bt_connect_name = name;
			bt_connect_address = address;
			bt_connect_state = 1;
		}
		
		if (state.equals("available"))
		{	bt_connect_name = name;
			bt_connect_address = address;
			bt_connect_state = 2;
		}
		
		if (state.equals("disconnected"))
		{	bt_connect_name = "";
			bt_connect_address = "";
			bt_connect_state = 0;
		}
		
		bt_dialog.setConnectName(bt_connect_name);
		bt_dialog.setConnectAddress(bt_connect_address);
		bt_dialog.setConnectState(bt_connect_state);
		bt_dialog.update();
		
		// State von AVAILABLE
		if (state.equals("available"))
		{	SharedPreferences.Editor editor = prefs.edit();
			editor.putString("bt_connect_name", bt_connect_name);
			editor.putString("bt_connect_address", bt_connect_address);
			editor.commit();
		}
		
		// Pause nach dem Suchen
		if (state.equals("available"))
			handler.postDelayed(new Runnable()
		    {   
				@Override
				public void run()
				{	bt_dialog.dismiss();
					finish();
				}
		    }, 1200);
	}
	
	
	
	public void bluetooth_dialog()
	{	
		// Location and, on Android 12 and later, Bluetooth permissions must be granted first;
		// otherwise the request is started and the dialog is not shown.
		if (permission_handler.check_permissions() > 0)
		{	permission_handler.request_permissions();
			return;
		}
		
		// Anonymous subclass that routes the dialog's log, toast, flag and connection callbacks
		// into this activity.
		bt_dialog = new BluetoothDialog(this)
		{	public void writeLog(String msg)
			{	log(msg);
			}
			
			public void showToast(String msg)
			{	show_toast(msg);
			}
			
			public void showHandler(String msg)
			{
			}
			
			public void flagHandler(String flag, String id, boolean value)
			{
				if (id.equals("auto_connect"))
					bt_auto_connect = value;
				
				if (id.equals("filter"))
					bt_use_filter = value;
			}
			
			// A selected device is stored with state 0, and BLUETOOTH_CONNECT leaves the actual
			// connection to the widget provider; later states arrive through update_bt_device.
			public void connectHandler(String id, String name, String address)
			{	bt_connect_name = name;
				bt_connect_address = address;
				bt_connect_state = 0;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("bt_connect_name", bt_connect_name);
				editor.putString("bt_connect_address", bt_connect_address);
				editor.putInt("bt_connect_state", bt_connect_state);
				editor.commit();
				
				broadcast("com.cyratia.clock_widget.BLUETOOTH_CONNECT");
			}
			
			// Removes the stored device entirely, so onCreate falls back to empty name, address
			// and state 0.
			public void disconnectHandler(String id, String name)
			{	bt_connect_name = "";
				bt_connect_address = "";
				bt_connect_state = 0;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("bt_connect_name");
				editor.remove("bt_connect_address");
				editor.remove("bt_connect_state");
				editor.commit();
				
				broadcast("com.cyratia.clock_widget.BLUETOOTH_DISCONNECT");
			}
			
			public void timeoutHandler(String id)
			{
			}
		};
		
		bt_dialog.setType("tmp");
						
		bt_dialog.setLanguage("Deutsch");

		bt_dialog.setConnectName(bt_connect_name);
		bt_dialog.setConnectAddress(bt_connect_address);
		bt_dialog.setConnectState(bt_connect_state);
		
		// Scans on open with the filter name given here, disconnecting first; the filter and
		// auto-connect flags come from fields that flagHandler updates.
		bt_dialog.setInitialScan(true);
		bt_dialog.setAutoConnect(bt_auto_connect);
		bt_dialog.setFilter(bt_use_filter);
		bt_dialog.setFilterName("tps");
		bt_dialog.setFilterType(null);
		bt_dialog.setFilterAddress(null);
		bt_dialog.setDisconnectBeforeScan(true);
		bt_dialog.setShowAutoConnect(true);
		bt_dialog.setShowFilter(true);
		
		bt_dialog.setTitleIcon(R.drawable.bluetooth48);
		bt_dialog.setTitleIconPadding(DipToPixels(6));
		bt_dialog.setTitleProgress(R.layout.progress_spinner);
		
		bt_dialog.show();
	}


	
	/**
	 * Menu system
	 * 
	 * Zeigt das System-Menu an.
	 * 
	 */
	public void system_dialog()
	{
		// System menu; unlike the settings menu, items here do not dismiss the dialog explicitly.
		MyDialog dialog = new MyDialog(this, "System");
		
		CharSequence[] item_list = {"Datei Explorer", "App Liste", "Printer Status", "Wake on Lan"};
		
		dialog.setItems(item_list, new DialogInterface.OnClickListener()
		{  	@Override
            public void onClick(DialogInterface dialog, int item)
            {
				switch (item)
				{
					case 0:
						{	Intent intent = new Intent(activity, ExplorerActivity.class);
							intent.putExtra("file_path", program_folder.getPath());
							startActivityForResult(intent, PICK_FILE_REQUEST);
						}
						
						break;

					case 1:
						Intent intent = new Intent(activity, AppListActivity.class);
						startActivity(intent);
						// The activity closes after opening the app list.
						my_finish();
						break;

					case 2:
						// Asks a fixed print host for its queue with "lpq" on a worker thread and
						// shows the reply as a toast.
						XClient xclient = new XClient();
						xclient.setHost("host1.example");
						xclient.setPort(9668);
						
						new MyThread()
						{	public void run()
							{	String result = xclient.runCmd("lpq");
								show_toast(result);
							};
						}.start();
						break;
					
					case 3:
						wol_dialog();
						break;
				}
            }
        });
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dialog)
            {	
			}
        });
		
	    dialog.show();
	}
	
	
	
	/**
	 * Root menu
	 * 
	 * Zeigt das Menu mit Root-Aktionen an.
	 * 
	 */
	public void root_dialog()
	{
		MyDialog dialog = new MyDialog(this, "Root");
		
		// The pid file on external storage decides whether the second item reads Start or Stop
		// SSH.
		File pid_file = new File(sd_root, "sshd.pid");
				
		CharSequence[] item_list = {"Reboot/Poweroff", 
								  (pid_file.exists() ? "Stop SSH" : "Start SSH"),
								  "Logcat",
								  "PS",
								  "ADB WLAN",
								  "SNTP"};
		
		dialog.setItems(item_list, new DialogInterface.OnClickListener()
		{  	@Override
            public void onClick(DialogInterface dialog, int item)
            {
				switch (item)
				{	case 0:
						reboot();
						break;
						
					case 1:
						
						// The pid file is checked again at click time, so the chosen script
						// matches the state at that moment, not when the menu opened.
						File pid_file = new File(sd_root, "sshd.pid");
						String pgm = "";
						
						if (pid_file.exists())
							pgm = "/data/ssh/sshd_stop";
						else
							pgm = "/data/ssh/sshd_start";

						String[] su_cmd = {"su", "-c", pgm};
				
						// The process is started without waiting for its exit, so errors of the
						// script itself are not reported; only a failure to start is toasted.
						try
						{	sshd_process = Runtime.getRuntime().exec(su_cmd);
						}
						catch (Exception ex)
						{	show_toast(ex.getMessage());
						}
						
						break;
						
					case 2:
						show_logcat();
						break;
						
					case 3:
						show_ps();
						break;
						
					case 4:
						adb_over_wlan();
						break;
					
					case 5:
						set_system_time();
						break;

				}
            }
	
        });
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dialog)
            {	
			}
        });
		
	    dialog.show();
	}
	
	
	
	public void developer_dialog()
	{
		// Developer menu with cache clearing, a forced stop of another app's process, uninstalling
		// this app and a manual update check.
		MyDialog dialog = new MyDialog(this, "Developer");
				
		CharSequence[] item_list = {"Stop DownloadManager", "Kill sTrackService", "Uninstall", "Update"};
		
		dialog.setItems(item_list, new DialogInterface.OnClickListener()
		{  	@Override
            public void onClick(DialogInterface dialog, int item)
            {
				switch (item)
				{	case 0:
						// clear cache
						show_toast("Clear Downloads Cache");
						run_su("pm clear com.android.providers.downloads");
						my_finish();
	                    break;
	                    
					case 1:
						// force stop
						show_toast("Stop sTracks Service");
						run_su("am force-stop com.cyratia.stracks_devel:DataServiceProcess");
						my_finish();
						break;
						
					case 2:
						Uri paket = Uri.parse("package:" + package_name);
						Intent intent = new Intent(Intent.ACTION_DELETE, paket);
						startActivity(intent);
						break;
						
					case 3:
						// The update check and dialog run on a worker thread because
						// updateRemoteVersion contacts the update host.
						new MyThread()
						{	public void run()
							{	update.updateRemoteVersion();
								update.update_dialog(false, -1f);
							}
						}.start();
						break;
				}
            }
	
        });
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{  	@Override
            public void onCancel(DialogInterface dialog)
            {	
			}
        });
		
	    dialog.show();
	}



    /**
     * Sends TIMER_START to ClockWidgetProvider through a PendingIntent; called with false from
     * onResume and with true from onDestroy.
     */
    void restart_timer(boolean finish)
    {
        Intent intent = new Intent("com.cyratia.clock_widget.TIMER_START");
        intent.setComponent(new ComponentName(package_name, package_name + ".ClockWidgetProvider"));

        // Proxy-PendingIntent
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        
        try
        {	pi.send(this, 0, new Intent());
        }
        catch (Exception ex)
        {
        }
        
        if (finish) my_finish();
    }
    
    
    
    void restart_activity()
    {
    	// The new instance starts 100 ms after this one finishes; the posted runnable still runs
    	// after finish().
    	Intent intent = new Intent(this, ClockWidgetControl.class);
    	
    	handler.postDelayed(new Runnable()
    	{
    		@Override
            public void run()
            {
    			startActivity(intent);
            }
		}, 100);
        
    	finish();
    }
    
    
    
    void open_app_settings()
    {
		Uri uri = Uri.parse("package:" + package_name);
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

		startActivity(intent);
    }
    
    
    
    /**
     * An explicit component makes the broadcast reach the provider's manifest receiver, which does
     * not receive implicit broadcasts on Android 8 and later.
     */
    void broadcast(String action)
	{
		String pkg = getPackageName();
    	ComponentName com = new ComponentName(pkg, pkg + ".ClockWidgetProvider");

    	Intent intent = new Intent(action);
    	intent.setComponent(com);
    	sendBroadcast(intent);
	}
	
    
    
	/**
	 * Sets up helpers and preferences, handles the param1 short-cuts, then builds the menu,
	 * preview, ticker and update check. The order matters: handler must exist before anything can
	 * call show_toast, and prefs before the param1 paths broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		log("Activity onCreate");

		MyDialog.setStyle(dialog_style);
	   
		handler = new Handler();
		
		// PermissionHandler subclass that routes its toasts and log lines into this activity.
		permission_handler = new PermissionHandler(this, app_name)
		{	public void showToast(String text)
			{	show_toast(text);
			}
		
			public void writeLog(String text)
			{	log(text);
			}
		};
		
		permission_handler.setLanguage("Deutsch");
    	permission_handler.add("android.permission.ACCESS_FINE_LOCATION");
    	
    	// BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 on, so
    	// they are requested only there.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    	{	permission_handler.add("android.permission.BLUETOOTH_SCAN");
    		permission_handler.add("android.permission.BLUETOOTH_CONNECT");
    	}

    	
		PackageManager pm = getPackageManager();
        package_name = getPackageName();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		root_access = prefs.getBoolean("root_access", false);
		ask_overlay_permission = prefs.getBoolean("ask_overlay_permission", true);
		
		sd_root = Environment.getExternalStorageDirectory();
		program_folder = getFilesDir();
		
		// copy release notes from the assets
		relnotes_file = new File(program_folder, "Release-Notes.txt");
		
		Assets assets = new Assets(this);
		// Copies the release notes from the assets on every start, so the viewer can open them
		// from the files dir.
		assets.copyFile("Release-Notes.txt", relnotes_file);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Raw pixel size of the default display; it is also the size of the wallpaper bitmap built
		// in onActivityResult.
		screen_width = display.getWidth();
        screen_height = display.getHeight();
        
        screen_height_dp = PixelsToDip(screen_height);
        screen_width_dp = PixelsToDip(screen_width);
		
		screen_dpi = getResources().getDisplayMetrics().densityDpi;
		screen_density = getResources().getDisplayMetrics().density;
		
		font_scale = getResources().getConfiguration().fontScale;
		
		telnum = prefs.getString("phone_number", "");
		
		// Developer mode is on when the stored number equals either of two fixed values; it adds
		// the Update item to the menu and enables the extra checkbox.
		if (telnum.equals("0100 0000001") || telnum.equals("0100 0000002"))
		{	developer_mode = true;
		}
		
		// Read once at start; the info text does not change when the network changes later.
		ipaddr = getLocalIpAddress();
		ssid = getSSID();
		
		Bundle bundle = getIntent().getExtras();
		widget_id = AppWidgetManager.INVALID_APPWIDGET_ID;
		String param1 = "";
		
		if (bundle != null)
		{	widget_id = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    param1 = bundle.getString("param1", "");
		}
		
		bt_connect_name = prefs.getString("bt_connect_name", "");
		bt_connect_address = prefs.getString("bt_connect_address", "");
		bt_connect_state = prefs.getInt("bt_connect_state", 0);
		
        // Parameter "update" oder "audio" der Activity
        if (param1.equals("update"))
        {
            // Konfiguration neu laden
            broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
            my_finish();
            return;
        }
        
        // The audio dialog is opened with finish = true and is the only content this start shows.
        if (param1.equals("audio"))
        {
            // gleich auf Lautstaerke einstellen
            // the dialog finishes the activity when it is closed
            config_audio_dialog(true);
            return;
        }
		
        if (param1.equals("display"))
        {	final Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        	startActivity(intent);
        	my_finish();
        	return;
        }
        
        setContentView(R.layout.activity_main);
        adjustContentView(0xff333333);
        listView = findViewById(R.id.list);

        PackageInfo pi;
        
        long build_time = assets.getLong("buildtime.txt", 0);
        // buildtime.txt holds seconds, so it is multiplied by 1000 for Date; a missing value of 0
        // formats as the start of the epoch.
        build_time *= 1000;
        
        String v_name = "";
        int v_code = 0;
        
        try
        {	pi = pm.getPackageInfo(package_name, 0);
			v_name = pi.versionName;
			v_code = pi.versionCode;
        }
        catch (Exception nf)
        {	// should not happen
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
		build_string = sdf.format(new Date(build_time));
		app_info = app_name + " " + v_name + "      " + build_string;
		
		String svn_revision = assets.getString("revision.txt");
		
		// The version code is turned into a decimal version: 123 becomes 1.23.
		update = new SoftwareUpdate(this, program_folder, "clockwidget", app_file_name, v_code*0.01f) {
        	@Override
			public void error_handler(String error)
			{
        		// A null error means there is nothing to report, so no dialog is shown.
        		if (error == null) return;
        		
        		MyDialog dialog = new MyDialog(ClockWidgetControl.this, "Update Error");
				dialog.setMessage(error);
                dialog.setPositiveButton("App Settings", new DialogInterface.OnClickListener()
                {   public void onClick(DialogInterface dialog, int which)
                    {	open_app_settings();
                    }
                });
                
                dialog.setNegativeButton("Cancel", null);
                
                dialog.show();
			}
        };

        update.set_svn_revision(svn_revision);
        update.set_build_time(build_string);
        update.set_host("update.example");
		
		clockImageView = findViewById(R.id.clock_image);
		powerImageView = findViewById(R.id.right_image);
		powerImageView.setAlpha(0.7f);
		
		// INVISIBLE rather than GONE keeps the icon's space in the layout.
		if (! root_access)
			powerImageView.setVisibility(View.INVISIBLE);
		
		// Geraete-Info, Release Notes oder Reboot-Dialog
		OnClickListener ocl = new OnClickListener()
		{   @Override
            public void onClick(View view)
            {   if (view == infoTextView)
            		showDeviceInfo();
            	
            	if (view == clockImageView)
            	{	show_text_file(relnotes_file, app_info);
            	}
            	
            	if (view == powerImageView)
            	{	reboot();
            	}
            }			
        };
        
        // Returning true consumes the long press, so no click follows it; the view is painted
        // black.
        OnLongClickListener olcl = new OnLongClickListener()
        {	
        	public boolean onLongClick(View v)
        	{   
        		v.setBackgroundColor(Color.BLACK);
        		return true;
            }			
        };
        
        OnTouchListener otcl = new OnTouchListener()
        {	
			// Returning false lets click and long-click handling go on; the listener only gives
			// visual feedback with a pressed and a released colour.
			public boolean onTouch(View v, MotionEvent event)
			{	int pressed_color = Color.rgb(32, 32, 128);
				
				int released_color = Color.BLACK;
				
				int action = event.getAction();
				
				if (action == MotionEvent.ACTION_DOWN)
				{	v.setBackgroundColor(pressed_color);
				}
				
				if (action == MotionEvent.ACTION_UP)
				{	v.setBackgroundColor(released_color);
				}
				
				return false;
			}
		};

		clockImageView.setOnClickListener(ocl);
		clockImageView.setOnLongClickListener(olcl);
		clockImageView.setOnTouchListener(otcl);
		powerImageView.setOnClickListener(ocl);
		powerImageView.setOnTouchListener(otcl);
		
		infoTextView = findViewById(R.id.info_text2);

		infoTextView.setOnClickListener(ocl);
		infoTextView.setOnLongClickListener(olcl);
		infoTextView.setOnTouchListener(otcl);
		
		String msg = telnum;
		
		if (ssid != null)
		{	if (! msg.equals("")) msg += "\n";
			msg += ssid;
		}
		
		if (ipaddr != null)
		{	if (! msg.equals("")) msg += "\n";
			msg += ipaddr;
		}
		
		infoTextView.setText(msg);
        
        ci = new ClockImage(this);
        update_clock();
        
		// Seven fixed items plus Root when root access is on and Update in developer mode; i
		// points at the next free slot. Example: with both on the array has 9 entries, with Root
		// at 7 and Update at 8.
		int menu_size = 7;
		
		if (root_access) menu_size++;
		if (developer_mode) menu_size++;
		
        final String[] items = new String[menu_size];
		items[0] = MENU_DIGITAL_CLOCK;
		items[1] = MENU_NIGHT_CLOCK;
		items[2] = MENU_ALARM;
	    items[3] = MENU_BLUETOOTH;
	    items[4] = MENU_SYSTEM;
	    items[5] = MENU_APP_INFO;
	    items[6] = MENU_SETTINGS;
	    
	    int i = 7;
	    
	    if (root_access) items[i++] = MENU_ROOT;
	    if (developer_mode) items[i++] = MENU_UPDATE;
	    
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items)
        {
        	@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{	View view = super.getView(position, convertView, parent);

                TextView textView = (TextView)view;
            	textView.setTextSize(20);
				
				// Views are recycled, so both branches set a colour; otherwise a reused view could
				// keep the orange of the Update item.
				if (items[position].equals(MENU_UPDATE))
					textView.setTextColor(0xffff8800);
				else
					textView.setTextColor(0xffffffb0);
				
				return view;
            }
        };

        listView.setAdapter(adapter);
        
        int[] colors = {0xffb0b0b0, 0xff404040};
        listView.setDivider(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, colors));
        listView.setDividerHeight(2);

        listView.setOnItemClickListener(new OnItemClickListener()
        {	
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				if (items[position].equals(MENU_DIGITAL_CLOCK) || items[position].equals(MENU_NIGHT_CLOCK))
				{
					Intent intent = new Intent(activity, DigitalClockActivity.class);

					if (items[position].equals(MENU_DIGITAL_CLOCK))
						intent.putExtra("mode", "day");

					if (items[position].equals(MENU_NIGHT_CLOCK))
						intent.putExtra("mode", "night");

					// The widget is told to disconnect Bluetooth before the full-screen clock
					// starts, and this activity then finishes.
					broadcast("com.cyratia.clock_widget.BLUETOOTH_DISCONNECT");
					
					startActivity(intent);
					my_finish();
				}
				else if (items[position].equals(MENU_ALARM))
				{
					Intent intent;
					
					// ACTION_SHOW_ALARMS needs Android 7 or later; older versions open the
					// set-alarm screen instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
					else
						intent = new Intent(AlarmClock.ACTION_SET_ALARM);
					
					// NEW_TASK puts the clock app in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				else if (items[position].equals(MENU_BLUETOOTH))
				{
					bluetooth_dialog();
				}
				else if (items[position].equals(MENU_SYSTEM))
				{
					system_dialog();
				}
				else if (items[position].equals(MENU_APP_INFO))
				{
					Uri uri = Uri.parse("package:" + package_name);
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

					startActivity(intent);
				}
				else if (items[position].equals(MENU_PERMISSIONS))
				{
                    config_permissions_dialog();
				}
				else if (items[position].equals(MENU_SETTINGS))
				{
					config_settings_dialog();
				}
				else if (items[position].equals(MENU_DEVELOPER))
				{
					developer_dialog();
				}
				else if (items[position].equals(MENU_ROOT))
				{
					root_dialog();
				}
				else if (items[position].equals(MENU_UPDATE))
				{
					new MyThread()
					{	public void run()
						{	update.updateRemoteVersion();
							update.update_dialog(false, -1f);
						}
					}.start();
				}
			}
		});

        Button button = findViewById(R.id.button_start);
        
        // Without a widget id the start button is removed from its parent and has no effect.
        if (widget_id == AppWidgetManager.INVALID_APPWIDGET_ID)
        {	ViewGroup vg = (ViewGroup)button.getParent();
        	vg.removeView(button);
        	button.setVisibility(View.INVISIBLE);
        }
        else
        {	button.setOnClickListener(new View.OnClickListener()
        	{	@Override
	            public void onClick(View v)
	            {
					// Returning RESULT_OK with the widget id tells the widget host to keep the
					// newly placed widget.
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
					setResult(RESULT_OK, resultValue);
					my_finish();
	            }
	        });
        }
        
        // A 1,000,000,000 ms countdown with 1000 ms ticks works as a repeating one-second timer
        // for about 11.6 days.
        cdt = new CountDownTimer(1000000000, 1000)
        {
        	@Override
        	public void onTick(long millisUntilFinished)
        	{
        		int w = screen_width;
        		// Same size as the font spinner uses: full screen width, 60 dp high.
        		int h = DipToPixels(60);
        		ci.build(new Date(), w, h);
        		clockImageView.setImageBitmap(ci.getBitmap());
        	}
			
			@Override
			public void onFinish()
			{					
			}
		};
		
		cdt.start();
			
	    // When the release_notes flag is true it is cleared before the notes are shown, so they
	    // appear only once; otherwise the update check runs on a worker thread.
	    boolean show_release_notes = prefs.getBoolean("release_notes", false);
	    
		log("release_notes = " + show_release_notes);
		
		if (show_release_notes)
		{	// Release Notes
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("release_notes", false);
			editor.commit();
			
			show_text_file(relnotes_file, "Release Notes");
		}
		else
		{   // check update
			new MyThread()
			{	public void run()
				{	update.check();
				}
			}.start();
		}
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		log("Activity onActivityResult");
		
		// Cancelled or data-less results are ignored, except from the system screens for the
		// write-settings and overlay permissions, which report cancelled even after a grant; their
		// branches check the permission itself.
		boolean permission_screen = requestCode == WRITE_SETTINGS_REQUEST || requestCode == OVERLAY_PERMISSION_REQUEST;
		
		if (resultCode != RESULT_OK && ! permission_screen) return;
		
		if (data == null && ! permission_screen) return;
		
		// The picked file's path is only shown as a toast.
		if (requestCode == PICK_FILE_REQUEST)
		{	if (data.hasExtra("file_path"))
			{	String file_path = data.getStringExtra("file_path");
				File file = new File(file_path);
				
				show_toast(file.getPath());
			}
			
			return;
		}
		
		// The picker returns its colour as the extra "color1"; 0 is used when it is missing.
		if (requestCode == PICK_TEXT_COLOR_REQUEST)
		{	int color = data.getIntExtra("color1", 0);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("clock_color", color);
			editor.commit();
			
			update_clock();
			broadcast("com.cyratia.clock_widget.PREFERENCES_UPDATE");
			
			return;
		}
		
		if (requestCode == PICK_DISPLAY_COLOR_REQUEST)
		{	int color = data.getIntExtra("color1", 0);
			
			// Builds a bitmap at the stored screen size filled with the chosen colour and sets it
			// as wallpaper; an IOException is only logged, and the colour is saved regardless.
			Bitmap bitmap = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(color);
			
			log("Set Wallpaper");
			
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
			
			try
			{	wallpaperManager.setBitmap(bitmap);
			}
			catch (IOException ex)
			{	log("Exception: " + ex.toString());
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("display_color", color);
			editor.commit();

			// The activity closes after the wallpaper change.
			my_finish();
			
			return;
		}
		
		// Reached even when the system screen reports cancelled; the pending value is applied only
		// if the permission is now granted, and dropped otherwise.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{	show_toast("WRITE_SETTINGS_REQUEST: sys_bright = " + sys_brightness);
		
			if (! Settings.System.canWrite(this))
			{	show_toast("Write System Settings: Permission denied.");
				sys_brightness = -1;
			}
			else
			{	if (sys_brightness != -1)
				{	// apply the brightness requested before the permission was granted
					int x = sys_brightness;
					sys_brightness = -1;
					set_system_brightness(x);
				}
			}
			
			return;
		}
		
		// Reports the notification policy access state after its system screen returns.
		if (requestCode == NOTIFICATION_POLICY_ACCESS_REQUEST)
		{	NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (nm.isNotificationPolicyAccessGranted())
				show_toast("NOTIFICATION_POLICY_ACCESS granted." );
			else
				show_toast("NOTIFICATION_POLICY_ACCESS NOT granted.");
		}
			
		if (requestCode == OVERLAY_PERMISSION_REQUEST)
		{	if (Settings.canDrawOverlays(this))
				show_toast("OVERLAY_PERMISSION granted." );
			else
				show_toast("OVERLAY_PERMISSION NOT granted.");
		}
	}
	
	
	
	/**
	 * Closes the activity and restarts the widget timer on the way out.
	 */
	@Override
	protected void onDestroy()
	{
		log("Activity onDestroy");
		// The preview ticker stops with the activity; it is not set on the param1 starts.
		if (cdt != null) cdt.cancel();
		// Passes finish = true; during onDestroy the activity is already finishing, so my_finish
		// adds no second finish().
		restart_timer(true);			
		super.onDestroy();
	}

	
	
	@Override
	public void onBackPressed()
	{
		// Logs only, after the default back handling.
		super.onBackPressed();
		log("Activity onBackPressed");
	}

	
	
	@Override
	public void onStart()
	{
		super.onStart();
		log("Activity onStart");
	}
	
	
	
	/**
	 * Clears the static instance so update_bt_device stops reaching a paused activity, then asks
	 * the provider for a Bluetooth update.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		log("Activity onPause");
		
		cwc_instance = null;
		
		broadcast("com.cyratia.clock_widget.BLUETOOTH_UPDATE");
	}

	
	
	/**
	 * Registers this instance for update_bt_device and restarts the widget timer without
	 * finishing.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		log("Activity onResume");
		
		cwc_instance = this;
		
		restart_timer(false);
	}

	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		log("Activity onSaveInstanceState");
	}



	/**
	 * Logs each permission that was not granted, then lets PermissionHandler evaluate the results
	 * with its location message; a toast appears only when all were granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		log("onRequestPermissionsResult");
		log("requestCode = " + requestCode);
		
		for (int i = 0; i < permissions.length; i++)
		{	if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{	log(permissions[i]);
			}
		}
			
		if (permission_handler.handle_results("ben\u00f6tigt die Berechtigung zum Zugriff auf den Standort.", 
				                                                 permissions, grantResults))
		{	log("All permissions granted.");
			show_toast("All permissions granted.");
		}
		else
		{	log("Not all permissions granted.");
		}
	}
	
	
}
