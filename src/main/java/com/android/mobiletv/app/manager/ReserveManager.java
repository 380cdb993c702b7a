/*
 * Schedules and cancels the reminder for a stored reservation using AlarmManager and the
 * notification system. setAlaram looks up the reservation by start time and packs its channel,
 * start time and type into an intent for NotificationBuilder. It registers that intent under a
 * request code derived from the start time, so set and cancel for one start time address the same
 * PendingIntent. Cancelling also clears the notification with that id and deletes the reservation
 * row.
 */
package com.android.mobiletv.app.manager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.mobiletv.app.activity.Alarm;
import com.android.mobiletv.app.activity.NotificationBuilder;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.provider.DBReservation;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReserveManager {
	private static ReserveManager sInstance  = null;
	
	public static ReserveManager getInstance()
	{
		if( sInstance == null )
		{
			Trace.d("getInstance()");
			sInstance = new ReserveManager();
		}
		
		return sInstance;
	}
	private ReserveManager()
	{
		Trace.d("screenManager()");
	}
		
	public void setAlaram(Context context, DBProgram schedule, boolean set )
	{
		// gmt shifts the start time by the gap between the device clock and getServerTime, then
		// drops its whole seconds, e.g. 20:30:45.000 becomes 20:30:00.000; it is only logged.
		long gmt = schedule.mTimeStart + (System.currentTimeMillis() -getServerTime()); 
		
		Date dt = new Date(gmt); 
		gmt -= dt.getSeconds()*1000;
		
		Trace.e(String.format("reserved time - %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(gmt))));
	
		// A reservation with this start time must already be stored, since its fields are read
		// without a null check.
		DBReservation reserve = DBReserveManager.find(context, schedule.mTimeStart );
		
		Intent intent = new Intent(context, NotificationBuilder.class);	
		intent.putExtra("pCh", reserve.mPch);
		intent.putExtra("startTime", reserve.mTimeStart);
		intent.putExtra("type", reserve.mPgmIntent);
		int notiId = makeUniqueIdUsingTime(reserve.mTimeStart);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code.
		PendingIntent pi = PendingIntent.getActivity(context, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if(set){
			// fire five minutes before the program starts
			int nstart = 1000*60*5;
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);		
			am.set(AlarmManager.RTC_WAKEUP, schedule.mTimeStart - nstart, pi);
		}
		else{
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			// and the start alarm that NotificationBuilder set under the same request code
			am.cancel(PendingIntent.getActivity(context, notiId, new Intent(context, Alarm.class), PendingIntent.FLAG_UPDATE_CURRENT));
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notiId);
			DBReserveManager.delete(context, schedule.mTimeStart );
		}
	}
	
	/**
	 * These values match the set argument of setAlaram.
	 */
	public static final boolean RESERVE_RECEIVER_ALARM_CANCEL = false;
	public static final boolean RESERVE_RECEIVER_ALARM_SET = true;
	
	/**
	 * Adds the quotient of time by Integer.MAX_VALUE to time's last nine digits. Example:
	 * 3,000,000,123,456 gives 1396 + 123,456 = 124,852, which fits easily in an int.
	 */
	public static int makeUniqueIdUsingTime(long time){		
		return (int)(time/2147483647L + time%1000000000L);	
	}
	
	private static long getServerTime()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Clears the singleton so the next getInstance builds a new one.
	 */
	public void destroy()
	{
		Trace.d("destroy()");
		if( sInstance != null )
		{
			sInstance = null;
		}
	}
}
