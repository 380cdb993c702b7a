/*
 * Base for reservation tests. It writes a sample broadcast file and puts its path in the
 * mtv.broadcast system property. It also drives the TV guide to make a reservation and fires the
 * app's scheduled alarms through the Robolectric shadow. Further helpers set the task list the
 * system reports and wait until FullScreen's reservation has ended. The property and the file are
 * cleared after each test, since system properties outlive a test's sandbox.
 */
package com.android.mobiletv.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.provider.DBReservation;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;

/** Reservation jobs: what the system does around the app (alarms, tasks, the TV surface). */
public abstract class ReservationCase extends TvTestCase {

	/**
	 * JUnit creates a new instance for each test, so this is always the application of the current
	 * test's sandbox.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	private File broadcast;

	@After
	public void sampleBroadcast() {
		System.clearProperty("mtv.broadcast");
		if (broadcast != null) {
			broadcast.delete();
		}
	}

	/** Airs "Short One" on TV Aurora (channel 27), a minute long, two minutes from now. */
	protected void airShortProgramme() throws IOException {
		// Only the minute of the hour is used, so at 10:15 the event line carries 17.
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		broadcast = File.createTempFile("broadcast", ".txt");
		FileWriter out = new FileWriter(broadcast);
		out.write("service | 27 | 0x0640 | 0x0640 | 0xE3C8 | 5 | 9 | TV Aurora\n"
				+ "service | 44 | 0x0650 | 0x0650 | 0xE508 | 7 | 8 | Canal Sete\n"
				+ "event | 0xE3C8 | 101 | " + (minute + 2) + " | 1 | 0 | Short One | A short one\n");
		// Closed before the property is set, so the whole text is on disk before the app can read
		// it.
		out.close();
		System.setProperty("mtv.broadcast", broadcast.getPath());
	}

	/** In the TV guide, taps the last programme's reserve icon and then the dialog's play or record. */
	protected DBReservation reserveLastInGuide(int playOrRecord) {
		ScreenManager.getInstance().setState((byte) 5);
		// Lets the state change lay out the guide before its rows are read.
		idle(1);
		ListView guide = (ListView) activity.findViewById(R.id.tv_guide_listview);
		// getChildAt counts only the rows on screen, so this is the last visible programme.
		guide.getChildAt(guide.getChildCount() - 1).findViewById(R.id.tv_guide_item_schedule_icon).performClick();
		idle(1);
		latestDialog().findViewById(playOrRecord).performClick();
		idle(1);
		DBReservation[] all = DBReserveManager.getAllReserves(app);
		// The last of what getAllReserves returns, or null when the dialog stored nothing.
		return all.length > 0 ? all[all.length - 1] : null;
	}

	protected AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Fires the next alarm as the system does and returns the activity intent it started. */
	protected Intent fireNextAlarm() {
		// The shadow keeps alarms in trigger order, so this is the earliest one; firing it sends
		// its PendingIntent.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		shadowOf(alarms()).fireAlarm(alarm);
		// The started activity is only recorded, not run: each test builds it itself with this
		// intent.
		return shadowOf(app).getNextStartedActivity();
	}

	/** What the system reports as the top activity of the running task. */
	protected void topActivity(Class<?> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, top);
		// Replaces the whole task list with one task, so code that asks which activity is on top
		// sees the given class.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Runs the main looper until FullScreen's reservation has ended (a few minutes at most). */
	protected static void idleUntilReservationEnd() {
		// 300 one-second steps cap the wait at five minutes of looper time; the loop stops as soon
		// as the reservation is no longer running.
		for (int second = 0; second < 300 && FullScreen.isReservationRunning(); second++) {
			idle(1);
		}
	}

	/** The system pauses the finishing activity: FullScreen then ends the process. */
	protected void pauseExpectingExit() {
		try {
			controller.pause();
		} catch (ProcessExit exit) {
			return;
		}
		// Reached only when the pause returned normally.
		throw new AssertionError("the app did not end");
	}
}
