/*
 * Gives reservation rows the same columns as programme rows, their own content URI, and a cursor
 * reader that reuses the programme reader and then copies its fields into a reservation.
 */
package com.android.mobiletv.app.provider;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

/**
 * MTV Reservation Table Data Store (Items, Columns); the table has the programs columns.
 */
public class DBReservation extends DBProgram {

	public static final Uri CONTENT_URI = Uri.parse("content://com.android.mobiletv.app/reservations");
	public static HashMap<String, String> PROJECTION_MAP;

	static {
		// Every inherited column name maps to itself, so a projection built from this map passes
		// the names through unchanged.
		PROJECTION_MAP = new HashMap<String, String>();
		for (String column : PROJECTION) {
			PROJECTION_MAP.put(column, column);
		}
	}

	public DBReservation() {
	}

	// Construct Values
	public DBReservation(int pch, int vch, int lock, long timeStart, long timeEnd, String pgmName, String pgmDetail, int pgmIntent) {
		super(pch, vch, lock, timeStart, timeEnd, pgmName, pgmDetail);
		// Set after the super call because the superclass constructor used here takes no intent
		// argument.
		mPgmIntent = pgmIntent;
	}

	@Override
	public Uri getUri() {
		// An mUriId of -1 means the row has no id yet, so there is no URI; an id of 7 gives the
		// reservations URI with "/7" appended.
		return mUriId != -1? ContentUris.withAppendedId(CONTENT_URI, mUriId):null;
	}

	/**
	 * Positional reads from the current row, as DBProgram.builder does.
	 */
	public static DBReservation builder(Cursor cursor) {
		DBProgram pgm = DBProgram.builder(cursor);
		DBReservation reserve = new DBReservation(pgm.mPch, pgm.mVch, pgm.mLock, pgm.mTimeStart, pgm.mTimeEnd, pgm.mPgmName, pgm.mPgmDetail, pgm.mPgmIntent);
		// The constructor does not take the row id, so it is copied on its own; without it getUri
		// would see whatever the no-id default is.
		reserve.mUriId = pgm.mUriId;
		return reserve;
	}
}
