/*
 * Follows one recording reservation through its reminder. The first alarm falls five minutes
 * before the start. NotificationBuilder then posts a notification and arms the start alarm ten
 * seconds ahead. The click handler's dialog puts its parts in locale order. The dialog's neutral
 * button deletes the reservation, its notification and all alarms.
 */
package com.android.mobiletv.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.ReservationCase;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.provider.DBReservation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationBuilderTest extends ReservationCase {

	@Test
	public void reminderArmsTheStartAndItsCancelDeletesTheReservation() {
		launchAndScan();
		DBReservation reserve = reserveLastInGuide(R.id.auto_reserve_text_record);
		// A start at 20:00:00 puts the reminder at 19:55:00.
		assertEquals(reserve.mTimeStart - 5 * 60 * 1000, shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs());
		Intent reminder = fireNextAlarm();
		// the reminder's window opens over FullScreen
		controller.pause();
		Robolectric.buildActivity(NotificationBuilder.class, reminder).setup();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id comes from the start time, so the test can work out which one was
		// posted.
		int id = ReserveManager.makeUniqueIdUsingTime(reserve.mTimeStart);
		Notification posted = shadowOf(notifications).getNotification(id);
		// Formatted in the default locale, the same way the notification's time is expected.
		String at = new SimpleDateFormat("HH:mm").format(new Date(reserve.mTimeStart));
		assertEquals("TV Aurora - Football Live", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.schedule_to_record) + " " + at, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// a recording is started ten seconds ahead
		ShadowAlarmManager.ScheduledAlarm start = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(reserve.mTimeStart - 10000, start.getTriggerAtMs());
		assertEquals(Alarm.class.getName(), shadowOf(start.operation).getSavedIntent().getComponent().getClassName());

		// The activity intent started while NotificationBuilder ran; the test opens
		// NotificationClickEvent with it twice.
		Intent click = shadowOf(app).getNextStartedActivity();
		Locale locale = Locale.getDefault();
		// in Japanese the time comes before the action
		Locale.setDefault(Locale.JAPAN);
		Robolectric.buildActivity(NotificationClickEvent.class, click).setup();
		// Restored right after building, so the second dialog and later tests use the original
		// locale.
		Locale.setDefault(locale);
		// Newlines frame the message, with the time placed before the action.
		assertEquals("\nTV Aurora - Football Live " + at + " " + app.getString(R.string.schedule_to_record) + "\n",
				shadowOf((AlertDialog) latestDialog()).getMessage().toString());
		Robolectric.buildActivity(NotificationClickEvent.class, click).setup();
		AlertDialog dialog = (AlertDialog) latestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("TV Aurora - Football Live"));
		// The neutral button is the one that cancels the reservation.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(1);
		assertEquals(0, DBReserveManager.getCount(app));
		assertNull(shadowOf(notifications).getNotification(id));
		// Cancelling also removes the start alarm, so none remains scheduled.
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}
}
