/*
 * Browses one channel's programs with a single cursor kept open between calls. startCursor queries
 * the channel and leaves the cursor on the program on air now, and prevProgram and nextProgram
 * step from there. isProgramValid tells whether the cursor sits on a real program. When no current
 * program was found, the first prev or next call jumps to the last or first row instead of
 * stepping. closeCursor or another startCursor releases the cursor.
 */
package com.android.mobiletv.app.manager;

import android.app.Activity;
import android.database.Cursor;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.provider.DBProgram;

import java.util.Date;

public class ProgramExplorer {
	public  ProgramExplorer( Activity activity )
	{
		mActivity = activity;
	}
	
	/**
	 * Returns the program on air now for channel pch, or null. A negative channel skips the query
	 * but still drops the old cursor, so prev and next then return null.
	 */
	public DBProgram startCursor( int pch )
	{
		if( mProgramCursor != null )
		{
			mProgramCursor.close();
			mProgramCursor = null;
		}
		
		mChannel       = pch;
		
		Date today = new Date();
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		
		long date = System.currentTimeMillis();
		
		if( mChannel > -1 )
		{
			String where = "epg_pch=" +mChannel ;
			Trace.e(where);
			mProgramCursor = mActivity.getContentResolver().query( 
					DBProgram.CONTENT_URI, 
					null,
					where,
					null,
					null
					);		
			if( mProgramCursor!=null && mProgramCursor.getCount() > 0 )
			{ 
				mProgramCursor.moveToFirst();
				// A single-row channel returns that row without checking its times, and
				// isProgramValid keeps its earlier value.
				if( mProgramCursor.isLast() )
					return DBProgram.builder( mProgramCursor );
				
				// look for the program that is on air now
				do
				{
					DBProgram program = DBProgram.builder( mProgramCursor );
					
					// A program from 20:00 to 21:00 matches at 20:30 but not at 21:00, since the
					// end is exclusive.
					if( program != null && program.mTimeStart <= date && program.mTimeEnd > date )
					{
						isProgramValid  = true;
						
						return program;
					}
				}while( mProgramCursor.moveToNext() );
				
				// The cursor now lies past the last row, so the next prev or next must reposition
				// it absolutely.
				isProgramValid  = false;
			}
			else
			{
				isProgramValid  = false;
			}
		}
		else
		{
			isProgramValid  = false;
		}
		
		return null;
	}
	
	public void closeCursor()
	{
		if( mProgramCursor != null )
		{
			mProgramCursor.close();
		}
		mProgramCursor = null;
	}
	
	public DBProgram prevProgram()
	{
		if( mProgramCursor != null && !isProgramValid )
		{
			isProgramValid = true;
			mProgramCursor.moveToLast();
			return DBProgram.builder( mProgramCursor );
		}
		else if( mProgramCursor != null )
		{
			mProgramCursor.moveToPrevious();
			return DBProgram.builder( mProgramCursor );
		}
		else
		{
			return null;
		}
	}

	public DBProgram nextProgram()
	{
		if( mProgramCursor != null && !isProgramValid )
		{
			isProgramValid = true;
			mProgramCursor.moveToFirst();
			return DBProgram.builder( mProgramCursor );
		}
		else if( mProgramCursor != null )
		{
			mProgramCursor.moveToNext();
			return  DBProgram.builder( mProgramCursor );
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * isLast and isFirst use the cursor without a null check, so callers check isEmpty first.
	 */
	public boolean isLast()
	{
		return mProgramCursor.isLast();
	}
	
	public boolean isFirst()
	{
		return mProgramCursor.isFirst();
	}
	
	public boolean isEmpty()
	{
		return mProgramCursor == null || mProgramCursor.getCount() <= 0;
	}
	
	private Cursor mProgramCursor   = null;
	private Activity mActivity      = null;
	private int mChannel      = 0;
	private boolean isProgramValid  = true;
}
