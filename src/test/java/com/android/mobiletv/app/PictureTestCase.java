/*
 * Adds a watch helper that launches, ticks "don't show again", waits thirty seconds for the scan
 * and notes where the last channel's thumbnail file lies. That file is deleted after each test.
 * Further helpers register free space for the memory card and the phone storage.
 */
package com.android.mobiletv.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.common.Config;
import com.android.mobiletv.app.preferences.MTVPreferences;

import org.junit.After;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Watches TV with the picture on: the window system creates the TV surface (Robolectric never
 * does by itself), then the first run scans and plays, so the camera preview runs.
 */
public abstract class PictureTestCase extends TvTestCase {
	private File mThumbnail;

	/** The picture of the watched channel, which playing and capturing store. */
	protected File thumbnail() {
		return mThumbnail;
	}

	@After
	public void removeThumbnail() {
		if (mThumbnail != null) {
			mThumbnail.delete();
		}
	}

	protected FullScreen watch() {
		launch();
		confirmAntenna(true);
		idle(30);
		// Built after the scan, because the scan sets the last channel; channel 27 gives 27.thm in
		// that folder.
		mThumbnail = new File("/storage/sdcard0/MobileTV/THUMBNAIL/" + MTVPreferences.getInstance().getLastChannel() + ".thm");
		return activity;
	}

	/** Mounts the phone storage and, as given, a memory card with this many free megabytes. */
	protected static void card(boolean mounted, int megabytes) {
		storage(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		// Robolectric's StatFs shadow uses 4096-byte blocks, so 256 blocks are one megabyte: 10
		// megabytes register 2560 free and available blocks out of 1<<20 in total.
		ShadowStatFs.registerStats(Config.EXTERNAL_SDCARD, 1 << 20, megabytes * 256, megabytes * 256);
	}

	/** Gives the phone storage this many free megabytes. */
	protected static void phoneFree(int megabytes) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20,
				megabytes * 256, megabytes * 256);
	}
}
