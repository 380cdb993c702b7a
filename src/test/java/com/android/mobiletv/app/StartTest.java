/*
 * Tests startup on the simulated tuner. It covers the first run with its antenna reminder and
 * scan, later runs that replay stored channels, shortcut channel stepping, confirming before
 * ending the app, the background notification and the weak-signal prompt. Results are read from
 * the tuner shadow's tuned channel, the preferences singleton, the channel databases and the
 * camera shadow. storeEarlierRun seeds the database and the preference file before launch, so the
 * app skips the reminder and the scan.
 */
package com.android.mobiletv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;

import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.dialog.DialogScan;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBServiceListManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.ui.ViewSystemIndicator;
import com.bellavia.mtv.isdbt.ShadowJelly;
import com.bellavia.mtv.player.AnalogPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class StartTest extends TvTestCase {

	@After
	public void sampleBroadcast() {
		// The weak-signal test points the tuner at its own file; clearing the property keeps that
		// file from reaching later tests.
		System.clearProperty(ShadowJelly.BROADCAST_PROPERTY);
	}

	private static boolean cameraPreviewing() {
		// Reads the player's private static camera by reflection; there is preview only when a
		// camera exists and its shadow says it is previewing.
		Camera camera = ReflectionHelpers.getStaticField(AnalogPlayer.class, "mCamera");
		return camera != null && shadowOf(camera).isPreviewing();
	}

	private static View view(int id) {
		// Goes through ScreenManager because this static helper cannot use the activity field.
		return ScreenManager.getInstance().getActivity().findViewById(id);
	}

	@Test
	public void firstRunAsksForTheAntennaScansStoresAndPlaysTheFirstChannel() {
		launch();
		AlertDialog antenna = (AlertDialog) latestDialog();
		assertTrue(antenna.isShowing());
		confirmAntenna(false);
		// An unticked box leaves the preference at 0; the next test ticks it and gets 1.
		assertEquals(0, MTVPreferences.getInstance().getAlertAntenna());

		Dialog scan = latestDialog();
		assertTrue(scan instanceof DialogScan && scan.isShowing());
		// Waits up to 40 seconds of looper time, a second at a time, until the scan dialog closes.
		for (int second = 0; second < 40 && scan.isShowing(); second++) {
			idle(1);
		}
		assertFalse(scan.isShowing());
		// 3 digital services on 2 physical channels and one analog channel
		assertEquals(4, DBServiceListManager.getCount(activity));
		assertTrue(DBChannelManager.getCount(activity) >= 3);
		DBChannel first = DBChannelManager.getFirst(activity);
		// The first stored channel becomes both the saved last channel and the one the tuner is
		// set to.
		assertEquals(first.mPhysicalNum, MTVPreferences.getInstance().getLastChannel());
		assertEquals(first.mPhysicalNum, ShadowJelly.getTunedChannel());
		// Gives the indicator and the camera preview time to start.
		idle(3);
		assertTrue(ViewSystemIndicator.getInstance().isShow());
		assertTrue(cameraPreviewing());
	}

	@Test
	public void dontShowAgainIsKeptAndCancelStopsTheScan() {
		launch();
		confirmAntenna(true);
		assertEquals(1, MTVPreferences.getInstance().getAlertAntenna());
		DialogScan scan = (DialogScan) latestDialog();
		scan.findViewById(R.id.dialog_progress_cancel).performClick();
		idle(30);
		assertFalse(scan.isShowing());
		// A cancelled scan stores no channels and leaves the tuner untuned, which its shadow
		// reports as -1.
		assertEquals(0, DBChannelManager.getCount(activity));
		assertEquals(-1, ShadowJelly.getTunedChannel());
	}

	/** What an earlier run left: the stored channels, the last one watched, the antenna reminder off. */
	private void storeEarlierRun(int lastChannel) {
		Context context = RuntimeEnvironment.getApplication();
		DBChannelManager.updateOrInsert(context, new DBChannel(5, 27, 0, "TV Aurora", null, 2));
		DBChannelManager.updateOrInsert(context, new DBChannel(7, 44, 0, "Canal Sete", null, 2));
		DBChannelManager.updateOrInsert(context, new DBChannel(12, 112, 0, "Analog 12", null, 1));
		// Writes the preference file directly; antenna 1 is the value a ticked "don't show again"
		// stores, so no reminder appears on launch.
		context.getSharedPreferences("MTVPreferences", 0).edit()
				.putInt("last_channel", lastChannel).putInt("antenna", 1).commit();
	}

	@Test
	public void aLaterStartPlaysTheStoredChannelWithoutScanning() {
		storeEarlierRun(44);
		launch();
		idle(3);
		// Neither the reminder nor the scan dialog was ever created.
		assertNull(latestDialog());
		assertEquals(44, ShadowJelly.getTunedChannel());
		assertTrue(cameraPreviewing());
	}

	@Test
	public void anAnalogChannelPlaysThroughTheCamera() {
		storeEarlierRun(112);
		launch();
		idle(3);
		// the tuner counts analog channels without the app's 100
		assertEquals(12, ShadowJelly.getTunedChannel());
		assertTrue(cameraPreviewing());
	}

	@Test
	public void channelUpAndDownFromTheShortcutBar() {
		storeEarlierRun(27);
		launch();
		view(R.id.shortcut_channel_up).performClick();
		// The screen state changes at once, but the tuning happens only once the looper runs.
		assertEquals(26, ScreenManager.getInstance().getState());
		idle(1);
		// Up steps 27 to 44 and then to 112, which the tuner sees as 12; down walks back the same
		// way.
		assertEquals(44, MTVPreferences.getInstance().getLastChannel());
		assertEquals(44, ShadowJelly.getTunedChannel());
		view(R.id.shortcut_channel_up).performClick();
		idle(1);
		assertEquals(12, ShadowJelly.getTunedChannel());
		view(R.id.shortcut_channel_down).performClick();
		idle(1);
		assertEquals(44, ShadowJelly.getTunedChannel());
		view(R.id.shortcut_channel_down).performClick();
		idle(1);
		assertEquals(27, ShadowJelly.getTunedChannel());
	}

	@Test
	public void backAsksBeforeEndingTheApp() {
		storeEarlierRun(27);
		launch();
		// Calls the activity's key handler directly instead of dispatching the key through the
		// window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) latestDialog();
		// The negative button keeps the app running.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(1);
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertTrue(activity.isFinishing());
		try {
			// Once finishing, the pause makes the app call System.exit, which arrives here as
			// ProcessExit.
			controller.pause();
			fail("the app ends its process");
		} catch (ProcessExit expected) {
		}
		// Ending the app also releases the tuner.
		assertEquals(-1, ShadowJelly.getTunedChannel());
	}

	@Test
	public void inTheBackgroundTheWatchingNotificationBringsTheAppBack() {
		storeEarlierRun(27);
		launch();
		// Pausing posts the watching notification; its tap intent must open FullScreen.
		controller.pause();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification watching = shadowOf(manager).getNotification(1234223);
		assertNotNull(watching);
		Intent tap = shadowOf(watching.contentIntent).getSavedIntent();
		assertEquals(FullScreen.class.getName(), tap.getComponent().getClassName());

		controller.resume();
		// Coming back to the front removes that notification.
		assertNull(shadowOf(manager).getNotification(1234223));
	}

	@Test
	public void noSignalBringsTheWeakSignalPromptAndItsSearchRescans() throws Exception {
		File broadcast = File.createTempFile("broadcast", ".txt");
		broadcast.deleteOnExit();
		// A single service line and no event lines: the scan finds one channel, 30, that sends
		// nothing.
		Files.write(broadcast.toPath(), "service | 30 | 1 | 1 | 0x10 | 3 | 0 | Quiet TV\n".getBytes());
		System.setProperty(ShadowJelly.BROADCAST_PROPERTY, broadcast.getPath());

		launchAndScan();
		assertEquals(30, ShadowJelly.getTunedChannel());
		// Thirty seconds with no signal bring up the prompt.
		idle(30);
		AlertDialog weak = (AlertDialog) latestDialog();
		assertTrue(weak.isShowing());
		// The positive button carries the search label, and pressing it closes the prompt and
		// opens a new scan dialog.
		assertEquals(activity.getString(R.string.search), weak.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		weak.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertFalse(weak.isShowing());
		assertTrue(latestDialog() instanceof DialogScan && latestDialog().isShowing());
	}
}
