package com.cyratia.clock_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.cyratia.share.activity.FileViewerActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RootMenuTest
{
	@Test
	public void psShowsProcessList() throws Exception
	{	PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
			.edit().putBoolean("root_access", true).commit();
		ClockWidgetControl activity = Robolectric.buildActivity(ClockWidgetControl.class).setup().get();
		// The loop below drains activities started during setup, so the next one read after the
		// tap comes from PS.
		ShadowActivity shadow = shadowOf(activity);
		while (shadow.getNextStartedActivity() != null);

		AppHost.tap(activity, "Root");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only PS is clicked: the other items run root commands.
		assertEquals("PS", shadowOf(dialog).getItems()[3]);
		shadowOf(dialog).clickOnItem(3);

		Intent intent = shadow.getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), intent.getComponent().getClassName());
		String ps = new String(Files.readAllBytes(Paths.get(intent.getStringExtra("file_name"))));
		// The ps output must hold a line that starts with this JVM's pid followed by whitespace.
		// That shows the list came from this host.
		assertTrue(ps, ps.matches("(?s).*\\n\\s*" + ProcessHandle.current().pid() + "\\s.*"));
	}
}
