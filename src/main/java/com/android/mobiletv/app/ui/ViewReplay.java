/*
 * Shows a replay screen for a recorded file and drives its playback through the shared Controller.
 * A lazily built singleton inflates the view stub, wires the buttons and seek bar, and registers
 * itself as the player listener. The player reports back through the listener callbacks: the open
 * result sets the duration, onTime moves the position, and end of content pops the view. One
 * Handler schedules the timed work: hiding the controls after a delay, stepping while rewind or
 * forward is held, the capture flash and the frame request. show() stops live TV before starting
 * playback, and hide() stops playback and restarts the last stored channel.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.bellavia.mtv.player.Mp4Player;

/** 
 * This class is for replaying a recorded file.
 * Playback is driven through the Controller and reported back via Mp4PlayerListener.
 */
public class ViewReplay implements IUIViewStub, View.OnClickListener, View.OnLongClickListener, Mp4Player.Mp4PlayerListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	public static final int PLAYBACK_REWIND = 1000;
	public static final int PLAYBACK_FORWARD = 1001;
	/** Singleton instance */
	private static ViewReplay sInstance = null;
	/** Parent activity that creates this view */
	private Activity mActivity = null;
	/** View stub as a root view */
	private View mStub = null;
	/** Pause button for playback */
	private ImageButton mPause = null;
	/** Play button for playback */
	private ImageButton mPlay = null;
	/** Rewind button for playback */
	private ImageButton mRewind = null;
	/** Forward button for playback */
	private ImageButton mForward = null;
	/** Capture button for playback */
	private ImageButton mCapture = null;
	/** Exit button for playback */
	private ImageButton mBack = null;
	/** A reference to controller */
	private Controller mController = null;
	private TextView mTimeView_start = null;
	private TextView mTimeView_end = null;
	private SeekBar mProgressBar = null;
	/** Video duration */
	private int mDuration = 0;
	/** Video duration in String */
	private String mDurationString = null;
	/** Current played time */
	private int mCurrentTime = 0;
	/** Flag for distinguishing fast forward and rewind by long click */
	private boolean mFastForward = false;
	private String mFileName = null;
	private int finished = 0;
	private int seek_progress = 0;

	/**
	 * Posts the playback control runnables.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * Handles the running of rewind and forward.
	 */
	private Runnable mRunnableFFRW = new Runnable() {
		public void run() {		
			// The step is about a sixtieth of the duration plus one, so it is never below one
			// second. A 600 s file steps 11 s per 50 ms tick and crosses end to end in roughly 55
			// ticks.
			int FFRewUnit = (mDuration / 60) + 1;

			// The direction comes from mFastForward, which onLongClick sets before posting this
			// runnable.
			if (mFastForward) {
				mCurrentTime += FFRewUnit;

				if (mCurrentTime >= mDuration) {
					mCurrentTime = mDuration;
				}
			} else {
				mCurrentTime -= FFRewUnit;

				if (mCurrentTime < 0) {
					mCurrentTime = 0;
				}
			}

			// Passing true keeps mDuration, so the labels and bar show the new position before the
			// seek is requested.
			updateTimeInfo(true);
			mController.seekPlayBack(mCurrentTime);
			Trace.i("mCurrentTime = " + mCurrentTime);
			// The runnable reschedules itself without end; only onTouch removes it, on finger up
			// or cancel.
			mHandler.postDelayed(mRunnableFFRW, 50); 
		}
	};
	/**
	 * Controls the visibility of playback controls. 
	 */
	private Runnable mRunnableSelfInvisibleControl = new Runnable() {
		public void run() {
			setControlVisibility(false);
		}
	};
	/**
	 * Seeks to the position chosen by the user once playback has restarted after finishing.
	 */
	private Runnable mRunnableSelfProgressControl = new Runnable() {
		public void run() {
			// While finished is 1 it polls every 50 ms. Once the open callback clears the flag, it
			// seeks once to the position saved by onProgressChanged.
			if (finished == 1) {
				mHandler.postDelayed(mRunnableSelfProgressControl, 50);
			} else {
				mController.seekPlayBack(seek_progress);
			}
		}
	};
	/**
	 * Requests the current frame buffer from the controller.
	 */
	private Runnable mRunnableGetFrameBuffer = new Runnable() {
		@Override
		public void run() {
			// Posted 100 ms after a capture click, after the controls and system indicator have
			// been hidden.
			mController.getFrameBuffer(); 
		}
	};
	
	private int mTrickCount = 0;
	/** Plays trick view */
	private Runnable mTrickForCapture = new Runnable() {
		public void run() {
			// Even counts show the overlay and odd counts hide it, which makes it blink.
			if (mTrickCount % 2 == 0) {
				mStub.findViewById(R.id.trick_for_capture).setVisibility(View.VISIBLE);
				mStub.postInvalidate();
			} else {
				mStub.findViewById(R.id.trick_for_capture).setVisibility(View.INVISIBLE);
				mStub.postInvalidate();
			}

			// Because of the post-increment, runs at counts 0 through 3 reschedule every 20 ms.
			// The run at count 4 shows the overlay, then falls to the else branch, hides it and
			// resets the count, giving five runs in all.
			if (mTrickCount++ < 4) {
				mHandler.postDelayed(mTrickForCapture, 20);
			} else {
				mStub.findViewById(R.id.trick_for_capture).setVisibility(View.INVISIBLE);
				mTrickCount = 0;
			}
		}
	};
	/**
	 * Constructor.
	 */
	private ViewReplay() {
		super();

		mActivity = ScreenManager.getInstance().getActivity();

		// With no usable activity the constructor stops here and leaves the views and controller
		// null. isShow then reports false.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}

		mStub = ((ViewStub)mActivity.findViewById(R.id.replay_view)).inflate();
		mStub.setVisibility(View.INVISIBLE);

		mPause = (ImageButton)mStub.findViewById(R.id.replay_pause);
		mPlay = (ImageButton)mStub.findViewById(R.id.replay_play);
		mRewind = (ImageButton)mStub.findViewById(R.id.replay_rewind);
		mForward = (ImageButton)mStub.findViewById(R.id.replay_forward);
		mCapture = (ImageButton)mStub.findViewById(R.id.replay_capture);
		mBack = (ImageButton)mStub.findViewById(R.id.replay_exit);

		mPause.setOnClickListener(this);
		mPlay.setOnClickListener(this);
		// Rewind and forward start stepping on a long click and stop through the touch listener.
		// onTouch returns false, so the long-click detection still receives the events.
		mRewind.setOnLongClickListener(this);
		mForward.setOnLongClickListener(this);
		mRewind.setOnTouchListener(this);
		mForward.setOnTouchListener(this);
		mCapture.setOnClickListener(this);
		mBack.setOnClickListener(this);

		mTimeView_start = (TextView)mStub.findViewById(R.id.replay_time_start);
		mTimeView_end = (TextView)mStub.findViewById(R.id.replay_time_end);
		mProgressBar = (SeekBar)mStub.findViewById(R.id.replay_progress);
		mProgressBar.setOnSeekBarChangeListener(this);
		mController = Controller.getController();
		// Registering here routes onTime, onMp4PlayerCmd and onEndOfContent from the player to
		// this view.
		mController.setListenerPlayBack(this);
		mPause.setVisibility(View.VISIBLE);
		mPlay.setVisibility(View.INVISIBLE);
	}
	/** 
	 * Returns ViewReplay instance.
	 */
	public static ViewReplay getInstance() {
		// After destroy() clears the reference, the next call constructs a new instance.
		if (sInstance == null) {
			sInstance = new ViewReplay();
		}

		return sInstance;
	}
	
	public void storeCapturedImages(Bitmap capturedImage) {
		
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onPause() {
		
	}
	/**
	 * Sets layout visibility.
	 * 
	 * @param flag Visible status
	 */
	public void setControlVisibility(boolean flag) {
		// Hiding takes effect at once. Showing cancels any pending hide before posting a new one,
		// so the controls vanish 5 s after the latest call rather than the first.
		if (!flag)  {
			mStub.findViewById(R.id.replay_control_layout).setVisibility(View.GONE);
		}
		else  {
			mHandler.removeCallbacks(mRunnableSelfInvisibleControl);
			mHandler.postDelayed(mRunnableSelfInvisibleControl, 5000);

			mStub.findViewById(R.id.replay_control_layout).setVisibility(View.VISIBLE);
		}
	}
	/** Pauses playback and shows the play button. */
	public void pausePlayBack() {
		// Unlike the pause button, this pauses directly instead of toggling, and the auto-hide
		// timer is restarted.
		mController.pausePlayBack();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnableSelfInvisibleControl);
			mHandler.postDelayed(mRunnableSelfInvisibleControl, 5000);
		}
		
		mPause.setVisibility(View.INVISIBLE);
		mPlay.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.replay_pause:
			// Pause is ignored while finished is 1.
			if (finished != 1) {
				mController.pauseOrResumePlayBack();
				mHandler.removeCallbacks(mRunnableSelfInvisibleControl);
				mHandler.postDelayed(mRunnableSelfInvisibleControl, 5000);
				mPause.setVisibility(View.INVISIBLE);
				mPlay.setVisibility(View.VISIBLE);			
			}
			break;
		case R.id.replay_play:
			// When finished is 1, playback is restarted from the file and the time info is reset
			// to zero. Otherwise the click toggles the current playback.
			if (finished == 1) {
				finished = 0;
				mController.startPlayBack(mFileName);
				updateTimeInfo(false);
				mHandler.removeCallbacks(mRunnableSelfInvisibleControl);
				mHandler.postDelayed(mRunnableSelfInvisibleControl, 5000);
				mPause.setVisibility(View.VISIBLE);
				mPlay.setVisibility(View.INVISIBLE);
			} else {
				mController.pauseOrResumePlayBack();
				mHandler.removeCallbacks(mRunnableSelfInvisibleControl);
				mHandler.postDelayed(mRunnableSelfInvisibleControl, 5000);
				mPause.setVisibility(View.VISIBLE);
				mPlay.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.replay_capture:
			MTVPreferences.getInstance().getStorage();
			// With storage setting 1, a missing external card stops the capture. Otherwise at
			// least 52428800 bytes (50 × 1024 × 1024) of external space must be free.
			if((MTVPreferences.getInstance().getStorage() == 1) && 
					!MemoryStatus.isExternalMemoryAvailable()) {
				DialogToast.Show(R.string.memory_card_not_inserted);
			} else if (MemoryStatus.getAvailableExternalMemorySize() < 52428800L) {
				DialogToast.Show(R.string.alert_not_enough_memory);
			} else {
				// The overlays are removed first; the frame request follows 100 ms later while the
				// flash starts at once.
				setControlVisibility(false);
				ViewSystemIndicator.getInstance().hide();
				mHandler.postDelayed(mRunnableGetFrameBuffer, 100);
				mHandler.post(mTrickForCapture);
			}
			break;
		case R.id.replay_exit:
			// The view is popped before the screen state is switched to TV.
			ScreenManager.getInstance().popView();
			ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Long clicks before playback has started are only traced. Both paths return false, so the
		// event is not consumed.
		if (!mController.isStartedPlayBack()) {
			Trace.i("onLongClick ignored because playback is not started.");
		} else {
			switch (view.getId()) {
			case R.id.replay_rewind:
				mFastForward = false;
				mHandler.post(mRunnableFFRW);
				break;
			case R.id.replay_forward:
				mFastForward = true;
				mHandler.post(mRunnableFFRW);
				break;
			default:
				break;
			}

			return false;
		}
		
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Releasing or cancelling a touch stops the stepping and drops any pending post-finish
		// seek.
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			mHandler.removeCallbacks(mRunnableFFRW);
			mHandler.removeCallbacks(mRunnableSelfProgressControl);
		}
	
		return false;
	} 

	public void setFile(String fileName) {
		mFileName = fileName;
	}

	@Override
	public void show() {
		Trace.d("ViewReplay Show");

		// The end label is reset because the duration is only known after the open callback.
		if (mTimeView_end != null) {
			mTimeView_end.setText("00:00:00");
		}

		mStub.setVisibility(View.VISIBLE);
		// Live TV is stopped before the recorded file starts. The controls are then shown with
		// pause visible.
		mController.stopTV_withoutIntent();
		mController.startPlayBack(mFileName);
		setControlVisibility(true);
		mPause.setVisibility(View.VISIBLE);
		mPlay.setVisibility(View.INVISIBLE);
	}

	@Override
	public void hide() {
		Trace.d("ViewReplay hide");

		mStub.setVisibility(View.INVISIBLE);
		mController.stopPlayBack();
		mHandler.removeCallbacks(mRunnableSelfInvisibleControl);

		// TV restarts only when a stored last channel is above 0.
		if (MTVPreferences.getInstance().getLastChannel() > 0) {
			mController.startTV(MTVPreferences.getInstance().getLastChannel());
		}

		updateTimeInfo(false);
		finished = 0;
	}
	/**
	 * Updates time information
	 * 
	 * @param flag If true, it updates time information (current time) during playing
	 */
	private void updateTimeInfo(boolean flag) {
		// Passing false resets both position and duration to 0. Passing true only redraws the
		// labels and bar from the current values.
		String time_info_start = "00:00:00";

		if (!flag) {
			mCurrentTime = 0;
			mDuration = 0;
		}

		if (mProgressBar != null) {
			mProgressBar.setProgress(mCurrentTime);
			// The bar ranges from 0 to duration minus one, so a 600 s file uses 0 to 599.
			mProgressBar.setMax(mDuration - 1);
		}

		if (mTimeView_start == null || mTimeView_end == null) {
			return;
		}

		if (mCurrentTime != 0)  {
			// Splits seconds into hours, minutes and seconds; for example 3725 becomes 01:02:05. A
			// zero position keeps 00:00:00.
			time_info_start = String.format("%02d:%02d:%02d", mCurrentTime / 3600, (mCurrentTime % 3600) / 60, (mCurrentTime % 60));
		}

		// Labels are written only after the open callback has built mDurationString.
		if (mDurationString != null) {
			mTimeView_start.setText(time_info_start);
			mTimeView_end.setText(mDurationString);
		}
	}
	/** 
	 * Clears the singleton instance.
	 */
	@Override
	public void destroy() {
		Trace.i("destory()");

		// Only the static reference is cleared; views and callbacks stay as they are.
		if (sInstance != null) {
			sInstance = null;
		}
	}
	@Override
	public boolean isShow() {
		if (mStub == null) {
			return false;
		} else {
			Trace.d(String.format("isShow() - %s", mStub.isShown()?"true":"false"));
			return mStub.isShown();
		}
	}

	@Override
	public void onTime(int arg) {
		// Times outside 1 to mDuration are dropped. Until the open callback sets a duration, every
		// report is ignored.
		if (mProgressBar != null && arg > 0 && arg <= mDuration) {
			mCurrentTime = arg;
			updateTimeInfo(true);
		}
	}

	@Override
	public void onEndOfContent() {
		// The auto-hide timer is cancelled and play is shown before the view is popped.
		mHandler.removeCallbacks(mRunnableSelfInvisibleControl);	
		mPause.setVisibility(View.INVISIBLE);
		mPlay.setVisibility(View.VISIBLE);
		ScreenManager.getInstance().popView();
	}

	@Override
	public void onMp4PlayerCmd(int cmd, int cmd_parm) {
		switch (cmd) {
		case Mp4Player.MP4_CMD_OPEN:
			// A cmd_parm of 0 means the open succeeded. The controller's duration is divided by
			// 1000, so positions are in seconds. A 90500 value gives 90 s, shown as 00:01:30.
			if (cmd_parm == 0) {
				mDuration = (mController.getDurationPlayBack() / 1000);
				if (mProgressBar != null && mDuration > 0) {
					mDurationString = String.format("%02d:%02d:%02d", mDuration / 3600, (mDuration % 3600) / 60, (mDuration % 60));
					updateTimeInfo(true);
					Trace.e("mDuration : "+mDuration);
				}
				setControlVisibility(true);
			} else {
				Trace.e("Mp4Player open Fail!!");
			}
			// finished is cleared whether or not the open succeeded, which releases a waiting
			// progress-seek runnable.
			finished = 0;
			break;

		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress in updateTimeInfo also calls this method with fromUser false, so only user
		// drags act.
		if (fromUser) {
			if (finished == 1) {
				seek_progress = progress;
				mController.startPlayBack(mFileName);
				updateTimeInfo(false);
				mHandler.removeCallbacks(mRunnableSelfInvisibleControl);
				mHandler.postDelayed(mRunnableSelfInvisibleControl, 5000);
				mPause.setVisibility(View.VISIBLE);
				mPlay.setVisibility(View.INVISIBLE);	
				// After finishing, the chosen position is saved and playback restarts. The seek
				// runnable is posted 1.5 s later, and it waits until the open callback clears
				// finished.
				mHandler.postDelayed(mRunnableSelfProgressControl, 1500);
			} else {
				mController.seekPlayBack(progress);
				mCurrentTime = progress;
				updateTimeInfo(true);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// While the thumb is dragged the controls stay visible.
		mHandler.removeCallbacks(mRunnableSelfInvisibleControl);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// After the drag ends the controls hide in 3 s, shorter than the usual 5 s.
		mHandler.postDelayed(mRunnableSelfInvisibleControl, 3000);
	}
}
