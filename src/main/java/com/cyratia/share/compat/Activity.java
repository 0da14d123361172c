/*
 * Base activity adding compatibility helpers for receiver registration and system bar layout.
 * Before API 35, adjusting the layout only colours the status bar. From API 35 on, for apps
 * targeting that level, it pads a given view by the status and navigation bar heights and paints
 * its background, so the content clears the bars.
 */
package com.cyratia.share.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class Activity extends android.app.Activity {

   @Override
   public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
      return super.registerReceiver(receiver, filter);
   }

   public void adjustLayout(View layout, int bgcolor) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.setStatusBarColor(bgcolor);
      }
      else {
         // No view means nothing to pad.
         if(layout == null) return;
         PackageManager pm = getPackageManager();
         String packageName = getPackageName();
         try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            if(appInfo.targetSdkVersion < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
         } catch (Exception e) { }
         window.setNavigationBarContrastEnforced(false);
         Resources res = getResources();
         // Both heights are read by name from the platform's own dimension resources.
         int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
         int headerHeight = res.getDimensionPixelSize(resourceId);
         resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
         int footerHeight = res.getDimensionPixelSize(resourceId);
         layout.setPadding(0, headerHeight, 0, footerHeight);
         layout.setBackgroundColor(bgcolor);
      }
   }

   public void adjustLayout(int layoutId, int bgcolor) {
      View layout = findViewById(layoutId);
      adjustLayout(layout, bgcolor);
   }

   public void adjustContentView(int bgcolor) {
      ViewGroup contentView = findViewById(android.R.id.content);
      // Uses the first child of the content frame; with no child the layout is null, so only the
      // pre-API-35 status bar colour takes effect.
      View layout = contentView.getChildAt(0);
      adjustLayout(layout, bgcolor);
   }
}
