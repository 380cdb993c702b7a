/*
 * Checks that programme-guide events reach the programme store and that the parental lock blocks
 * and unlocks playback. Each test scans channels, then drives the activity as a user would. It
 * reads stored events back through DBProgramManager and the tuner's state through ShadowJelly. The
 * lock settings live in the MTVPreferences singleton, so lock() must run before watch() for the
 * check to see them. A test that points ShadowJelly at its own broadcast file clears the property
 * afterwards, so later tests see the default air again.
 */
package com.android.mobiletv.app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.dialog.DialogCommon;
import com.android.mobiletv.app.dialog.DialogParentalLock;
import com.android.mobiletv.app.manager.DBProgramManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBProgram;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ProgramAndParentalTest extends TvTestCase {

	/**
	 * A fresh directory for each test, so a broadcast file written here never leaks into another
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Plays a channel by tapping its row in the channel list, then back to the TV screen. */
	private void watch(String name) {
		activity.findViewById(R.id.shortcut_channels).performClick();
		idle(1);
		ViewGroup list = activity.findViewById(R.id.channel_list);
		// Every row is checked and there is no early exit, so each visible row whose name matches
		// is clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = list.getChildAt(i).findViewById(R.id.channel_name);
			// Only shown labels count; a row whose label isn't shown is skipped even when its text
			// matches.
			if (label.isShown() && label.getText().toString().equals(name)) {
				list.getChildAt(i).findViewById(R.id.non_watching_channel).performClick();
			}
		}
		// Back returns from the channel list to the TV screen, and the idling lets the tuning that
		// the click started finish before the caller asserts.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(3);
	}

	/**
	 * The PIN set here, "1234", is the one the tests type to unlock; a wrong one is anything else,
	 * such as "0000".
	 */
	private static void lock(int ageIndex) {
		MTVPreferences.getInstance().setParentalLock(MTVPreferences.VALUE_ON);
		MTVPreferences.getInstance().setParentalLockAge(ageIndex);
		MTVPreferences.getInstance().setParentalLockPassword("1234");
	}

	@Test
	public void epgUpdateStoresTheTunedServicesEvents() {
		launchAndScan();
		// Channel 27 of the default air is expected to carry exactly three events, stored in
		// start-time order.
		DBProgram[] stored = DBProgramManager.find(activity, 27);
		assertEquals(3, stored.length);
		assertEquals("Morning News", stored[0].mPgmName);
		assertEquals("Local news and the weather", stored[0].mPgmDetail);
		// 60 * 60000 ms is 3,600,000 ms, so the first event lasts one hour.
		assertEquals(60 * 60000L, stored[0].mTimeEnd - stored[0].mTimeStart);
		// The second event starts where the first ends, so the stored events leave no gap.
		assertEquals(stored[0].mTimeEnd, stored[1].mTimeStart);
	}

	@Test
	public void newEpgReplacesTheChannelsOldEvents() throws Exception {
		File air = folder.newFile("air.txt");
		// One service on channel 20 with two events, and both event lines name that service's
		// 0x100.
		Files.write(air.toPath(), ("service | 20 | 1 | 1 | 0x100 | 3 | 9 | One\n"
				+ "event | 0x100 | 1 | 0 | 30 | 0 | First | a\nevent | 0x100 | 2 | 30 | 30 | 0 | Second | b\n").getBytes());
		// The property must be set before launchAndScan so the scan reads this file instead of the
		// default air.
		System.setProperty(ShadowJelly.BROADCAST_PROPERTY, air.getPath());
		try {
			launchAndScan();
			assertEquals(2, DBProgramManager.getCount(activity, 20));
			// The same service now carries one different event; the file is rewritten in place so
			// the same path stays valid.
			Files.write(air.toPath(), ("service | 20 | 1 | 1 | 0x100 | 3 | 9 | One\n"
					+ "event | 0x100 | 3 | 10 | 50 | 0 | Replaced | c\n").getBytes());
			// Stopping and starting the channel makes it read the new guide; without the restart
			// the old events stay stored.
			Controller.getController().stopTV();
			Controller.getController().startTV(20);
			idle(3);
			DBProgram[] stored = DBProgramManager.find(activity, 20);
			// Only the new event remains, so an update replaces the channel's events instead of
			// adding to them.
			assertEquals(1, stored.length);
			assertEquals("Replaced", stored[0].mPgmName);
		} finally {
			System.clearProperty(ShadowJelly.BROADCAST_PROPERTY);
		}
	}

	@Test
	public void programmeRatedAboveTheLimitAsksForThePin() {
		launchAndScan();
		// The limit is 16, below the film's rating, so tuning to that programme must be refused.
		lock(MTVPreferences.PARENTAL_LOCK_16);
		watch("Canal Sete");
		// the 18-rated film stops the picture
		assertEquals(-1, ShadowJelly.getTunedChannel());
		// Blocking first shows a plain message dialog; the PIN prompt comes only after its OK is
		// pressed.
		DialogCommon blocked = (DialogCommon) latestDialog();
		assertEquals(activity.getString(R.string.program_blocked),
				((TextView) blocked.findViewById(R.id.popup_text)).getText().toString());
		blocked.findViewById(R.id.popup_ok).performClick();
		idle(1);

		Dialog pin = latestDialog();
		assertTrue(pin instanceof DialogParentalLock);
		((EditText) pin.findViewById(R.id.lock_edit)).setText("0000");
		pin.findViewById(R.id.lock_ok).performClick();
		idle(1);
		assertEquals(activity.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		assertTrue(pin.isShowing());
		assertEquals(-1, ShadowJelly.getTunedChannel());

		((EditText) pin.findViewById(R.id.lock_edit)).setText("1234");
		// The right PIN closes the prompt and tunes the blocked service.
		pin.findViewById(R.id.lock_ok).performClick();
		idle(3);
		assertFalse(pin.isShowing());
		assertEquals(0xE508, ShadowJelly.getTunedServiceId());
		// Once unlocked, no blocking message is left showing.
		assertFalse(latestDialog() instanceof DialogCommon && latestDialog().isShowing());
	}

	@Test
	public void ratingAtTheLimitOrWithTheLockOffPlaysOn() {
		launchAndScan();
		// With the limit equal to the rating, the programme plays, so only ratings above the limit
		// block.
		lock(MTVPreferences.PARENTAL_LOCK_18);
		watch("Canal Sete");
		assertEquals(0xE508, ShadowJelly.getTunedServiceId());

		// Switching away first makes the next watch tune Canal Sete again, so the lock is checked
		// once more.
		watch("TV Aurora");
		// Lock off with the lowest age limit still plays: when the lock is off, the age setting is
		// ignored.
		MTVPreferences.getInstance().setParentalLock(MTVPreferences.VALUE_OFF);
		MTVPreferences.getInstance().setParentalLockAge(MTVPreferences.PARENTAL_LOCK_10);
		watch("Canal Sete");
		assertEquals(0xE508, ShadowJelly.getTunedServiceId());
		assertFalse(latestDialog() instanceof DialogCommon);
	}
}
