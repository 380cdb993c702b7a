/*
 * Checks the settings screen: each choice is made by clicking an item and picking a row of the
 * dialog it opens. The result is then checked in MTVPreferences and, for settings that reach the
 * tuner or the window, in ShadowJelly or the window attributes. The tests cover TV mode and region
 * with the rescan asked for on leaving, and picture and caption choices. They also cover the
 * parental PIN flow, the reset, and refused or cancelled choices that must leave the stored value
 * alone.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.SeekBar;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.dialog.DialogScan;
import com.android.mobiletv.app.manager.BatteryLimitManager;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.SleepTimerManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBReservation;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class ViewSettingsTest extends TvTestCase {

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(1);
	}

	/** Clicks a settings item and picks a row of the list dialog it opens. */
	private void choose(int item, int row) {
		click(item);
		pickRow(row);
	}

	/** Types into the password dialog on top and presses OK. */
	private static void password(String text) {
		// Works on whichever dialog is newest, so each call must follow the click or entry that
		// opened a password dialog.
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.lock_edit)).setText(text);
		dialog.findViewById(R.id.lock_ok).performClick();
		idle(1);
	}

	private MTVPreferences prefs() {
		return MTVPreferences.getInstance();
	}

	@Test
	public void tvModeAndRegionGoToTheTunerAndRescan() {
		launchAndScan();
		click(R.id.shortcut_setting);
		assertEquals(18, ScreenManager.getInstance().getState());
		choose(R.id.setting_text_local, 1);
		assertEquals(1, prefs().getATVArea());
		assertEquals(60, ShadowJelly.getRegion());
		// Changing the TV mode also resets the region, here to area 4, and sends the tuner a new
		// region.
		choose(R.id.setting_tv_mode, 1);
		assertEquals(1, prefs().getTVMode());
		assertEquals(4, prefs().getATVArea());
		assertEquals(61, ShadowJelly.getRegion());
		// leaving the settings asks for a rescan
		click(R.id.shortcut_setting);
		// Confirming the popup opens the scan dialog, and 30 idles give the scan time to store
		// channels.
		latestDialog().findViewById(R.id.popup_ok).performClick();
		assertTrue(latestDialog() instanceof DialogScan);
		idle(30);
		assertTrue(DBChannelManager.getCount(activity) > 0);
	}

	@Test
	public void choicesAreStoredAndApplied() {
		launchAndScan();
		click(R.id.shortcut_setting);
		choose(R.id.setting_text_language, 2);
		assertEquals(2, prefs().getMultiLanguage());
		assertEquals(2, ShadowJelly.getMultiLanguage());
		choose(R.id.setting_text_ratio, 2);
		assertEquals(2, prefs().getScreenSize());
		assertEquals(424, activity.findViewById(R.id.surfaceview).getLayoutParams().width);
		((SeekBar) activity.findViewById(R.id.setting_seek_brilho)).setProgress(8);
		((SeekBar) activity.findViewById(R.id.setting_seek_contraste)).setProgress(0);
		assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0.1f, activity.getWindow().getAttributes().alpha, 0.001f);
		assertEquals(0.8f, prefs().getBrightness(), 0.001f);
		click(R.id.setting_caption);
		click(R.id.setting_interactive);
		click(R.id.setting_notireminder);
		assertEquals(1, prefs().getCaption());
		assertEquals(1, prefs().getInteractiveService());
		assertEquals(1, prefs().getNotiReminder());
		// The caption view stays hidden right after the caption setting is turned on.
		assertFalse(ViewCaption.getInstance().isShow());
		// The card must be reported mounted for storage choice 1 to be taken.
		storage(Environment.MEDIA_MOUNTED);
		choose(R.id.setting_storage_location, 1);
		assertEquals(1, prefs().getStorage());
		assertEquals(activity.getString(R.string.sd_card), text(R.id.setting_storage_location));
	}

	@Test
	public void parentalLockTakesPasswordThenAge() {
		launchAndScan();
		click(R.id.shortcut_setting);
		click(R.id.setting_rating);
		// The first tap on the rating item sets a new PIN: 1234 becomes the password while the
		// lock value reads 0.
		password("1234");
		assertEquals(0, prefs().getParentalLock());
		assertEquals("1234", prefs().getParentalLockPassword());
		click(R.id.setting_age_text);
		// The age list opens only after the PIN; row 3 stores age 3, shown with the age_14 text.
		password("1234");
		pickRow(3);
		assertEquals(3, prefs().getParentalLockAge());
		assertEquals(activity.getString(R.string.age_14), text(R.id.setting_age_text));
		// a new PIN needs the old one first
		click(R.id.setting_set_password);
		// A wrong old PIN leaves the password as it was; the right one opens a second prompt,
		// where 5678 is set.
		password("0000");
		assertEquals("1234", prefs().getParentalLockPassword());
		password("1234");
		password("5678");
		assertEquals("5678", prefs().getParentalLockPassword());
	}

	@Test
	public void resetRestoresDefaultsAndClearsChannels() {
		launchAndScan();
		click(R.id.shortcut_setting);
		choose(R.id.setting_text_language, 1);
		choose(R.id.setting_text_local, 1);
		long start = System.currentTimeMillis() + 3600 * 1000L;
		// A reservation one hour ahead, with its alarm set, gives the reset a row and an alarm to
		// clear.
		DBReservation reservation = new DBReservation(18, 5, 0, start, start + 60000L, "News", null, 1);
		DBReserveManager.updateOrInsert(activity, reservation);
		ReserveManager.getInstance().setAlaram(activity, reservation, true);
		click(R.id.setting_reset);
		latestDialog().findViewById(R.id.popup_ok).performClick();
		idle(1);
		assertEquals(0, DBReserveManager.getCount(activity));
		assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertEquals(0, prefs().getMultiLanguage());
		assertEquals(0, ShadowJelly.getMultiLanguage());
		assertEquals(4, prefs().getATVArea());
		assertEquals(-1, prefs().getLastChannel());
		assertEquals(0, DBChannelManager.getCount(activity));
	}

	@Test
	public void invalidOrCancelledChoicesChangeNothing() {
		launchAndScan();
		storage(Environment.MEDIA_REMOVED);
		click(R.id.shortcut_setting);
		// With the card removed, choosing it only toasts, and the storage stays at 0.
		choose(R.id.setting_storage_location, 1);
		assertEquals(activity.getString(R.string.memory_card_not_inserted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs().getStorage());
		// a phone with its own memory alone
		storage(null);
		choose(R.id.setting_storage_location, 1);
		assertEquals(0, prefs().getStorage());
		choose(R.id.setting_text_sleeptimer, SleepTimerManager.SLEEP_TIMER_CUSTOM);
		Dialog duration = latestDialog();
		// Pressing OK with no duration entered toasts and leaves the dialog open; cancelling sets
		// the label back to after_none.
		duration.findViewById(R.id.duration_ok).performClick();
		assertEquals(activity.getString(R.string.insert_valid_time), ShadowToast.getTextOfLatestToast());
		assertTrue(duration.isShowing());
		duration.findViewById(R.id.duration_cancel).performClick();
		assertEquals(activity.getString(R.string.after_none), text(R.id.setting_text_sleeptimer));
		choose(R.id.setting_text_batterylimit, BatteryLimitManager.BATTERY_LIMIT_CUSTOM);
		Dialog percent = latestDialog();
		// The custom battery dialog behaves the same way: an empty OK toasts, and cancel leaves
		// the limit off at -1.
		percent.findViewById(R.id.percent_ok).performClick();
		assertEquals(activity.getString(R.string.insert_valid_battery), ShadowToast.getTextOfLatestToast());
		percent.findViewById(R.id.percent_cancel).performClick();
		assertEquals(activity.getString(R.string.batterylimit_off), text(R.id.setting_text_batterylimit));
		assertEquals(-1, prefs().getBatteryLimit());
	}
}
