/*
 * Exercises the analog and digital factory test screens, which are opened by dialling secret
 * codes. dial() sends the code broadcast, follows it to the activity it starts, and fires the
 * surface callbacks, which the fake holder never fires on its own. Each screen then reports
 * readings as broadcasts and writes one line to a log file. It closes on pass, on fail or on a
 * command broadcast. The tests read the readings with last() and check closing with assertClosed.
 * The air property and the log file are shared between tests, so cleanUp clears both after each
 * one.
 */
package com.android.mobiletv.app.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.bellavia.mtv.isdbt.ShadowJelly;
import com.bellavia.mtv.player.AnalogPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class EngineerModeTest extends TvTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file EngineerModeATV writes, at the path it names; assertClosed reads it and cleanUp
	 * deletes it.
	 */
	private final File log = new File(EngineerModeATV.LOG_PATH, EngineerModeATV.LOG_NAME);
	/**
	 * The controller of the screen dial() opened last; assertStopsWhenDestroyed tears this one
	 * down.
	 */
	private ActivityController<? extends Activity> shown;

	@After
	public void cleanUp() {
		// The loop deletes the log, then each parent directory in turn, and stops at the first
		// delete that fails, such as a directory that isn't empty; when no log was written it
		// stops at once.
		System.clearProperty(ShadowJelly.BROADCAST_PROPERTY);
		// the log and the folders it made under the working directory
		for (File f = log; f != null && f.delete(); f = f.getParentFile()) {
		}
	}

	/** What the air carries, in the broadcast file's format. */
	private void air(String records) throws IOException {
		// TemporaryFolder.newFile throws if the name exists, so air() can run only once per test.
		File file = folder.newFile("air.txt");
		Files.write(file.toPath(), records.getBytes());
		System.setProperty(ShadowJelly.BROADCAST_PROPERTY, file.getPath());
	}

	/**
	 * Dials the secret code: the system hands it to the receiver the manifest names, which starts
	 * the test activity; then the activity's surface is created.
	 */
	private <T extends Activity> T dial(String code, Class<T> type) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The code travels as the host of an android_secret_code URI, as the platform's secret
		// code broadcast carries it.
		Intent secret = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
		// The first receiver that matches is used, so the manifest must declare one for this
		// action.
		String receiver = app.getPackageManager().queryBroadcastReceivers(secret, 0).get(0).activityInfo.name;
		// Making the broadcast explicit delivers it only to that receiver.
		app.sendBroadcast(secret.setClassName(app, receiver));
		idle(1);
		Intent started = shadowOf(app).getNextStartedActivity();
		// Fails at once if the code opened a different screen than the test expects.
		assertEquals(type.getName(), started.getComponent().getClassName());
		// setup() runs create, start and resume, so the screen's views exist when it returns.
		ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
		shown = controller;
		T activity = controller.get();
		SurfaceView sv = activity.findViewById(R.id.engineermode_surfaceview);
		// The surfaceCreated callbacks are called by hand, so code that waits for the surface
		// runs.
		for (SurfaceHolder.Callback callback : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(sv.getHolder());
		}
		return activity;
	}

	/** The latest broadcast with this action. */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// The last match wins, since getBroadcastIntents lists broadcasts in the order they
			// were sent; null means none was sent.
			found = action.equals(i.getAction()) ? i : found;
		}
		return found;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The activity closed, with this line in the log and this result broadcast. */
	private void assertClosed(Activity activity, String result, int code) throws IOException {
		assertTrue(activity.isFinishing());
		String line = new String(Files.readAllBytes(log.toPath()));
		// The log is read whole and must end with the result and a CRLF, as in "... = Pass\r\n";
		// the message shows the text on failure.
		assertTrue(line, line.endsWith(" = " + result + "\r\n"));
		// The result broadcast carries 2 for pass and 1 for fail; the default 0 makes a missing
		// extra fail the test.
		assertEquals(code, last("com.arima.mobiletvats.ats").getIntExtra("result", 0));
	}

	private void atv(int para1) {
		atv(new Intent("com.arima.ATV").putExtra("CloseATV.Para1", para1));
	}

	private void atv(Intent command) {
		// Command 27 is added to every analog command; the digital screen takes 28 under its own
		// keys.
		app.sendBroadcast(command.putExtra("CloseATV.Cmd", 27));
		idle(2);
	}

	@Test
	public void atvShowsPresetsReadingsAndLogsPass() throws Exception {
		air("analog | 3 | 7 | 9 | Test 3\n");
		EngineerModeATV atv = dial("4732", EngineerModeATV.class);
		idle(2);
		// The label shows channel, then frequency in Hz, for the first preset.
		assertEquals("3 / 65750000", text(atv, R.id.current_freq));
		// The analog player's camera is a private static field, so it is read by reflection to see
		// that the preview is running.
		Camera camera = ReflectionHelpers.getStaticField(AnalogPlayer.class, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		Intent reading = last("com.arima.atciservice.ats");
		// The SNR from the air, 9, is sent with two decimals as "9.00".
		assertEquals("9.00", reading.getStringExtra("ATV_SNR"));
		assertEquals("65750000", reading.getStringExtra("ATV_FREQ"));
		assertEquals("7", reading.getStringExtra("ATV_STAD"));

		atv.findViewById(R.id.pass).performClick();
		idle(1);
		// Pass moves on to the next preset; the air carries nothing there, so its SNR reads
		// "0.00".
		assertEquals("9 / 192250000", text(atv, R.id.current_freq));
		assertEquals("0.00", last("com.arima.atciservice.ats").getStringExtra("ATV_SNR"));
		atv.findViewById(R.id.pass).performClick();
		atv.findViewById(R.id.pass).performClick();
		idle(2);
		// After the last preset, pass is hidden and the screen closes with RESULT_OK and a Pass
		// line.
		assertEquals(View.GONE, atv.findViewById(R.id.pass).getVisibility());
		assertEquals(Activity.RESULT_OK, shadowOf(atv).getResultCode());
		assertClosed(atv, "Pass", 2);
	}

	@Test
	public void atvCommandSetsStandardAndFrequencyThenCloses() throws Exception {
		air("analog | 4 | 7 | 6 | Test 4\n");
		EngineerModeATV atv = dial("4732", EngineerModeATV.class);
		app.sendBroadcast(new Intent("com.arima.ATV"));
		// Para1 5 and 9 each take an ATV_Channel value; the test checks the label and the readings
		// each one leaves.
		atv(new Intent("com.arima.ATV").putExtra("CloseATV.Para1", 5).putExtra("ATV_Channel", "CH 4"));
		assertEquals("3 / 65750000", text(atv, R.id.current_freq));
		atv(new Intent("com.arima.ATV").putExtra("CloseATV.Para1", 9).putExtra("ATV_Channel", "67250000"));
		assertEquals("67250000", text(atv, R.id.current_freq));
		assertEquals("4", last("com.arima.atciservice.ats").getStringExtra("ATV_STAD"));
		assertEquals("0.00", last("com.arima.atciservice.ats").getStringExtra("ATV_SNR"));

		// Para1 8 sends a new reading from the air at the frequency set above: standard 7 and SNR
		// 6.00.
		atv(8);
		Intent reading = last("com.arima.atciservice.ats");
		assertEquals("67250000", reading.getStringExtra("ATV_FREQ"));
		assertEquals("7", reading.getStringExtra("ATV_STAD"));
		assertEquals("6.00", reading.getStringExtra("ATV_SNR"));

		// Para1 0 closes the screen as a pass.
		atv(0);
		assertClosed(atv, "Pass", 2);
	}

	@Test
	public void dtvTunesItsChannelReadsSignalAndLogsFail() throws Exception {
		EngineerModeDTV dtv = dial("4733", EngineerModeDTV.class);
		idle(4);
		assertEquals(44, ShadowJelly.getTunedChannel());
		// The info text holds four lines: the service name, the frequency, the SNR and the BER.
		assertEquals("Canal Sete\n653.143\n8.00\n0.0000", text(dtv, R.id.current_channel_info));
		Intent reading = last("com.arima.atciservice.ats");
		assertEquals("8.00", reading.getStringExtra("DTV_SNR"));
		assertEquals("0.0000", reading.getStringExtra("DTV_BER"));
		assertEquals(View.VISIBLE, dtv.findViewById(R.id.pass).getVisibility());

		// Fail stops the tuner before closing, which is why the channel reads -1 at once.
		dtv.findViewById(R.id.fail).performClick();
		idle(1);
		assertEquals(-1, ShadowJelly.getTunedChannel());
		assertClosed(dtv, "Fail", 1);
	}

	@Test
	public void dtvCommandClosesWithPass() throws Exception {
		EngineerModeDTV dtv = dial("4733", EngineerModeDTV.class);
		idle(4);
		// The digital close command: Cmd 28 with Para1 0 closes the screen as a pass.
		app.sendBroadcast(new Intent("com.arima.DTV").putExtra("CloseDTV.Cmd", 28).putExtra("CloseDTV.Para1", 0));
		idle(1);
		assertEquals(-1, ShadowJelly.getTunedChannel());
		assertEquals(Activity.RESULT_OK, shadowOf(dtv).getResultCode());
		assertClosed(dtv, "Pass", 2);
	}

	/** Closed by the system, not through pass, fail or a command: the tuner and the readings stop. */
	@Test
	public void testsClosedOtherwiseStopTheTuner() {
		// Each dial() replaces shown, so every teardown below acts on the screen just opened.
		dial("4732", EngineerModeATV.class);
		assertStopsWhenDestroyed();
		dial("4733", EngineerModeDTV.class);
		assertStopsWhenDestroyed();
	}

	private void assertStopsWhenDestroyed() {
		idle(4);
		shown.pause().stop().destroy();
		// The broadcast count is taken straight after destroy; an equal count after idling means
		// no reading was sent once the screen was gone.
		int sent = shadowOf(app).getBroadcastIntents().size();
		idle(3);
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
		// Teardown releases the camera, stops the tuner and turns the DTV audio path off.
		assertEquals(null, ReflectionHelpers.getStaticField(AnalogPlayer.class, "mCamera"));
		assertEquals(-1, ShadowJelly.getTunedChannel());
		assertEquals("0", shadowOf(app.getSystemService(AudioManager.class)).getParameter("AudioSetDtvFmEnable"));
	}
}
