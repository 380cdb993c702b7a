/*
 * On boot completion, asks DBReserveManager to delete reservations whose end time is before the
 * current time, then re-registers an alarm through ReserveManager for each reservation still
 * stored. Other actions are ignored, and any exception is printed and swallowed.
 */
package com.android.mobiletv.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.provider.DBReservation;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) == true)
		{
			Trace.e("ACTION_BOOT_COMPLETED");
		
			try{
				DBReserveManager.deleteReservationIfEndTimeHasPassed(context, System.currentTimeMillis());
				DBReservation[] reserve = DBReserveManager.getAllReserves(context);
				// A null or empty result skips the loop, so no alarm is set.
				if(reserve != null && reserve.length > 0)
				{
					for(int i = 0; i < reserve.length; i++)
						ReserveManager.getInstance().setAlaram(context, reserve[i], true);
				}
			}
			catch (Exception e) {e.printStackTrace();}
		}

	}
}
