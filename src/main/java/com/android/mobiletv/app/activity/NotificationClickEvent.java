/*
 * Shows a reminder dialog for a reserved program when opened from a notification, and lets the
 * user cancel that reservation. onCreate reads the reservation keys from the launching intent,
 * looks up the stored program and channel, builds the message and calls showDialog(0).
 * onCreateDialog turns that message into an alert. The neutral button deletes the record, clears
 * its notification and cancels the matching alarm. Every way of closing the dialog ends in
 * onDismiss, which finishes the activity.
 */
package com.android.mobiletv.app.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.ui.ViewChannelList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationClickEvent extends Activity implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

	private Ringtone mRingtone = null;
	private AlertDialog mDialog = null;

	/**
	 * Copied from the intent extras, with -1 marking a missing extra; they are reused to rebuild
	 * the alarm intent when the reservation is cancelled.
	 */
	private int mServiceID = -1;
	private int mReservePCh = -1;
	private int mReserveType = -1;
	private long mStartTime = -1;
	private String mMessage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		setTheme(android.R.style.Theme_DeviceDefault_Dialog);
		setVisible(false);

		Intent intent = getIntent();
		mServiceID = intent.getIntExtra("serviceID", -1);
		mReservePCh = intent.getIntExtra("pCh", -1);
		mReserveType = intent.getIntExtra("type", -1);
		mStartTime = intent.getLongExtra("startTime", -1);

		// The start time is the reservation key: the lookup, the delete and the notification and
		// request id all derive from it.
		DBProgram reservedDataset = DBReserveManager.find(this, mStartTime);
		DBChannel ch = DBChannelManager.find(this, mReservePCh);

		// With no stored reservation there is nothing to remind about, so the activity closes
		// without a dialog.
		if (reservedDataset == null) {
			finish();
		} else {
			mMessage = new String();
			// The channel name is trimmed before the separator, so a channel "CH1 " and a program
			// "News" give "CH1 - News".
			if (ch != null && reservedDataset != null) {
				mMessage += ch.mChannelName.trim() + " - " + reservedDataset.mPgmName;
			} else {
				mMessage += reservedDataset.mPgmName;
			}
			
			// The Japanese locale puts the time before the action. Other locales append it after.
			// Type 1 means play, and any other value, including the -1 default, means record.
			if (!Locale.getDefault().toString().equals("ja_JP")){
				if (mReserveType == 1) {
					mMessage += getResources().getString(R.string.schedule_to_play);
				} else {
					mMessage += getResources().getString(R.string.schedule_to_record);
				}
				mMessage += " " + new SimpleDateFormat("HH:mm").format(new Date(mStartTime));
			} else {
				// Japanese locale: the time comes before the action
				mMessage += " " + new SimpleDateFormat("HH:mm").format(new Date(mStartTime));
				if (mReserveType == 1) {
					mMessage += " " + getResources().getString(R.string.schedule_to_play);
				} else {
					mMessage += " " + getResources().getString(R.string.schedule_to_record);
				}
			}

			if (mReservePCh != -1 && mStartTime != -1) {
				// Id 0 is the same id that onDismiss passes to removeDialog.
				showDialog(0);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Back, dismiss and the no-reservation path all close through here, so any ringtone that is
	 * set is stopped before the activity ends.
	 */
	@Override
	public void finish() {
		if (mRingtone != null) {
			mRingtone.stop();
		}
		super.finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		mDialog = new AlertDialog.Builder(this)
				.setMessage("\n" + mMessage + "\n")
				.setNeutralButton(R.string.cancel_schedule, this)
				.setPositiveButton(R.string.ok, this)
				.setTitle(R.string.alert).create();
		// Ties the end of the dialog to the end of the activity.
		mDialog.setOnDismissListener(this);
		mDialog.setOnCancelListener(this);
		return mDialog;
	}

	/**
	 * Implements OnClickListener.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Only the neutral (cancel schedule) button does work; the positive button just falls
		// through to dismiss.
		switch (which) {
		case Dialog.BUTTON_NEUTRAL:
			DBReserveManager.delete(this, mStartTime);

			// This must yield the same request code used when the alarm was set. PendingIntent
			// matching compares the request code and the intent's component, not its extras, so
			// AlarmManager.cancel then finds the scheduled Alarm intent.
			int requestCode = ReserveManager.makeUniqueIdUsingTime(mStartTime);
			NotificationManager noti = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			noti.cancel(requestCode);

			Intent alaram = new Intent(this, Alarm.class);
			alaram.putExtra("serviceID", mServiceID);
			alaram.putExtra("pCh", mReservePCh);
			alaram.putExtra("startTime", mStartTime);
			alaram.putExtra("type", mReserveType);
			PendingIntent sender = PendingIntent.getActivity(this, requestCode, alaram,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);

			// Calls show on the channel list only when that view is the current screen state.
			if (ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_CHANNEL_LIST) {
				ViewChannelList.getInstance().show();
			}
			break;
		}
		dialog.dismiss();
	}

	public void onDismiss(DialogInterface dialog) {
		// Drops the cached dialog so that a later showDialog(0) builds a new one from the current
		// message.
		removeDialog(0);
		finish();
	}

	/**
	 * Cancelling by back key or outside touch is turned into a dismiss, so onDismiss still
	 * finishes the activity.
	 */
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}

}
