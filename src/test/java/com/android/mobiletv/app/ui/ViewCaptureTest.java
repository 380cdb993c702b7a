/*
 * Tests capturing the picture into the capture folder on storage. capture() watches TV, then
 * records the file names already present and clicks the capture button, so newCaptures returns
 * only the files this test made and the After method deletes only those. The three tests cover
 * saving the ticked images with OK, stopping early with BACK and cancelling, and leaving the app,
 * which saves all four images and shows the toast once the user is back. PictureTestCase supplies
 * watch, phoneFree, controller and idle.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.android.mobiletv.app.PictureTestCase;
import com.android.mobiletv.app.R;
import com.android.mobiletv.app.manager.ScreenManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewCaptureTest extends PictureTestCase {
	private static final File CAPTURES = new File("/storage/sdcard0/MobileTV/MediaFiles/Capture");
	/**
	 * Stays null when capture() never ran, and removeCaptures checks for that before deleting
	 * anything.
	 */
	private List<String> before;

	private List<File> newCaptures() {
		List<File> added = new ArrayList<File>();
		// The folder must exist, because listFiles returns null for a missing folder.
		for (File f : CAPTURES.listFiles()) {
			if (!before.contains(f.getName())) {
				added.add(f);
			}
		}
		return added;
	}

	@After
	public void removeCaptures() {
		if (before != null) {
			for (File f : newCaptures()) {
				f.delete();
			}
		}
	}

	private void capture() {
		watch();
		phoneFree(200);
		// The names are read just before the click, so every file after that comes from this
		// capture.
		before = Arrays.asList(CAPTURES.list());
		activity.findViewById(R.id.shortcut_capture).performClick();
	}

	@Test
	public void capturesFourAndSavesTheTicked() {
		capture();
		idle(1);
		// In these asserts, state 12 is the capture view. The fourth image slot is visible and
		// filled, so all four frames were taken.
		assertEquals(12, ScreenManager.getInstance().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_capture).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_image4_Layout).getVisibility());
		assertNotNull(activity.findViewById(R.id.capture_image4).getBackground());

		// Clicking an image ticks it, so two ticks give two saved files.
		activity.findViewById(R.id.capture_image1).performClick();
		activity.findViewById(R.id.capture_image3).performClick();
		activity.findViewById(R.id.capture_btn_ok).performClick();
		idle(1);
		List<File> saved = newCaptures();
		assertEquals(2, saved.size());
		for (File f : saved) {
			// Names follow Capture_, two groups of six digits, and a one-digit index, and each
			// file must be non-empty.
			assertTrue(f.getName(), f.getName().matches("Capture_\\d{6}_\\d{6}_\\d\\.jpg") && f.length() > 0);
		}
		assertEquals(activity.getString(R.string.images_saved, 2), ShadowToast.getTextOfLatestToast());
		// Back on state 1, the TV screen.
		assertEquals(1, ScreenManager.getInstance().getState());
	}

	@Test
	public void backStopsCapturingAndCancelSavesNothing() {
		capture();
		back();
		idle(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_capture).getVisibility());
		// BACK right after the click leaves only the first image, with slot 2 gone, but OK stays
		// enabled.
		assertEquals(View.GONE, activity.findViewById(R.id.capture_image2_Layout).getVisibility());
		assertTrue(activity.findViewById(R.id.capture_btn_ok).isEnabled());

		activity.findViewById(R.id.capture_btn_cancel).performClick();
		idle(1);
		assertEquals(0, newCaptures().size());
		assertEquals(1, ScreenManager.getInstance().getState());
	}

	@Test
	public void leavingTheAppSavesAll() {
		capture();
		idle(1);
		// Pausing the activity saves all four images at once.
		controller.pause();
		idle(1);
		assertEquals(4, newCaptures().size());
		// Earlier toasts are cleared, so the assert sees only the toast shown once the
		// user-present broadcast arrives.
		ShadowToast.reset();
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(1);
		assertEquals(activity.getString(R.string.images_saved, 4), ShadowToast.getTextOfLatestToast());
	}

	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
