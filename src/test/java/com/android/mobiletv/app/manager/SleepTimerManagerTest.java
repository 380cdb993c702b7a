/*
 * Checks the sleep timer, which counts down and ends the app unless a reservation is playing. A
 * timer is picked from the settings list or typed as a custom number of minutes, and is stored in
 * MTVPreferences. SleepTimerManager counts the remaining minutes as the tests idle. On expiry it
 * shows DialogSleepTimerExpire, which closes the app when left alone but only dismisses itself
 * while a reservation runs.
 */
package com.android.mobiletv.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.dialog.DialogSleepTimerExpire;
import com.android.mobiletv.app.preferences.MTVPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SleepTimerManagerTest extends TvTestCase {

	/** Opens the settings and picks a row of the sleep timer list. */
	private void chooseTimer(int row) {
		// Clicks settings only when they aren't already showing, so chooseTimer can run several
		// times in one test.
		if (ScreenManager.getInstance().getState() != ScreenManager.VIEW_STATE_SETTINGS) {
			activity.findViewById(R.id.shortcut_setting).performClick();
		}
		activity.findViewById(R.id.setting_text_sleeptimer).performClick();
		idle(1);
		pickRow(row);
	}

	@Test
	public void customTimeExpiresAndEndsTheApp() {
		launchAndScan();
		chooseTimer(SleepTimerManager.SLEEP_TIMER_CUSTOM);
		Dialog duration = latestDialog();
		((NumberPicker) duration.findViewById(R.id.numberMinute)).setValue(1);
		duration.findViewById(R.id.duration_ok).performClick();
		assertEquals(1, MTVPreferences.getInstance().getSleepTimer());
		idle(40);
		// At expiry the dialog shows and the stored timer is reset to 0.
		assertTrue(latestDialog() instanceof DialogSleepTimerExpire);
		assertTrue(latestDialog().isShowing());
		assertEquals(0, MTVPreferences.getInstance().getSleepTimer());
		// Left unanswered, the dialog closes itself and the app ends, so pausing raises
		// ProcessExit.
		idle(20);
		assertFalse(latestDialog().isShowing());
		assertTrue(activity.isFinishing());
		assertThrows(ProcessExit.class, () -> controller.pause());
	}

	@Test
	public void reservationKeepsTheAppUntilTheDialogIsAnswered() {
		long hour = 3600 * 1000L;
		// A launch that carries type, duration and endTime, with the end one hour ahead, so the
		// app runs a reservation.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("type", 1).putExtra("duration", hour)
				.putExtra("endTime", System.currentTimeMillis() + hour));
		confirmAntenna(true);
		idle(30);
		chooseTimer(SleepTimerManager.SLEEP_TIMER_CUSTOM);
		Dialog duration = latestDialog();
		((NumberPicker) duration.findViewById(R.id.numberMinute)).setValue(1);
		duration.findViewById(R.id.duration_ok).performClick();
		// Long enough for the one-minute timer to expire; the dialog shows but the reservation
		// keeps the app open.
		idle(120);
		Dialog expired = latestDialog();
		assertTrue(expired.isShowing());
		assertFalse(activity.isFinishing());
		// Answering dismisses the dialog and sets the timer row to none, and the app still runs.
		expired.findViewById(R.id.sleep_timer_expireBtn).performClick();
		assertFalse(expired.isShowing());
		assertEquals(activity.getString(R.string.after_none),
				((TextView) activity.findViewById(R.id.setting_text_sleeptimer)).getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void storedTimerIsRestoredAtStart() {
		// Writes a stored timer of 30 minutes before launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("MTVPreferences", Context.MODE_PRIVATE).edit()
				.putInt("sleep_timer", 30).commit();
		launchAndScan();
		idle(60);
		assertEquals(SleepTimerManager.SLEEP_TIMER_30MINS, SleepTimerManager.getInstance().getSelectedItem());
		// The stored 30 restores the 30-minute row, and after idling 60 it has counted down to 29.
		assertEquals(29, SleepTimerManager.getInstance().getRemainTime());
		activity.findViewById(R.id.shortcut_setting).performClick();
		assertEquals(activity.getString(R.string.after_30min),
				((TextView) activity.findViewById(R.id.setting_text_sleeptimer)).getText().toString());
		// Picking 15 both stores 15 and restarts the countdown at 15.
		chooseTimer(SleepTimerManager.SLEEP_TIMER_15MINS);
		assertEquals(15, MTVPreferences.getInstance().getSleepTimer());
		assertEquals(15, SleepTimerManager.getInstance().getRemainTime());
		// the custom time's dialog, cancelled, leaves that countdown running
		chooseTimer(SleepTimerManager.SLEEP_TIMER_CUSTOM);
		latestDialog().findViewById(R.id.duration_cancel).performClick();
		idle(60);
		// The cancelled dialog left the countdown running, so 15 drops to 14.
		assertEquals(14, SleepTimerManager.getInstance().getRemainTime());
	}
}
