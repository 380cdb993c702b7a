/*
 * Static helpers for programme guide rows at DBProgram.CONTENT_URI, keyed by physical channel
 * epg_pch and start time epg_stime. Reads build DBProgram objects from cursor rows, counts read
 * column 0 of the count sub-path, and each cursor is closed before return. updateOrInsert looks
 * for an existing row by start time and channel before choosing between insert and update, then
 * asks ScreenManager to refresh the programme views.
 */
package com.android.mobiletv.app.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.provider.DBProgram;

public class DBProgramManager {

	/**
	 * Returns 0 when there is no cursor or no row; otherwise returns column 0 of the count
	 * sub-path's first row.
	 */
	public static int getCount(Context context, String where, String[] whereArgs) {
		int nCnt = 0;
		Uri uri = Uri.withAppendedPath(DBProgram.CONTENT_URI, "count");
		Cursor c = context.getContentResolver().query(uri, null, where, whereArgs, null);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				nCnt = c.getInt(0);
			}
			c.close();
		}
		return nCnt;
	}

	public static int getCount(Context context) {
		return getCount(context, null, null);
	}

	/**
	 * Counts the programmes of one physical channel; for example nPch 12 gives the selection
	 * epg_pch = 12.
	 */
	public static int getCount(Context context, int nPch) {
		String where = "epg_pch = " + nPch;
		return getCount(context, where, null);
	}
	
	/**
	 * True when any programme on any channel starts exactly at ltime.
	 */
	public static boolean contains(Context context, long ltime) {
    	int nCnt = 0;
		Uri uri = Uri.withAppendedPath(DBProgram.CONTENT_URI, "count");
		
		String query = "epg_stime=" + ltime;
		Cursor c = context.getContentResolver().query(uri, null, query, null, null);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				nCnt = c.getInt(0);
			}
			c.close();
		}
		return (nCnt > 0);
	}

	/**
	 * Matches on start time and channel together, so the same start time on two channels resolves
	 * to different rows; returns the first match or null.
	 */
	public static DBProgram find(Context context, long ltime, int nPch) {
		DBProgram prgram = null;
		Uri uri = DBProgram.CONTENT_URI;
		String[] projection = DBProgram.PROJECTION;
		String selection = "epg_stime=" + ltime + " AND epg_pch=" + nPch;
		String selectionArgs[] = null;
		String sortOrder = null;

		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				prgram = DBProgram.builder(c);
			}
			c.close();
		}
		
		return prgram;
	}
	
	public static DBProgram find(Context context, Uri uri) {
		DBProgram prgram = null;
		String[] projection = DBProgram.PROJECTION;
		String selection = null;
		String selectionArgs[] = null;
		String sortOrder = null;
		
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				prgram = DBProgram.builder(c);
			}
			c.close();
		}		
		return prgram;
	}		
	
	/**
	 * Unlike the channel list helpers, returns null rather than a zero-length array when the
	 * channel has no programmes.
	 */
	public static DBProgram[] find(Context context, int nPhyCh) {
		DBProgram[] prgrams = null;
		
		Uri uri = DBProgram.CONTENT_URI;
		String[] projection = DBProgram.PROJECTION;
		String where = "epg_pch=" + nPhyCh;
		String[] whereArgs = null;		
		Cursor c = context.getContentResolver().query(uri, projection, where, whereArgs, null);

		if(c != null) {
			int nTotalCnt = c.getCount();
			if( nTotalCnt > 0)
			{
				prgrams = new DBProgram[nTotalCnt];
				c.moveToFirst();				
				for(int i=0; i<c.getCount(); i++) {
					prgrams[i] = DBProgram.builder(c);
					c.moveToNext();
				}
			}			
			c.close();
		}
		
		return prgrams;
	}
	
	public static DBProgram getFirst(Context context, int nPhyCh)
	{
		DBProgram program = null;
		String selection = "epg_pch=" + nPhyCh;

		Cursor c = context.getContentResolver().query(DBProgram.CONTENT_URI, null, selection, null, null);
		
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				program = DBProgram.builder(c);
			}
			c.close();
		}

		return program;
	}
	
	public static DBProgram getLast(Context context, int nPhyCh)
	{
		DBProgram program = null;
		String selection = "epg_pch=" + nPhyCh;

		Cursor c = context.getContentResolver().query(DBProgram.CONTENT_URI, null, selection, null, null);
		
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToLast();
				program = DBProgram.builder(c);
			}
			c.close();
		}

		return program;
	}
		
	/**
	 * Finds the programme on air at lTimeStamp, meaning it starts at or before that time and ends
	 * after it. A programme running from 1000 to 2000 matches 1000 and 1999 but not 2000, where
	 * the following programme matches instead. A negative nPhyCh returns null without querying.
	 */
	public static DBProgram getCurrentProgram(Context context, int nPhyCh, long lTimeStamp)
	{
		DBProgram program = null;
		
		if(nPhyCh < 0) {
			return program;
		}
			
		Uri uri = DBProgram.CONTENT_URI;
		String[] projection = DBProgram.PROJECTION;
		String selection = "epg_pch=" + nPhyCh;
		selection += " AND epg_stime<=" + lTimeStamp;
		selection += " AND epg_etime>" + lTimeStamp;
		String selectionArgs[] = null;
		String sortOrder = null;

		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				program = DBProgram.builder(c);
			}
			c.close();
		}

		return program;
	}
	
	/**
	 * Without a uri, an existing row with the same mTimeStart and mPch becomes the target, so
	 * sending the same programme again updates it rather than adding a duplicate row. Views are
	 * refreshed after either write.
	 */
	public static void updateOrInsert(Context context, DBProgram prgram) {
		Uri uri = prgram.getUri();
		if (uri == null) {
			DBProgram stored = find(context, prgram.mTimeStart, prgram.mPch);
			if(stored != null) {
				uri = stored.getUri();
			}
		}
		
		if (uri == null) {
			Trace.d("update: insert channel");
			ContentValues values = prgram.getContentValues();
			context.getContentResolver().insert(DBProgram.CONTENT_URI, values);
		} else {
			Trace.d("update: update channel uri=" + uri.toString());
			ContentValues values = prgram.getContentValues();
			context.getContentResolver().update(uri, values, null, null);
		}			
		ScreenManager.getInstance().updateProgramViews();
	}
	public static void delete(Context context, long _id) {
		Uri uri = ContentUris.withAppendedId(DBProgram.CONTENT_URI, _id);
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * A null uri deletes every programme row.
	 */
	public static void delete(Context context, Uri uri) {
		if (uri == null) {
			uri = DBProgram.CONTENT_URI;
		}
		context.getContentResolver().delete(uri, null, null);
	}

	/**
	 * Removes all programmes of one physical channel in one delete.
	 */
	public static void delete(Context context, int nPhyCh) {
		String where = "epg_pch=" + nPhyCh;
		context.getContentResolver().delete(DBProgram.CONTENT_URI, where, null);
	}	
	
	/**
	 * First programme whose epg_name equals prg_name, passed as a bound argument; null when there
	 * is no match.
	 */
	public static DBProgram getProgramByName(Context context, String prg_name) {
		DBProgram program = null;
		String where = "epg_name=?";
		String[] whereArgs = new String[] {prg_name};
		
		Cursor c = context.getContentResolver().query(
				DBProgram.CONTENT_URI, null, where, whereArgs, null);
				
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				program = DBProgram.builder(c);
			}
			c.close();
		}

		return program;
	}
}
