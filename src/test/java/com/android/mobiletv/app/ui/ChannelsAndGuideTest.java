/*
 * Drives the launched TV activity the way a user does, through the shortcut bar into the channel
 * list, the favourites bar, the programme guide and programme information. launchAndScan from
 * TvTestCase first puts the test services on the air. Each screen is then checked through
 * ScreenManager's state, the views on screen, and the tuner shadow and saved preferences for what
 * was tuned. The helpers shortcut, row, fling and tap stand in for the user's key presses, taps
 * and swipes, and each is followed by idling so that posted work runs before the asserts.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.Test;

public class ChannelsAndGuideTest extends TvTestCase {

	/** Opens the shortcut bar with MENU as the user does, then taps one of its buttons. */
	private void shortcut(int id) {
		// MENU is sent only while the bar is hidden, so a second call does not press it again on a
		// bar that is already open.
		if (!ViewShortcut.getInstance().isShow()) {
			activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
		// All buttons except channels are clicked only after shortcut_bottom1 has been clicked;
		// the channels button is clicked straight on the bar.
		if (id != R.id.shortcut_channels) {
			activity.findViewById(R.id.shortcut_bottom1).performClick();
		}
		activity.findViewById(id).performClick();
		// Runs the work the click posted before the caller looks at the screen.
		idle(1);
	}

	/** The shown row of a list whose view with this id reads the text, or null. */
	private View row(int listId, int textId, String text) {
		// Only the children the list has laid out are searched, so a row outside the shown part is
		// not found.
		ViewGroup list = activity.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = list.getChildAt(i).findViewById(textId);
			// isShown skips a label that is hidden in its row. This is how channel_name, the
			// compact row, and channel_name2, the expanded one, tell the two kinds of row apart.
			if (label.isShown() && label.getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		// null lets a test assert that no such row is shown.
		return null;
	}

	@Test
	public void channelListShowsChannelsWithCurrentProgrammeAndTapPlays() {
		launchAndScan();
		shortcut(R.id.shortcut_channels);
		assertEquals(ScreenManager.VIEW_STATE_CHANNEL_LIST, ScreenManager.getInstance().getState());
		// the playing channel is expanded with the programme on air, the others are compact rows
		View playing = row(R.id.channel_list, R.id.channel_name2, "TV Aurora");
		assertEquals("Cartoon Hour", ((TextView) playing.findViewById(R.id.channel_program)).getText().toString());
		assertNotNull(row(R.id.channel_list, R.id.channel_name, "Analog 12"));

		// Tapping a row that is not playing tunes it. Both the tuner and the saved last channel
		// must read 44, and the old channel goes back to a compact row.
		row(R.id.channel_list, R.id.channel_name, "Canal Sete").findViewById(R.id.non_watching_channel).performClick();
		idle(1);
		assertEquals(44, ShadowJelly.getTunedChannel());
		assertEquals(44, MTVPreferences.getInstance().getLastChannel());
		assertNotNull(row(R.id.channel_list, R.id.channel_name, "TV Aurora"));
	}

	@Test
	public void tvModeListsOnlyItsOwnChannels() {
		launchAndScan();
		// The mode is set after the scan and before the list opens, so the list is built filtered.
		// Mode 2 keeps only the analog channel, and the playing digital channel has no row at all.
		MTVPreferences.getInstance().setTVMode(2);
		shortcut(R.id.shortcut_channels);
		assertNotNull(row(R.id.channel_list, R.id.channel_name, "Analog 12"));
		assertNull(row(R.id.channel_list, R.id.channel_name2, "TV Aurora"));
		assertNull(row(R.id.channel_list, R.id.channel_name, "Canal Sete"));
	}

	@Test
	public void favouriteMarkedInTheListIsShownInTheBarAndPlays() {
		launchAndScan();
		shortcut(R.id.shortcut_channels);
		// The star on the row marks the favourite, and BACK then leaves the channel list before
		// the favourites button is used.
		row(R.id.channel_list, R.id.channel_name, "Canal Sete").findViewById(R.id.channel_favorite_icon).performClick();
		idle(1);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		shortcut(R.id.shortcut_favorites);
		assertEquals(ScreenManager.VIEW_STATE_FAVORITE, ScreenManager.getInstance().getState());
		ViewGroup bar = activity.findViewById(R.id.favorite_list);
		// Only the one channel marked here is in the bar.
		assertEquals(1, bar.getChildCount());
		View item = bar.getChildAt(0);
		// Favourite entries show the channel number, a space, then the name.
		assertEquals("7 Canal Sete", ((TextView) item.findViewById(R.id.favorite_name)).getText().toString());
		// The item gets real touch events through its parent, not performClick.
		tap(item);
		idle(1);
		assertEquals(44, ShadowJelly.getTunedChannel());
	}

	@Test
	public void favouritesWithoutAnyAlert() {
		launchAndScan();
		shortcut(R.id.shortcut_favorites);
		// Without favourites the button shows an alert with no_favorite_list and does not switch
		// to the favourites screen.
		AlertDialog alert = (AlertDialog) latestDialog();
		assertTrue(alert.isShowing());
		assertTrue(shadowOf(alert).getMessage().toString().contains(activity.getString(R.string.no_favorite_list)));
		assertFalse(ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_FAVORITE);
	}

	@Test
	public void guideListsTheChannelsEventsMovesBetweenDaysAndChannels() {
		launchAndScan();
		shortcut(R.id.shortcut_tv_guides);
		assertEquals(ScreenManager.VIEW_STATE_TV_GUIDE, ScreenManager.getInstance().getState());
		// The guide opens on the playing channel, titled with number and name, and today it lists
		// that channel's two events.
		assertEquals("5 TV Aurora", text(R.id.tv_guide_title_ch_name));
		ListView list = activity.findViewById(R.id.tv_guide_listview);
		assertEquals(2, list.getChildCount());
		View football = row(R.id.tv_guide_listview, R.id.tv_guide_item_prog_name, "Football Live");
		// the first entry is selected with its description open; a tap selects another
		assertTrue(row(R.id.tv_guide_listview, R.id.tv_guide_item_prog_name, "Cartoon Hour")
				.findViewById(R.id.tv_guide_item_prog_detail).isShown());
		assertFalse(football.findViewById(R.id.tv_guide_item_prog_detail).isShown());
		// performItemClick gets the row, its index among the shown children, and id 0.
		list.performItemClick(football, list.indexOfChild(football), 0);
		idle(1);
		assertTrue(row(R.id.tv_guide_listview, R.id.tv_guide_item_prog_name, "Football Live")
				.findViewById(R.id.tv_guide_item_prog_detail).isShown());

		String today = text(R.id.tv_guide_current_date);
		// Swiping left from x 600 to 100 moves to another date. That date has no events, so the
		// empty view tv_guide_list_none shows.
		fling(list, 600, 100);
		assertFalse(today.equals(text(R.id.tv_guide_current_date)));
		assertTrue(activity.findViewById(R.id.tv_guide_list_none).isShown());
		// The today button brings back the starting date and its two events.
		activity.findViewById(R.id.tv_guide_title_today).performClick();
		idle(1);
		assertEquals(today, text(R.id.tv_guide_current_date));
		assertEquals(2, list.getChildCount());

		// the channel button goes to the channel list; back in the guide, the chosen channel shows
		activity.findViewById(R.id.tv_guide_title_channel).performClick();
		idle(1);
		row(R.id.channel_list, R.id.channel_name, "Canal Sete").findViewById(R.id.non_watching_channel).performClick();
		idle(3);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1);
		assertEquals(ScreenManager.VIEW_STATE_TV_GUIDE, ScreenManager.getInstance().getState());
		// The guide now shows the channel tuned from the channel list, and that channel's events.
		assertEquals("7 Canal Sete", text(R.id.tv_guide_title_ch_name));
		assertNotNull(row(R.id.tv_guide_listview, R.id.tv_guide_item_prog_name, "Late Night Thriller"));
	}

	@Test
	public void programmeInformationShowsTheProgrammeOnAirAndStepsThroughTheOthers() {
		launchAndScan();
		shortcut(R.id.shortcut_channels);
		// The info icon of the expanded row opens programme information; the asserts follow the
		// click with no idle in between.
		row(R.id.channel_list, R.id.channel_name2, "TV Aurora").findViewById(R.id.channel_detail_icon2).performClick();
		assertEquals(ScreenManager.VIEW_STATE_PROGRAM_INFORMATION, ScreenManager.getInstance().getState());
		assertEquals("Cartoon Hour", text(R.id.Detail_programName));
		assertEquals("Adventures for the whole family", text(R.id.Detail_synopsis));
		activity.findViewById(R.id.Detail_rightChannel).performClick();
		assertEquals("Football Live", text(R.id.Detail_programName));
		// Stepping right reaches the second and last event, so the right button is disabled.
		assertFalse(activity.findViewById(R.id.Detail_rightChannel).isEnabled());
	}

	/** A quick horizontal swipe from x0 to x1. */
	private static void fling(View v, float x0, float x1) {
		// DOWN, four MOVEs 20 ms apart, then UP at 100 ms. For 600 to 100 the moves are at x 475,
		// 350, 225 and 100, so 500 px are covered in 100 ms, all at y 100.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 100, 0));
		idle(1);
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// The centre is worked out in the parent's frame from the view's left and top, because the
		// events go to the parent, which dispatches them to the child under that point.
		float x = v.getLeft() + v.getWidth() / 2f;
		float y = v.getTop() + v.getHeight() / 2f;
		View parent = (View) v.getParent();
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
