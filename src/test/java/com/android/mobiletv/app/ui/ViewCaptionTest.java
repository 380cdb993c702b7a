/*
 * Checks captions with the tuner shadow. After launchAndScan the caption layout shows the
 * service's caption text over the picture, with the first caption language selected. Switching the
 * caption setting off hides the layout, and on the next channel no caption is started, so no text
 * view is ever created.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.Test;

public class ViewCaptionTest extends TvTestCase {

	@Test
	public void captionsOnShowTheServiceCaptionOverThePicture() {
		launchAndScan();

		View captions = activity.findViewById(R.id.caption_layout);
		assertTrue(captions.isShown());
		assertEquals("Good morning! Here is today's weather.", find(captions, TextView.class).getText().toString());
		assertEquals(Jelly.FIRST_CAPTION_LANGUAGE, ShadowJelly.getCaptionLanguage());
	}

	@Test
	public void captionsOffShowNothing() {
		launchAndScan();
		// The setting shortcut is clicked on both sides of the switch change, opening the settings
		// panel and then leaving it.
		activity.findViewById(R.id.shortcut_setting).performClick();
		((Switch) activity.findViewById(R.id.setting_caption)).setChecked(false);
		idle(1);
		activity.findViewById(R.id.shortcut_setting).performClick();
		View captions = activity.findViewById(R.id.caption_layout);
		assertFalse(captions.isShown());

		// the next channel's caption is not started
		activity.findViewById(R.id.shortcut_channel_up).performClick();
		// Idles long enough for the channel change to finish before the tuned service is read.
		idle(6);
		assertEquals(0xE508, ShadowJelly.getTunedServiceId());
		assertFalse(captions.isShown());
		// No TextView at all shows that no caption was ever laid out.
		assertNull(find(captions, TextView.class));
	}
}
