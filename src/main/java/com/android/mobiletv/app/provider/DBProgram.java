/*
 * Describes the programs (EPG) table and carries one program entry as a plain object. The
 * constants give the column names, MIME types and positional indexes, and builder reads a cursor
 * row into the fields by those positions. getContentValues writes back only the fields not left at
 * -1 or null. equals compares two entries by physical channel, virtual channel, start time, end
 * time and name. getUri yields a row URI only for objects that carry a row id.
 */
package com.android.mobiletv.app.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * MTV Program Table Data Store (Items, Columns)
 */
public class DBProgram implements BaseColumns {
	
	/**
	 * Programs sort by start time, earliest first.
	 */
	public static final String DEFAULT_SORT_ORDER = "epg_stime ASC";
	public static final String TABLE_NAME = "programs";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.mobiletv.app/programs");
	// MIME data type of this content provider
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.android.mtv.program";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.android.mtv.program";
	
	public static final String EPG_VCH	  	= "epg_vch";
	public static final String EPG_PCH	   	= "epg_pch";
	public static final String EPG_PLOCK  	= "epg_plock";
	public static final String EPG_STIME  	= "epg_stime";
	public static final String EPG_ETIME   	= "epg_etime";
	public static final String EPG_NAME  	= "epg_name";
	public static final String EPG_DETAIL	= "epg_detail";
	/**
	 * Holds the same string as BaseColumns._ID, so both constants name the same column.
	 */
	public static final String EPG_ID	  	= "_id";
	public static final String EPG_INTENT	= "egp_intent";

	/**
	 * Physical channel comes before virtual channel here, matching COLUMN_PCH = 1 and COLUMN_VCH =
	 * 2. Keep both lists in step when reordering.
	 */
	public static final String[] PROJECTION = new String[]  {_ID, EPG_PCH, EPG_VCH, EPG_PLOCK, EPG_STIME, EPG_ETIME, EPG_NAME, EPG_DETAIL, EPG_INTENT};
	public static HashMap<String, String> PROJECTION_MAP;
	
	/**
	 * Positions in PROJECTION that builder reads by. They are not database ids.
	 */
	public static final int COLUMN_ID 		= 0;
	public static final int COLUMN_PCH		= 1;	
	public static final int COLUMN_VCH 		= 2;
	public static final int COLUMN_PLOCK 	= 3;	
	public static final int COLUMN_STIME 	= 4;
	public static final int COLUMN_ETIME 	= 5;
	public static final int COLUMN_NAME  	= 6;
	public static final int COLUMN_DETAIL	= 7;
	public static final int COLUMN_INTENT 	= 8;
	
	// [-1]Initialize Default Data 
	public long mUriId 	  = -1;
	/**
	 * -1 or null marks a field as unset, and getContentValues then leaves that column out.
	 */
	public int mPch          = -1;
	public int mVch   		  = -1;
	public int mLock 		  = -1;
	/**
	 * Start and end times are kept as long values and written to the table unchanged.
	 */
	public long mTimeStart = -1;
	public long mTimeEnd   = -1;
	public String mPgmName 	  = null;
	public String mPgmDetail	  = null;
	public int mPgmIntent		  = -1;
	public int m_id			  = -1;
	
	static {
        // Identity map over the nine projected columns, filled when the class loads.
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put(_ID, 	 _ID);
        PROJECTION_MAP.put(EPG_PCH, 	 EPG_PCH);
        PROJECTION_MAP.put(EPG_VCH, 		 EPG_VCH);
        PROJECTION_MAP.put(EPG_PLOCK,  EPG_PLOCK);
        PROJECTION_MAP.put(EPG_STIME, 		 EPG_STIME);
        PROJECTION_MAP.put(EPG_ETIME,   EPG_ETIME);
        PROJECTION_MAP.put(EPG_NAME,  EPG_NAME);
        PROJECTION_MAP.put(EPG_DETAIL, EPG_DETAIL);
        PROJECTION_MAP.put(EPG_INTENT, EPG_INTENT);
    }
	
	/**
	 * Leaves every field unset. builder relies on this before copying the cursor values in.
	 */
	public DBProgram() {
	}
	
	// Construct Values
	public  DBProgram(int pch, int vch, int lock, long timeStart, long timeEnd, String pgmName, String pgmDetail) {
		// mPgmIntent and mUriId are not taken as arguments and stay -1. As a result,
		// getContentValues omits egp_intent and getUri returns null.
		mPch = pch;
		mVch = vch;
		mLock = lock;
		mTimeStart = timeStart;
		mTimeEnd = timeEnd;
		mPgmName = pgmName;
		mPgmDetail = pgmDetail;
	}
	
	public Uri getUri() {
		return mUriId != -1? ContentUris.withAppendedId(CONTENT_URI, mUriId):null;
    }
    
    /**
     * _ID is never included. Example: lock -1, start 1000 and end 2000 produce epg_stime and
     * epg_etime but no epg_plock.
     */
    public ContentValues getContentValues( ) {                    
        ContentValues values = new ContentValues();
        
        if (mPch != -1) {
        	values.put(EPG_PCH, mPch);
        }
        if(mVch != -1) {
        	values.put(EPG_VCH, mVch);
        }
        if(mLock != -1) {
        	values.put(EPG_PLOCK, mLock);
        }
        if(mTimeStart != -1) {
            values.put(EPG_STIME, mTimeStart);
        }
        if (mTimeEnd != -1) {
        	values.put(EPG_ETIME, mTimeEnd);
        }
        if (mPgmName != null) {
        	values.put(EPG_NAME, mPgmName);
        }
        if(mPgmDetail != null) {
            values.put(EPG_DETAIL, mPgmDetail);
        }
        if (mPgmIntent != -1) {
        	values.put(EPG_INTENT, mPgmIntent);
        }
        
        return values;
    }
    
    /**
     * Requires a cursor positioned on a row, queried with PROJECTION so the fixed indexes line up.
     */
    public static DBProgram builder(Cursor cursor) {
    	DBProgram pgm = new DBProgram();
    	
    	pgm.mUriId 			= cursor.getLong(COLUMN_ID);       	
        pgm.mPch 		= cursor.getInt(COLUMN_PCH);
        pgm.mVch 		= cursor.getInt(COLUMN_VCH);
        pgm.mLock 		= cursor.getInt(COLUMN_PLOCK);
        pgm.mTimeStart 	= cursor.getLong(COLUMN_STIME);
        pgm.mTimeEnd 	= cursor.getLong(COLUMN_ETIME);
        pgm.mPgmName	= cursor.getString(COLUMN_NAME);
        pgm.mPgmDetail = cursor.getString(COLUMN_DETAIL);
        pgm.mPgmIntent = cursor.getInt(COLUMN_INTENT);
        
        return pgm;
    }
    
    /**
     * This overload takes a DBProgram parameter, so Java picks it only when the argument's static
     * type is DBProgram. Lock, detail, intent and row id play no part in the result.
     */
    public boolean equals(DBProgram pgm) {
    	
    	if(pgm == null)
    		return false;
    	// A difference in either channel or in either time decides the result at once, before any
    	// name check.
    	if((mPch != pgm.mPch) || (mVch != pgm.mVch) || (mTimeStart != pgm.mTimeStart) || (mTimeEnd != pgm.mTimeEnd))
    		return false;
    	
    	// Exactly one name being null makes the entries differ. Two null names pass this check and
    	// the next one.
    	if( 	((mPgmName == null) && (pgm.mPgmName != null)) ||
    			((mPgmName != null) && (pgm.mPgmName == null)))
    		return false;
    	
    	// if both pgm names are set, they must be equal
    	if(		(mPgmName != null) && (pgm.mPgmName != null) &&
    			(mPgmName.equals(pgm.mPgmName) == false))
    		return false;
    	
    	// Example: channels 20/1, times 100–200, and names "News" on both sides reach this line
    	// and return true.
    	return true;
    }

    @Override
    public String toString() {
    	// Text for logging, covering both channels, lock, both times and the name.
    	StringBuffer str = new StringBuffer("MtvProgram");
    	str.append("[virtual=" 		+ mVch);
    	str.append(", physical=" 	+ mPch);
    	str.append(", pl=" 	+ mLock);
    	str.append(", start=" 	+ mTimeStart);
    	str.append(", end=" 	+ mTimeEnd);
    	str.append(", name=" 	+ mPgmName + "]");

        return str.toString();
    }
}
