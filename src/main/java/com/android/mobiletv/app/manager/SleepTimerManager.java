/*
 * Runs a sleep countdown in whole minutes on a Handler, ticking once per minute, and finishes the
 * TV activity when it reaches zero. A selection, either a preset or a custom duration from
 * DialogDuration, is stored in MTVPreferences and mirrored in mSelectedItem; setSleepTimer
 * restores a countdown from a stored value without writing it back. Each tick decrements
 * mReaminTime and reports it to the listener. The last minute is shortened by 20 seconds so the
 * expiry dialog can stay up that long before mAutoCloseDialog finishes the activity, unless
 * recording or a reservation is running.
 */
package com.android.mobiletv.app.manager;

import android.app.TimePickerDialog;
import android.os.Handler;
import android.view.View;
import android.widget.TimePicker;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogDuration;
import com.android.mobiletv.app.dialog.DialogSleepTimerExpire;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.ui.ViewSettings;

public class SleepTimerManager {

	public static final int SLEEP_TIMER_NONE = 0;
	public static final int SLEEP_TIMER_15MINS = 1;
	public static final int SLEEP_TIMER_30MINS = 2;
	public static final int SLEEP_TIMER_45MINS = 3;
	public static final int SLEEP_TIMER_60MINS = 4;
	public static final int SLEEP_TIMER_90MINS = 5;
	public static final int SLEEP_TIMER_120MINS = 6;
	public static final int SLEEP_TIMER_CUSTOM = 7;

	/**
	 * One tick per minute. The final tick waits this minus SLEEP_TIMER_AUTOCLOSE_OFFSET, and the
	 * expiry dialog gets the remaining 20 seconds.
	 */
	private static final int SLEEP_TIMER_OFFSET = 60 * 1000;
	private static final int SLEEP_TIMER_AUTOCLOSE_OFFSET = 20 * 1000;
	private static SleepTimerManager sInstance = null;
	private static MTVPreferences mPreferences = null;

	/**
	 * Minutes left; 0 means no countdown.
	 */
	private int mReaminTime = 0;
	private Handler mHandler = new Handler();
	private OnTimerListener mListener = null;
	private int mSelectedItem = 0;
	private DialogSleepTimerExpire mSleepTimerDialog = null;
	/**
	 * Selection saved by setTimer so that cancelling the custom dialog can restore it.
	 */
	private int old_selected = 0;

	/**
	 * Example for 15 minutes: fourteen 60-second ticks bring mReaminTime to 1, then a 40-second
	 * tick brings it to 0 and opens the dialog. The auto-close fires 20 seconds later, 15 minutes
	 * in all.
	 */
	private Runnable mSleepTimer = new Runnable() {
		@Override
		public void run() {
			Trace.d("mSleepTimer  " + ScreenManager.getInstance().getActivity());
			
			
			// Without an activity there is nothing to show or finish, so the countdown just stops.
			if (ScreenManager.getInstance().getActivity() == null){
				resetSleepTimerSetting();
			}else{
				mReaminTime--;
		        
				if (mReaminTime > 1) {
					mHandler.postDelayed(mSleepTimer, SLEEP_TIMER_OFFSET);
					if (mListener != null)
						mListener.OnMinutePassed(mReaminTime);
				} else {
					if (mReaminTime > 0) {
						mHandler.postDelayed(mSleepTimer, SLEEP_TIMER_OFFSET
								- SLEEP_TIMER_AUTOCLOSE_OFFSET);
						if (mListener != null)
							mListener.OnMinutePassed(mReaminTime);
					} else {
				        // Expiry clears the stored setting first. While recording, the timer is
				        // only reset and no dialog appears.
				        mPreferences.setSleepTimer(0);	
					    if (ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_RECORD){
					    	resetSleepTimerSetting();
					    }else{
							mSleepTimerDialog = DialogSleepTimerExpire
									.DialogBuilder(
											ScreenManager.getInstance()
													.getActivity())
									.setListener(
											new DialogSleepTimerExpire.OnDialogListener() {
												@Override
												public void onClicked() {
													resetSleepTimerSetting();
													ViewSettings.getInstance()
															.refreshView();
												}
											});
							mSleepTimerDialog.show();
							mHandler.postDelayed(mAutoCloseDialog,
									SLEEP_TIMER_AUTOCLOSE_OFFSET);
						}
					}
				}
		        
			}
		}
	};

	private Runnable mAutoCloseDialog = new Runnable() {

		@Override
		public void run() {
			// Closes only when no reservation is running, nothing is recording, and the dialog is
			// still showing, since a click on it already reset the timer.
			if ((FullScreen.isReservationRunning() == false) && (ScreenManager.getInstance().getState() != ScreenManager.VIEW_STATE_RECORD)){
				if (mSleepTimerDialog != null && mSleepTimerDialog.isShowing()) {
					mSleepTimerDialog.dismiss();
		            resetSleepTimerSetting();
					ScreenManager.getInstance().getActivity().finish();
				}
			}
		}

	};
	
	private TimePickerDialog.OnTimeSetListener mDurationSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Zero hours and zero minutes is rejected with a toast and any running countdown is
			// kept. Otherwise the countdown restarts from the chosen time without touching
			// mSelectedItem or the preference.
			if(hourOfDay == 0 && minute == 0) {
				DialogToast.Show(R.string.insert_valid_time);
			} else {
				mReaminTime = hourOfDay * 60 + minute;

				mHandler.removeCallbacks(mSleepTimer);
				mHandler.postDelayed(mSleepTimer, SLEEP_TIMER_OFFSET);
			}
		}
	};

	/**
	 * Also fetches MTVPreferences lazily, which setTimer and the expiry path both use.
	 */
	public static SleepTimerManager getInstance() {
		if (sInstance == null) {
			sInstance = new SleepTimerManager();
		}
		if (mPreferences == null) {
			mPreferences = MTVPreferences.getInstance();
		}
		return sInstance;
	}
	
	/**
	 * Stops pending ticks and clears the selection and remaining time. The stored preference and
	 * any pending auto-close are left as they are.
	 */
	private void resetSleepTimerSetting(){
			mSelectedItem = 0;
	        mReaminTime = 0;

			mHandler.removeCallbacks(mSleepTimer);
	}

	/**
	 * Any value other than the presets, such as 20, counts as SLEEP_TIMER_CUSTOM.
	 */
	public void setSleepTimer(int minutes) {
		mHandler.removeCallbacks(mSleepTimer);
		mReaminTime = minutes;
		if (minutes == 0)
			mSelectedItem = SLEEP_TIMER_NONE;
		else if (minutes == 15)
			mSelectedItem = SLEEP_TIMER_15MINS;
		else if (minutes == 30)
			mSelectedItem = SLEEP_TIMER_30MINS;
		else if (minutes == 45)
			mSelectedItem = SLEEP_TIMER_45MINS;
		else if (minutes == 60)
			mSelectedItem = SLEEP_TIMER_60MINS;
		else if (minutes == 90)
			mSelectedItem = SLEEP_TIMER_90MINS;
		else if (minutes == 120)
			mSelectedItem = SLEEP_TIMER_120MINS;
		else
			mSelectedItem = SLEEP_TIMER_CUSTOM;

		if (minutes != 0)
			mHandler.postDelayed(mSleepTimer, SLEEP_TIMER_OFFSET);
	}

	/**
	 * Preset items store their minutes and start counting. SLEEP_TIMER_NONE returns without
	 * posting, so the timer stays stopped. SLEEP_TIMER_CUSTOM returns after opening a dialog
	 * prefilled from the current remaining time (90 gives 1 h 30 min), and the countdown starts
	 * only on OK.
	 */
	public void setTimer(int item) {
		old_selected = mSelectedItem;
		mHandler.removeCallbacks(mSleepTimer);
		mSelectedItem = item;
		switch (item) {
		case SLEEP_TIMER_NONE:
			mReaminTime = 0;
	        mPreferences.setSleepTimer(0);	
			return;
		case SLEEP_TIMER_15MINS:
			mReaminTime = 15;
			mPreferences.setSleepTimer(15);
			break;
		case SLEEP_TIMER_30MINS:
			mReaminTime = 30;
			mPreferences.setSleepTimer(30);
			break;
		case SLEEP_TIMER_45MINS:
			mReaminTime = 45;
			mPreferences.setSleepTimer(45);
			break;
		case SLEEP_TIMER_60MINS:
			mReaminTime = 60;
			mPreferences.setSleepTimer(60);
			break;
		case SLEEP_TIMER_90MINS:
			mReaminTime = 90;
			mPreferences.setSleepTimer(90);
			break;
		case SLEEP_TIMER_120MINS:
			mReaminTime = 120;
			mPreferences.setSleepTimer(120);
			break;
		case SLEEP_TIMER_CUSTOM:
			final DialogDuration dialog = new DialogDuration(ScreenManager
					.getInstance().getActivity());
			dialog.setClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.duration_ok:
						mReaminTime = dialog.getHour() * 60 + dialog.getMinute();

						mPreferences.setSleepTimer(mReaminTime);	
						mHandler.removeCallbacks(mSleepTimer);
						// A one-minute custom time goes straight to the shortened last tick.
						if (mReaminTime == 1)
							mHandler.postDelayed(mSleepTimer,
									SLEEP_TIMER_OFFSET- SLEEP_TIMER_AUTOCLOSE_OFFSET);
						else
							mHandler.postDelayed(mSleepTimer,
									SLEEP_TIMER_OFFSET);
						break;
					case R.id.duration_cancel:
						// Cancel restores the selection and posts again the countdown removed at
						// the start of setTimer, if one was running.
						mSelectedItem = old_selected;
						if (mReaminTime > 0)
							mHandler.postDelayed(mSleepTimer, mReaminTime == 1
									? SLEEP_TIMER_OFFSET - SLEEP_TIMER_AUTOCLOSE_OFFSET : SLEEP_TIMER_OFFSET);
						ViewSettings.getInstance().refreshView();
						break;
					}
					dialog.dismiss();
				}
			});
			dialog.setTitle(R.string.after_custom);
			dialog.setHour(mReaminTime / 60);
			dialog.setMinute(mReaminTime % 60);

			dialog.show();
			return;
		}
		mHandler.postDelayed(mSleepTimer, SLEEP_TIMER_OFFSET);
	}

	public void stopSleepTimer() {
		mHandler.removeCallbacks(mSleepTimer);
	}

	public int getRemainTime() {
		return mReaminTime;
	}

	public int getSelectedItem() {
		return mSelectedItem;
	}

	public void setTimerListener(OnTimerListener listener) {
		mListener = listener;
	}

	/**
	 * True while minutes remain, even after stopSleepTimer has halted the ticks.
	 */
	public boolean isTimerLaunched() {
		return mReaminTime != 0;
	}

	public interface OnTimerListener {

		public void onTimerFinished();

		public void OnMinutePassed(int remainTime);
	}
}
