/*
 * Checks the two ways of reserving a programme and the refusal of an overlapping reservation. A
 * reservation made from the guide or from the channel list is stored by DBReserveManager. The
 * matching programme row gets the same intent value, so the guide can mark it. The reminder alarm
 * is read back from Robolectric's AlarmManager shadow. The intent value follows the option chosen:
 * 2 for the record option, 1 for the play option.
 */
package com.android.mobiletv.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.ReservationCase;
import com.android.mobiletv.app.activity.NotificationBuilder;
import com.android.mobiletv.app.manager.DBProgramManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.provider.DBReservation;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class DialogAutoReserveTest extends ReservationCase {

	@Test
	public void reservingFromTheGuideStoresMarksAndArmsTheReminder() {
		launchAndScan();
		// Reserves the guide's last programme with the record option.
		DBReservation reserve = reserveLastInGuide(R.id.auto_reserve_text_record);

		assertEquals("Football Live", reserve.mPgmName);
		assertEquals(27, reserve.mPch);
		assertEquals(2, reserve.mPgmIntent);
		// The programme row with the same start time and channel gets the reservation's intent
		// too.
		assertEquals(2, DBProgramManager.find(app, reserve.mTimeStart, 27).mPgmIntent);
		assertEquals(activity.getString(R.string.reserved_to_record), ShadowToast.getTextOfLatestToast());
		ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms()).peekNextScheduledAlarm();
		// The reminder fires five minutes ahead: 5 * 60 * 1000 = 300,000 ms before the programme's
		// start.
		assertEquals(reserve.mTimeStart - 5 * 60 * 1000, reminder.getTriggerAtMs());
		// The alarm's pending intent targets NotificationBuilder and carries the start time and
		// the same type as the reservation.
		Intent intent = shadowOf(reminder.operation).getSavedIntent();
		assertEquals(NotificationBuilder.class.getName(), intent.getComponent().getClassName());
		assertEquals(reserve.mTimeStart, intent.getLongExtra("startTime", -1));
		assertEquals(2, intent.getIntExtra("type", -1));
	}

	@Test
	public void reservingFromTheChannelListAndAnOverlapIsRefused() {
		launchAndScan();
		activity.findViewById(R.id.shortcut_channels).performClick();
		idle(1);
		// the watching channel's row: the next programme, then its reserve icon
		activity.findViewById(R.id.channel_right_item).performClick();
		idle(1);
		activity.findViewById(R.id.channel_add_schedule).performClick();
		idle(1);
		// The play option stores intent 1, checked below.
		latestDialog().findViewById(R.id.auto_reserve_text_play).performClick();
		idle(1);
		DBReservation reserve = DBReserveManager.getAllReserves(app)[0];
		assertEquals(1, reserve.mPgmIntent);
		assertEquals(1, DBProgramManager.find(app, reserve.mTimeStart, reserve.mPch).mPgmIntent);

		// the same programme from the guide overlaps it: refused, the dialog stays for another choice
		reserveLastInGuide(R.id.auto_reserve_text_record);
		// The overlap shows this toast and leaves the dialog open for another choice.
		assertEquals(activity.getString(R.string.exist_scheduled), ShadowToast.getTextOfLatestToast());
		assertTrue(latestDialog().isShowing());
		// The refused reservation adds no row, keeps the first one's intent and arms no second
		// alarm.
		assertEquals(1, DBReserveManager.getCount(app));
		assertEquals(1, DBReserveManager.getAllReserves(app)[0].mPgmIntent);
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
	}
}
