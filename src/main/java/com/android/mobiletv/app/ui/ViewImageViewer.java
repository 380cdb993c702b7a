/*
 * Shows image files from a list one at a time, full screen, inside an inflated view stub, with
 * dragging to pan or slide between neighbours, pinch and button zoom, and deletion of the current
 * file. setCurrentFile picks the list and index and calls loadBitmap, which decodes the current
 * image and its two neighbours into a three-slot array. viewBitmap then builds the visible frame
 * from those slots and the shared mPosX, mPosY and mScale fields. Touch events go through
 * CIViewGestrue, which updates those fields and redraws, and the slide and zoom animations are
 * Runnables that repost themselves on the main-thread Handler. A file list must be set before show
 * or touch handling, since both read it.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.ScreenManager;

import java.io.File;
import java.util.HashMap;

public class ViewImageViewer implements IUIViewStub {
	/**
	 * One viewer per Activity; the constructor publishes itself through sInstance so getInstance
	 * can store it in this map after calling new.
	 */
	private static HashMap<Activity, IUIViewStub> sInstanceMap = new HashMap<Activity, IUIViewStub>();
	private static ViewImageViewer sInstance = null;
	/**
	 * Slot indices into mBitmap for the previous, current and next file of mFileLIst.
	 */
	private static final int BITMAP_PREV = 0;
	private static final int BITMAP_CURRENT = 1;
	private static final int BITMAP_NEXT = 2;
	/**
	 * A horizontal drag longer than 100 screen pixels at fit scale changes the image; the slide
	 * animation moves 80 pixels every 10 ms.
	 */
	private static final int SLIDE_LIMIT = 100;
	private static final int SLIDE_REFRESH_OFFSET = 80;
	/**
	 * Gap, in bitmap pixels, drawn between the current image and a neighbour while sliding.
	 */
	private static final int SLIDE_BLANK = 30;
	private static final int SLIDE_REFRESH_TIME_OFFSET = 10;
	/**
	 * Smallest allowed mScale; since the image is drawn at resizeRatio / mScale, 0.125 is eight
	 * times the fit size. Each zoom animation step multiplies or divides by 1.1.
	 */
	private static final float ZOOM_LIMIT = 0.125f;
	private static final float ZOOM_REFRESH_OFFSET = 1.1f;
	private static final int ZOOM_REFRESH_TIME_OFFSET = 10;

	private Activity mActivity = null;
	private View mStub = null;
	private File mFileLIst[] = null;
	private int mIndex = 0;
	private ImageView mImageView = null;
	private Handler mHandler = new Handler();

	/**
	 * At fit scale these hold the slide offset in screen pixels; when zoomed they hold the pan
	 * offset.
	 */
	private int mPosX = 0;
	private int mPosY = 0;
	/**
	 * 1.0 fits the whole image to the screen; values below 1 magnify it.
	 */
	private float mScale = 1.0f;
	private CIViewGestrue mGesture = null;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	/**
	 * Targets that the zoom and slide animations step toward.
	 */
	private float mExpectedZoom = 1.0f;
	private int mExpectedSlide = 0;

	private ImageButton mBtnZoomIn = null;
	private ImageButton mBtnZoomOut = null;
	private ImageButton mBtnDelete = null;

	/**
	 * Decoded bitmaps for the previous, current and next files; a slot is null when that file
	 * doesn't exist or can't be decoded.
	 */
	private Bitmap mBitmap[] = new Bitmap[3];

	private Rect mDeletedBtnRect = new Rect();

	class CIViewGestrue implements GestureDetector.OnGestureListener,
			ScaleGestureDetector.OnScaleGestureListener {
		private GestureDetector mGestureDetector = null;
		private ScaleGestureDetector mScaleGestureDetector = null;
		private boolean mSingleGesture = false;
		private float mPintchStartSpan = 0;
		private float mActionDownPosX = 0;
		private float mActionDownPosY = 0;

		CIViewGestrue(Context con) {
			mGestureDetector = new GestureDetector(con, this);
			mScaleGestureDetector = new ScaleGestureDetector(con, this);
		}

		/**
		 * Single-finger touches drag and slide between images; multi-finger
		 * touches are passed to the pinch zoom detector.
		 */
		public boolean onTouchEvent(MotionEvent ev) {
			int evtType = ev.getAction();
			int touchCount = ev.getPointerCount();

			// A touch that passes this rectangle test is handled as a delete-button click and not
			// passed to the detectors.
			if (ev.getX() >= mDeletedBtnRect.left && ev.getX() <= mDeletedBtnRect.right
					&& ev.getY() >= mDeletedBtnRect.top && ev.getY() >= mDeletedBtnRect.bottom) {
				onClickListener.onClick(mBtnDelete);
				return false;
			}

			// With an empty list there is nothing to drag or zoom, so the event is just consumed.
			if (mFileLIst.length <= 0) {
				return true;
			}

			switch (evtType) {
			case MotionEvent.ACTION_DOWN:
				if (touchCount < 2) {
					mSingleGesture = true;
					// When zoomed, the current pan is added to the down point so the move step
					// continues from the existing pan. For example, pan 40 and down at 100, then a
					// move to 70 gives 100 + 40 - 70 = 70.
					if (mScale == 1.0f) {
						mActionDownPosX = ev.getX();
						mActionDownPosY = ev.getY();
					} else {
						mActionDownPosX = ev.getX() + mPosX;
						mActionDownPosY = ev.getY() + mPosY;
					}
				} else {
					mSingleGesture = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mSingleGesture && touchCount < 2) {
					mSingleGesture = true;
					if (mScale == 1.0f) {
						mPosX = (int) (ev.getX() - mActionDownPosX);
						mPosY = (int) (ev.getY() - mActionDownPosY);
					} else {
						// When zoomed the sign is reversed, because viewBitmap draws the image at
						// minus the pan; a finger moving left raises mPosX and shifts the image
						// left.
						mPosX = (int) (mActionDownPosX - ev.getX());
						mPosY = (int) (mActionDownPosY - ev.getY());
					}
					viewBitmap();
				} else {
					mSingleGesture = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mSingleGesture && touchCount < 2) {
					int xDiff = (int) (ev.getX() - mActionDownPosX);
					// Same fit ratio as viewBitmap, used to turn a bitmap width into a screen
					// slide distance. For a 800x480 screen and a 1600x1200 image, 0.5 and 0.4 give
					// 0.4.
					float resizeRatioW = (float) mScreenWidth
							/ (float) mBitmap[BITMAP_CURRENT].getWidth();
					float resizeRatioH = (float) mScreenHeight
							/ (float) mBitmap[BITMAP_CURRENT].getHeight();
					float resizeRatio;
					if (resizeRatioW < resizeRatioH)
						resizeRatio = resizeRatioW;
					else
						resizeRatio = resizeRatioH;
					// A right swipe goes to the previous image. loadBitmap runs before the index
					// changes, so the slots still match the image on screen while it slides. With
					// the numbers above the target is (1600 + 30) * 0.4 = 652 pixels; on the first
					// image the index would be -1, so the target is 0 and the image snaps back.
					if (xDiff > SLIDE_LIMIT && mScale == 1.0f) {
						loadBitmap();
						mHandler.removeCallbacks(mRecoverRunnable);
						mIndex--;
						if (mIndex != -1) {
							mExpectedSlide = (int) ((mBitmap[BITMAP_CURRENT].getWidth() + SLIDE_BLANK) * resizeRatio);
						} else {
							mExpectedSlide = 0;
						}
						if (mIndex < 0)
							mIndex = 0;
						mHandler.post(mRecoverRunnable);
					} else if (xDiff < -SLIDE_LIMIT && mScale == 1.0f) {
						loadBitmap();
						mHandler.removeCallbacks(mRecoverRunnable);
						mIndex++;
						if (mIndex != mFileLIst.length) {
							mExpectedSlide = (int) ((mBitmap[BITMAP_CURRENT].getWidth() + SLIDE_BLANK)
									* -1 * resizeRatio);
						} else
							mExpectedSlide = 0;
						if (mIndex >= mFileLIst.length)
							mIndex = mFileLIst.length - 1;
						mHandler.post(mRecoverRunnable);
					} else {
						// A short drag at fit scale just animates back to centre.
						if (mScale == 1.0f) {
							mHandler.removeCallbacks(mRecoverRunnable);
							mExpectedSlide = 0;
							mHandler.post(mRecoverRunnable);
						}
					}
					mSingleGesture = true;
				} else {
					mSingleGesture = false;
				}
				break;
			default:
				mSingleGesture = false;
				break;
			}

			// Only single-finger sequences reach the gesture detector; everything else goes to the
			// scale detector.
			if (mSingleGesture) {
				mGestureDetector.onTouchEvent(ev);
			} else
				mScaleGestureDetector.onTouchEvent(ev);

			return true;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int X = (int) Math.abs(e1.getX() - e2.getX());
			int Y = (int) Math.abs(e1.getY() - e2.getY());

			// Returns false only for a mostly vertical fling shorter than 200 pixels.
			if (Y > X) {
				if (Y < 200)
					return false;
				else
					return true;
			} else
				return true;
		}

		public void onLongPress(MotionEvent e) {

		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {

			return true;
		}

		public boolean onScale(ScaleGestureDetector detector) {
			// The start span is stored pre-multiplied by the scale at pinch start. From scale 1
			// and a 200-pixel span, spreading to 400 gives 0.5, twice the fit size. Pinching
			// closer can push the scale above 1, which viewBitmap draws at fit size.
			float factor = mPintchStartSpan / detector.getCurrentSpan();
			mScale = factor;
			viewBitmap();
			return true;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {

			mPintchStartSpan = detector.getCurrentSpan() * mScale;
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
			// Near-fit results snap to exactly 1.0 so sliding, which needs mScale == 1.0f, works
			// again; the lower end is clamped to ZOOM_LIMIT.
			if (mScale > 0.95f)
				mScale = 1.0f;
			if (mScale <= ZOOM_LIMIT)
				mScale = ZOOM_LIMIT;
			viewBitmap();
		}
	}

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			mGesture.onTouchEvent(event);
			
			return false;
		}
	};

	/**
	 * The zoom-in button halves mScale, so magnification doubles, down to ZOOM_LIMIT, and zoom-out
	 * doubles it, capped at fit. For example, 0.5 targets 0.25, reached through 0.4545, 0.4132 and
	 * so on until the clamp.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imageview_zoomin:
				mExpectedZoom = mScale / 2.0f;
				if (mExpectedZoom <= ZOOM_LIMIT)
					mExpectedZoom = ZOOM_LIMIT;
				mHandler.post(mZoomInRunnale);
				break;
			case R.id.imageview_zoomout:
				mExpectedZoom = mScale * 2.0f;
				if (mExpectedZoom > 1.0f)
					mExpectedZoom = 1.0f;
				mHandler.post(mZoomOutRunnale);
				break;
			case R.id.imageview_delete:
				// Checks index and file before asking, so the dialog always names an existing
				// file.
				if (mFileLIst.length == 0 || 
						(mIndex < 0 || mIndex >= mFileLIst.length) || 
							!mFileLIst[mIndex].exists()) {
					DialogToast.Show(R.string.no_file_info);
					return;
				}
				
				AlertDialog ImageDeleteDialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.delete)
				.setMessage(
					"\n"+ mActivity.getResources().getString(R.string.delete_file) + 
					" [" + mFileLIst[mIndex].getName() + "]?\n")
				.setPositiveButton(mActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Checked again because the list or index can change while the dialog is
						// open.
						if (mIndex < 0 || mIndex >= mFileLIst.length || !mFileLIst[mIndex].exists()) return;
						//delete file
						mFileLIst[mIndex].delete();
						//create new file list
						File[] listOfFile = new File[mFileLIst.length - 1];
						int j = 0;
						for (File file : mFileLIst) {
							if (!file.equals(mFileLIst[mIndex])) {
								listOfFile[j++] = file;
							}
						}
						// The index stays on the file that followed the deleted one. When the
						// deleted file was last, the index ends on the new last file. For
						// example, deleting index 2 of 3 gives 2 - 1 = 1. Deleting the only file
						// leaves index 0 in an empty list, so the viewer is popped.
						if (mIndex >= listOfFile.length)
							mIndex -= 1;
						if (mIndex < 0)
							mIndex = 0;
						mFileLIst = listOfFile;

						// Reloads the slots around the adjusted index and redraws.
						loadBitmap();
						viewBitmap();
					}
				}).setNegativeButton(mActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
				DialogUtil.setAudioControl(ImageDeleteDialog);
				break;
			}
			// Redraws after any click, including a zoom click before its animation starts.
			viewBitmap();
		}
	};

	/**
	 * Moves mPosX 80 pixels toward mExpectedSlide every 10 ms. Once within 80 pixels it resets to
	 * 0 and, for a page change, reloads the slots for the new mIndex so the neighbour that slid in
	 * is now drawn centred. For example, with a target of -652 it goes -150, -230 and so on up to
	 * -630, then snaps.
	 */
	private Runnable mRecoverRunnable = new Runnable() {
		public void run() {
			// Stops when already centred or when zoomed.
			if (mPosX == 0 || mScale != 1.0f)
				return;
			if (mPosX < mExpectedSlide)
				mPosX += SLIDE_REFRESH_OFFSET;
			else
				mPosX -= SLIDE_REFRESH_OFFSET;

			if (Math.abs(mPosX - mExpectedSlide) < SLIDE_REFRESH_OFFSET) {
				mPosX = 0;
				if (mExpectedSlide != 0) {
					loadBitmap();
					viewBitmap();
					return;
				}
			}

			viewBitmap();
			if (mPosX != mExpectedSlide)
				mHandler.postDelayed(mRecoverRunnable, SLIDE_REFRESH_TIME_OFFSET);
		}
	};

	/**
	 * Divides the scale by 1.1 every 10 ms and clamps at the target, so the equality check below
	 * ends the loop.
	 */
	private Runnable mZoomInRunnale = new Runnable() {
		public void run() {
			mScale /= ZOOM_REFRESH_OFFSET;
			if (mScale < mExpectedZoom)
				mScale = mExpectedZoom;

			viewBitmap();
			if (mScale != mExpectedZoom) {
				mHandler.postDelayed(mZoomInRunnale, ZOOM_REFRESH_TIME_OFFSET);
			}
		}
	};

	private Runnable mZoomOutRunnale = new Runnable() {
		public void run() {
			mScale *= ZOOM_REFRESH_OFFSET;
			if (mScale > mExpectedZoom)
				mScale = mExpectedZoom;

			// Back at fit size the pan is cleared so the image is centred.
			if (mScale == 1.0f) {
				mPosX = 0;
				mPosY = 0;
			}

			viewBitmap();
			if (mScale != mExpectedZoom) {
				mHandler.postDelayed(mZoomOutRunnale, ZOOM_REFRESH_TIME_OFFSET);
			}
		}
	};

	/**
	 * With no live Activity it returns without touching sInstance, so this call registers nothing.
	 * Otherwise it inflates the stub once, wires the buttons and touch listener, reads the screen
	 * size and starts hidden.
	 */
	private ViewImageViewer() {
		mActivity = ScreenManager.getInstance().getActivity();
		if (mActivity == null || mActivity.isFinishing())
			return;
		Trace.d(ViewImageViewer.class.getSimpleName());
		sInstance = this;
		mStub = ((ViewStub) mActivity.findViewById(R.id.imageview_view)).inflate();
		mImageView = (ImageView) mStub.findViewById(R.id.imageview_image);
		mBtnZoomIn = (ImageButton) mStub.findViewById(R.id.imageview_zoomin);
		mBtnZoomOut = (ImageButton) mStub.findViewById(R.id.imageview_zoomout);
		mBtnDelete = (ImageButton) mStub.findViewById(R.id.imageview_delete);
		mBtnZoomIn.setOnClickListener(onClickListener);
		mBtnZoomOut.setOnClickListener(onClickListener);
		mBtnDelete.setOnClickListener(onClickListener);

		mImageView.setOnTouchListener(onTouchListener);
		mGesture = new CIViewGestrue(mActivity);
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		mDeletedBtnRect.set(mScreenWidth - 50 - mBtnDelete.getWidth(), mScreenHeight
						- 50 - mBtnDelete.getHeight(), mScreenWidth, mScreenHeight);
		mStub.setVisibility(View.INVISIBLE);
	}

	/**
	 * Creates at most one viewer per Activity key; later calls return the stored one.
	 */
	public static ViewImageViewer getInstance(Activity activity) {
		if (!sInstanceMap.containsKey(activity)) {
			new ViewImageViewer();
			if (sInstance != null) {
				sInstanceMap.put(activity, sInstance);
			}
		}

		return (ViewImageViewer) sInstanceMap.get(activity);
	}

	/**
	 * Each showing starts centred at fit size.
	 */
	public void show() {
		Trace.d("ViewCapture Show");

		mStub.bringToFront();
		mStub.setVisibility(View.VISIBLE);
		mPosX = 0;
		mPosY = 0;
		mScale = 1.0f;
		viewBitmap();
	}

	public void hide() {
		Trace.d("ViewCapture hide");
		mStub.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears the map for every Activity, not just this one, then strips the stub's views before
	 * dropping the Activity.
	 */
	@Override
	public void destroy() {
		Trace.i("destory()");
		if (sInstance != null) {
			sInstance = null;
			sInstanceMap.clear();
		}

		try {
			unbindDrawables(mActivity.findViewById(R.id.imageview_view));
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mActivity = null;
	}

	/**
	 * Clears drawable callbacks depth first, then removes each group's children.
	 */
	private void unbindDrawables(View view) {
		if (view == null) return;
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public boolean isShow() {
		if (mStub == null) {
			return false;
		}
		Trace.d(String.format("isShow() - %s", mStub.isShown() ? "true" : "false"));
		return mStub.isShown();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	/**
	 * After a rotation the screen size and delete rectangle are taken again and the frame redrawn.
	 */
	public void onConfigurationChanged() {
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		mDeletedBtnRect.set(
				mScreenWidth - 50 - mBtnDelete.getWidth(),
				mScreenHeight - 50 - mBtnDelete.getHeight(),
				mScreenWidth, mScreenHeight);
		viewBitmap();
	}

	/**
	 * Matches fileName against each full path; when no path matches, the new list is kept but the
	 * index and bitmaps stay as before. fileName must not be null when the list is non-empty.
	 */
	public void setCurrentFile(File[] fileList, String fileName) {
		if (fileList != null) {
			mFileLIst = fileList;
			for (int i = 0; i < mFileLIst.length; i++) {
				if (fileName.equals(mFileLIst[i].getPath())) {
					mIndex = i;
					loadBitmap();
					return;
				}
			}
		}
	}

	/**
	 * An index at or past the list length keeps the new list but leaves the old index and bitmaps.
	 */
	public void setCurrentFile(File[] fileList, int index) {
		if (fileList == null) return;
		mFileLIst = fileList;
		if (index < mFileLIst.length) {
			mIndex = index;
			loadBitmap();
		}
	}

	/**
	 * Decodes the current file and its neighbours; slots beyond either end of the list become
	 * null.
	 */
	private void loadBitmap() {
		if (mIndex >= 0 && mIndex < mFileLIst.length) {
			mBitmap[BITMAP_CURRENT] = BitmapFactory.decodeFile(mFileLIst[mIndex].getPath());
		} else
			mBitmap[BITMAP_CURRENT] = null;
		if (mIndex > 0) {
			mBitmap[BITMAP_PREV] = BitmapFactory.decodeFile(mFileLIst[mIndex - 1].getPath());
		} else
			mBitmap[BITMAP_PREV] = null;

		if (mIndex < (mFileLIst.length - 1)) {
			mBitmap[BITMAP_NEXT] = BitmapFactory.decodeFile(mFileLIst[mIndex + 1].getPath());
		} else
			mBitmap[BITMAP_NEXT] = null;
	}

	private void viewBitmap() {
		// Without a current bitmap the image is cleared and the viewer view is popped.
		if (mBitmap[BITMAP_CURRENT] == null) {
			mImageView.setImageBitmap(null);
			mImageView.postInvalidate();
			ScreenManager.getInstance().popView();
			return;
		}

		Bitmap viewBP;
		int bpWidth = mBitmap[BITMAP_CURRENT].getWidth();
		int bpHeight = mBitmap[BITMAP_CURRENT].getHeight();
		float resizeRatioW = (float) mScreenWidth / (float) bpWidth;
		float resizeRatioH = (float) mScreenHeight / (float) bpHeight;
		float resizeRatio;
		if (resizeRatioW < resizeRatioH)
			resizeRatio = resizeRatioW;
		else
			resizeRatio = resizeRatioH;
		// Zoomed: the image is drawn onto a screen-sized canvas at resizeRatio / mScale and
		// centred by offsetX/Y, which are negative when the image overflows; the pan is clamped to
		// half the overflow. For an 800-pixel-wide screen, a 1600-pixel image, ratio 0.4 and scale
		// 0.5, the drawn width is 1280, offsetX is -240 and mPosX is limited to ±240.
		if (mScale < 1.0f) {
			viewBP = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(viewBP);
			int offsetX = (int) ((mScreenWidth - bpWidth * resizeRatio / mScale) / 2);
			int offsetY = (int) ((mScreenHeight - bpHeight * resizeRatio / mScale) / 2);
			if (Math.abs(mPosX) > Math.abs(offsetX)
					&& mScreenWidth < bpWidth * resizeRatio / mScale) {
				mPosX = mPosX < 0 ? Math.abs(offsetX) * -1 : Math.abs(offsetX);
			} else if (mScreenWidth >= bpWidth * resizeRatio / mScale) {
				mPosX = 0;
			}
			if (Math.abs(mPosY) > Math.abs(offsetY)
					&& mScreenHeight < bpHeight * resizeRatio / mScale) {
				mPosY = mPosY < 0 ? Math.abs(offsetY) * -1 : Math.abs(offsetY);
			} else if (mScreenHeight >= bpHeight * resizeRatio / mScale) {
				mPosY = 0;
			}
			// Converts the pan from screen to bitmap pixels because the canvas is scaled
			// afterwards: 240 * 0.5 / 0.4 = 300, which the 0.8 scale turns back into 240.
			int posX = (int) (mPosX * mScale / resizeRatio);
			int posY = (int) (mPosY * mScale / resizeRatio);
			canvas.save();
			canvas.translate(offsetX, offsetY);
			canvas.scale(resizeRatio / mScale, resizeRatio / mScale);
			canvas.drawBitmap(mBitmap[BITMAP_CURRENT], posX * -1, posY * -1, null);
			canvas.restore();
		} else {
			int startPointX = (int) ((mScreenWidth - bpWidth * resizeRatio) / 2);
			int startPointY = (int) ((mScreenHeight - bpHeight * resizeRatio) / 2);
			// At fit scale the frame is built at the bitmap's own size and the offset is converted
			// to bitmap pixels by bpWidth / mScreenWidth. The neighbour on the side being revealed
			// is drawn at its own size beside the current image, separated by SLIDE_BLANK.
			int xPos = mPosX * bpWidth / mScreenWidth;
			int yPos = mPosY * bpHeight / mScreenHeight;
			viewBP = Bitmap.createBitmap(bpWidth, bpHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(viewBP);

			if (xPos < 0) {
				if (mBitmap[BITMAP_NEXT] != null)
					canvas.drawBitmap(mBitmap[BITMAP_NEXT], bpWidth + xPos + SLIDE_BLANK, 0, null);
				canvas.drawBitmap(mBitmap[BITMAP_CURRENT], xPos, 0, null);
			} else if (xPos > 0) {
				if (mBitmap[BITMAP_PREV] != null)
					canvas.drawBitmap(mBitmap[BITMAP_PREV], xPos - bpWidth - SLIDE_BLANK, 0, null);
				canvas.drawBitmap(mBitmap[BITMAP_CURRENT], xPos, 0, null);
			} else {
				canvas.drawBitmap(mBitmap[BITMAP_CURRENT], 0, 0, null);
			}
		}

		mImageView.setImageBitmap(viewBP);
		mImageView.postInvalidate();
	}
}
