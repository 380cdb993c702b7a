/*
 * Public entry point that builds a GingaUiBase from an activity, surface view and layout, and then
 * creates, starts and closes a GingaNcl player around it. Calls are expected in order:
 * initializeGinga, then startGinga, then key, TCP and redraw calls, and closeGinga last. After
 * closeGinga, getLuaState reports stop and initializeGinga can build a fresh player. The nested
 * types are the listener interface the host implements and plain groups of integer constants.
 */
package com.bellavia.mtv.ginga;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class GingaController {
	private final String TAG = "GingaController";
	/**
	 * Static, so every controller shares the orientation last passed to startGinga.
	 */
	public static int mOrientation;
	private GingaUiBase mBase = null;
	private GingaNcl mPlayer = null;
	public GingaController (Activity act, SurfaceView sfView, RelativeLayout rl) {
		mBase = new GingaUiBase(act, sfView, rl);
	}
	/**
	 * The host implements these callbacks and hands them to setListener, which passes them to
	 * GingaUiBase; the calls into them come from there.
	 */
	public interface GingaEventListener {
		boolean onTCPConnect();
		void onCloseEvent();
		void onRecommendOrientation(int orientation);
		void onSMSSend(String phone, String msg);
		void onChangeVideoRegion(int x, int y, int width, int height);
		void onStarted(int type);
	};
	/**
	 * These inner classes are not static but hold only constants, read as
	 * GingaController.GingaScreenType.GINGA_SCREEN_PORTRAIT and so on.
	 */
	public class GingaScreenType {
		public static final int GINGA_SCREEN_PORTRAIT = 1;
		public static final int GINGA_SCREEN_LANDSCAPE = 2;
	};
	public class GingaStateType {
		public static final int LUA_STATE_STOP = 0;
		public static final int LUA_STATE_RUN = 1;
	}	
	public class GingaFirstDrawState {
		public static final int NONE = 0;
		public static final int START_FIRST_DRAWING = 1;
		public static final int FIRST_DRAW_IS_DONE = 2;
	}
	/**
	 * Key codes run in order from 1 to 63, with 0 meaning no key.
	 */
	public class LuaKeyCode {
		public static final int GINGA_KEY_EVENT_NO_CODE = 0;
		public static final int GINGA_KEY_EVENT_0 = 1;
		public static final int GINGA_KEY_EVENT_1 = 2;
		public static final int GINGA_KEY_EVENT_2 = 3;
		public static final int GINGA_KEY_EVENT_3 = 4;
		public static final int GINGA_KEY_EVENT_4 = 5;
		public static final int GINGA_KEY_EVENT_5 = 6;
		public static final int GINGA_KEY_EVENT_6 = 7;
		public static final int GINGA_KEY_EVENT_7 = 8;
		public static final int GINGA_KEY_EVENT_8 = 9;
		public static final int GINGA_KEY_EVENT_9 = 10;
		public static final int GINGA_KEY_EVENT_A = 11;
		public static final int GINGA_KEY_EVENT_B = 12;
		public static final int GINGA_KEY_EVENT_C = 13;
		public static final int GINGA_KEY_EVENT_D = 14;
		public static final int GINGA_KEY_EVENT_E = 15;
		public static final int GINGA_KEY_EVENT_F = 16;
		public static final int GINGA_KEY_EVENT_G = 17;
		public static final int GINGA_KEY_EVENT_H = 18;
		public static final int GINGA_KEY_EVENT_I = 19;
		public static final int GINGA_KEY_EVENT_J = 20;
		public static final int GINGA_KEY_EVENT_K = 21;
		public static final int GINGA_KEY_EVENT_L = 22;
		public static final int GINGA_KEY_EVENT_M = 23;
		public static final int GINGA_KEY_EVENT_N = 24;
		public static final int GINGA_KEY_EVENT_O = 25;
		public static final int GINGA_KEY_EVENT_P = 26;
		public static final int GINGA_KEY_EVENT_Q = 27;
		public static final int GINGA_KEY_EVENT_R = 28;
		public static final int GINGA_KEY_EVENT_S = 29;
		public static final int GINGA_KEY_EVENT_T = 30;
		public static final int GINGA_KEY_EVENT_U = 31;
		public static final int GINGA_KEY_EVENT_V = 32;
		public static final int GINGA_KEY_EVENT_W = 33;
		public static final int GINGA_KEY_EVENT_X = 34;
		public static final int GINGA_KEY_EVENT_Y = 35;
		public static final int GINGA_KEY_EVENT_Z = 36;
		public static final int GINGA_KEY_EVENT_ASTERISK = 37;
		public static final int GINGA_KEY_EVENT_SHAP = 38;
		public static final int GINGA_KEY_EVENT_MENU = 39;
		public static final int GINGA_KEY_EVENT_INFO = 40;
		public static final int GINGA_KEY_EVENT_GUIDE = 41;
		public static final int GINGA_KEY_EVENT_CURSOR_DOWN = 42;
		public static final int GINGA_KEY_EVENT_CURSOR_LEFT = 43;
		public static final int GINGA_KEY_EVENT_CURSOR_RIGHT = 44;
		public static final int GINGA_KEY_EVENT_CURSOR_UP = 45;
		public static final int GINGA_KEY_EVENT_CHANNEL_DOWN = 46;
		public static final int GINGA_KEY_EVENT_CHANNEL_UP = 47;
		public static final int GINGA_KEY_EVENT_VOLUME_DOWN = 48;
		public static final int GINGA_KEY_EVENT_VOLUME_UP = 49;
		public static final int GINGA_KEY_EVENT_ENTER = 50;
		public static final int GINGA_KEY_EVENT_RED = 51;
		public static final int GINGA_KEY_EVENT_GREEN = 52;
		public static final int GINGA_KEY_EVENT_YELLOW = 53;
		public static final int GINGA_KEY_EVENT_BLUE = 54;
		public static final int GINGA_KEY_EVENT_BACK = 55;
		public static final int GINGA_KEY_EVENT_EXIT = 56;
		public static final int GINGA_KEY_EVENT_POWER = 57;
		public static final int GINGA_KEY_EVENT_REWIND = 58;
		public static final int GINGA_KEY_EVENT_STOP = 59;
		public static final int GINGA_KEY_EVENT_EJECT = 60;
		public static final int GINGA_KEY_EVENT_PLAY = 61;
		public static final int GINGA_KEY_EVENT_RECORD = 62;
		public static final int GINGA_KEY_EVENT_PAUSE = 63;
	};
	/**
	 * A new player is built only while the state is stop. While a player reports running, the call
	 * is ignored and the path is not used.
	 */
	public void initializeGinga(String nclPath) {
		if(getLuaState() == GingaStateType.LUA_STATE_STOP) {			
			// The first-draw state is reset before the new player exists, so the state of an
			// earlier run does not carry over.
			mBase.mFirstDrawState = GingaFirstDrawState.NONE;
			mPlayer = new GingaNcl(mBase, nclPath);
		}
	}
	/**
	 * Needs initializeGinga to have created a player, since mPlayer is used without a null check.
	 */
	public void startGinga(int orientation, int width, int height) {
		mOrientation = orientation;
		mPlayer.startPlayer(orientation, width, height);		
	}
	public void setKeyListener(int id, int keycode) {
		mBase.setKeyListener(id, keycode);
	}
	public void setListener(GingaEventListener listener) {
		mBase.setEventListener(listener);
	}
	/**
	 * Clearing mPlayer lets getLuaState report stop and lets initializeGinga build a new player. A
	 * second call with no player does nothing.
	 */
	public void closeGinga() {
		if(mPlayer != null) {
			mPlayer.terminatePlayer();
			mPlayer = null;
		}
	}
	public int getLuaState() {
		Log.d(TAG, "Ginga " + mPlayer + " this:" + this);
		// No player counts as stopped, so the state can be checked before initializeGinga or after
		// closeGinga.
		if(mPlayer == null) return GingaStateType.LUA_STATE_STOP;
		return mPlayer.getState();
	}
	public void forceRedraw() {
		mBase.flushCanvas(null, true);
	}
	/**
	 * Passes all seven strings to the player unchanged. Like startGinga, this needs a live player.
	 */
	public void TCPResponse(String type, String host, String port, String connection, String value, String error, String timeout) {
		mPlayer.tcp_response(type, host, port, connection, value, error, timeout);
	}	
}
