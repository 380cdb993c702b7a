/*
 * Checks recording from the shortcut bar while TV is watched: free phone space is set first. The
 * MediaRecorder is read by reflection from the tuner controller's analog player, so its shadow's
 * state and output path can be checked. The tests cover saving once back is confirmed, the
 * free-space limit both at start and during recording, stopping when the activity pauses, and
 * recording to the card.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.mobiletv.app.PictureTestCase;
import com.android.mobiletv.app.R;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.bellavia.mtv.isdbt.controller.MtvController;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ViewRecordTest extends PictureTestCase {

	private static MediaRecorder recorder() {
		// Reads the private fields mAnalogPlayer and then mRecorder; a missing recorder comes back
		// as null, which record passes on instead of a shadow.
		Object player = ReflectionHelpers.getField(MtvController.getController(), "mAnalogPlayer");
		return ReflectionHelpers.getField(player, "mRecorder");
	}

	/** Starts recording from the shortcut bar with this much phone storage free. */
	private ShadowMediaRecorder record(int freeMegabytes) {
		watch();
		phoneFree(freeMegabytes);
		activity.findViewById(R.id.shortcut_record).performClick();
		idle(1);
		return recorder() == null ? null : shadowOf(recorder());
	}

	@Test
	public void recordsUntilBackThenSaves() throws InterruptedException {
		ShadowMediaRecorder rec = record(200);
		assertEquals(11, ScreenManager.getInstance().getState());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertTrue(rec.getOutputPath(), rec.getOutputPath().matches(
				"/storage/sdcard0/MobileTV/MediaFiles/Record/Record_\\d{6}_\\d{6}\\.mp4"));
		// the running time is wall-clock time
		Thread.sleep(1100);
		idle(1);
		// The sleep of 1100 ms passes at least one second, so the label must read 01 to 09 seconds
		// rather than 00.
		String time = ((TextView) activity.findViewById(R.id.record_time)).getText().toString();
		assertTrue(time, time.matches("00 : 0[1-9]"));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertEquals(activity.getString(R.string.record_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ScreenManager.getInstance().getState());
	}

	@Test
	public void needsMoreThanFiftyMegabytesThroughout() {
		// Fifty megabytes free is refused with no recorder made, while 51 below starts one, so the
		// limit is strictly more than 50.
		assertNull(record(50));
		assertEquals(activity.getString(R.string.alert_not_enough_memory), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ScreenManager.getInstance().getState());

		phoneFree(51);
		activity.findViewById(R.id.shortcut_record).performClick();
		idle(1);
		ShadowMediaRecorder rec = shadowOf(recorder());
		// A drop to 49 while recording is noticed on the next idle, which releases the recorder
		// and returns to screen state 1.
		phoneFree(49);
		idle(1);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_not_enough_memory)));
		assertEquals(1, ScreenManager.getInstance().getState());
	}

	@Test
	public void leavingTheAppStopsTheRecording() {
		ShadowMediaRecorder rec = record(200);
		// Pausing the activity, as leaving the app does, releases the recorder once the looper
		// runs.
		controller.pause();
		idle(1);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		// the saved message waits for the user to unlock the phone
		ShadowToast.reset();
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(1);
		assertEquals(activity.getString(R.string.record_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordsOnTheCardTheSettingsChooseWhileItIsIn() {
		watch();
		// Storage choice 1 asks for the card; with the card reported absent the click is refused
		// with a toast at once.
		MTVPreferences.getInstance().setStorage(1);
		card(false, 200);
		activity.findViewById(R.id.shortcut_record).performClick();
		assertEquals(activity.getString(R.string.memory_card_not_inserted), ShadowToast.getTextOfLatestToast());

		card(true, 200);
		activity.findViewById(R.id.shortcut_record).performClick();
		idle(1);
		ShadowMediaRecorder rec = shadowOf(recorder());
		assertTrue(rec.getOutputPath(), rec.getOutputPath().startsWith("/storage/sdcard1/MobileTV/MediaFiles/Record/"));
		// Taking the card out mid-recording releases the recorder on the next idle and shows the
		// same toast.
		card(false, 200);
		idle(1);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.memory_card_not_inserted)));
	}
}
