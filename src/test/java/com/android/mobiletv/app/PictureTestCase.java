package com.android.mobiletv.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.SurfaceHolder;

import java.io.File;

import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.ui.ViewTVSurface;

import org.junit.After;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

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
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf(ViewTVSurface.getInstance().getSurfaceView()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		confirmAntenna(true);
		idle(30);
		mThumbnail = new File("/storage/sdcard0/MobileTV/THUMBNAIL/" + MTVPreferences.getInstance().getLastChannel() + ".thm");
		return activity;
	}

	/** Gives the phone storage this many free megabytes. */
	protected static void phoneFree(int megabytes) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20,
				megabytes * 256, megabytes * 256);
	}
}
