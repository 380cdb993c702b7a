/*
 * Checks that headset plugging and the phone's volume reach the TV audio. The sound manager
 * answers headset and volume-change broadcasts. It sets the forced-speaker and DTV audio
 * parameters on AudioManager and passes a level to the tuner, which the tests read through
 * ShadowJelly. volumeKey() copies how the phone handles a key: the stream moves a step first, and
 * then the change is broadcast.
 */
package com.android.mobiletv.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

public class SoundManagerTest extends TvTestCase {

	/**
	 * The idling after each broadcast lets the receivers run before the caller asserts.
	 */
	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle(1);
	}

	private ShadowAudioManager audio() {
		return shadowOf(activity.getSystemService(AudioManager.class));
	}

	private int icon() {
		// The icon is told by the resource id its background drawable was made from.
		return shadowOf(activity.findViewById(R.id.icon_mode_sound).getBackground()).getCreatedFromResId();
	}

	@Test
	public void headsetShowsTheSoundModeWhichTogglesSpeakerAndEarphone() {
		launchAndScan();
		View mode = activity.findViewById(R.id.mode_sound);
		assertEquals(View.GONE, mode.getVisibility());
		// With no headset, the output is forced to the speaker and the sound mode button is
		// hidden.
		assertEquals("1", audio().getParameter("AudioSetForceToSpeaker"));
		// Plugging in shows the button, sends sound to the earphone and shows the earphone icon.
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals(View.VISIBLE, mode.getVisibility());
		assertEquals("0", audio().getParameter("AudioSetForceToSpeaker"));
		assertEquals(R.drawable.icon_earphone, icon());
		// Each click toggles between speaker and earphone and swaps the icon.
		mode.performClick();
		assertEquals("1", audio().getParameter("AudioSetForceToSpeaker"));
		assertEquals(R.drawable.icon_speaker, icon());
		mode.performClick();
		assertEquals("0", audio().getParameter("AudioSetForceToSpeaker"));
		// Unplugging hides the button and forces the speaker again.
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals(View.GONE, mode.getVisibility());
		assertEquals("1", audio().getParameter("AudioSetForceToSpeaker"));
	}

	/** A volume key as the phone handles it: the stream the window chose moves a step, then it tells of it. */
	private void volumeKey(int direction) {
		// The stream is the one the activity set for its volume keys.
		activity.getSystemService(AudioManager.class).adjustStreamVolume(activity.getVolumeControlStream(), direction, 0);
		send(new Intent(AudioManager.VOLUME_CHANGED_ACTION));
	}

	@Test
	public void volumeGoesToTheTunerAndZeroMutes() {
		// the phone's music stream has levels 0 to 15
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
				.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		launchAndScan();
		// Phone level 6 gives tuner volume 3, and the DTV audio path is turned on.
		assertEquals(3, ShadowJelly.getVolume());
		assertEquals("1", audio().getParameter("AudioSetDtvFmEnable"));
		// One step up, to 7, gives the tuner 6; one step back down, to 6, gives 3 again.
		volumeKey(AudioManager.ADJUST_RAISE);
		assertEquals(6, ShadowJelly.getVolume());
		volumeKey(AudioManager.ADJUST_LOWER);
		assertEquals(3, ShadowJelly.getVolume());
		// to the phone's top level, 15, and on past it
		for (int step = 0; step < 10; step++) {
			volumeKey(AudioManager.ADJUST_RAISE);
		}
		assertEquals(15, ShadowJelly.getVolume());
		// the phone's volume at zero
		activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		send(new Intent(AudioManager.VOLUME_CHANGED_ACTION));
		assertEquals(15, ShadowJelly.getVolume());
		assertEquals("0", audio().getParameter("AudioSetDtvFmEnable"));
		// the app ends and leaves no volume receiver behind
		activity.finish();
		// The finished app raises ProcessExit on pause, and afterwards no receiver for volume
		// changes is left registered.
		assertThrows(ProcessExit.class, () -> controller.pause());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(AudioManager.VOLUME_CHANGED_ACTION)).isEmpty());
	}
}
