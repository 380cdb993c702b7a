/*
 * Tests the alarm path of reservations. A reservation is made in the guide or written to the
 * database, and its alarms are then fired in trigger order. The reminder alarm opens
 * NotificationBuilder and the start alarm opens Alarm, and the test builds each of these itself,
 * pausing and resuming FullScreen around them as the system would. Each test then checks the tuned
 * channel, the screen state, the finished dialog and the end of the process. The last test checks
 * that the wake lock is released when there is nothing to start.
 */
package com.android.mobiletv.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.ReservationCase;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.DBServiceListManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBChannelList;
import com.android.mobiletv.app.provider.DBReservation;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

public class AlarmTest extends ReservationCase {

	private Dialog finishedDialog() {
		Dialog dialog = latestDialog();
		// Fails unless the latest dialog is showing and its text is the reservation-finished
		// message.
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.reserve_finished), ((TextView) dialog.findViewById(R.id.popup_text)).getText().toString());
		return dialog;
	}

	@Test
	public void recordingStartsOnTheReservedChannelWithFullScreenInFront() throws Exception {
		airShortProgramme();
		// room to record
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		launchAndScan();
		reserveLastInGuide(R.id.auto_reserve_text_record);
		// Moves the tuner off the reserved channel to 44, so the alarm's switch back to 27 can be
		// seen.
		ScreenManager.getInstance().setState((byte) 1);
		activity.findViewById(R.id.shortcut_channel_up).performClick();
		idle(3);
		assertEquals(44, ShadowJelly.getTunedChannel());

		// each alarm's activity opens over FullScreen, which pauses and comes back
		Intent reminder = fireNextAlarm();
		controller.pause();
		// The reminder comes first and runs while FullScreen is paused, as when its window opens
		// on top.
		Robolectric.buildActivity(NotificationBuilder.class, reminder).setup();
		controller.resume();
		idle(1);
		Intent start = fireNextAlarm();
		controller.pause();
		// The task list names Alarm while it starts and FullScreen again before the resume, so the
		// app's top-activity checks see each one in turn.
		topActivity(Alarm.class);
		Robolectric.buildActivity(Alarm.class, start).setup();
		topActivity(FullScreen.class);
		controller.resume();
		idle(3);
		assertEquals(27, ShadowJelly.getTunedChannel());
		assertEquals(11, ScreenManager.getInstance().getState());

		idleUntilReservationEnd();
		finishedDialog();
		// unanswered, it closes after ten seconds and the app ends
		idle(10);
		assertTrue(activity.isFinishing());
		pauseExpectingExit();
	}

	@Test
	public void viewingStartsFullScreenWhenTheAppIsNotRunning() {
		// what the last scan stored: Canal Sete on channel 44; and a reservation to view it
		DBServiceListManager.updateOrInsert(app, new DBChannelList("Canal Sete", 0x0650, 0x0650, 0xE508, 44, 7, -1));
		DBChannelManager.updateOrInsert(app, new DBChannel(7, 44, 0, "Canal Sete", null, 1));
		// Rounds down to the whole minute and adds two: 1,000,000 ms gives 16 minutes, so the
		// start is 18 × 60000 = 1,080,000.
		long start = (System.currentTimeMillis() / 60000 + 2) * 60000;
		DBReserveManager.updateOrInsert(app, new DBReservation(44, 7, 0, start, start + 60000, "Match", null, 1));
		// Nothing had scheduled alarms before this; the boot broadcast is what gives fireNextAlarm
		// something to fire.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(1);

		Robolectric.buildActivity(NotificationBuilder.class, fireNextAlarm()).setup();
		// Alarm starts FullScreen itself because no FullScreen exists in this test.
		Robolectric.buildActivity(Alarm.class, fireNextAlarm()).setup();
		Intent fullScreen = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreen.class.getName(), fullScreen.getComponent().getClassName());
		// The end time reaches FullScreen as the endTime extra.
		assertEquals(start + 60000, fullScreen.getLongExtra("endTime", -1));
		topActivity(FullScreen.class);
		launch(fullScreen);
		// The preferences are new, so even this launch shows the antenna reminder first.
		confirmAntenna(true);
		idle(2);
		assertEquals(44, ShadowJelly.getTunedChannel());
		assertEquals(1, ScreenManager.getInstance().getState());

		idleUntilReservationEnd();
		finishedDialog().findViewById(R.id.popup_ok).performClick();
		idle(1);
		assertTrue(activity.isFinishing());
		pauseExpectingExit();
	}

	@Test
	public void withNothingToStartTheScreenMaySleepAgain() {
		// the phone sleeps and the recording's alarm comes late, when the programme is over
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		// The reservation began three minutes before the current minute and ended two before, so
		// it is already over when the alarm comes.
		long start = (System.currentTimeMillis() / 60000 - 3) * 60000;
		DBReserveManager.updateOrInsert(app, new DBReservation(44, 7, 0, start, start + 60000, "Match", null, 2));
		// Builds by hand the alarm intent that the app's scheduled alarm would carry: the pCh,
		// startTime and type extras.
		Intent alarm = new Intent(app, Alarm.class).putExtra("pCh", 44).putExtra("startTime", start).putExtra("type", 2);
		Robolectric.buildActivity(Alarm.class, alarm).setup();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Nothing is started and the wake lock is let go.
		assertNull(shadowOf(app).getNextStartedActivity());
		// or the reservation was deleted
		DBReserveManager.delete(app, start);
		// The same intent after the row is gone must also leave the lock released.
		Robolectric.buildActivity(Alarm.class, alarm).setup();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
