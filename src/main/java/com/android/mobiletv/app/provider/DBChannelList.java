/*
 * Describes the servicelist table and carries one service row, using the service fields inherited
 * from ChannelList. The constants give the column names, MIME types and positional indexes, and
 * these must stay in step with PROJECTION. builder reads a cursor row by position into the
 * inherited fields and into mUriId. getContentValues writes them back, skipping the name when it
 * is null and any integer at -1, except atvStandard, which it always writes. getUri returns a row
 * URI only after mUriId has been set.
 */
package com.android.mobiletv.app.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bellavia.mtv.isdbt.ChannelList;

import java.util.HashMap;

/**
 * MTV ServiceList Table Data Store (Items, Columns)
 */
public class DBChannelList extends ChannelList implements BaseColumns {
	
	/**
	 * Sorts by channel number, highest first.
	 */
	public static final String DEFAULT_SORT_ORDER = "channelNumber DESC";
	public static final String TABLE_NAME = "servicelist";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.mobiletv.app/servicelist");
	// MIME data type of this content provider
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.android.mtv.servicelist";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.android.mtv.servicelist";
	
	public static final String SERVICE_NAME	= "serviceName";
	public static final String NETWORK_ID = "networkID";
    public static final String TRANSPORTSTREAM_ID = "transportStreamID";
    public static final String SERVICE_ID = "serviceID";
    public static final String CHANNEL_NUMBER = "channelNumber";
    public static final String REMOTECONTROLKEY_ID = "remoteControlKeyId";
    public static final String ATV_STANDARD = "atvStandard";

	/**
	 * Same order as the COLUMN_* indexes: builder reads position 1 as serviceName, position 7 as
	 * atvStandard, and so on.
	 */
	public static final String[] PROJECTION = new String[]  {_ID, SERVICE_NAME, NETWORK_ID, TRANSPORTSTREAM_ID, SERVICE_ID, CHANNEL_NUMBER, REMOTECONTROLKEY_ID, ATV_STANDARD};
	public static HashMap<String, String> PROJECTION_MAP;
	
	/**
	 * Positions in PROJECTION. Any change to one must be mirrored in the other.
	 */
	public static final int COLUMN_ID 						= 0;
	public static final int COLUMN_SERVICE_NAME			= 1;	
	public static final int COLUMN_NEWTWORK_ID			= 2;
	public static final int COLUMN_TRANSPORTSSTREAM_ID	= 3;	
	public static final int COLUMN_SERVICE_ID 			= 4;
	public static final int COLUMN_CHANNEL_NUMBER			= 5;
	public static final int COLUMN_REMOTECONTROLKEY_ID	= 6;
	public static final int COLUMN_ATVSTANDARD = 7;
	
	// [-1]Initialize Default Data 
	public long mUriId = -1;
	
	static {
        // Fills the identity map for all eight projected columns when the class loads.
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put(_ID, 	 _ID);
        PROJECTION_MAP.put(SERVICE_NAME,  SERVICE_NAME);
        PROJECTION_MAP.put(NETWORK_ID, 		NETWORK_ID);
        PROJECTION_MAP.put(TRANSPORTSTREAM_ID,  TRANSPORTSTREAM_ID);
        PROJECTION_MAP.put(SERVICE_ID, 		 SERVICE_ID);
        PROJECTION_MAP.put(CHANNEL_NUMBER,   CHANNEL_NUMBER);
        PROJECTION_MAP.put(REMOTECONTROLKEY_ID,  REMOTECONTROLKEY_ID);
        PROJECTION_MAP.put(ATV_STANDARD, ATV_STANDARD);
    }
	
	/**
	 * Assigns nothing itself. builder fills every field afterwards from a cursor row.
	 */
	public DBChannelList() {
	}
	
	// Construct Values
	public  DBChannelList(String nServiceName, int nNetworkID,int nTransportStreamID, int nServiceID ,int nChannelNumber, int nRemoteControlKeyId,int nAtvstandard) {
		// Sets all seven inherited service fields. mUriId stays -1, so getUri returns null until
		// an instance comes from builder.
		this.serviceName = nServiceName;
		this.networkID = nNetworkID;
		this.transportStreamID = nTransportStreamID;
		this.serviceID = nServiceID;
		this.channelNumber = nChannelNumber;
		this.remoteControlKeyId = nRemoteControlKeyId;
		this.atvStandard = nAtvstandard;
	
	}
	
	public Uri getUri() {
		return mUriId != -1? ContentUris.withAppendedId(CONTENT_URI, mUriId):null;
    }
    
    /**
     * Builds insert or update values from the inherited fields. _ID is never included, and a null
     * name or an integer of -1 is left out.
     */
    public ContentValues getContentValues( ) {                    
        ContentValues values = new ContentValues();
        
        if (serviceName != null) {
        	values.put(SERVICE_NAME, this.serviceName);
        }
        // Example: networkID -1 and serviceID 1024 produce serviceID = 1024, with no networkID
        // entry.
        if(networkID != -1) {
        	values.put(NETWORK_ID, this.networkID);
        }
        if(transportStreamID != -1) {
        	values.put(TRANSPORTSTREAM_ID, this.transportStreamID);
        }
        if(serviceID != -1) {
            values.put(SERVICE_ID, this.serviceID);
        }
        if (channelNumber != -1) {
        	values.put(CHANNEL_NUMBER, this.channelNumber);
        }
        if(remoteControlKeyId != -1) {
            values.put(REMOTECONTROLKEY_ID, this.remoteControlKeyId);
        }
        // Unlike the other integers, this one has no -1 check, so atvStandard is written whatever
        // its value, -1 included.
        values.put(ATV_STANDARD, this.atvStandard);
        return values;
    }
    
    /**
     * The cursor must be positioned on a row and use the PROJECTION column order, since each read
     * uses a fixed index.
     */
    public static DBChannelList builder(Cursor cursor) {
    	DBChannelList ch = new DBChannelList();
    	
    	// Keeping the row id lets getUri build this row's URI later.
    	ch.mUriId 				= cursor.getLong(COLUMN_ID);       	
        ch.serviceName 			= cursor.getString(COLUMN_SERVICE_NAME);
        ch.networkID	 		= cursor.getInt(COLUMN_NEWTWORK_ID);
        ch.transportStreamID 	= cursor.getInt(COLUMN_TRANSPORTSSTREAM_ID);
        ch.serviceID 			= cursor.getInt(COLUMN_SERVICE_ID);
        ch.channelNumber		= cursor.getInt(COLUMN_CHANNEL_NUMBER);
        ch.remoteControlKeyId	= cursor.getInt(COLUMN_REMOTECONTROLKEY_ID);
        ch.atvStandard 			= cursor.getInt(COLUMN_ATVSTANDARD);
        
        return ch;
    }
    
    @Override
    public String toString() {
    	// Text for logging, which covers all seven service fields but not the row id.
    	StringBuffer str = new StringBuffer("ServiceList");
    	str.append("[servicename=" 	+ this.serviceName);
    	str.append(", newtworkId=" 	+ this.networkID);
    	str.append(", transportStreamId=" 	+ this.transportStreamID);
    	str.append(", serviceId=" 	+ this.serviceID);
    	str.append(", channelnumber=" 	+ this.channelNumber);
    	str.append(", remotecontrolkeyid=" + this.remoteControlKeyId + "]");
    	str.append(", atvStandard=" + this.atvStandard + "]");

        return str.toString();
    }
}
