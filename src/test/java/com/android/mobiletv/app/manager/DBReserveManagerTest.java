/*
 * Checks DBReserveManager against its content provider without an activity. The test only borrows
 * the runner from TvTestCase, so nothing is launched and each test starts with empty tables. Rows
 * are written through the manager. They are read back through the resolver or the manager's own
 * lookups.
 */
package com.android.mobiletv.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.provider.DBReservation;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.android.mobiletv.app.TvTestCase;

@RunWith(TvTestCase.ProcessRunner.class)
public class DBReserveManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storedReservationIsReadBackThroughTheProvider() {
		// Intent 2 is stored with the reservation and read back below.
		DBReserveManager.updateOrInsert(context, new DBReservation(18, 5, 0, 1000L, 2000L, "News", "detail", 2));

		// The reservation table is read with DBProgram's projection and column indexes, so both
		// tables share one column layout.
		Cursor cursor = context.getContentResolver().query(DBReservation.CONTENT_URI, DBProgram.PROJECTION, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("News", cursor.getString(DBProgram.COLUMN_NAME));
		assertEquals(2, cursor.getInt(DBProgram.COLUMN_INTENT));
		cursor.close();
		// nothing went to the programs table
		assertEquals(0, DBProgramManager.getCount(context));
	}

	@Test
	public void updateKeepsOneRowPerStartTimeAndOverlapsAreRefused() {
		DBReserveManager.updateOrInsert(context, new DBReservation(18, 5, 0, 1000L, 2000L, "News", null, 1));
		// The same start time, 1000, updates the existing row instead of adding one, so the later
		// name and end win.
		DBReserveManager.updateOrInsert(context, new DBReservation(18, 5, 0, 1000L, 2500L, "Film", null, 2));

		DBReservation stored = DBReserveManager.find(context, 1000L);
		assertNotNull(stored);
		assertEquals("Film", stored.mPgmName);
		assertEquals(1, DBReserveManager.getCount(context));
		// 2400 to 3000 overlaps the stored 1000 to 2500 and is refused; starting at 2500 is
		// allowed, so a reservation may begin where another ends.
		assertFalse(DBReserveManager.checkReservation(context, 2400L, 3000L));
		assertTrue(DBReserveManager.checkReservation(context, 2500L, 3000L));
	}
}
