/*
 * Stand-in for the home screen's widget host: Robolectric's ShadowAppWidgetManager has no
 * updateAppWidget(ComponentName, RemoteViews), which the provider calls; this forwards it to
 * every widget placed for that provider, as the system's widget service does.
 */
package com.cyratia.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
