/*
 * Tunes a channel whose data carousel downloads into the DSMCC folder and follows the progress
 * view until the start button shows. The download must pass 50% on screen, and the files it writes
 * must be there with the expected text. The After method deletes those files so that later tests
 * start without them.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class ViewDsmccTest extends TvTestCase {
	private static final File DSMCC = new File("/storage/sdcard0/MobileTV/DSMCC");

	@After
	public void cleanUp() {
		new File(DSMCC, "main.ncl").delete();
		new File(DSMCC, "info.txt").delete();
	}

	@Test
	public void channelStartDownloadsTheCarouselShowingProgressThenOffersIt() throws Exception {
		launch();
		// Confirms the antenna prompt that launch leaves open, which starts the channel and its
		// carousel.
		confirmAntenna(true);
		boolean halfShown = false;
		// Up to 100 steps of 100 ms looper time, so at most 10 s. Progress is sampled each step
		// because the 50% state shows only in passing.
		for (int i = 0; i < 100 && !activity.findViewById(R.id.dsmcc_start).isShown(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			halfShown |= activity.findViewById(R.id.dsmcc_download).isShown()
					&& ((TextView) activity.findViewById(R.id.dsmcc_state)).getText().toString().equals("50%");
		}

		assertTrue(halfShown);
		assertTrue(activity.findViewById(R.id.dsmcc_start).isShown());
		assertTrue(new File(DSMCC, "main.ncl").isFile());
		// The file is read as UTF-8 bytes and compared whole.
		assertEquals("Tonight: vote for the best player of the match.",
				new String(Files.readAllBytes(new File(DSMCC, "info.txt").toPath()), StandardCharsets.UTF_8));
	}
}
