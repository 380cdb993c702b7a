/*
 * Exposes a SQLite database of four tables, servicelist, channels, programs and reservations,
 * through Android's content-provider interface under one authority. A static UriMatcher turns each
 * incoming URI into an integer code, and query, insert, update, delete and getType each switch on
 * that code to pick the table and, for numeric-id paths, add an _id filter. Every operation goes
 * through one shared DatabaseHelper, fetched in onCreate, which builds the schema on first open
 * and drops and rebuilds it when the version changes. Writes call notifyChange, and non-count
 * cursors returned by query register their URI, so open cursors learn of later changes.
 */
package com.android.mobiletv.app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;

public class DBProvider extends ContentProvider {
    
    public static final String AUTHORITY_MATCH = "com.android.mobiletv.app";
    private static final String MOBILE_TV_DATABASE_NAME = "MobileTvDatabase.db";
    /**
     * Passed to the helper; raising it makes onUpgrade run, which drops every table and its rows.
     */
    private static final int MOBILE_TV_DATABASE_VERSION = 1;
    
    /**
     * Each table gets three codes: whole list, one row by numeric id, and row count. Every code
     * must differ from all others because the CRUD methods switch on them. The groups are not
     * numbered in declaration order: reservations use 4 to 6 and channels 7 to 9.
     */
    private static final int MOBILE_TV_SERVICE_LIST = 1;
    private static final int MOBILE_TV_SERVICE_LIST_ID = 2;
    private static final int MOBILE_TV_SERVICE_LIST_COUNT = 3;
    
    private static final int MOBILE_TV_CHANNEL_LIST = 7;
    private static final int MOBILE_TV_CHANNEL_LIST_ID = 8;
    private static final int MOBILE_TV_CHANNEL_LIST_COUNT = 9;
    
    private static final int MOBILE_TV_RESERVATION_LIST = 4;
    private static final int MOBILE_TV_RESERVATION_LIST_ID = 5;
    private static final int MOBILE_TV_RESERVATION_LIST_COUNT = 6;
    
    private static final int MOBILE_TV_PROGRAM_LIST = 10;
    private static final int MOBILE_TV_PROGRAM_LIST_ID = 11;
    private static final int MOBILE_TV_PROGRAM_LIST_COUNT = 12;

    /**
     * Shared by all provider instances and filled once in the static block; URIs that fit no
     * pattern match as NO_MATCH and reach each switch's default branch.
     */
    private static final UriMatcher mUriMatcher;
    
    /**
     * Null until onCreate runs; every CRUD method dereferences it, so none may be called before
     * onCreate.
     */
    private DatabaseHelper mOpenHelper = null;
    
    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY_MATCH, "servicelist", MOBILE_TV_SERVICE_LIST);
        // "#" accepts only a numeric segment, so servicelist/12 yields the ID code while
        // servicelist/count falls to the literal "count" pattern below. The digits-only rule also
        // means the id later pasted into SQL text is always a number.
        mUriMatcher.addURI(AUTHORITY_MATCH, "servicelist" + "/#", MOBILE_TV_SERVICE_LIST_ID);
        mUriMatcher.addURI(AUTHORITY_MATCH, "servicelist" + "/" + "count", MOBILE_TV_SERVICE_LIST_COUNT);
        
        mUriMatcher.addURI(AUTHORITY_MATCH, "channels", MOBILE_TV_CHANNEL_LIST);
        mUriMatcher.addURI(AUTHORITY_MATCH, "channels" + "/#", MOBILE_TV_CHANNEL_LIST_ID);
        mUriMatcher.addURI(AUTHORITY_MATCH, "channels" + "/" + "count", MOBILE_TV_CHANNEL_LIST_COUNT);
        
        mUriMatcher.addURI(AUTHORITY_MATCH, "programs", MOBILE_TV_PROGRAM_LIST);
        mUriMatcher.addURI(AUTHORITY_MATCH, "programs" + "/#", MOBILE_TV_PROGRAM_LIST_ID);
        mUriMatcher.addURI(AUTHORITY_MATCH, "programs" + "/" + "count", MOBILE_TV_PROGRAM_LIST_COUNT);
        
        mUriMatcher.addURI(AUTHORITY_MATCH, "reservations", MOBILE_TV_RESERVATION_LIST);
        mUriMatcher.addURI(AUTHORITY_MATCH, "reservations" + "/#", MOBILE_TV_RESERVATION_LIST_ID);
        mUriMatcher.addURI(AUTHORITY_MATCH, "reservations" + "/" + "count", MOBILE_TV_RESERVATION_LIST_COUNT);
    }

    @Override
    public boolean onCreate() {
        Trace.d("onCreate");
        
        // The helper's constructor does not open the database file; that happens on the first
        // getReadableDatabase or getWritableDatabase call inside a CRUD method.
        mOpenHelper = DatabaseHelper.getInstance(getContext());
        
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        
        Trace.d("getType " + uri.toString());
        
        // List codes map to a cursor.dir type and ID codes to a cursor.item type. Count codes have
        // no case here, so, like unknown URIs, they throw IllegalArgumentException.
        switch (mUriMatcher.match(uri)) {
        case MOBILE_TV_SERVICE_LIST:
            type = "vnd.android.cursor.dir/vnd.android.mtv.servicelist";
            break;
            
        case MOBILE_TV_SERVICE_LIST_ID:
            type = "vnd.android.cursor.item/vnd.android.mtv.servicelist";
            break;
        case MOBILE_TV_CHANNEL_LIST:
            type = "vnd.android.cursor.dir/vnd.android.mtv.channel";
            break;
            
        case MOBILE_TV_CHANNEL_LIST_ID:
            type = "vnd.android.cursor.item/vnd.android.mtv.channel";
            break;
        case MOBILE_TV_PROGRAM_LIST:
            type = "vnd.android.cursor.dir/vnd.android.mtv.program";
            break;
            
        case MOBILE_TV_PROGRAM_LIST_ID:
            type = "vnd.android.cursor.item/vnd.android.mtv.program";
            break;
        case MOBILE_TV_RESERVATION_LIST:
            type = "vnd.android.cursor.dir/vnd.android.mtv.reservation";
            break;
            
        case MOBILE_TV_RESERVATION_LIST_ID:
            type = "vnd.android.cursor.item/vnd.android.mtv.reservation";
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Trace.d("query " + uri.toString());
        
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
        
        // For list and ID codes the switch only sets up qb, projection and orderBy, and the shared
        // code after it runs the query. Each count code opens the database and returns straight
        // from its branch.
        switch (mUriMatcher.match(uri)) {
        case MOBILE_TV_SERVICE_LIST:
            qb.setTables("servicelist");
            qb.setProjectionMap(DBChannelList.PROJECTION_MAP);
            // A null projection is replaced with the table's default column list, so the strict
            // builder always gets explicit columns to check against PROJECTION_MAP.
            if (projection == null)
                projection = DBChannelList.PROJECTION;
            // Without a caller sort order, service rows come back highest channelNumber first.
            orderBy = (sortOrder == null ? "channelNumber DESC" : sortOrder);
            break;
            
        case MOBILE_TV_SERVICE_LIST_ID:
            qb.setTables("servicelist");
            qb.setProjectionMap(DBChannelList.PROJECTION_MAP);
            qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            if (projection == null)
                projection = DBChannelList.PROJECTION;
            // A single row needs no order, so a null sortOrder is passed through unchanged.
            orderBy = sortOrder;
            break;
            
        case MOBILE_TV_SERVICE_LIST_COUNT:
            // Returns a one-row, one-column cursor holding the number of rows that satisfy the
            // caller's selection. No projection map is set, and the cursor is not given a
            // notification URI, so it is not told of later writes.
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            qb.setTables("servicelist");
            qb.setStrict(true);
            return qb.query(db, new String[] { "count(*)" }, selection, selectionArgs,
                    null, null, null);
            
        case MOBILE_TV_CHANNEL_LIST:
            qb.setTables("channels");
            qb.setProjectionMap(DBChannel.PROJECTION_MAP);
            if (projection == null)
                projection = DBChannel.PROJECTION;
            // Default channel order groups rows by tv_type and then sorts by ch_vch within each
            // group.
            orderBy = (sortOrder == null ? "tv_type ASC, ch_vch ASC" : sortOrder);
            break;
            
        case MOBILE_TV_CHANNEL_LIST_ID:
            qb.setTables("channels");
            qb.setProjectionMap(DBChannel.PROJECTION_MAP);
            qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            if (projection == null)
                projection = DBChannel.PROJECTION;
            orderBy = sortOrder;
            break;
            
        case MOBILE_TV_CHANNEL_LIST_COUNT:
            // Reuses the db variable declared in the service-list count branch, since all switch
            // cases share one scope.
            db = mOpenHelper.getReadableDatabase();
            qb.setTables("channels");
            qb.setStrict(true);
            return qb.query(db, new String[] { "count(*)" }, selection, selectionArgs,
                    null, null, null);
            
        case MOBILE_TV_PROGRAM_LIST:
            qb.setTables("programs");
            qb.setProjectionMap(DBProgram.PROJECTION_MAP);
            if (projection == null)
                projection = DBProgram.PROJECTION;
            // Programs default to ascending epg_stime, the start time column.
            orderBy = (sortOrder == null ? "epg_stime ASC" : sortOrder);
            break;
            
        case MOBILE_TV_PROGRAM_LIST_ID:
            qb.setTables("programs");
            qb.setProjectionMap(DBProgram.PROJECTION_MAP);
            qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            if (projection == null)
                projection = DBProgram.PROJECTION;
            orderBy = sortOrder;
            break;
            
        case MOBILE_TV_PROGRAM_LIST_COUNT:
            db = mOpenHelper.getReadableDatabase();
            qb.setTables("programs");
            qb.setStrict(true);
            return qb.query(db, new String[] { "count(*)" }, selection, selectionArgs,
                    null, null, null);
            
        case MOBILE_TV_RESERVATION_LIST:
            qb.setTables("reservations");
            qb.setProjectionMap(DBReservation.PROJECTION_MAP);
            if (projection == null)
                projection = DBProgram.PROJECTION;
            // Reservations default to the same ascending epg_stime order as programs.
            orderBy = (sortOrder == null ? "epg_stime ASC" : sortOrder);
            break;
            
        case MOBILE_TV_RESERVATION_LIST_ID:
            qb.setTables("reservations");
            qb.setProjectionMap(DBReservation.PROJECTION_MAP);
            qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            if (projection == null)
                projection = DBProgram.PROJECTION;
            orderBy = sortOrder;
            break;
            
        case MOBILE_TV_RESERVATION_LIST_COUNT:
            db = mOpenHelper.getReadableDatabase();
            qb.setTables("reservations");
            qb.setStrict(true);
            return qb.query(db, new String[] { "count(*)" }, selection, selectionArgs,
                    null, null, null);
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Strict mode makes the builder check the caller's selection and reject projection columns
        // missing from the projection map set above.
        qb.setStrict(true);
        c = qb.query(db, projection, selection, selectionArgs, null, null,
                orderBy);
        
        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Trace.d("delete " + uri.toString());
        
        // The database is opened for writing before the URI is checked, so even an unknown URI
        // opens it before the exception.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        
        switch (mUriMatcher.match(uri)) {
        case MOBILE_TV_SERVICE_LIST:
            // A null where removes every row in the table; count receives the number deleted.
            count = db.delete("servicelist", where, whereArgs);
            break;
            
        case MOBILE_TV_SERVICE_LIST_ID:
            String id = uri.getPathSegments().get(1);
            // For channels-style id 12 with where "serviceName=?", the clause becomes "_id=12 AND
            // (serviceName=?)". The parentheses keep an OR inside the caller's where from escaping
            // the id filter, and whereArgs bind only to the caller's placeholders.
            count = db.delete("servicelist", BaseColumns._ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case MOBILE_TV_CHANNEL_LIST:
            count = db.delete("channels", where, whereArgs);
            break;
            
        case MOBILE_TV_CHANNEL_LIST_ID:
            id = uri.getPathSegments().get(1);
            count = db.delete("channels", BaseColumns._ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case MOBILE_TV_PROGRAM_LIST:
            count = db.delete("programs", where, whereArgs);
            break;
            
        case MOBILE_TV_PROGRAM_LIST_ID:
            id = uri.getPathSegments().get(1);
            count = db.delete("programs", BaseColumns._ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case MOBILE_TV_RESERVATION_LIST:
            count = db.delete("reservations", where, whereArgs);
            break;
            
        case MOBILE_TV_RESERVATION_LIST_ID:
            id = uri.getPathSegments().get(1);
            count = db.delete("reservations", BaseColumns._ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Notifies the URI of the request even when count is 0. Cursors register their
        // notification URI together with its descendants, so deleting .../channels/5 also reaches
        // a cursor opened on .../channels.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Trace.d("insert " + uri.toString());
        
        // Only whole-table URIs can be inserted into; ID and count URIs throw
        // IllegalArgumentException.
        switch (mUriMatcher.match(uri)) {
        case MOBILE_TV_SERVICE_LIST:
            return insert_servicelist(uri, initialValues);
            
        case MOBILE_TV_CHANNEL_LIST:
            return insert_channel(uri, initialValues);
            
        case MOBILE_TV_PROGRAM_LIST:
            return insert_program(uri, initialValues);
            
        case MOBILE_TV_RESERVATION_LIST:
            return insert_reservation(uri, initialValues);
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    /**
     * Inserts one servicelist row and returns a URI made by appending the new row id to
     * DBChannelList.CONTENT_URI. Because _id is INTEGER PRIMARY KEY, the row id returned by insert
     * is the new row's _id.
     */
    private Uri insert_servicelist(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            // The caller's values are copied, and a null argument becomes an empty value set
            // rather than a NullPointerException.
            values = new ContentValues(initialValues);
        }
        else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert("servicelist", null, values);
        // SQLiteDatabase.insert returns -1 when the insert fails, so that case skips the notify
        // and reaches the SQLException below.
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(DBChannelList.CONTENT_URI, rowId);
            // Notifies only the new row's URI. Observers of the list URI still hear of it, because
            // cursor registration covers descendant URIs.
            getContext().getContentResolver().notifyChange(insertedUri, null);
            
            return insertedUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * Same steps as insert_servicelist for the channels table, returning a URI based on
     * DBChannel.CONTENT_URI.
     */
    private Uri insert_channel(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        }
        else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert("channels", null, values);
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(DBChannel.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            
            return insertedUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * Same steps as insert_servicelist for the programs table, returning a URI based on
     * DBProgram.CONTENT_URI.
     */
    private Uri insert_program(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        }
        else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert("programs", null, values);
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(DBProgram.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            
            return insertedUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * Same steps as insert_servicelist for the reservations table, returning a URI based on
     * DBReservation.CONTENT_URI.
     */
    private Uri insert_reservation(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        }
        else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert("reservations", null, values);
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(DBReservation.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            
            return insertedUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        Trace.d("update uri=" + uri);
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        // Handles list and ID URIs for channels, programs and reservations. Every other code
        // throws IllegalArgumentException before any row is written.
        switch (mUriMatcher.match(uri)) {

        case MOBILE_TV_CHANNEL_LIST:
            count = db.update("channels", values, where, whereArgs);
            break;

        case MOBILE_TV_CHANNEL_LIST_ID:
            String id = uri.getPathSegments().get(1);
            // Builds the where clause the same way as delete: id 7 with where "ch_fav=?" updates
            // only rows matching "_id=7 AND (ch_fav=?)".
            count = db.update("channels", values, BaseColumns._ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case MOBILE_TV_PROGRAM_LIST:
            count = db.update("programs", values, where, whereArgs);
            break;
            
        case MOBILE_TV_PROGRAM_LIST_ID:
            id = uri.getPathSegments().get(1);
            count = db.update("programs", values, BaseColumns._ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case MOBILE_TV_RESERVATION_LIST:
            count = db.update("reservations", values, where, whereArgs);
            break;
            
        case MOBILE_TV_RESERVATION_LIST_ID:
            id = uri.getPathSegments().get(1);
            count = db.update("reservations", values, BaseColumns._ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, the request URI is notified whatever count is, so registered cursors on it
        // or its ancestors learn of the change.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
    }
    
    /**
     * Holds one instance for the whole process, created by getInstance. The provider and any other
     * caller share the same open database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        /**
         * Set once by the first getInstance call; later calls return this object and ignore the
         * Context they pass in.
         */
        private static DatabaseHelper mInstance = null;
        private Context mContext = null;
        
        /**
         * _id is declared INTEGER PRIMARY KEY, which makes it the SQLite rowid, so the id returned
         * by insert equals the _id that the "_id=N" filters match.
         */
        private String strSQLCreateServiceListTable = "CREATE TABLE " + "servicelist" + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "serviceName" + " TEXT,"
            + "networkID" + " INTEGER,"
            + "transportStreamID" + " INTEGER,"
            + "serviceID" + " INTEGER,"
            + "channelNumber" + " INTEGER,"
            + "remoteControlKeyId" + " INTEGER,"
            + "atvStandard" + " INTEGER"
            + ");";
        
        /**
         * The programs and reservations tables declare identical columns, so the same field names
         * work for both.
         */
        private String strSQLCreateProgramTable = "CREATE TABLE " + "programs" + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "epg_vch" + " INTEGER,"
            + "epg_pch" + " INTEGER,"
            + "epg_plock" + " INTEGER,"
            + "epg_stime" + " INTEGER,"
            + "epg_etime" + " INTEGER,"
            + "epg_name" + " TEXT,"
            + "epg_detail" + " TEXT,"
            + "egp_intent" + " INTEGER"
            + ");";
        
        private String strSQLCreateReservationTable = "CREATE TABLE " + "reservations" + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "epg_vch" + " INTEGER,"
            + "epg_pch" + " INTEGER,"
            + "epg_plock" + " INTEGER,"
            + "epg_stime" + " INTEGER,"
            + "epg_etime" + " INTEGER,"
            + "epg_name" + " TEXT,"
            + "epg_detail" + " TEXT,"
            + "egp_intent" + " INTEGER"
            + ");";
        
        /**
         * ch_fav defaults to 0 when an insert leaves it out; the other columns default to NULL.
         */
        private String strSQLCreateChannelList = "CREATE TABLE " + "channels" + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "ch_vch" + " INTEGER,"
            + "ch_pch" + " INTEGER,"
            + "ch_fav" + " INTEGER DEFAULT 0,"
            + "ch_name" + " TEXT,"
            + "ch_area" + " TEXT,"
            + "tv_type" + " INTEGER,"
            + "dsmcc_version" + " INTEGER,"
            + "dsmcc_path" + " TEXT"
            + ");";
        
        private DatabaseHelper(Context context) {
            // A null cursor factory makes SQLiteOpenHelper use its default cursors. The name and
            // version decide which file is opened and whether onCreate or onUpgrade runs.
            super(context, MOBILE_TV_DATABASE_NAME, null, MOBILE_TV_DATABASE_VERSION);
            mContext = context;
        }
        
        public static DatabaseHelper getInstance(Context context) {
            // Creates the helper lazily on first use; the instance is not rebuilt afterwards, even
            // when a different Context is passed.
            if (mInstance == null) {
                mInstance = new DatabaseHelper(context);
            }
            
            return mInstance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Trace.d("onCreate");
            
            db.execSQL(strSQLCreateProgramTable);
            db.execSQL(strSQLCreateReservationTable);
            db.execSQL(strSQLCreateServiceListTable);
            db.execSQL(strSQLCreateChannelList);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Trace.d("onUpgrade");
            
            // IF EXISTS lets the drops succeed even if a table was never created. Every stored row
            // is discarded before onCreate rebuilds the four empty tables.
            db.execSQL("DROP TABLE IF EXISTS " + "channels");
            db.execSQL("DROP TABLE IF EXISTS " + "programs");
            db.execSQL("DROP TABLE IF EXISTS " + "reservations");
            db.execSQL("DROP TABLE IF EXISTS " + "servicelist");
            
            onCreate(db);
        }
        
        private void createDefaultContents(SQLiteDatabase db) {
            CharSequence[] textChannelName = mContext.getResources().getTextArray(R.array.test_channel_name);
            int[] arrayPCH = mContext.getResources().getIntArray(R.array.test_channel_physical);
            int[] arrayVCH = mContext.getResources().getIntArray(R.array.test_channel_virtual);
            int[] arrayFAV = mContext.getResources().getIntArray(R.array.test_channel_favorite);
            
            for (int i=0; i<textChannelName.length; i++) {
                DBChannel channel = new DBChannel(arrayVCH[i],arrayPCH[i],arrayFAV[i],textChannelName[i].toString(),null,1);
                db.insert("channels", null, channel.getContentValues());
            }
            
            long time_hour = 60*60*1000;
            long current_time = System.currentTimeMillis() - (3*time_hour);
            long next_times = current_time;
            DBProgram temp_program = new DBProgram(18, 5, -1, -1L, -1L, null, null);
            for (int i=0; i<20; i++) {
                temp_program.mTimeStart = next_times;
                temp_program.mTimeEnd = next_times + time_hour;
                temp_program.mPgmName = "Program name " + i;
                db.insert("programs", null, temp_program.getContentValues());
                next_times = next_times + time_hour;
            }
            
            next_times = current_time;
            DBReservation temp_reservation = new DBReservation(18, 5, -1, -1L, -1L, null, null, 0);
            for (int i=0; i<10; i++) {
                temp_reservation.mTimeStart = next_times;
                temp_reservation.mTimeEnd = next_times + time_hour;
                temp_reservation.mPgmName = "Program name " + i;
                temp_reservation.mPgmIntent = (i%2)+1;
                db.insert("reservations", null, temp_reservation.getContentValues());
                next_times = next_times + time_hour;
            }
        }
    }
}
