/*
 * Handles a reservation alarm when it fires: it reads the reservation extras, finds the reserved
 * program by its start time and the channel by its physical channel, and hands playback or
 * recording off to FullScreen. When the screen is off, or the reservation is type 2, it first
 * takes a wake lock that turns the screen on, and when the screen is off it also disables the
 * keyguard. After it builds the message and cancels the reservation's ongoing notification,
 * startOneSeg either retunes an existing FullScreen through mStartReservation or launches
 * FullScreen with the reservation extras. The static wake lock is released by startOneSeg, onClick
 * or finish, whichever runs first, and each of them nulls it afterwards.
 */
package com.android.mobiletv.app.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBProgram;

import java.util.Date;
import java.util.List;

public class Alarm extends Activity  {

    /**
     * Used as the tag for both the keyguard lock and the wake lock.
     */
    private String TAG = "Oneseg_Alarm";
    private Ringtone mRingtone = null;
    private AlertDialog mDialog = null;
    DBProgram mReservedProgram = null;
    /**
     * These hold -1 when the launching intent lacks the matching extra; -1 for pCh is passed on
     * unchanged to the channel lookup and to FullScreen.
     */
    private int mServiceID = -1;
    private int mReservePCh = -1;
    private int mReserveType = -1;
    private String mMessage = null;
    private long mStartTime;
    /**
     * Milliseconds left until the program's end time, measured when playback is handed off.
     */
    private long mReserveDuration = -1;
    private Handler mHandler = new Handler();
    private KeyguardManager mKeyguardManager = null;
    private KeyguardManager.KeyguardLock mLock = null;
    /**
     * Static, so it is shared by every Alarm instance; every release site sets it to null so that
     * a later release is skipped.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * The lock is created on the first disable and reused after that. Re-enabling before any
     * disable does nothing, and mKeyguardManager must already be set, as onCreate does before
     * calling this.
     */
    private void setKeyguardDisabled(boolean disabled) {
        if (disabled) {
            if (mLock == null)
                mLock = mKeyguardManager.newKeyguardLock(TAG);
            mLock.disableKeyguard();
        } else
        {
            if (mLock != null) {
                mLock.reenableKeyguard();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.d("onCreate()");

        // check out DB
        Intent intent = getIntent();
        mServiceID = intent.getIntExtra("serviceID", -1);
        mReservePCh = intent.getIntExtra("pCh", -1);
        mReserveType = intent.getIntExtra("type", -1);
        mStartTime = intent.getLongExtra("startTime", -1);
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // With the screen off, ACQUIRE_CAUSES_WAKEUP turns it on and ON_AFTER_RELEASE keeps it lit
        // briefly after release. A type 2 reservation takes the same lock even with the screen on,
        // but the keyguard stays as it is.
        if (!pm.isScreenOn()) {
            setKeyguardDisabled(true);
            mWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, TAG);
            mWakeLock.acquire();
        }
        else if(mReserveType == 2) {
    	        mWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, TAG);
                 mWakeLock.acquire();
        }

        setContentView(R.layout.alarm);
        // The activity never shows its layout; it only does the hand-off.
        setVisible(false);
        // Reservations are keyed by start time. With no match the activity just finishes.
        mReservedProgram = DBReserveManager.find(this, mStartTime);
        DBChannel channel = DBChannelManager.find(this, mReservePCh);
        if (mReservedProgram == null)
            finish();
        else {
            // Produces "channel - program" followed by the play text for type 1, or the record
            // text for any other type.
            mMessage = new String();
            if (channel != null && mReservedProgram != null)
                mMessage += (channel.mChannelName.trim() + " - " + mReservedProgram.mPgmName);
            else
                mMessage += mReservedProgram.mPgmName;
            if (mReserveType == 1)
                mMessage += getResources().getString(R.string.is_scheduled_to_play);
            else
                mMessage += getResources().getString(R.string.is_scheduled_to_record);
            if (mReservePCh != -1) {
            }

            // Derived from the start time in the same way NotificationBuilder derived the id it
            // posted with, so this cancel removes that no-clear ongoing notification.
            int requestId = ReserveManager.makeUniqueIdUsingTime(mStartTime);
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mgr.cancel(requestId);
            // finish() follows right away; any wake lock still held is released there.
            startOneSeg();
            finish();
        }
    }

    @Override
    protected void onPause() {

        Trace.d("onPause()");
        // The keyguard is re-enabled only when the activity is going away, not on a pause that it
        // will return from.
        if (isFinishing()) {
            setKeyguardDisabled(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Trace.d("onDestroy()");

        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	Trace.d("onDestroy()");
    	finish();
    }

    public void finish() {
        Trace.d("finish()");

        if(mRingtone != null)
        	mRingtone.stop();
        // Also when nothing was started: no reservation, or one already over.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        super.finish();
    }

    /**
     * Starts a type 2 reservation and closes the dialog, but only while the dialog is showing.
     */
    private Runnable mAutoStart = new Runnable() {
        public void run() {
            if (mDialog != null && mDialog.isShowing()) {
                if (mReserveType == 2)
                    startOneSeg();
                mDialog.dismiss();
            }
        }
    };

    private Runnable mAutoStopTheRunningRecordReservation = new Runnable() {
        public void run() {
            // Asks the shared controller to stop the current recording, passing true.
            Controller.getController().stopRec(true);
        }
    };

    /**
     * The end time is checked again because this runs later on the handler. Example: end 20:00:00,
     * now 19:59:50, gives a duration of 10000 ms. The channel is saved as the last channel; a
     * recording screen switches through startTVAfterEndofRecord, and any other screen stops TV and
     * restarts it on the reserved channel.
     */
    private Runnable mStartReservation = new Runnable() {
        public void run() {
            long now = new Date().getTime();
            if (now <= mReservedProgram.mTimeEnd) {
                mReserveDuration = mReservedProgram.mTimeEnd - now;
                MTVPreferences.getInstance().setLastChannel(mReservePCh);
                if (ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_RECORD) {
                	Controller.getController().startTVAfterEndofRecord();
                }
                else {
                    Controller.getController().stopTV();
                    Controller.getController().startTV(mReservePCh);
                }

                // The screen state is set to the TV screen and the reservation details are handed
                // to FullScreen, so the reservation plays in the FullScreen instance that already
                // exists.
                ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                FullScreen.setReservedInforamtion(mReserveType, mReserveDuration, mReservedProgram.mPgmName,
                        mReservedProgram.mTimeEnd);
            }
        }
    };

    private void startOneSeg() {
    	Trace.d("startOneSeg 1()");
        // This branch runs when FullScreen is the screen manager's current activity, so it is
        // retuned in place instead of being launched with extras.
        if ((ScreenManager.getInstance().getActivity() != null)
                && ScreenManager.getInstance().getActivity().getClass().getName()
                        .equals(com.android.mobiletv.app.activity.FullScreen.class.getName())){
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns only the top task. FullScreen is brought forward only
            // when another activity is on top of it.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo ti = taskInfo.get(0);

            if (!ti.topActivity.getClassName().equals(com.android.mobiletv.app.activity.FullScreen.class.getName())) {
                Intent intent;
                intent = new Intent(Alarm.this, FullScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            // A zero delay queues the runnable on this thread's looper, so it runs after onCreate
            // has returned.
            mHandler.postDelayed(mStartReservation, 0);
        }
        else {
        	 
            // A replay view is popped before FullScreen is launched for the reservation.
            if (ScreenManager.getInstance().getActivity() != null
                    && ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_REPLAY)
                ScreenManager.getInstance().popView();
            // A reservation whose end time has passed is dropped; that return skips the
            // wake-lock release below, and finish() releases it.
            long now = new Date().getTime();
            if (now > mReservedProgram.mTimeEnd)
                return;
            // Example: end 21:00:00, now 20:59:55, gives a duration of 5000 ms in the extras.
            mReserveDuration = mReservedProgram.mTimeEnd - now;
            Intent intent;
            intent = new Intent(Alarm.this, FullScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // These extras give FullScreen everything it needs to start the reservation itself.
            intent.putExtra("serviceID", mServiceID);
            intent.putExtra("pCh", mReservePCh);
            intent.putExtra("type", mReserveType);
            intent.putExtra("duration", mReserveDuration);
            intent.putExtra("prgName", mReservedProgram.mPgmName);
            intent.putExtra("startTime", mReservedProgram.mTimeStart);
            intent.putExtra("endTime", mReservedProgram.mTimeEnd);
            intent.putExtra("backgroundRecord", false);
                
            startActivity(intent);
        }
	    // The screen is already awake and FullScreen has taken over, so the lock is released here.
	    if (mWakeLock != null) {
	        mWakeLock.release();
	        mWakeLock = null;
	    }
        Trace.d("startOneSeg 2()");
    }

    /**
     * BUTTON1 starts the reservation and any other button only closes. The dialog is dismissed and
     * the wake lock released in every case.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON1:
                startOneSeg();
                break;
            case DialogInterface.BUTTON2:
                break;
            default:
                break;
        }
        dialog.dismiss();
	    if (mWakeLock != null) {
		mWakeLock.release();
		mWakeLock = null;
	    }
    }

    public void onDismiss(DialogInterface dialog) {
	Trace.d("onDismiss 2()");
        // Removes managed dialog id 0 before finishing.
        removeDialog(0);
        finish();
    }

    public void onCancel(DialogInterface dialog) {
	Trace.d("onCancel 2()");
        dialog.dismiss();
    }
}
