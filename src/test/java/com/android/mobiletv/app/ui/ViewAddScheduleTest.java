/*
 * Fills the manual reservation form through its popups and date and time pickers. It checks what
 * the save button stores in the reservation database, the alarm armed five minutes before the
 * start, and the schedule list. A second test triggers each of the form's checks in turn and reads
 * its toast. In these asserts the form's screen state is 19 and the schedule list's is 4.
 * ReservationCase supplies app, alarms(), latestDialog, pickRow and text.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.ReservationCase;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.provider.DBReservation;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class ViewAddScheduleTest extends ReservationCase {

	/** Clicks a view of the form; the form takes one click per 1.5 s. */
	private void tap(int id) {
		activity.findViewById(id).performClick();
		// idle(2) follows each click so that the next tap falls outside the form's click limit and
		// is not dropped.
		idle(2);
	}

	private void pickDate(int id, Calendar day) {
		tap(id);
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		// Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the three
		// fields pass through unchanged.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The date reaches the form only through the positive button's listener.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
	}

	private void pickTime(int id, int hour, int minute) {
		tap(id);
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		// The hour is on the 24-hour clock, so 10 and 11 are morning hours.
		picker.updateTime(hour, minute);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
	}

	private void pickFromList(int id, int position) {
		tap(id);
		pickRow(position);
	}

	@Test
	public void manualReservationFromTheScheduleListIsSavedAndArmed() {
		launchAndScan();
		tap(R.id.shortcut_schedule);
		tap(R.id.add_schedule);
		assertEquals(19, ScreenManager.getInstance().getState());
		// Position 2 in the TV-mode popup is analog only, as the next assert shows.
		pickFromList(R.id.manual_reserve_tv_mode, 2);
		assertEquals(activity.getString(R.string.atv_mode_only), text(R.id.manual_reserve_tv_mode));
		// in analog mode the channel list offers the analog channel alone
		tap(R.id.manual_reserve_prog_name_edittext);
		// The cursor behind the channel popup is kept so that the test can check it is closed once
		// a row is picked.
		Cursor channels = ((CursorAdapter) ((ListView) latestDialog().findViewById(R.id.popup_list)).getAdapter()).getCursor();
		pickRow(0);
		// The field shows the channel number and name, while the stored channel, mPch below, is
		// 112.
		assertEquals("12 Analog 12", text(R.id.manual_reserve_prog_name_edittext));
		assertTrue(channels.isClosed());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(R.id.manual_reserve_from_date_text, tomorrow);
		pickDate(R.id.manual_reserve_to_date_text, tomorrow);
		pickTime(R.id.manual_reserve_from_time_text, 10, 0);
		pickTime(R.id.manual_reserve_to_time_text, 11, 30);
		// Times show as hours, space, colon, space, minutes.
		assertEquals("10 : 00", text(R.id.manual_reserve_from_time_text));
		// The play type gives the stored mPgmIntent 1.
		tap(R.id.btn_manual_reserve_type_play);
		tap(R.id.btn_manual_reserve_save);

		assertEquals(4, ScreenManager.getInstance().getState());
		DBReservation reserve = DBReserveManager.getAllReserves(app)[0];
		assertEquals("Analog 12", reserve.mPgmName);
		assertEquals(112, reserve.mPch);
		assertEquals(1, reserve.mPgmIntent);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		// The start is tomorrow at 10:00:00.000. 11:30 is 90 minutes later, which gives the end,
		// and the alarm is 5 minutes before the start.
		assertEquals(tomorrow.getTimeInMillis(), reserve.mTimeStart);
		assertEquals(tomorrow.getTimeInMillis() + 90 * 60 * 1000, reserve.mTimeEnd);
		assertEquals(reserve.mTimeStart - 5 * 60 * 1000, shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(1, ((ListView) activity.findViewById(R.id.scheduled_program_list)).getCount());
	}

	/** The first shown view with this id: the channel list has one per row. */
	private static View shown(View root, int id) {
		// Searches depth first and returns the first view with the id that is also shown, or null.
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = shown(((ViewGroup) root).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void eachCheckShowsItsMessage() {
		launchAndScan();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// "Film" runs from an hour on to two days on
		long now = System.currentTimeMillis();
		// This reservation takes up all of tomorrow's usual hours, which the overlap check at the
		// end relies on.
		DBReserveManager.updateOrInsert(app, new DBReservation(27, 5, 0, now + 3600 * 1000L, now + 48 * 3600 * 1000L, "Film", null, 2));

		// no channel picked
		tap(R.id.shortcut_schedule);
		tap(R.id.add_schedule);
		// Saving with no channel chosen gives wrong_program_name and the form stays open.
		tap(R.id.btn_manual_reserve_save);
		assertEquals(activity.getString(R.string.wrong_program_name), ShadowToast.getTextOfLatestToast());
		assertEquals(19, ScreenManager.getInstance().getState());
		tap(R.id.btn_manual_reserve_cancel);

		// from the channel list: the analog channel's reserve icon opens the form with that channel
		tap(R.id.shortcut_channels);
		// Searching from the decor view returns the first shown reserve icon in tree order.
		shown(activity.getWindow().getDecorView(), R.id.channel_detail_reserve_icon).performClick();
		idle(2);
		assertEquals("12 Analog 12", text(R.id.manual_reserve_prog_name_edittext));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Only the from date moves to yesterday, so the start is in the past and saving shows
		// insert_valid_time.
		pickDate(R.id.manual_reserve_from_date_text, yesterday);
		tap(R.id.btn_manual_reserve_save);
		assertEquals(activity.getString(R.string.insert_valid_time), ShadowToast.getTextOfLatestToast());
		assertEquals(19, ScreenManager.getInstance().getState());

		// tomorrow, at the default times, overlaps "Film"
		pickDate(R.id.manual_reserve_from_date_text, tomorrow);
		pickDate(R.id.manual_reserve_to_date_text, tomorrow);
		tap(R.id.btn_manual_reserve_save);
		assertEquals(activity.getString(R.string.exist_scheduled), ShadowToast.getTextOfLatestToast());
		// The count is still 1 because the overlapping reservation was not saved.
		assertEquals(1, DBReserveManager.getCount(app));
	}
}
