/*
 * Sends the boot broadcast to the application with three stored reservations and checks the
 * database and the alarm shadow afterwards. The reservation that has already ended must be
 * deleted. Each of the two others must keep exactly one alarm, set five minutes before its start
 * and aimed at NotificationBuilder with its channel in the extras. The base ReservationCase
 * supplies app, idle and alarms().
 */
package com.android.mobiletv.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.mobiletv.app.ReservationCase;
import com.android.mobiletv.app.activity.NotificationBuilder;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.provider.DBReservation;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class BootCompletedReceiverTest extends ReservationCase {

	@Test
	public void bootDeletesEndedReservationsAndRearmsTheOthers() {
		// Every time is an offset from one clock reading, so the trigger times can be asserted
		// exactly.
		long now = System.currentTimeMillis();
		long hour = 3600 * 1000;
		// As the later asserts use them, the first argument is the channel sent as pCh, and the
		// fourth and fifth are start and end in ms.
		DBReserveManager.updateOrInsert(app, new DBReservation(27, 5, 0, now - 2 * hour, now - hour, "Ended", null, 1));
		DBReserveManager.updateOrInsert(app, new DBReservation(27, 5, 0, now - hour, now + hour, "Running", null, 2));
		DBReserveManager.updateOrInsert(app, new DBReservation(44, 7, 0, now + hour, now + 2 * hour, "Later", null, 1));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(1);

		// find is given the ended reservation's start time, so null shows that its row was
		// removed, not just left without an alarm.
		assertNull(DBReserveManager.find(app, now - 2 * hour));
		assertEquals(2, DBReserveManager.getCount(app));
		List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(2, armed.size());
		// the running one's reminder is already due, so the system delivers it at once
		assertEquals(now - hour - 5 * 60 * 1000, armed.get(0).getTriggerAtMs());
		// The later reservation starts one hour on, so its alarm is at now + 60 min − 5 min, that
		// is now + 55 min.
		assertEquals(now + hour - 5 * 60 * 1000, armed.get(1).getTriggerAtMs());
		// The PendingIntent is opened through its shadow to read the component and extras it would
		// deliver.
		Intent later = shadowOf(armed.get(1).operation).getSavedIntent();
		assertEquals(NotificationBuilder.class.getName(), later.getComponent().getClassName());
		assertEquals(44, later.getIntExtra("pCh", -1));
	}
}
