/*
 * Tests the home-screen widget on the simulated tuner. place binds widget id 1 and delivers
 * APPWIDGET_UPDATE. A dynamic proxy in AppWidgetManager's mService field turns the widget's
 * by-provider update into an update of each bound id, so the shadow can render the view. After
 * every click the view is fetched from the shadow again, because each update renders a new one.
 * The @After method deletes the thumbnail file that the first test writes, so no test sees another
 * test's thumbnail.
 */
package com.android.mobiletv.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.manager.ChannelThumbnailManager;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

public class WidgetMobileTVTest extends TvTestCase {
	/**
	 * This manager is the one whose service field place replaces and the one the shadow renders
	 * widget views for.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	/**
	 * This is the last rendered view of widget id 1, set by place and refreshed by click.
	 */
	private View widget;

	@After
	public void removeThumbnail() {
		// The fixed path is where setThumbnail stored channel 27's thumbnail in the first test;
		// delete just returns false when the file is absent.
		new File("/storage/sdcard0/MobileTV/THUMBNAIL/27.thm").delete();
	}

	/**
	 * Places the widget on the home screen and sends it APPWIDGET_UPDATE as the system does. The
	 * widget updates all its instances by ComponentName, which Robolectric's AppWidgetManager
	 * drops (it has no service): here the system's part, applying them to each bound id, is done.
	 */
	private void place() {
		ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
				new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> {
					// Only the provider-wide update is handled. The ids bound to that
					// ComponentName get the RemoteViews, and every other call of the service is
					// answered with null.
					if (method.getName().equals("updateAppWidgetProvider")) {
						manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
					}
					return null;
				}));
		ComponentName provider = new ComponentName(app, WidgetMobileTV.class);
		// The id must be bound before the broadcast, or getAppWidgetIds finds no id to apply the
		// update to.
		shadowOf(manager).bindAppWidgetId(1, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		idle(1);
		widget = shadowOf(manager).getViewFor(1);
	}

	private void click(int id) {
		// The click goes to a freshly fetched view, not to the widget field; after idle the field
		// is refreshed, since the click leads to a new update.
		shadowOf(manager).getViewFor(1).findViewById(id).performClick();
		idle(1);
		widget = shadowOf(manager).getViewFor(1);
	}

	private String widgetText(int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void showsLastChannelStepsAndOpensTv() {
		launchAndScan();
		controller.pause().stop();
		// Channel 27 is the one the widget shows first, so this 320x240 thumbnail feeds the
		// preview, which the widget scales to 96 pixels wide.
		ChannelThumbnailManager.setThumbnail(27, Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565));

		place();
		assertEquals("TV Aurora", widgetText(R.id.widget_program));
		assertEquals("Cartoon Hour", widgetText(R.id.widget_program_detail));
		ImageView preview = widget.findViewById(R.id.widget_preview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals(96, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		// The step up goes to channel 44, which has no program, so the detail line shows
		// "MobileTV", and it has no thumbnail, so the "not available" preview shows. The new
		// channel is saved as last_channel.
		click(R.id.widget_ch_up);
		assertEquals("Canal Sete", widgetText(R.id.widget_program));
		assertEquals("MobileTV", widgetText(R.id.widget_program_detail));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_preview_na).getVisibility());
		assertEquals(44, app.getSharedPreferences("MTVPreferences", Context.MODE_PRIVATE).getInt("last_channel", -1));
		click(R.id.widget_ch_down);
		assertEquals("TV Aurora", widgetText(R.id.widget_program));
		click(R.id.widget_ch_up);

		// the home screen is the running task
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(new ActivityManager.RunningTaskInfo()));
		// With a running task present, tapping the preview starts FullScreen with the channel in
		// its "pCh" extra.
		click(R.id.widget_preview_na);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreen.class.getName(), open.getComponent().getClassName());
		assertEquals(44, open.getIntExtra("pCh", -1));
		// Handing the started intent to the existing activity and resuming it makes the tuner play
		// 44, as ShadowJelly reports.
		controller.newIntent(open).restart().resume();
		idle(1);
		assertEquals(44, ShadowJelly.getTunedChannel());
	}

	@Test
	public void withoutChannelsShowsIconAndIgnoresSteps() {
		// No launchAndScan here, so the tuner has found no channels: the no-program layer and the
		// "not available" preview show.
		place();
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_no_program_layer).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_preview_na).getVisibility());
		click(R.id.widget_ch_up);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_no_program_layer).getVisibility());
		// The step is ignored, and last_channel is never written, so the default -1 is read back.
		assertEquals(-1, app.getSharedPreferences("MTVPreferences", Context.MODE_PRIVATE).getInt("last_channel", -1));
	}
}
