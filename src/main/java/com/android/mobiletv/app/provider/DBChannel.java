/*
 * Describes the channels table behind the content URI below and carries one channel row as a plain
 * object. The static constants give the column names, MIME types and a positional index for each
 * column, in the same order as PROJECTION. builder copies the current row of a cursor into a new
 * instance by column position. getContentValues goes the other way and leaves out any field still
 * at its unset value. getUri gives the row URI, which only works once mUriId has been filled,
 * normally by builder.
 */
package com.android.mobiletv.app.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * MTV Channel Table Data Store (Items, Columns)
 */
public class DBChannel implements BaseColumns {
	
	/**
	 * Rows sort by service type first, then by virtual channel number within each type.
	 */
	public static final String DEFAULT_SORT_ORDER = "tv_type ASC, ch_vch ASC";
	public static final String TABLE_NAME = "channels";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.mobiletv.app/channels");
	// MIME data type of this content provider
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.android.mtv.channel";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.android.mtv.channel";
	
	public static final String CH_INT_VCH = "ch_vch";
	public static final String CH_INT_PCH = "ch_pch";
	public static final String CH_INT_FAV = "ch_fav";
	public static final String CH_NAME = "ch_name";
	public static final String CH_AREA = "ch_area";
    public static final String TV_INT_TYPE = "tv_type";
    public static final String DSMCC_VERSION = "dsmcc_version";
    public static final String DSMCC_PATH = "dsmcc_path";

	/**
	 * builder reads columns by position, so this order must match the COLUMN_* indexes below: _ID
	 * at 0, ch_vch at 1, and so on up to dsmcc_path at 8.
	 */
	public static final String[] PROJECTION = new String[] {_ID, CH_INT_VCH, CH_INT_PCH, CH_INT_FAV, CH_NAME, CH_AREA, TV_INT_TYPE, DSMCC_VERSION, DSMCC_PATH};
	/**
	 * Maps each column name to itself. It is public and not final, and the static block fills it
	 * when the class loads.
	 */
	public static HashMap<String, String> PROJECTION_MAP;
	
	/**
	 * These are positions in PROJECTION, not database column ids. Reordering PROJECTION without
	 * changing these makes builder read the wrong columns.
	 */
	public static final int COLUMN_ID	= 0;
	public static final int COLUMN_VNUM	= 1;		// Columns of Virtual Number
	public static final int COLUMN_PNUM = 2;		// Columns of Physical Number
	public static final int COLUMN_FAV	= 3;		// Columns of Favorite Number
	public static final int COLUMN_NAME	= 4;		// Columns of Channel Name
	public static final int COLUMN_AREA	= 5;		// Columns of Area Name
	public static final int COLUMN_TV_INT_TYPE = 6; // Channel Service Type
    public static final int COLUMN_DSMCC_VERSION = 7; // Columns of DSM-CC Version
    public static final int COLUMN_DSMCC_PATH = 8; 	// Columns of DSM-CC Path

	// Initialize Default Data 
	public long mUriId			= -1;
	/**
	 * -1 for ints and null for strings mean unset, and getContentValues skips such fields.
	 * mFavorite starts at 0, not -1, so a new instance always writes ch_fav = 0.
	 */
	public int mVirtualNum 	= -1;
	public int mPhysicalNum 	= -1;
	public int mFavorite 		= 0;
	public String mChannelName = null;
	public String mAreaName	= null;
	public int mServiceType	= -1;
    public int mDsmccVersion   = -1;
    public String mDsmccPath   = null;
	
	static {
        // Identity mapping for all nine projected columns, _ID included.
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put(_ID, 	 _ID);
        PROJECTION_MAP.put(CH_INT_VCH, 	 CH_INT_VCH);
        PROJECTION_MAP.put(CH_INT_PCH,  CH_INT_PCH);
        PROJECTION_MAP.put(CH_INT_FAV, 		 CH_INT_FAV);
        PROJECTION_MAP.put(CH_NAME,  CH_NAME);
        PROJECTION_MAP.put(CH_AREA,  CH_AREA);
        PROJECTION_MAP.put(TV_INT_TYPE,   TV_INT_TYPE);
        PROJECTION_MAP.put(DSMCC_VERSION,   DSMCC_VERSION);
        PROJECTION_MAP.put(DSMCC_PATH,   DSMCC_PATH);
    }
	
	/**
	 * Leaves every field at its default. builder uses this constructor before filling the fields.
	 */
	public DBChannel() {
	}
	
	// Construct Values (Virtual Number, Physical Number, Favorite Number, Channel Name, Area Name, Service Type)
	public DBChannel(int virNum, int phyNum, int fav, String chName, String areaName, int serviceType) {
		// The DSM-CC fields and mUriId are not set here. They stay at -1 or null, so
		// getContentValues leaves them out and getUri returns null.
		mVirtualNum = virNum;
		mPhysicalNum = phyNum;
		mFavorite = fav;
		mChannelName = chName;
		mAreaName = areaName;
		mServiceType = serviceType;
	}
	
	public Uri getUri() {
		// A row id of 5 yields .../channels/5. An id of -1 means the object did not come from the
		// table, and the result is null.
		return mUriId != -1? ContentUris.withAppendedId(CONTENT_URI, mUriId):null;
    }
    
    /**
     * Only fields holding a real value go into the result, and _ID is never included. Unset
     * columns are simply missing from the values passed to an insert or update.
     */
    public ContentValues getContentValues( ) {                    
        ContentValues values = new ContentValues();
        
        // Example: virtual 12, physical -1 and no name puts ch_vch = 12 and ch_fav = 0, and
        // nothing for ch_pch or ch_name.
        if (mVirtualNum != -1) {
        	values.put(CH_INT_VCH, mVirtualNum);
        }
        if (mPhysicalNum != -1) {
        	values.put(CH_INT_PCH, mPhysicalNum);
        }
        if (mFavorite != -1) {
        	values.put(CH_INT_FAV, mFavorite);
        }
        if (mChannelName != null) {
        	values.put(CH_NAME, mChannelName);
        }
        if(mAreaName != null) {
        	values.put(CH_AREA, mAreaName);
        }
        if(mServiceType != -1) {
            values.put(TV_INT_TYPE, mServiceType);
        }
        if (mDsmccVersion != -1) {
        	values.put(DSMCC_VERSION, mDsmccVersion);
        }
        if (mDsmccPath != null) {
        	values.put(DSMCC_PATH, mDsmccPath);
        }
        return values;
    }
    
    /**
     * The cursor must already sit on a row and must have been queried with PROJECTION, because
     * every read uses a fixed COLUMN_* position.
     */
    public static DBChannel builder(Cursor cursor) {
    	DBChannel ch = new DBChannel();
    	
    	// Setting the row id here is what lets getUri return a non-null URI for objects loaded
    	// from the table.
    	ch.mUriId 		= cursor.getLong(COLUMN_ID);
        ch.mVirtualNum 	= cursor.getInt(COLUMN_VNUM);
        ch.mPhysicalNum = cursor.getInt(COLUMN_PNUM);
        ch.mFavorite 	= cursor.getInt(COLUMN_FAV);
        ch.mChannelName = cursor.getString(COLUMN_NAME);
        ch.mAreaName  	= cursor.getString(COLUMN_AREA);
        ch.mServiceType = cursor.getInt(COLUMN_TV_INT_TYPE);
        ch.mDsmccVersion = cursor.getInt(COLUMN_DSMCC_VERSION);
        ch.mDsmccPath = cursor.getString(COLUMN_DSMCC_PATH);
        
        return ch;
    }
    
    @Override
    public String toString() {
    	// Text meant for logging, which prints every field except the row id.
    	StringBuffer str = new StringBuffer("MtvChannel");
    	str.append("[virtual=" 		+ mVirtualNum);
    	str.append(", physical=" 	+ mPhysicalNum);
    	str.append(", favorite=" 	+ mFavorite);
    	str.append(", name=" 	+ mChannelName);
    	str.append(", area=" 	+ mAreaName + "]");
    	str.append(", service_type=" 	+ mServiceType + "]");
    	str.append(", dsmcc_version=" + mDsmccVersion + "]");
    	str.append(", dsmcc_path=" + mDsmccPath + "]");

        return str.toString();
    }
}
