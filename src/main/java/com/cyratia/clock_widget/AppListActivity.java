package com.cyratia.clock_widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.share.system.MyThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListActivity extends Activity {

	private LinearLayout layout;
	private ListView list_view;
	
	private int screen_width, screen_height;
	
	private PackageManager pm;

	private WindowManager wm;
	
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog;

	/**
	 * Returns false when the package has no launch intent, or when starting it throws
	 * ActivityNotFoundException, which also shows a toast.
	 */
	boolean launchApp(String packageName) {
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		if ( intent == null )
			return false;
		try {
			startActivity(intent);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Application not found.", Toast.LENGTH_LONG ).show();
			return false;
		} 
		return true;
	}

	private void init_layout() {
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		list_view = new ListView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		layout.addView( list_view, params );		
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        init_layout();
        setContentView( layout );

        // show the dialog
        progressDialog = new ProgressDialog( this );
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  		progressDialog.setMessage( "Loading Apps ..." );
  		progressDialog.show();
  		
  		handler = new Handler();
  		context = this;
  		
  		pm = getPackageManager();
  		
    	wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
  		
    	Display disp = wm.getDefaultDisplay();
    	screen_width = disp.getWidth();
    	screen_height = disp.getHeight();
  		
  		// Loading labels, icons and file sizes for every package runs off the main thread;
  		// init_view reads handler, context and pm, so all three must be assigned before this
  		// start.
  		new MyThread() {
  			@Override
  			public void run() {
  				init_view();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
    	// The dialog goes with the activity; a list still loading then dismisses nothing.
    	progressDialog.dismiss();
    	super.onDestroy();
    }

	private void showInstalledAppDetails( String packageName ) {
	    Intent intent = new Intent();
	    intent.setAction( "android.intent.action.VIEW");    
	    intent.setClassName( "com.android.settings", "com.android.settings.InstalledAppDetails" );
	    intent.putExtra( "com.android.settings.ApplicationPkgName", packageName );
	    startActivity(intent);
	}
	
	/**
	 * Opens the system app-details screen for the package; any exception from the start is
	 * swallowed and reported as false.
	 */
	private boolean startInstalledAppDetailsActivity( String packageName ) {
		Intent i = new Intent();
		i.setAction( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.setData( Uri.parse( "package:" + packageName) );
		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		try {
			startActivity( i );
			return true;
		}	
		catch ( Exception e ) {
			return false;
		}
	}
	
	/**
	 * One list row; bytes is the length of the package's source file.
	 */
	private class MyAppInfo {
		String appName;
		String pkgName;
		long bytes;
		Drawable appIcon;
		
		public MyAppInfo( String appName, String pkgName, long bytes, Drawable appIcon ) {
			this.appName = appName;
			this.pkgName = pkgName;
			this.bytes = bytes;
			this.appIcon = appIcon;
		}
	}

	
	private class AppInfoAdapter extends BaseAdapter {

        private List appList;       
        private Context context;
        private PackageManager packageManager;

        public AppInfoAdapter( Context context, List appList, PackageManager packageManager ) {
                this.appList = appList;
                this.context = context;
                this.packageManager = packageManager;
        }

        @Override
        public int getCount() {
                return appList.size();
        }

        @Override
        public Object getItem(int position) {
                return appList.get(position);
        }

        @Override
        public long getItemId(int position) {     
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	MyAppInfo myAppInfo = (MyAppInfo) appList.get(position);
            
                View view = convertView;          
                if (null == convertView) {

                	// A row is inflated only when none is recycled; every field below is then
                	// overwritten so a reused row keeps nothing from its last item.
                	view = LayoutInflater.from(context).inflate(R.layout.app_info, null);
                } 
               
                ImageView imageview = view.findViewById(R.id.ivIcon);
                imageview.setImageDrawable(myAppInfo.appIcon);
               
                TextView textview = view.findViewById(R.id.tvName);
                textview.setText(myAppInfo.appName);

                textview = view.findViewById(R.id.tvPack);
                textview.setText(myAppInfo.pkgName);
                                            
                // Left empty when the size is 0 or less, and still set so a recycled row drops its
                // old size.
                String strMemory = "";
                if ( myAppInfo.bytes > 0 ) {
                	// Rounds to the nearest KB, e.g. 1536 bytes gives (1536+512)/1024 = 2 KB; from
                	// 1024 KB up it shows MB with two decimals, e.g. 1536 KB gives "1.50 MB".
                	long kbytes = (myAppInfo.bytes + 512)/1024;
                	if ( kbytes < 1024 )
                		strMemory = String.format( "%d KB", kbytes );
                	else
                		strMemory = String.format( "%.2f MB", kbytes / 1024f );
                }
                textview = view.findViewById(R.id.tvMem);
                textview.setText(strMemory);
               
                return view;
        }
}
	
	private void init_view() {
		
    	// Get the list of installed applications
    	List<ApplicationInfo> installed = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        ArrayList<MyAppInfo> appList = new ArrayList<MyAppInfo>();
        
        for (ApplicationInfo info : installed) {
                
                String pkg_name = info.packageName ;
                String name_str = info.loadLabel(pm).toString();
                
                // File.length() yields 0 when the file does not exist or cannot be read, so the
                // size then shows blank.
                File file = new File( info.sourceDir );
                long bytes = file.length();
                
                // Only packages with a launch intent are listed, so a tap on any row has something
                // to start.
                Intent pkgIntent = pm.getLaunchIntentForPackage( pkg_name );
                if ( pkgIntent == null )
                	continue;
                
    			Drawable appIcon = info.loadIcon( pm );

    			MyAppInfo appInfo = new MyAppInfo( name_str, pkg_name, bytes, appIcon );
    			appList.add( appInfo );
        	
        }
        
        // Query widget providers; the results are not added to the list
        
        Intent widgetIntent = new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
        
        List<ResolveInfo> widgetReceivers = pm.queryBroadcastReceivers( widgetIntent,  PackageManager.GET_META_DATA );
        
        for (ResolveInfo info : widgetReceivers) {
               
        	ActivityInfo actInfo = info.activityInfo;
        	
            String pkg_name = actInfo.packageName ;
            String name_str = actInfo.loadLabel( pm ).toString();
            
            long bytes = 0;
            
            // A failed lookup leaves bytes at 0.
            try {
				ApplicationInfo appInfo = pm.getApplicationInfo( pkg_name, 0 );
                File file = new File( appInfo.sourceDir );
                bytes = file.length();
			} 
            catch (Exception e) {
			}

			Drawable appIcon = actInfo.loadIcon( pm );
        }
        
        // Sorting by package name puts equal names next to each other; the duplicate pass below
        // compares each entry only with the one before it.
        Collections.sort( appList, new Comparator<MyAppInfo>() {
		    public int compare(MyAppInfo obj1, MyAppInfo obj2) {
		        return( obj1.pkgName.compareToIgnoreCase(obj2.pkgName) ); 
		    }
        });
        
        // Delete duplicate entries
        ArrayList<MyAppInfo> newList = new ArrayList<MyAppInfo>();
        
        MyAppInfo prevEntry = null;
        for( MyAppInfo entry : appList ) {
        	if ( prevEntry != null ) {
        		if ( entry.pkgName.equals( prevEntry.pkgName ))
        			continue;
        	}
        	prevEntry = entry;
        	newList.add( entry );
        }

        // The shown order is by label, ignoring case.
        Collections.sort( newList, new Comparator<MyAppInfo>() {
		    public int compare(MyAppInfo obj1, MyAppInfo obj2) {
		        return( obj1.appName.compareToIgnoreCase(obj2.appName) ); 
		    }
        });
      

        // The adapter and listeners must be set on the UI thread, so they are posted to the
        // handler made in onCreate.
        handler.post(new Runnable() {
            public void run() {

        		final AppInfoAdapter appsListAdapter = new AppInfoAdapter( context, newList, pm );
        		list_view.setAdapter(appsListAdapter);

        		list_view.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {                  
                    	MyAppInfo item = (MyAppInfo) parent.getAdapter().getItem( position );
                    	launchApp( item.pkgName );
                    }
                });

                list_view.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
        			@Override
        			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        				MyAppInfo item = (MyAppInfo) parent.getAdapter().getItem(position);
                    	startInstalledAppDetailsActivity( item.pkgName );
        				// Returning true consumes the long press, so no item click follows it.
        				return true;
        			}
                });
        		
            }
        });

        // The handler runs posts in order, so the dialog closes only after the adapter has been
        // set.
        handler.post(new Runnable() {
            public void run() {
            	progressDialog.dismiss();
            }
        });
	}

}
