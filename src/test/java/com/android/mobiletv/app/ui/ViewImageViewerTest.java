/*
 * Checks the picture viewer by writing real JPEGs into the phone's capture folder, each with its
 * own width and a later modification time, and opening one from the saved-files list. The picture
 * on screen is identified by the width of the bitmap the ImageView holds. Slides, the zoom
 * buttons, a two-finger spread and the delete button are driven with built MotionEvents and
 * clicks, each followed by idle so posted work runs before the check. The files are removed after
 * every test, so one test's pictures never show in the next.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.manager.ScreenManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

// Robolectric's legacy canvas can't draw a picture partly off the bitmap, as sliding does
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageViewerTest extends TvTestCase {
	private static final File CAPTURES = new File("/storage/sdcard0/MobileTV/MediaFiles/Capture");
	private final File older = new File(CAPTURES, "T6_older.jpg");
	private final File newer = new File(CAPTURES, "T6_newer.jpg");
	private final File newest = new File(CAPTURES, "T6_newest.jpg");
	private ImageView mImage;

	@After
	public void removeFiles() {
		older.delete();
		newer.delete();
		newest.delete();
	}

	/** A JPEG this many pixels wide, saved this many days ahead, so the viewer sorts it first. */
	private static void jpeg(File file, int width, int days) throws IOException {
		CAPTURES.mkdirs();
		ImageIO.write(new BufferedImage(width, 100, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// The long literal keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, past
		// the int maximum of 2,147,483,647, so an int product would wrap to a time in the past.
		file.setLastModified(System.currentTimeMillis() + days * 86400000L);
	}

	private int shownWidth() {
		// The cast assumes the viewer sets a BitmapDrawable; the width alone tells the pictures
		// apart because every file here has a different width and the same height.
		return ((BitmapDrawable) mImage.getDrawable()).getBitmap().getWidth();
	}

	/** Touches the picture with one finger per x, all at the same height. */
	private void touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 240;
		}
		mImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void slide(float dx) {
		// One finger goes down at x 400 and moves by dx before lifting; in the test below a
		// positive dx went from the older picture to the newer one.
		touch(MotionEvent.ACTION_DOWN, 400);
		touch(MotionEvent.ACTION_MOVE, 400 + dx);
		touch(MotionEvent.ACTION_UP, 400 + dx);
		idle(1);
	}

	/** Opens the picture from the saved files. */
	private void open(File picture) {
		activity.findViewById(R.id.shortcut_saved_files).performClick();
		idle(1);
		ListView list = (ListView) activity.findViewById(R.id.my_file_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (picture.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		// The viewer screen must be up before its ImageView is looked up; mImage stays null until
		// this runs.
		assertEquals(24, ScreenManager.getInstance().getState());
		mImage = (ImageView) activity.findViewById(R.id.imageview_image);
	}

	@Test
	public void slidesToNextAndPreviousAndZooms() throws IOException {
		launch();
		jpeg(older, 200, 10);
		jpeg(newer, 300, 20);
		open(older);
		assertEquals(200, shownWidth());

		slide(200);
		assertEquals(300, shownWidth());
		slide(-200);
		assertEquals(200, shownWidth());

		// zoomed in, the picture is drawn on a screen-sized bitmap
		activity.findViewById(R.id.imageview_zoomin).performClick();
		idle(1);
		assertEquals(800, shownWidth());
		activity.findViewById(R.id.imageview_zoomout).performClick();
		idle(1);
		assertEquals(200, shownWidth());

		// Pointer index 1 goes in the bits above ACTION_POINTER_INDEX_SHIFT, so this is
		// ACTION_POINTER_DOWN (5) plus 1 << 8, that is 261: a second finger landing.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// The two fingers start 200 pixels apart and spread to 800 apart, which leaves the picture
		// drawn on the 800-wide bitmap.
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(second, 300, 500);
		touch(MotionEvent.ACTION_MOVE, 200, 600);
		touch(MotionEvent.ACTION_MOVE, 100, 700);
		touch(MotionEvent.ACTION_MOVE, 0, 800);
		// Swapping the action while keeping the index bits gives 261 - 5 + 6 = 262, the second
		// finger lifting.
		touch(second - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, 0, 800);
		touch(MotionEvent.ACTION_UP, 0);
		idle(1);
		assertEquals(800, shownWidth());
	}

	@Test
	public void deletingShowsTheNextPicture() throws IOException {
		launch();
		jpeg(older, 200, 10);
		jpeg(newer, 300, 20);
		jpeg(newest, 400, 30);
		open(newest);
		assertEquals(400, shownWidth());
		activity.findViewById(R.id.imageview_delete).performClick();
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertFalse(newest.exists());
		assertEquals(300, shownWidth());
	}
}
