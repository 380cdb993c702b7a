/*
 * Checks the schedule screen with a recording reserved from the guide. The reminder alarm is fired
 * and its notification activity run. Then the list must show the programme, and the memory tab the
 * free space on both storages. The remove button must raise a confirm dialog that deletes the
 * reservation, its alarms and its notification.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.ReservationCase;
import com.android.mobiletv.app.activity.NotificationBuilder;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.provider.DBReservation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;


public class ViewScheduleTest extends ReservationCase {

	/** The phone's storage: its own memory with 2 MB free and a mounted card with 3 MB free. */
	private void freeSpace() {
		storage(Environment.MEDIA_MOUNTED);
		// ShadowStatFs uses 4096-byte blocks, so 512 free blocks are 2,097,152 bytes, shown as
		// 2MB, and 768 blocks are 3MB; the second and third values are the free and available
		// block counts.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 512, 512);
		ShadowStatFs.registerStats("/storage/sdcard1/", 1024, 768, 768);
	}

	private String row(ListView list, int position, int id) {
		// getChildAt takes the index among rows on screen, which matches the adapter position only
		// while the first row is visible.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsReservationsAndStorageAndRemovingOneCancelsIt() {
		freeSpace();
		launchAndScan();
		DBReservation reserve = reserveLastInGuide(R.id.auto_reserve_text_record);
		ScreenManager.getInstance().setState((byte) 1);
		// five minutes before: the reminder is up and the start alarm set
		Intent reminder = fireNextAlarm();
		// The reminder screen is its own activity, so the main one is paused while it is built and
		// resumed after, as when it opens over the app.
		controller.pause();
		Robolectric.buildActivity(NotificationBuilder.class, reminder).setup();
		controller.resume();
		idle(1);
		activity.findViewById(R.id.shortcut_schedule).performClick();
		idle(1);
		assertEquals(4, ScreenManager.getInstance().getState());
		ListView list = (ListView) activity.findViewById(R.id.scheduled_program_list);
		assertEquals(1, list.getCount());
		assertEquals("Football Live", row(list, 0, R.id.scheduled_program_item_name));

		activity.findViewById(R.id.memory_status_tab).performClick();
		idle(1);
		assertEquals("Phone memory free: 2MB", row(list, 0, R.id.memory_size));
		assertEquals("SD card free: 3MB", row(list, 1, R.id.memory_size));

		activity.findViewById(R.id.scheduled_program_tab).performClick();
		idle(1);
		list.getChildAt(0).findViewById(R.id.scheduled_program_item_remove).performClick();
		idle(1);
		AlertDialog confirm = (AlertDialog) latestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Football Live"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(activity.getString(R.string.reserve_item_removed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DBReserveManager.getCount(app));
		assertEquals(0, list.getCount());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id comes from the reservation's start time, so no notification with
		// that id may remain.
		assertNull(shadowOf(notifications).getNotification(ReserveManager.makeUniqueIdUsingTime(reserve.mTimeStart)));
	}
}
