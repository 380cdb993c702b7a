/*
 * Reads and writes channel-list rows through the ContentResolver at DBChannelList.CONTENT_URI.
 * Lookups turn the first matching row into a DBChannelList via DBChannelList.builder, and counts
 * come from a "count" sub-URI. updateOrInsert picks insert or update by whether the object already
 * carries a row URI. Nothing is held between calls.
 */
package com.android.mobiletv.app.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.provider.DBChannelList;

public class DBServiceListManager{

	/**
	 * Returns the first column of the first row from the count sub-URI, or 0 when the cursor is
	 * null or empty.
	 */
	public static int getCount(Context context, String where, String [] selectionArgs)
	{
		int count = 0;
		
		Uri uri = Uri.withAppendedPath( DBChannelList.CONTENT_URI, "count");
		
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
	 * The service name is bound as an argument; only the first matching row is returned, or null
	 * when none matches.
	 */
	public static DBChannelList find(Context context, String ServiceName)
	{
		Uri uri = DBChannelList.CONTENT_URI;
		String[] proj = DBChannelList.PROJECTION;
		String where = "serviceName=?";
		
		DBChannelList serviceList = null;
		Cursor cursor = context.getContentResolver().query( uri, proj, where, new String[]{ ServiceName }, null );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				serviceList = DBChannelList.builder(cursor);
			}
			
			cursor.close();
		}
			
		return serviceList;
	}
	
	public static DBChannelList find(Context context, Uri uri) {
		String[] proj = DBChannelList.PROJECTION;
		DBChannelList serviceList = null;
		Cursor cursor = context.getContentResolver().query( uri, proj, null, null, null );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				serviceList = DBChannelList.builder(cursor);
			}
			
			cursor.close();
		}
			
		return serviceList;
	}
	
	/**
	 * A null getUri() means the row is not stored yet, so it is inserted into the table; otherwise
	 * that row URI is updated in place.
	 */
	public static void updateOrInsert(Context context, DBChannelList servicelist)
	{
		Uri uri = servicelist.getUri();
		
		if( uri == null ) {
			Trace.d("update: insert servicelist");
			ContentValues values = servicelist.getContentValues();
			context.getContentResolver().insert( DBChannelList.CONTENT_URI, values);
		} else{
			Trace.d("update: update servicelist uri="+uri.toString());
			ContentValues values = servicelist.getContentValues();
			context.getContentResolver().update(uri, values, null, null);
		}
		
	}
	
	/**
	 * Builds the row URI by appending the id to the table URI, e.g. id 7 becomes CONTENT_URI/7.
	 */
	public static void delete( Context context, long uriId )
	{
		Uri uri = ContentUris.withAppendedId(DBChannelList.CONTENT_URI, uriId);
		delete(context, uri);
	}
	
	/**
	 * A null URI falls back to the table URI, which with no where clause deletes every
	 * channel-list row.
	 */
	public static void delete(Context context, Uri uri)
	{
		if( uri == null )
			uri = DBChannelList.CONTENT_URI;
		
		context.getContentResolver().delete( uri, null, null );
	}
	/**
	 * A fresh cursor sits before row 0, so moveToNext at the top of each pass lands on row i.
	 * Returns null for a null cursor and an empty array for no rows.
	 */
	public static DBChannelList[] getAllServiceLists(Context context)
	{
		DBChannelList[] servicelists = null;
		Cursor cursor = context.getContentResolver().query( DBChannelList.CONTENT_URI, null, null, null, null);
		if( cursor != null )
		{
			servicelists = new DBChannelList[cursor.getCount()];
			for( int i = 0; i < cursor.getCount(); i++ ) {
				cursor.moveToNext();
				servicelists[i] = DBChannelList.builder(cursor);
			}
			
			cursor.close();
		}
		
		return servicelists;
	}
	
}
