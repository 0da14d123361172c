/*
 * Runs a full-screen bedside clock that redraws once per second. A CountDownTimer ticking every
 * 1000 ms calls update_clock, which renders the time through ClockImage and sets clock colour and
 * window brightness from the latest light-sensor lux. It also refreshes the battery/date header
 * and the silent-mode icon. A Bluetooth helper feeds temperature readings and connection states
 * into the footer, always through the main-thread handler. Night mode switches the ringer to
 * silent in onCreate/onResume, and onPause restores it to normal. Taps on the left or right edge
 * of the clock tune the base saturation, and a centre tap shows the system bars for a few ticks.
 */
package com.cyratia.clock_widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.share.system.MyThread;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DigitalClockActivity extends Activity {

	Activity activity = this;

    ImageView alarmImage;
    ImageView silentImage;
	ImageView clockImageView;
	
	TextView headerLeft, headerRight;
	View headerSeparator;
	TextView footer;
	Bluetooth bt_tmp = null;
	   
	String bt_connect_name = "";
	String bt_connect_address = "";	
	int bt_connect_state = 0;
	String footer_txt = "xxxx";
	
	ClockImage ci;
	
	String mode = "day";
	boolean silent_mode = false;
	PowerManager power_manager;
    AudioManager audio_manager;
    PowerManager.WakeLock wake_lock;
	SharedPreferences prefs;
	long counter = 0;
	
	int screen_width = 0;
	int screen_height = 0;
	
	float touch_x = 0;
	float touch_y = 0;
	
	float lux = 0;
	
	/**
	 * Night and day pairs of colour value floor and brightness floor; onCreate copies one pair
	 * into saturation_min/brightness_min according to the mode extra.
	 */
	float saturation_night = 0.35f;
	float saturation_day = 0.6f;
	float brightness_night = 0.0f;
	float brightness_day = 0.01f;
	float saturation_min = saturation_night;
	float brightness_min = brightness_night;
	
	/**
	 * Hue and saturation come from the saved clock colour; update_clock only rewrites hsv[2] (the
	 * value) on each tick.
	 */
	float hsv [] = new float[3];
	
	CountDownTimer cdt;
	Handler handler;
	SensorEventListener listener;

	int battery_status = -1;
	int battery_plugged;
    int battery_level;

	/**
	 * Immersive flag set; update_clock compares the view's current flags against it to tell
	 * whether the bars are hidden.
	 */
	int full_vis = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ;
	
	
	Window window;
	
    /**
     * Converts density-independent pixels to pixels with +0.5 rounding, e.g. 10 dip at 480 dpi
     * gives 10 * 3 + 0.5 = 30.5, truncated to 30.
     */
    private int DipToPixels(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dipValue * (metrics.densityDpi/160f) + 0.5);
    }
    
    private float PixelsToDip(float px) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
    	return px / (metrics.densityDpi / 160f);
    }
    
	/**
	 * Called on every timer tick, on system UI visibility changes and from the click handlers, so
	 * it must stay cheap and run on the main thread.
	 */
	@SuppressLint("DefaultLocale")
	private void update_clock() {
		
		// With seconds shown the bitmap gets a smaller share of the screen, e.g. 1080 px high
		// gives 400 px, versus 540 px without seconds.
		int height = (int) (screen_height / 2.7);
		
		if (!ci.getShowSeconds()) {
			height = screen_height / 2;
		}
			
	    ci.build(new Date(), screen_width, height);
	    
	    // Bluetooth read
	    long time_seconds = System.currentTimeMillis() / 1000;
	    // Polls the temperature only on ticks that land in the first second of a minute.
	    if (time_seconds % 60 == 0) {
	    	bt_tmp.read();
	    }

	    float max_saturation = 0.85f;
	    
	    float value_min = 0.0f;
	    float value_max = 0.5f;
		// The brightness floor grows with the square root of lux, e.g. day floor 0.01 and 100 lux
		// give 0.01 + 10/250 = 0.05, clamped to 0..0.5.
		float brightness = brightness_min + (float) (Math.sqrt(lux) / 250);
				
		if (brightness > value_max) brightness = value_max;
		if (brightness < value_min) brightness = value_min;
		
		// Colour value is the saturation floor plus twice the brightness, e.g. 0.6 + 2 * 0.05 =
		// 0.7, capped at 0.85.
		float value = saturation_min + 2.0f * brightness;
		
		if (value > max_saturation) value = max_saturation;
		
		// dimmed color only while the system bars are hidden
		if (clockImageView.getSystemUiVisibility() != full_vis) {
			value = max_saturation;
		}
		
	    setDisplayBrightness(brightness);

	    // Clock Color/Saturation based on lux
		hsv[2] = value; 
		int color = Color.HSVToColor(hsv);
		ci.setColor(color);
		
		// Separator Color/Saturation
		headerSeparator.setBackgroundColor(color);

		// Alarm Image Color Saturation
		value *= 1.4f;
		// Header, footer and icons get a 1.4 times brighter value than the clock, e.g. 0.7 becomes
		// 0.98, clamped to 1.
		if (value> 1) value = 1;
		
		alarmImage.setAlpha(value);
		silentImage.setAlpha(value);
		hsv[2] = value; 
		int text_color = Color.HSVToColor(hsv);

		// Header Color/Saturation
		headerLeft.setTextColor(text_color);
		headerRight.setTextColor(text_color);
		
		// Footer Color/Saturation
		footer.setTextColor(text_color);
		
		clockImageView.setImageBitmap(ci.getBitmap());
		
	    String label = "";
		// Refreshes the battery fields before they are read below, so the label shows e.g. "+ 87
		// %" while charging.
		update_battery();
		
	    if (battery_status == BatteryManager.BATTERY_STATUS_CHARGING) {
			label = "+ ";
	    }
		label += battery_level+ " %";

	    label += "    ";
		
	    Date date = new GregorianCalendar().getTime();
		SimpleDateFormat format = new SimpleDateFormat("EEEE  dd.MM.yy");

		label += format.format(date);
		
		headerRight.setText(label);
		
	    if (audio_manager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
	    	silentImage.setVisibility(View.VISIBLE);
	    }
	    else {
	    	silentImage.setVisibility(View.INVISIBLE);
	    }
	}

	private void show_toast(String mess) {
		Toast toast = Toast.makeText(activity, mess, Toast.LENGTH_SHORT);
		toast.show();		
	}
	
	/**
	 * Posts to the main looper so Bluetooth callbacks and the background connect thread can update
	 * the TextView.
	 */
	private void set_footer(final String txt) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				footer.setText(txt);
			}
		});
	}

    /**
     * Below Android R the value is scaled by ten after the clamp, so the 0..0.5 range from
     * update_clock becomes 0..5 there.
     */
    private void setDisplayBrightness(float brightness) {

        if (brightness > 1) brightness = 1;        
    	
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
	        brightness *= 10.0f;
    	}

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);
    }
 	    
    /**
     * Registering a null receiver for the sticky battery broadcast just returns the last battery
     * Intent without subscribing.
     */
    void update_battery() {

    	IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = registerReceiver(null, filter);
		
        battery_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        battery_plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Percent is level * 100 / scale, e.g. level 45 with scale 50 gives 90.
        battery_level = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
	}
	
    /**
     * Sends an explicit broadcast to the ClockWidgetProvider component in this same package.
     */
    void broadcast(String action) {
    	
    	String packageName = getPackageName();

		ComponentName cn = new ComponentName(packageName, packageName+".ClockWidgetProvider");
        Intent intent = new Intent(action);
		intent.setComponent(cn);
        sendBroadcast(intent);	        
    }
  
    /**
     * Reconnects to the device saved in preferences: disconnects first, then after one second on a
     * separate thread either scans for up to 12 s (scan true) or connects directly.
     */
    void bt_connect(boolean scan) {
   		final String name = prefs.getString("bt_connect_name", "");
        final String address = prefs.getString("bt_connect_address", "");

        // With no saved address the footer is cleared and nothing is attempted.
        if (address.equals("")) {
        	set_footer("");
        	return;
        }
        
        set_footer("disconnect");
		bt_tmp.disconnect();
		
        new MyThread() {
			public void run() {
				sleep(1000);
                if (scan) {
        			set_footer("scanning");
                	bt_tmp.scan_and_connect(name, address, 12 * 1000);
                }
                else {
        			set_footer("connecting");
                	bt_tmp.connect(address);
                }
			}
        }.start();
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState){ 
        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    	window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_clock);
        
        handler = new Handler(Looper.getMainLooper());

        power_manager = (PowerManager) getSystemService(POWER_SERVICE);
        audio_manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Keeps the screen on and bright while held; onResume acquires it and onPause releases it.
        wake_lock = power_manager.newWakeLock(
        	PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
        	PowerManager.ACQUIRE_CAUSES_WAKEUP|
        	PowerManager.ON_AFTER_RELEASE
        	,"DCScreenOn");       
               
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
               
        screen_width = display.getWidth();
        screen_height = display.getHeight();
                
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
              
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        listener = new SensorEventListener() {
	    
		    public void onSensorChanged(SensorEvent event) {
		    	if(event.sensor.getType()==Sensor.TYPE_LIGHT){
		    		lux = event.values[0];
		    	}
		    }

		    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		};
       
        // Devices without a light sensor never update lux, so brightness stays at the mode's
        // floor.
        if (sensor != null) {
        	sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        
        headerLeft = findViewById(R.id.header_left);
        headerRight = findViewById(R.id.header_right);
        headerSeparator = findViewById(R.id.header_separator);
        footer = findViewById(R.id.footer);
        
        alarmImage = findViewById(R.id.header_image_left);
        silentImage = findViewById(R.id.header_image_right);
        clockImageView = findViewById(R.id.clock_image);
        
		headerRight.setClickable(true);
		       
        silentImage.setVisibility(View.INVISIBLE);       
                
        // Maps Bluetooth callbacks onto the footer: connected sets state 1, available sets 2 and
        // shows the address, disconnected resets to 0.
        bt_tmp = new Bluetooth(this, "tmp"){

			@Override
			public void writeLog(String s) {
			}

	        @Override
	        public void update_device(String name, String address, String status, String info) {
	            writeLog("bt_tmp: update_device name = " + name);
	            
	            if (status.equals("connected")) {
	               	bt_connect_name = name;
	               	bt_connect_address = address;
	               	bt_connect_state = 1;
	            	set_footer("connected");
	            }
	            if (status.equals("available")) {
	               	bt_connect_name = name;
	               	bt_connect_address = address;
	               	bt_connect_state = 2;
	            	set_footer(address);
	            }
	            if (status.equals("disconnected")) {
	               	bt_connect_name = "";
	               	bt_connect_address = "";
	               	bt_connect_state = 0;
                	
	            	set_footer("disconnected");
	            }
	        }
			
			@Override
	        public void update_data(String [] data_arg) {
	        	writeLog("bt_tmp: update_data");
	        	
	            if (data_arg == null) 
	            	return;

	            // Temperature arrives in hundredths of a degree, e.g. "2150" is shown as "21.5 ℃";
	            // Locale.US keeps the decimal point.
	            if (data_arg[0].equals("tmp")) {
	            	int tmp = Integer.parseInt(data_arg[1]);
		        	writeLog("bt_tmp: "+tmp);
		        	
		        	String footer_txt = String.format(Locale.US, "%4.1f \u2103", 0.01 * tmp);
		        	
	            	set_footer(footer_txt);
	            }
	        }     
			
			@Override
			public void handle_message(String message) {
				writeLog("handle_message: " + message);
            	set_footer(message);
  	   		
				// Any message from the helper marks the link as not connected.
				bt_connect_state = 0;
			}
        };

        bt_tmp.setAutoConnect(false);
        bt_tmp.registerReceiver();
        
        // The "mode" extra picks night or day settings; a missing extra means day and "stop"
        // finishes the activity.
        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        
        if (mode == null) {
        	mode = "day";
        }
        
        if (mode.equals("stop")) {
        	finish();
        }
        
        if (mode.equals("night")) {
        	saturation_min = saturation_night; 
        	brightness_min = brightness_night;
        	
        } else {
        	saturation_min = saturation_day;
        	brightness_min = brightness_day;
        }
                        	
    	// Only a ringer that is not already silent is changed, and silent_mode records that
    	// onPause must restore it.
    	if (mode.equals("night") && audio_manager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
    		silent_mode = true;
    		silentImage.setVisibility(View.VISIBLE);
    		
    		NotificationManager notifManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    		// Changing the ringer to silent needs Do Not Disturb access; without it only a toast
    		// is shown.
    		if (notifManager.isNotificationPolicyAccessGranted()) {
            	audio_manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    		} else {
                show_toast("Bitte nicht stören: Keine Berechtigung.");
    		}
    	}
        
    	// The next alarm text from system settings is shown with its commas removed, or empty if
    	// none is set.
    	String next_alarm = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
    	
    	if (next_alarm == null) { 
    		next_alarm = "";
    	}
    	    	    	
    	next_alarm = next_alarm.replace(",", "");    	
    	headerLeft.setText(next_alarm);
    	
       	// When the bars appear or hide, the clock is redrawn at once so the colour rule in
       	// update_clock follows without waiting for the next tick.
       	clockImageView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		    @Override
		    public void onSystemUiVisibilityChange(int visibility) {
				update_clock();
		    }
		});
    		
        // Init ClockImage
        
        int clock_color = prefs.getInt("clock_color", Color.WHITE);
        // Splits the saved clock colour into hsv so its hue and saturation survive the per-tick
        // value changes.
        Color.colorToHSV(clock_color, hsv);
               
        ci = new ClockImage(this);
        ci.setShowSeconds(prefs.getBoolean("show_seconds", false));
        ci.setShowLeadingZero(prefs.getBoolean("show_leading_zero", false));
        ci.setFont(prefs.getString("clock_font", "Roboto-Light"));
        
        update_clock();
                
        alarmImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent;
				
	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
	    			intent = new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS); 
	            } else {
	            	intent = new Intent(android.provider.AlarmClock.ACTION_SET_ALARM); 
	            }
	             
	            startActivity(intent);
	            
			}
		});
       
        footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bt_connect(false);
				
			}
		});

        footer.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				bt_connect(true);
				return true;
			}
		});


        // Stores where the finger went down so the click handler can tell left, right or centre;
        // returning false lets the click still fire.
        clockImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_x = event.getX();
					touch_y = event.getY();
				}
				
				return false;
			}		
        });
        
        clockImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				touch_y = 0;
				
				// Left 30 % of the width dims the clock colour in 0.025 steps down to about 0.1,
				// right 30 % raises it up to about 0.7; e.g. width 1000 means x below 300 or above
				// 700.
				if (touch_x < screen_width * 0.3) {
					if (saturation_min > 0.1) {
						saturation_min -= 0.025f;
					}
					update_clock();
					return;
				}

				if (touch_x > screen_width * 0.7) {
					if (saturation_min < 0.7) {
						saturation_min += 0.025f;
					}
					update_clock();
					return;
				}				
				
				// A centre tap shows the system bars and resets counter, so the timer hides them
				// again four ticks later.
				if (clockImageView.getSystemUiVisibility() == full_vis) {
		    		clockImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		 			counter = 0;
					update_clock();
				}
			}
		});

        clockImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				update_clock();
				return true;
			}
		});

       	
       	clockImageView.setSystemUiVisibility(full_vis);

       	// Ticks every second for 1,000,000,000 ms (about 11.6 days); onFinish does nothing, so
       	// ticks stop after that span.
       	cdt = new CountDownTimer(1000000000, 1000) {

			@Override
			public void onFinish() {
			}

			@Override
			public void onTick(long millisUntilFinished) {
				
				counter++;

				// Counter reaches 4 only once after each reset, re-hiding the bars about four
				// seconds after start or after a centre tap.
				if (counter == 4) {
		    		clockImageView.setSystemUiVisibility(full_vis);
				}
				
				update_clock();
		
			}
		};
		  
		cdt.start();

		bt_connect(false);

    }
    
    @Override
    protected void onResume() {
        super.onResume();
       		
       	clockImageView.setSystemUiVisibility(full_vis);
        
        // Acquires only if not held, so repeated resumes do not stack the lock.
        if (!wake_lock.isHeld()) wake_lock.acquire();
        
       	String next_alarm = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
    	
    	if (next_alarm == null) { 
    		next_alarm = "";
    	}
    	    	    	
    	next_alarm = next_alarm.replace(",", "");    	
    	headerLeft.setText(next_alarm);

    	// commit writes synchronously, so the flag is stored before the method returns.
    	SharedPreferences.Editor prefs_editor = prefs.edit();
        prefs_editor.putBoolean("digital_clock_active", true);
        prefs_editor.commit();
        
    	if (mode.equals("night") && audio_manager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
    		silent_mode = true;
    		silentImage.setVisibility(View.VISIBLE);

    		NotificationManager notifManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		if (notifManager.isNotificationPolicyAccessGranted()) {
            	audio_manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    		} else {
                show_toast("Bitte nicht stören: Keine Berechtigung.");
    		}
    	}
    }

    @Override
    protected void onPause() {	

        if (wake_lock.isHeld()) wake_lock.release();
    
        // Resets the ringer to normal only when this activity turned it silent.
        if (silent_mode) {
            audio_manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);        	
        }

        SharedPreferences.Editor prefs_editor = prefs.edit();
        prefs_editor.putBoolean("digital_clock_active", false);
        prefs_editor.commit();
        
        super.onPause();
    }
        
    @Override
    protected void onDestroy() {
    	
    	// Stops the tick loop and sensor updates before the Bluetooth link is dropped and its
    	// receiver removed.
    	cdt.cancel();
    	((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(listener);
    	bt_tmp.disconnect();
    	bt_tmp.unregisterReceiver();
        SharedPreferences.Editor prefs_editor = prefs.edit();
        prefs_editor.remove("bt_connect_state");
        prefs_editor.commit();

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
    	show_toast("onNewInent");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	show_toast("onConfigurationChanged");
    	super.onConfigurationChanged(newConfig);
    }

}
