/*
 * Checks that opening the channel list captures the playing channel's picture. The picture is
 * saved to the thumbnail file, shown as the list's preview, and later shown by the home-screen
 * widget. PictureTestCase supplies watch() to start playback and thumbnail() for the file. The
 * widget's views are read from the receiver instance Robolectric created.
 */
package com.android.mobiletv.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.android.mobiletv.app.PictureTestCase;
import com.android.mobiletv.app.R;
import com.android.mobiletv.app.widget.WidgetMobileTV;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ChannelThumbnailManagerTest extends PictureTestCase {

	@Test
	public void theChannelListStoresThePlayingPictureTheWidgetShows() {
		watch();
		// Deleting the file first proves that the length check below sees this capture.
		thumbnail().delete();
		// opening the channel list captures the playing channel's picture, shows it and stores it
		activity.findViewById(R.id.shortcut_channels).performClick();
		idle(1);
		assertTrue(thumbnail().length() > 0);
		assertTrue(((ImageView) activity.findViewById(R.id.channel_preview)).getDrawable() instanceof BitmapDrawable);

		// leaving the app updates the widget; Robolectric's AppWidgetManager doesn't take views
		// by provider name, so the views the widget built are read from it
		controller.pause();
		idle(1);
		Application app = RuntimeEnvironment.getApplication();
		// Takes the first receiver registered for widget updates on WidgetMobileTV, the instance
		// that built the views.
		Object widget = shadowOf(app).getReceiversForIntent(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetMobileTV.class)).get(0);
		RemoteViews views = ReflectionHelpers.getField(widget, "mCurrentView");
		// Inflating the remote views into a parent yields a real view tree whose preview can be
		// inspected.
		View preview = views.apply(app, new FrameLayout(app)).findViewById(R.id.widget_preview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// The widget shows the stored picture scaled to a 96 pixel width.
		assertEquals(96, ((BitmapDrawable) ((ImageView) preview).getDrawable()).getBitmap().getWidth());
	}
}
