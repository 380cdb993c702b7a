/*
 * Holds the single SurfaceView that TV video is drawn on, inflated from a view stub the first time
 * getInstance is called. setScreenSize positions the surface with AbsoluteLayout parameters, using
 * fixed rectangles for the full, 16:9, 4:3 and portrait modes or a rectangle given by the caller.
 * Touches on the stub go to a gesture detector whose single tap toggles the shortcut bar and the
 * system indicator on the TV screen, or shows the replay controls during replay. destroy() only
 * drops the static instance, so the next getInstance constructs a new one.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.manager.ScreenManager;

/**
 * @class ViewTVSurface
 * 
 * @brief Surface View for TV Viewing
 */
public class ViewTVSurface {

	/** singleton pattern - instance */
	private static ViewTVSurface sInstance = null;

	/** instance of current activity */
	private Activity mActivity = null;

	/** XML Layout Stub */
	private View mStub = null;

	/** Surface view */
	private SurfaceView mSurface = null;

	/** Gesture detector */
	private GestureDetector mGestureDetector = null;

	/** custom size */
	private int mX = 0;
	/**
	 * The custom rectangle, stored by the four-argument setScreenSize and used only by
	 * SIZE_CUSTOM.
	 */
	private int mY = 0;
	private int mWidth = 0;
	private int mHeight = 0;

	/** Singleton Pattern - constructor */
	private ViewTVSurface() {
		Trace.d("ViewTVSurface()");
		mActivity = ScreenManager.getInstance().getActivity();

		// Without a live activity nothing is inflated; mSurface stays null, and so does the value
		// getSurfaceView returns.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}

		mGestureDetector = new GestureDetector(mActivity,
				new SurfaceGestureHandler());

		mStub = ((ViewStub) mActivity.findViewById(R.id.tv_surfaceview_stub))
				.inflate();
		mSurface = (SurfaceView) mStub.findViewById(R.id.surfaceview);

		mStub.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Consuming every touch lets the detector see complete gestures, which it needs to
				// confirm single taps.
				return true;
			}
		});
	}

	/**
	 * Singleton pattern - getInstance()
	 */
	public static ViewTVSurface getInstance() {
		Trace.d("getInstance()");
		if (sInstance == null) {
			sInstance = new ViewTVSurface();
		}
		return sInstance;
	}

	/** destroy class */
	public void destroy() {
		Trace.d("destroy()");
		if (sInstance != null)
			sInstance = null;
	}

	public void setScreenSize(int left, int top, int width, int height) {
		mX = left;
		mY = top;
		mWidth = width;
		mHeight = height;
		// Any zero coordinate or size falls back to full screen, so a custom rectangle placed at
		// left 0 or top 0 is not applied; e.g. (0, 40, 320, 180) becomes 480x320 at the origin.
		if (mX == 0 || mY == 0 || mWidth == 0 || mHeight == 0) {
			setScreenSize(ScreenManager.SIZE_FULLSCREEN);
		} else {
			setScreenSize(ScreenManager.SIZE_CUSTOM);
		}
	}

	public void setScreenSize(byte mode) {
		int x = 0, y = 0, w = 0, h = 0;

		// A mode that matches no case leaves x, y, w and h at 0, which gives the surface zero
		// size.
		switch (mode) {
		case ScreenManager.SIZE_FULLSCREEN:
			Trace.d("setScreenSize() - FullScreen");
			x = 0;
			y = 0;
			w = 480;
			h = 320;
			break;
		case ScreenManager.SIZE_16X9:
			Trace.d("setScreenSize() - SIZE_16X9");
			x = 0;
			// This letterboxes a 480x270 band with (320 - 270) / 2 = 25 px above and below.
			y = (320 - 270) / 2;
			w = 480;
			h = 270;
			break;
		case ScreenManager.SIZE_4X3:
			Trace.d("setScreenSize() - SIZE_4X3");
			// This pillarboxes a 424x320 picture with (480 - 424) / 2 = 28 px on each side.
			x = (480 - 424) / 2;
			y = 0;
			w = 424;
			h = 320;
			break;
		case ScreenManager.SIZE_POTRAIT:
			Trace.d("setScreenSize() - Potrait");
			x = 0;
			y = 0;
			w = 320;
			h = 240;
			break;
		case ScreenManager.SIZE_CUSTOM:
			Trace.d("setScreenSize() - Custom");
			x = mX;
			y = mY;
			w = mWidth;
			h = mHeight;
			break;
		}

		/** resize surface according to current screen size */
		mSurface.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
	}

	public void setSurfaceHide() {

	}

	/** private class for Gesture touch event */
	class SurfaceGestureHandler extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A single tap is confirmed only after the double-tap timeout passes without a second tap,
		 * so this fires with a short delay.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Trace.d("SurfaceGestureHandler - onSingleTapUp()");

			ScreenManager screenMgr = ScreenManager.getInstance();

			switch (screenMgr.getState()) {
			case ScreenManager.VIEW_STATE_TV_SCREEN:
				// The shortcut bar's visibility drives the toggle, and the system indicator
				// follows it.
				if (!ViewShortcut.getInstance().isShow()) {
					ViewShortcut.getInstance().show();
					ViewSystemIndicator.getInstance().show();
				} else {
					ViewShortcut.getInstance().hide();
					ViewSystemIndicator.getInstance().hide();
				}
				break;

			case ScreenManager.VIEW_STATE_REPLAY:
				// During replay a tap only shows the controls; it never hides them.
				ViewReplay.getInstance().setControlVisibility(true);
				break;
			default:
				break;
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Trace.d("SurfaceGestureHandler - onFling()");
			int flingX = (int) e2.getX() - (int) e1.getX();
			int flingY = (int) e2.getY() - (int) e1.getY();
			int absFlingX = Math.abs(flingX);
			int absFlingY = Math.abs(flingY);
			int fStandard = 100;

			return true;
		}
	}

	/**
	 * Returns null when the constructor stopped early for lack of an activity.
	 */
	public SurfaceView getSurfaceView() {
		return mSurface;
	}
}
