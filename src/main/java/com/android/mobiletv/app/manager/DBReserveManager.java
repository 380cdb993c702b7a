/*
 * Reads and writes reservation rows through the ContentResolver at DBReservation.CONTENT_URI,
 * using a program's start time (epg_stime) as the key for lookup, insert-or-update and delete.
 * Counts come from a "count" sub-URI whose first row's first column holds the number. Lookups turn
 * the first matching row into a DBReservation with DBReservation.builder. Time-window queries on
 * epg_stime and epg_etime test for overlap or find what is on at a given moment. Nothing is kept
 * between calls, and each non-null cursor is closed before returning.
 */
package com.android.mobiletv.app.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.provider.DBReservation;

public class DBReserveManager{

	/**
	 * Returns the count the provider reports for the optional where clause and bound arguments; a
	 * null cursor or one with no rows yields 0.
	 */
	public static int getCount(Context context, String where, String [] selectionArgs)
	{
		int count = 0;
		
		Uri uri = Uri.withAppendedPath( DBReservation.CONTENT_URI, "count");
		
		Cursor cursor = context.getContentResolver().query(uri, null, where, selectionArgs, null);
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
	
	public static int getCount(Context context)
	{
		return getCount( context, null, null);
	}
	
	/**
	 * True when the count sub-URI reports at least one reservation whose start time equals
	 * epg_stime exactly.
	 */
	public static boolean contains(Context context, long epg_stime )
	{
		int count = 0;
		
		Uri uri = Uri.withAppendedPath( DBReservation.CONTENT_URI, "count");
		String where = "epg_stime=" + epg_stime;
		
		Cursor cursor = context.getContentResolver().query(uri, null, where, null, null);
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		
		return count > 0;
	}
	
	/**
	 * Returns only the first row matching the exact start time, or null when none matches or the
	 * query gives no cursor.
	 */
	public static DBReservation find(Context context, long epg_stime)
	{
		Uri uri = DBReservation.CONTENT_URI;
		// Columns come from DBProgram.PROJECTION, and builder reads the current row.
		String[] proj = DBProgram.PROJECTION;
		String where = "epg_stime=" + epg_stime;
		
		DBReservation reserve = null;
		Cursor cursor = context.getContentResolver().query(uri, proj, where, null, null);
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				reserve = DBReservation.builder(cursor);
			}
			cursor.close();
		}
		return reserve;
	}

	public static DBReservation findOnChannel(Context context, int pCH)
	{
		Uri uri = DBReservation.CONTENT_URI;
		String[] proj = DBProgram.PROJECTION;
		String where = "epg_pch=" + pCH;
		DBReservation reserve = null;
		Cursor cursor = context.getContentResolver().query(uri, proj, where, null, null);
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				reserve = DBReservation.builder(cursor);
			}
			cursor.close();
		}

		return reserve;
	}
	
	/**
	 * The start time decides the path: when a reservation with schedule.mTimeStart exists, its row
	 * URI is updated with the schedule's values, otherwise a new row is inserted. Schedules with
	 * equal start times therefore share one row.
	 */
	public static void updateOrInsert(Context context, DBProgram schedule)
	{
		Uri uri = null;
			
		if( uri == null )
		{
			DBReservation reserve = DBReserveManager.find(context, schedule.mTimeStart);
			if( reserve != null )
				uri = reserve.getUri();
		}
		
		if( uri == null )
		{
			Trace.d("update: insert reserve");
			ContentValues values = schedule.getContentValues();
			context.getContentResolver().insert( DBReservation.CONTENT_URI, values);
		}
		else
		{
			Trace.d("update: update reserve uri="+uri.toString());
			ContentValues values = schedule.getContentValues();
			context.getContentResolver().update(uri, values, null, null);
		}
		
	}
	
	/**
	 * Returns true when no stored reservation overlaps ST..ET, and spans that only touch do not
	 * count. Example: stored 10:00-11:00 against 10:30-12:00 gives 10:00 < 12:00 and 11:00 >
	 * 10:30, so false. Against 11:00-12:00, 11:00 > 11:00 fails, so true. A null cursor also gives
	 * true.
	 */
	public static boolean checkReservation( Context context,long ST,long ET )
	{
		Uri uri = DBReservation.CONTENT_URI;
		String[] proj = DBProgram.PROJECTION;
		
		String where = "epg_stime<" +ET;
		where += " AND epg_etime>" +ST;
		
		Cursor cursor = context.getContentResolver().query(uri, proj, where, null, null);
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.close();
				return false;
			}
			
			cursor.close();
		}
		return true;
	}
	
	public static void delete( Context context, long epg_stime )
	{
		String where = "epg_stime=" + epg_stime;
		context.getContentResolver().delete( DBReservation.CONTENT_URI, where, null );
	}
	
	/**
	 * A null URI falls back to the table URI, and with no where clause that deletes every
	 * reservation.
	 */
	public static void delete(Context context, Uri uri)
	{
		if( uri == null )
			uri = DBReservation.CONTENT_URI;
		
		context.getContentResolver().delete( uri, null, null );
	}
	
	public static void deleteOfServerTime(Context context, long serverTime) {
		String where = "epg_stime<" + serverTime;
		context.getContentResolver().delete( DBReservation.CONTENT_URI, where, null );
	}
	
	/**
	 * Returns null when the query gives no cursor and an empty array when it has no rows; the null
	 * projection hands builder every column.
	 */
	public static DBReservation[] getAllReserves(Context context)
	{
		DBReservation[] schedules = null;
		Cursor cursor = context.getContentResolver().query( DBReservation.CONTENT_URI, null, null, null, null);
		if( cursor != null )
		{
			schedules = new DBReservation[cursor.getCount()];
			// builder reads the current row, so the cursor must sit on row 0 before the loop.
			cursor.moveToFirst();
			
			for( int i = 0; i < cursor.getCount(); i++ )
			{
				schedules[i] = DBReservation.builder(cursor);
				cursor.moveToNext();
			}			
			cursor.close();
		}
		
		return schedules;
	}

	/**
	 * The name is bound as a selection argument, and only the first match is returned.
	 */
	public static DBReservation getReservationByName(Context context, String re_name)
	{
		DBReservation reserve = null;
		String where = "epg_name=?";
		Cursor cursor = context.getContentResolver().query( DBReservation.CONTENT_URI, null, where, new String[]{ re_name }, null );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				reserve = DBReservation.builder(cursor);
			}
			cursor.close();
		}
		return reserve;
	}
	
	/**
	 * Picks the reservation on air at streamTime, meaning start at or before it and end strictly
	 * after it, so one ending exactly at streamTime is skipped; returns the first such row or
	 * null.
	 */
	public static DBReservation getCurrentReservation(Context context, long streamTime)
	{
		Uri uri = DBReservation.CONTENT_URI;
		String[] proj = DBProgram.PROJECTION;
		
		String where = "epg_stime<=" + streamTime;
		where += " AND epg_etime>" + streamTime;
		
		DBReservation reserve = null;
		Cursor cursor = context.getContentResolver().query(uri, proj, where, null, null);
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				reserve = DBReservation.builder(cursor);
			}
			
			cursor.close();
		}
		return reserve;
	}
	
	public static void deleteReservationIfStartTimeHasPassed(Context context, long serverTime) {
		String where = "epg_stime<" + serverTime;
		context.getContentResolver().delete(DBReservation.CONTENT_URI, where, null );
	}
	
	/**
	 * Unlike deleteReservationIfStartTimeHasPassed, this keeps reservations that have started but
	 * not yet ended.
	 */
	public static void deleteReservationIfEndTimeHasPassed(Context context, long serverTime) {
		String where = "epg_etime<" + serverTime;
		context.getContentResolver().delete(DBReservation.CONTENT_URI, where, null );
	}
	
}
