/*
 * Hosts a Ginga interactive layer on a SurfaceView above the TV picture, with a draggable,
 * collapsible on-screen remote whose buttons are bound to Lua key codes. startGinga records the
 * application path and orientation, then either waits for surfaceCreated or directly posts INIT
 * and START messages. Controller callbacks mostly store values in fields and post a message, so
 * the view and screen changes run on the Handler's looper. The instance is a lazy singleton built
 * from the ScreenManager's activity; destroy drops it and the shared dialog. onTCPConnect blocks
 * its caller, polling a volatile flag that the confirm dialog, a touch or a timeout clears.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.activity.GingaSmsSender;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.manager.ScreenManager;
import com.bellavia.mtv.ginga.GingaController;
import com.bellavia.mtv.ginga.GingaController.LuaKeyCode;

public class ViewGinga implements IUIViewStub, View.OnTouchListener, View.OnClickListener {

	private static final String TAG = "MTV_ViewGinga";

	private static final int GINGA_EVENT_INIT = 0;
	private static final int GINGA_EVENT_START = 1;
	private static final int GINGA_EVENT_CLOSED = 2;
	private static final int GINGA_EVENT_CHANGE_VIDEO_REGION = 3;
	private static final int GINGA_EVENT_SMS_SEND = 4;
	private static final int TCP_CONNECT_CONFIRM_DIALOG_SHOW = 5;

	private static final int KEYPAD_DIRECTIONAL_MODE = 0;
	private static final int KEYPAD_NUMERIC_MODE = 1;

	private static ViewGinga sInstance = null;
	private Activity mActivity = null;
	private View mStub = null;
	GingaController mGingaController = null;
	SurfaceView mSurface = null;

	/**
	 * Set while onTCPConnect waits for the user; clearing it ends the wait, and the waiter then
	 * reads mAllowTCPConnection.
	 */
	private static volatile boolean mForHoldTheGingaThread = false;
	private static volatile boolean mAllowTCPConnection = false;
	private static AlertDialog mTCPConnectConfirmDialog = null;
	/**
	 * Video region last reported by onChangeVideoRegion, applied to the TV surface when the first
	 * draw is done.
	 */
	private int mLeft, mTop, mWidth, mHeight = 0;
	private String mTo;
	private String mSMSMsg;
	private boolean isSurfaceCreated = false;

	private int keypad_mode = KEYPAD_DIRECTIONAL_MODE;

	private RelativeLayout mRemoteControlBG = null;
	private LinearLayout mNumericRC = null;
	private LinearLayout mDirectRC = null;
	private Button mBtn_num_moveKeypad = null;
	private Button mBtn_num_collapseKeypad = null;
	private Button mBtn_num_switch_directional = null;

	private Button mBtn_dir_moveKeypad = null;
	private Button mBtn_dir_collapseKeypad = null;
	private Button mBtn_dir_switch_numeric = null;

	private Button mBtn_expand_keypad = null;

	/**
	 * Saved expanded position of the remote panel, restored by keypad_collapse(1).
	 */
	private int mLeftMargin = 0;
	private int mTopMargin = 0;

	private String mPath = null;

	private int mOrientation = -1;
	/**
	 * Defaults to landscape 480x320; startGinga swaps them to 320x480 for portrait before they
	 * reach the controller.
	 */
	private int mScreenWidth = 480;
	private int mScreenHeight = 320;

	private Toast mRecommendViewModeToast = null;

	private SurfaceHolder.Callback mGingaSurfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Removing the callback lets a later startGinga register it again, so surfaceCreated
			// posts INIT and START exactly once per surface.
			isSurfaceCreated = false;

			mSurface.getHolder().removeCallback(this);
			if (mGingaController.getLuaState() == GingaController.GingaStateType.LUA_STATE_RUN)
				stopGinga();

			mSurface.setVisibility(View.INVISIBLE);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			isSurfaceCreated = true;
			// Both messages go to the same Handler and run in order, so initializeGinga always
			// completes before startGinga.
			mHandler.sendEmptyMessage(GINGA_EVENT_INIT);
			mHandler.sendEmptyMessage(GINGA_EVENT_START);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (height > width && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				mGingaController.forceRedraw();
			}
		}

	};

	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that builds this
	 * object.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GINGA_EVENT_INIT:
				mGingaController.initializeGinga(mPath);
				break;
			case GINGA_EVENT_START:
				mGingaController.startGinga(mOrientation, mScreenWidth, mScreenHeight);
				break;
			case GINGA_EVENT_CLOSED:
				// The controller has already closed, so only the view is hidden; the TV returns to
				// full screen and the screen state goes back to plain TV.
				ViewTVSurface.getInstance().setScreenSize(ScreenManager.SIZE_FULLSCREEN);
				hideWithoutClosePlayer();
				ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
				break;
			case GINGA_EVENT_CHANGE_VIDEO_REGION:
				// Uses the values stored by onChangeVideoRegion; it is posted from onStarted only
				// after the first draw.
				ViewTVSurface.getInstance().setScreenSize(mLeft, mTop, mWidth, mHeight);
				break;
			case GINGA_EVENT_SMS_SEND:
				GingaSmsSender.getInstance().checkSmsSend(mTo, mSMSMsg);
				break;
			case TCP_CONNECT_CONFIRM_DIALOG_SHOW:
				// With no dialog the hold flag is cleared at once, so a waiting onTCPConnect
				// returns the current mAllowTCPConnection without asking.
				if (mTCPConnectConfirmDialog != null)
					mTCPConnectConfirmDialog.show();
				else
					mForHoldTheGingaThread = false;
				break;
			}
		}
	};

	/**
	 * All view lookups and the controller are built only when the activity exists; with a null
	 * activity every field stays null.
	 */
	private ViewGinga() {
		mActivity = ScreenManager.getInstance().getActivity();
		if (mActivity != null) {
			mStub = ((ViewStub) mActivity.findViewById(R.id.tv_ginga_stub)).inflate();

			mSurface = (SurfaceView) mActivity.findViewById(R.id.gingaSurface);
			mGingaController = new GingaController(mActivity, mSurface, (RelativeLayout) mActivity
					.findViewById(R.id.gingaRelativeLayout));

			mRemoteControlBG = (RelativeLayout) mActivity.findViewById(R.id.remote_control_bg);
			mNumericRC = (LinearLayout) mActivity.findViewById(R.id.ginga_keypad_numeric);
			mBtn_num_moveKeypad = (Button) mStub.findViewById(R.id.ginga_num_btn_move_keypad);
			mBtn_num_collapseKeypad = (Button) mStub.findViewById(R.id.ginga_num_btn_collapse_keypad);
			mBtn_num_switch_directional = (Button) mStub.findViewById(R.id.ginga_btn_switch_directional);
			mBtn_num_moveKeypad.setOnTouchListener(this);
			mBtn_num_collapseKeypad.setOnClickListener(this);
			mBtn_num_switch_directional.setOnClickListener(this);
			mDirectRC = (LinearLayout) mActivity.findViewById(R.id.ginga_keypad_directional);
			mBtn_dir_moveKeypad = (Button) mStub.findViewById(R.id.ginga_dir_btn_move_keypad);
			mBtn_dir_collapseKeypad = (Button) mStub.findViewById(R.id.ginga_dir_btn_collapse_keypad);
			mBtn_dir_switch_numeric = (Button) mStub.findViewById(R.id.ginga_btn_switch_numeric);
			mBtn_dir_moveKeypad.setOnTouchListener(this);
			mBtn_dir_collapseKeypad.setOnClickListener(this);
			mBtn_dir_switch_numeric.setOnClickListener(this);
			mBtn_expand_keypad = (Button) mStub.findViewById(R.id.ginga_btn_expand_keypad);
			mBtn_expand_keypad.setOnClickListener(this);
			// The directional keypad is the initial mode, matching keypad_mode's default.
			keypad_directional();

			mGingaController.setListener(new GingaEvent());
			init_RC();

			makeTCPConnectionConfirmDialog(mActivity);
		}

	}

	/**
	 * Lazily creates the single instance; after destroy the next call builds a new one.
	 */
	public static ViewGinga getInstance() {
		if (sInstance == null) {
			sInstance = new ViewGinga();
		}
		return sInstance;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ginga_num_btn_collapse_keypad:
		case R.id.ginga_dir_btn_collapse_keypad:
			keypad_collapse(0);
			break;
		case R.id.ginga_btn_switch_directional:
			keypad_mode = KEYPAD_DIRECTIONAL_MODE;
			keypad_directional();
			break;
		case R.id.ginga_btn_switch_numeric:
			keypad_mode = KEYPAD_NUMERIC_MODE;
			keypad_numeric();
			break;
		case R.id.ginga_btn_expand_keypad:
			keypad_collapse(1);
			break;
		}
	}

	/**
	 * Must be called after the instance is built with an activity, since it touches
	 * mRemoteControlBG and mSurface directly.
	 */
	public void startGinga(String path, int orientation) {
		mPath = path;
		mOrientation = orientation;

		// Only portrait changes the panel position; the screen size passed to the controller is
		// portrait's or landscape's.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			LayoutParams params = (LayoutParams) mRemoteControlBG.getLayoutParams();
			params.leftMargin = 0;
			params.topMargin = 0;
			mRemoteControlBG.setLayoutParams(params);
			mScreenWidth = 320;
			mScreenHeight = 480;
		} else {
			mScreenWidth = 480;
			mScreenHeight = 320;
		}

		// Before the surface exists, startup is deferred to surfaceCreated; making the surface
		// visible is what triggers its creation.
		if (!isSurfaceCreated) {
			mSurface.getHolder().addCallback(mGingaSurfaceHolderCallback);
			if (mSurface.getVisibility() == View.INVISIBLE)
				mSurface.setVisibility(View.VISIBLE);
		} else {
			mHandler.sendEmptyMessage(GINGA_EVENT_INIT);
			mHandler.sendEmptyMessage(GINGA_EVENT_START);
		}
	}

	public void stopGinga() {
		mGingaController.closeGinga();
	}

	/**
	 * The two keypads have their own back, OK and off buttons, so switching modes rebinds these
	 * three keys to the visible set.
	 */
	public void setGingaKeyListener(int mode) {
		if (mode == KEYPAD_DIRECTIONAL_MODE) {
			mGingaController.setKeyListener(R.id.ginga_dir_btn_back, LuaKeyCode.GINGA_KEY_EVENT_BACK);
			mGingaController.setKeyListener(R.id.ginga_dir_btn_ok, LuaKeyCode.GINGA_KEY_EVENT_ENTER);
			mGingaController.setKeyListener(R.id.ginga_dir_btn_off, LuaKeyCode.GINGA_KEY_EVENT_EXIT);
		} else {
			mGingaController.setKeyListener(R.id.ginga_num_btn_back, LuaKeyCode.GINGA_KEY_EVENT_BACK);
			mGingaController.setKeyListener(R.id.ginga_num_btn_ok, LuaKeyCode.GINGA_KEY_EVENT_ENTER);
			mGingaController.setKeyListener(R.id.ginga_num_btn_off, LuaKeyCode.GINGA_KEY_EVENT_EXIT);
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; for example at density 1.33, 6
	 * dp gives 7.98 + 0.5 = 8.48, which becomes 8.
	 */
	private int dpToPixel(int dp) {
		float density = mActivity.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	@Override
	public void destroy() {
		// Clearing the static dialog makes any later dialog request release the waiting thread
		// instead of showing.
		mTCPConnectConfirmDialog = null;

		if (sInstance != null) {
			sInstance = null;
		}
	}

	@Override
	public void hide() {
		// Unlike hideWithoutClosePlayer, this also closes the Ginga controller.
		mStub.setVisibility(View.INVISIBLE);
		mGingaController.closeGinga();
	}

	private void hideWithoutClosePlayer() {
		mStub.setVisibility(View.INVISIBLE);
		// Drops the surface from the media-overlay layer that show() placed it in.
		mSurface.setZOrderMediaOverlay(false);
		mSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public boolean isShow() {
		boolean isShow = mStub.isShown();
		Trace.d(String.format("isShow() - %s", isShow ? "true" : "false"));
		return isShow;
	}

	@Override
	public void show() {
		mStub.setVisibility(View.VISIBLE);
		// Media-overlay Z order puts this surface above the video surface, and the translucent
		// format lets the video show through.
		mSurface.setZOrderMediaOverlay(true);
		mSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		showRemote();
	}

	@Override
	public void onResume() {
		Trace.d("ViewGinga onResume");

	}

	@Override
	public void onPause() {
		Trace.d("ViewGinga onPause");

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// Any touch on the drag buttons also ends a pending TCP confirmation wait, which then uses
		// the last stored answer.
		if (mForHoldTheGingaThread) {
			mForHoldTheGingaThread = false;
		}

		switch (v.getId()) {
		case R.id.ginga_num_btn_move_keypad:
		case R.id.ginga_dir_btn_move_keypad:
			LayoutParams param = (LayoutParams) mRemoteControlBG.getLayoutParams();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setPressed(true);
				result = true;
				break;
			case MotionEvent.ACTION_MOVE:
				v.setPressed(true);
				// Positions the panel so the finger sits on the drag handle, offset by 8 dp down
				// and 158 dp across within the panel; for example at density 1, rawX 300 and a 40
				// px button give a left margin of 300 - 20 - 158 = 122.
				param.topMargin = (int) event.getRawY() - (v.getHeight() / 2) - dpToPixel(8);
				param.leftMargin = (int) event.getRawX() - (v.getWidth() / 2) - dpToPixel(158);
				// Clamps the panel inside a 480x320 area, then allows at most 6 px past the top
				// and left edges; the lower bounds are applied last, so they win if the panel is
				// larger than the area.
				if (param.topMargin + mRemoteControlBG.getHeight() > 320) {
					param.topMargin = 320 - mRemoteControlBG.getHeight();
				}
				if (param.leftMargin + mRemoteControlBG.getWidth() > 480) {
					param.leftMargin = 480 - mRemoteControlBG.getWidth();
				}
				if (param.topMargin < -6) {
					param.topMargin = -6;
				}
				if (param.leftMargin < -6) {
					param.leftMargin = -6;
				}

				mRemoteControlBG.setLayoutParams(param);
				result = true;
				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				result = true;
				break;
			default:
				// Every other action on the drag buttons is also consumed so the gesture keeps
				// reaching this listener.
				result = true;
				break;
			}
			break;

		}
		return result;
	}

	public void showRemote() {
		// Expanding first restores size and keypad mode; the margins it restores are then
		// overridden with the default 6 dp by 100 dp position.
		keypad_collapse(1);
		LayoutParams param = (LayoutParams) mRemoteControlBG.getLayoutParams();
		mLeftMargin = dpToPixel(6);
		mTopMargin = dpToPixel(100);

		param.setMargins(mLeftMargin, mTopMargin, 0, 0);
		mRemoteControlBG.setLayoutParams(param);

		mActivity.findViewById(R.id.remote_control_bg).setVisibility(View.VISIBLE);
	}

	/**
	 * Digit, cursor and colour keys are shared by both keypads and bound once; only back, OK and
	 * off depend on the mode.
	 */
	private void init_RC() {
		mGingaController.setKeyListener(R.id.ginga_btn_0, LuaKeyCode.GINGA_KEY_EVENT_0);
		mGingaController.setKeyListener(R.id.ginga_btn_1, LuaKeyCode.GINGA_KEY_EVENT_1);
		mGingaController.setKeyListener(R.id.ginga_btn_2, LuaKeyCode.GINGA_KEY_EVENT_2);
		mGingaController.setKeyListener(R.id.ginga_btn_3, LuaKeyCode.GINGA_KEY_EVENT_3);
		mGingaController.setKeyListener(R.id.ginga_btn_4, LuaKeyCode.GINGA_KEY_EVENT_4);
		mGingaController.setKeyListener(R.id.ginga_btn_5, LuaKeyCode.GINGA_KEY_EVENT_5);
		mGingaController.setKeyListener(R.id.ginga_btn_6, LuaKeyCode.GINGA_KEY_EVENT_6);
		mGingaController.setKeyListener(R.id.ginga_btn_7, LuaKeyCode.GINGA_KEY_EVENT_7);
		mGingaController.setKeyListener(R.id.ginga_btn_8, LuaKeyCode.GINGA_KEY_EVENT_8);
		mGingaController.setKeyListener(R.id.ginga_btn_9, LuaKeyCode.GINGA_KEY_EVENT_9);
		mGingaController.setKeyListener(R.id.ginga_btn_0, LuaKeyCode.GINGA_KEY_EVENT_0);

		mGingaController.setKeyListener(R.id.ginga_btn_up, LuaKeyCode.GINGA_KEY_EVENT_CURSOR_UP);
		mGingaController.setKeyListener(R.id.ginga_btn_down, LuaKeyCode.GINGA_KEY_EVENT_CURSOR_DOWN);
		mGingaController.setKeyListener(R.id.ginga_btn_left, LuaKeyCode.GINGA_KEY_EVENT_CURSOR_LEFT);
		mGingaController.setKeyListener(R.id.ginga_btn_right, LuaKeyCode.GINGA_KEY_EVENT_CURSOR_RIGHT);

		mGingaController.setKeyListener(R.id.ginga_btn_blue, LuaKeyCode.GINGA_KEY_EVENT_BLUE);
		mGingaController.setKeyListener(R.id.ginga_btn_red, LuaKeyCode.GINGA_KEY_EVENT_RED);
		mGingaController.setKeyListener(R.id.ginga_btn_green, LuaKeyCode.GINGA_KEY_EVENT_GREEN);
		mGingaController.setKeyListener(R.id.ginga_btn_yellow, LuaKeyCode.GINGA_KEY_EVENT_YELLOW);

		setGingaKeyListener(KEYPAD_DIRECTIONAL_MODE);
	}

	/**
	 * Mode 0 collapses to a 48 dp expand button and any other mode expands to the 216 dp panel.
	 */
	private void keypad_collapse(int mode) {
		LayoutParams param_hide;
		if (mode == 0) {
			mDirectRC.setVisibility(View.GONE);
			mNumericRC.setVisibility(View.GONE);
			mStub.findViewById(R.id.ginga_btn_expand_keypad).setVisibility(View.VISIBLE);
			param_hide = (LayoutParams) mRemoteControlBG.getLayoutParams();
			param_hide.width = dpToPixel(48);
			param_hide.height = dpToPixel(48);
			// The expanded position is saved before the margins are shifted, so expanding returns
			// the panel to where it was dragged.
			mLeftMargin = param_hide.leftMargin;
			mTopMargin = param_hide.topMargin;

			// Shifting by 8 dp and 158 dp matches the offsets used when dragging, placing the
			// small button where the drag handle was in the full panel.
			param_hide.setMargins(param_hide.leftMargin + dpToPixel(8), param_hide.topMargin + dpToPixel(158), 0, 0);

		} else {
			param_hide = (LayoutParams) mRemoteControlBG.getLayoutParams();
			param_hide.width = dpToPixel(216);
			param_hide.height = dpToPixel(216);
			param_hide.setMargins(mLeftMargin, mTopMargin, 0, 0);
			mStub.findViewById(R.id.ginga_btn_expand_keypad).setVisibility(View.GONE);

			// Expanding reshows whichever keypad was last chosen and rebinds its keys.
			if (keypad_mode == KEYPAD_DIRECTIONAL_MODE) {
				keypad_directional();
			} else {
				keypad_numeric();
			}
		}
	}

	private void keypad_directional() {
		mDirectRC.setVisibility(View.VISIBLE);
		mNumericRC.setVisibility(View.GONE);
		setGingaKeyListener(KEYPAD_DIRECTIONAL_MODE);
	}

	private void keypad_numeric() {
		mDirectRC.setVisibility(View.GONE);
		mNumericRC.setVisibility(View.VISIBLE);
		setGingaKeyListener(KEYPAD_NUMERIC_MODE);
	}

	private class GingaEvent implements GingaController.GingaEventListener {
		@Override
		public void onCloseEvent() {
			mHandler.sendEmptyMessage(GINGA_EVENT_CLOSED);
		}

		@Override
		public void onChangeVideoRegion(int left, int top, int width, int height) {
			Trace.e("onChangeVideoRegion");

			mLeft = left;
			mTop = top;
			mWidth = width;
			mHeight = height;
		}

		@Override
		public void onRecommendOrientation(int mode) {
			// Modes 0 and 3 are ignored; 1 and 2 are compared with the Configuration orientation
			// constants, and a toast is prepared only when the recommendation differs from the
			// current orientation.
			if (mode != 0 && mode != 3) {
				if (mode != mOrientation) {
					if (mode == 1) {
						// The toast is only built here; onStarted shows it once the first draw is
						// done.
						mRecommendViewModeToast = DialogToast.NotShow(R.string.recommend_portrait_view);
					} else if (mode == 2) {
						mRecommendViewModeToast = DialogToast.NotShow(R.string.recommend_landscape_view);
					}
				}
			}
		}

		@Override
		public void onStarted(int firstDrawState) {
			Trace.e("onStarted firstDrawState = " + firstDrawState);

			if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mActivity.getRequestedOrientation() != 1) {
				mActivity.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
			}

			// The video region and the orientation hint are applied only after the first draw; the
			// toast is cleared so it shows once.
			if (firstDrawState == GingaController.GingaFirstDrawState.FIRST_DRAW_IS_DONE) {
				mHandler.sendEmptyMessage(GINGA_EVENT_CHANGE_VIDEO_REGION);
				if (mRecommendViewModeToast != null) {
					mRecommendViewModeToast.show();
					mRecommendViewModeToast = null;
				}
			}
		}

		@Override
		public boolean onTCPConnect() {
			boolean result = false;

			ConnectivityManager lConnectivityManager;
			// A connected Wi-Fi network allows the connection without asking; otherwise the user
			// is asked through the dialog on the Handler's looper.
			lConnectivityManager = (ConnectivityManager) mStub.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = lConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnected()) {
				result = true;
			} else {
				result = false;
				// The flag is set before the message is posted so the dialog, or its absence, can
				// clear it.
				mForHoldTheGingaThread = true;
				mHandler.sendEmptyMessage(TCP_CONNECT_CONFIRM_DIALOG_SHOW);

				int count = 0;
				// Checks the flag, then sleeps one second; after the eleventh sleep count exceeds
				// 10 and the request is refused, so the wait lasts about 11 seconds.
				while (true) {
					if (!mForHoldTheGingaThread) {
						// mAllowTCPConnection is written before the flag is cleared in every
						// dialog path, so this read sees the user's choice.
						result = mAllowTCPConnection;
						break;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// time out
					if (++count > 10) {
						result = false;
						break;
					}
				}
			}

			return result;
		}

		@Override
		public void onSMSSend(String number, String msg) {
			Trace.e("onSMSSend");

			// Stored in fields because the Handler message carries no data; a second call before
			// it runs overwrites them.
			mTo = number;
			mSMSMsg = msg;
			mHandler.sendEmptyMessage(GINGA_EVENT_SMS_SEND);
		}
	}

	/**
	 * Static and built once per instance; each button and cancel sets the answer first and then
	 * releases the waiting thread.
	 */
	private static void makeTCPConnectionConfirmDialog(Context context) {
		mTCPConnectConfirmDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.sms_bill_warning)).setIconAttribute(
						android.R.attr.alertDialogIcon).setMessage(context.getResources().getString(R.string.sms_single_sim))
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAllowTCPConnection = false;
						mForHoldTheGingaThread = false;
					}
				}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAllowTCPConnection = true;
						mForHoldTheGingaThread = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mAllowTCPConnection = false;
						mForHoldTheGingaThread = false;
					}
				}).create();
	}

}
