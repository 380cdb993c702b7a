/*
 * Checks replay of the live buffer. replay creates an empty mp4 in a temporary folder, tells
 * ShadowMediaPlayer it lasts 120000 ms, and calls storeReplayFile and then onReplayFileGenerated,
 * as the middleware would. The MediaPlayer is reached by reflection through the controller's
 * mMp4Player, and ShadowJelly's tuned channel shows the tuner is left at -1 during replay and
 * retuned after. The tests cover the buttons, long-press winding, seeking, capture, exit and the
 * end of the file, including after a media server error.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mobiletv.app.PictureTestCase;
import com.android.mobiletv.app.R;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.manager.ScreenManager;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// Robolectric's legacy bitmaps can't take the tuner's RGB_565 frame that a capture saves
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewReplayTest extends PictureTestCase {
	/**
	 * Captures land in the phone's folder even with a card inserted, which the capture check below
	 * relies on.
	 */
	private static final File CAPTURES = new File("/storage/sdcard0/MobileTV/MediaFiles/Capture");
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MediaPlayer player() {
		Object mp4 = ReflectionHelpers.getField(Controller.getController(), "mMp4Player");
		// Each call reads the fields afresh, so a later call sees whichever player the controller
		// holds at that moment.
		return ReflectionHelpers.getField(mp4, "mMediaPlayer");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(1);
	}

	private void wind(int button) {
		View view = activity.findViewById(button);
		// performLongClick starts the winding, 400 ms of looper time let its repeated steps run,
		// and the ACTION_UP ends it; the final idle runs anything still posted.
		view.performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Watches TV, then the middleware stores the live buffer as name.mp4 and reports it. */
	private void replay() throws IOException {
		watch();
		String name = new File(folder.getRoot(), "replay").getPath();
		new File(name + ".mp4").createNewFile();
		// 120000 ms is two minutes, hence the end label 00:02:00; the second MediaInfo value is
		// the preparation delay, here zero.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name + ".mp4"), new ShadowMediaPlayer.MediaInfo(120000, 0));
		// The controller gets the bare name, while the file and the media info both use the name
		// with .mp4 appended.
		Controller.getController().storeReplayFile(name, 30, activity);
		Controller.getController().onReplayFileGenerated();
		idle(2);
	}

	@Test
	public void playsPausesWindsSeeksCapturesAndExits() throws IOException {
		replay();
		assertEquals(21, ScreenManager.getInstance().getState());
		assertEquals(-1, ShadowJelly.getTunedChannel());
		ShadowMediaPlayer mp = shadowOf(player());
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		assertEquals("00:02:00", ((TextView) activity.findViewById(R.id.replay_time_end)).getText().toString());
		TextView start = (TextView) activity.findViewById(R.id.replay_time_start);

		click(R.id.replay_pause);
		assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
		click(R.id.replay_play);
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());

		// a long press winds on until the finger is lifted
		wind(R.id.replay_forward);
		assertTrue(player().getCurrentPosition() >= 7000);
		wind(R.id.replay_rewind);
		assertEquals("00:00:00", start.getText().toString());

		SeekBar bar = (SeekBar) activity.findViewById(R.id.replay_progress);
		// Calls the listener directly, as a user drag would; progress counts seconds, so 60 shows
		// 00:01:00 and puts the player at 60000 ms or later.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60, true);
		idle(1);
		assertEquals("00:01:00", start.getText().toString());
		assertTrue(player().getCurrentPosition() >= 60000);

		// a capture saves the tuner's frame under the phone's captures
		card(true, 200);
		// Names present before the capture are remembered, so only the new file is checked and
		// then deleted, keeping it out of later tests.
		List<String> before = Arrays.asList(CAPTURES.list());
		click(R.id.replay_capture);
		assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
		for (File f : CAPTURES.listFiles()) {
			if (!before.contains(f.getName())) {
				// the frame's own grey, not black
				assertEquals(0x84, Color.red(BitmapFactory.decodeFile(f.getPath()).getPixel(10, 10)), 8);
				assertTrue(f.length() > 0 && f.delete());
			}
		}

		click(R.id.replay_exit);
		assertEquals(1, ScreenManager.getInstance().getState());
		assertEquals(ShadowMediaPlayer.State.END, mp.getState());
		assertTrue(ShadowJelly.getTunedChannel() != -1);
	}

	@Test
	public void theEndOfTheFileReturnsToTv() throws IOException {
		replay();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.replay_progress);
		// Progress 119 is one second before the 120-second end; two idles let playback finish and
		// return to TV with a channel tuned.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 119, true);
		idle(2);
		assertEquals(1, ScreenManager.getInstance().getState());
		assertTrue(ShadowJelly.getTunedChannel() != -1);
	}

	@Test
	public void theEndOfTheFileReturnsToTvAfterTheMediaServerDied() throws IOException {
		replay();
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(1);
		// After the server-died error the field again holds a started player, so reaching the end
		// of the file still returns to TV.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.replay_progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 119, true);
		idle(2);
		assertEquals(1, ScreenManager.getInstance().getState());
	}
}
