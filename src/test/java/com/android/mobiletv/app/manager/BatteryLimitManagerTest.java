/*
 * Checks the battery limit, which asks whether to end the app once the charge falls to the chosen
 * level. The limit is picked from the settings list, or typed as a custom percent, and is stored
 * in MTVPreferences. battery() sends the charge-change broadcast that the manager watches. Each
 * test compares latestDialog() before and after a level to see whether the prompt appeared.
 */
package com.android.mobiletv.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.preferences.MTVPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BatteryLimitManagerTest extends TvTestCase {

	/** Opens the settings and picks a row of the battery limit list. */
	private void chooseLimit(int row) {
		activity.findViewById(R.id.shortcut_setting).performClick();
		activity.findViewById(R.id.setting_text_batterylimit).performClick();
		idle(1);
		// pickRow picks this index of the list that just opened; the row constants double as list
		// indexes.
		pickRow(row);
	}

	private static void battery(int level) {
		// With a scale of 100, the level is the percent the limit is compared with.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle(1);
	}

	@Test
	public void presetLimitReachedEndsTheAppOnYes() {
		launchAndScan();
		chooseLimit(BatteryLimitManager.BATTERY_LIMIT_30);
		assertEquals(30, MTVPreferences.getInstance().getBatteryLimit());
		Dialog before = latestDialog();
		// 31 is above the limit of 30, so no new dialog appears and the latest one is still the
		// earlier one.
		battery(31);
		assertSame(before, latestDialog());
		// Exactly 30 prompts, so reaching the limit is enough.
		battery(30);
		AlertDialog limit = (AlertDialog) latestDialog();
		assertTrue(limit.isShowing());
		limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertTrue(activity.isFinishing());
		// Yes ends the app: the activity finishes, and pausing it raises ProcessExit.
		assertThrows(ProcessExit.class, () -> controller.pause());
	}

	@Test
	public void customLimitReachedIsClearedOnNo() {
		launchAndScan();
		chooseLimit(BatteryLimitManager.BATTERY_LIMIT_CUSTOM);
		Dialog percent = latestDialog();
		((NumberPicker) percent.findViewById(R.id.number10per)).setValue(4);
		((NumberPicker) percent.findViewById(R.id.number1per)).setValue(5);
		percent.findViewById(R.id.percent_ok).performClick();
		assertEquals(45, MTVPreferences.getInstance().getBatteryLimit());
		battery(40);
		AlertDialog limit = (AlertDialog) latestDialog();
		// No turns the limit off: -1 is stored and the settings row shows the off label.
		limit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(1);
		assertFalse(activity.isFinishing());
		assertEquals(-1, MTVPreferences.getInstance().getBatteryLimit());
		assertEquals(activity.getString(R.string.batterylimit_off),
				((TextView) activity.findViewById(R.id.setting_text_batterylimit)).getText().toString());
		// With the limit off, even 20 brings no new dialog.
		battery(20);
		assertSame(limit, latestDialog());
	}

	@Test
	public void storedLimitIsEnforcedAfterAStart() {
		// Writes the stored limit before launch, under the key the preferences read at start.
		RuntimeEnvironment.getApplication().getSharedPreferences("MTVPreferences", Context.MODE_PRIVATE).edit()
				.putInt("battery_limit", 30).commit();
		launchAndScan();
		// A stored 30 maps back to the row for 30, so a preset value reopens as that preset.
		assertEquals(BatteryLimitManager.BATTERY_LIMIT_30, BatteryLimitManager.getInstance().getSelectedItem());
		battery(25);
		assertTrue(latestDialog() instanceof AlertDialog);
		assertTrue(latestDialog().isShowing());
	}
}
