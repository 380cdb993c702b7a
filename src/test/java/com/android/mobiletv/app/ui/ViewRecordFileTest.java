/*
 * Checks the saved-files screen: small files are written into the phone's and the card's capture
 * and record folders, the list is opened, and rows are found by comparing each item with a File.
 * The captures view must mix both storages and leave the video out until the recorded tab.
 * Clicking the video must start a viewer intent, and the long-press menu must rename, send and
 * delete. Every file, including the renamed one, is deleted after each test.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.manager.ScreenManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ViewRecordFileTest extends TvTestCase {
	private static final File PHONE = new File("/storage/sdcard0/MobileTV/MediaFiles");
	private static final File CARD = new File("/storage/sdcard1/MobileTV/MediaFiles");
	private final File image = new File(PHONE, "Capture/T6_image.jpg");
	private final File cardImage = new File(CARD, "Capture/T6_card.jpg");
	private final File video = new File(PHONE, "Record/T6_video.mp4");
	private final File renamed = new File(PHONE, "Capture/T6_renamed.jpg");

	@After
	public void removeFiles() {
		image.delete();
		cardImage.delete();
		video.delete();
		renamed.delete();
	}

	/**
	 * Launches first, then writes three bytes to each file so they exist before the shortcut is
	 * clicked and the list is read; their contents never matter.
	 */
	private ListView savedFiles() throws IOException {
		launch();
		for (File f : new File[] { image, cardImage, video }) {
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(new byte[] { 1, 2, 3 });
			out.close();
		}
		activity.findViewById(R.id.shortcut_saved_files).performClick();
		idle(1);
		return (ListView) activity.findViewById(R.id.my_file_list);
	}

	private static int position(ListView list, File file) {
		for (int i = 0; i < list.getCount(); i++) {
			// Items compare equal to File objects, so a row matches by path; -1 comes back when
			// the file isn't listed, which the tests assert for hidden files.
			if (file.equals(list.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Holds a finger on the file's row until the list takes it as a long press, then lifts it. */
	private static void longPress(ListView list, File file) {
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible one; the row must therefore be on screen.
		View row = list.getChildAt(position(list, file) - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// Down and up land on the row's centre at the same point, so the list sees no movement and
		// the press can't turn into a scroll.
		list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		idle(1);
		list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(1);
	}

	@Test
	public void listsBothStoragesAndPlaysAVideo() throws IOException {
		ListView list = savedFiles();
		assertEquals(6, ScreenManager.getInstance().getState());
		assertTrue(position(list, image) >= 0 && position(list, cardImage) >= 0);
		assertEquals(-1, position(list, video));

		activity.findViewById(R.id.recorded_tab).performClick();
		// The position is looked up again after the tab switch, since the video wasn't in the list
		// before it.
		int at = position(list, video);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		// getNextStartedActivity hands back the intent the click started, so the play intent can
		// be checked without any player running.
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(video), play.getData());
	}

	@Test
	public void menuRenamesSharesAndDeletes() throws IOException {
		ListView list = savedFiles();
		longPress(list, image);
		// the menu alone opens, not the viewer
		assertEquals(6, ScreenManager.getInstance().getState());
		latestDialog().findViewById(R.id.files_popup_rename).performClick();
		AlertDialog rename = (AlertDialog) latestDialog();
		EditText name = find(rename.getWindow().getDecorView(), EditText.class);
		// The field holds the name without its extension, and the renamed file keeps .jpg, as the
		// renamed path shows.
		assertEquals("T6_image", name.getText().toString());
		name.setText("T6_renamed");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertFalse(image.exists());
		assertTrue(renamed.exists() && position(list, renamed) >= 0);

		longPress(list, renamed);
		latestDialog().findViewById(R.id.files_popup_send).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(renamed), send.getParcelableExtra(Intent.EXTRA_STREAM));

		longPress(list, renamed);
		latestDialog().findViewById(R.id.files_popup_delete).performClick();
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertFalse(renamed.exists());
		assertEquals(-1, position(list, renamed));
		assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// the media scanner is asked to look at both folders again
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The last two broadcasts are the phone folder and then the card folder, each path ending
		// in a slash.
		assertEquals(PHONE + "/", sent.get(sent.size() - 2).getData().getPath());
		assertEquals(CARD + "/", sent.get(sent.size() - 1).getData().getPath());
	}
}
