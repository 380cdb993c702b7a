/*
 * Static helpers that read and write channel rows through the content resolver at
 * DBChannel.CONTENT_URI, turning each matched cursor row into a DBChannel with DBChannel.builder.
 * Counts go through a "count" sub-path whose first row holds the number in column 0. Single
 * lookups take the first or last row of a query, and the zapping helpers step through channels by
 * ch_vch, within a tv_type or among favourites, falling back and wrapping when that direction runs
 * out. No state is kept between calls, and each cursor opened here is closed before the method
 * returns.
 */
package com.android.mobiletv.app.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.provider.DBChannel;

public class DBChannelManager {

	/**
	 * Returns 0 when the query yields no cursor or no rows; otherwise reads an int from column 0
	 * of the first row of the count sub-path, so where and whereArgs decide which rows the
	 * provider counts.
	 */
	public static int getCount(Context context, String where, String[] whereArgs) {
		int nCnt = 0;
		Uri uri = Uri.withAppendedPath(DBChannel.CONTENT_URI, "count");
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
	
	/**
	 * Counts every channel, with no filter.
	 */
	public static int getCount(Context context) {
		return getCount(context, null, null);
	}
	
	/**
	 * Same count query as getCount but filtered by ch_pch; for example nPchNo 27 builds the
	 * selection ch_pch=27, and the result is true only when at least one row has that physical
	 * channel number.
	 */
	public static boolean contains(Context context, int nPchNo) {
		int nCnt = 0;
		Uri uri = Uri.withAppendedPath(DBChannel.CONTENT_URI, "count");
		
		String query = "ch_pch=" + Integer.toString(nPchNo);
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
	 * Returns the first row whose ch_pch matches, or null when context is null, the query fails or
	 * nothing matches; among the find overloads only this one checks context for null.
	 */
	public static DBChannel find(Context context, int nPchNo) {
		DBChannel channel = null;
		Uri uri = DBChannel.CONTENT_URI;
		String[] projection = DBChannel.PROJECTION;
		String selection = "ch_pch=" + nPchNo;
		String selectionArgs[] = null;
		String sortOrder = null;
		
		if (context == null) {
			Trace.d("DBChannel context is null");
		} else {
			Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			if(c != null) {
				if(c.getCount() > 0) {
					c.moveToFirst();
					channel = DBChannel.builder(c);
				}
				c.close();
			}
		}
		return channel;
	}
	/**
	 * Matches ch_name through a bound argument rather than by joining the name into the selection;
	 * when several rows share the name only the first returned row is built.
	 */
	public static DBChannel find(Context context, String name) {
		DBChannel channel = null;
		Uri uri = DBChannel.CONTENT_URI;
		String[] projection = DBChannel.PROJECTION;
		String selection = "ch_name=?";
		String selectionArgs[] = new String[] { name };
		String sortOrder = null;
		
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				channel = DBChannel.builder(c);
			}
			c.close();
		}
		
		return channel;
	}
	/**
	 * Queries the given uri with no selection and builds its first row, so the uri alone decides
	 * which rows match.
	 */
	public static DBChannel find(Context context, Uri uri) {
		DBChannel channel = null;
		String[] projection = DBChannel.PROJECTION;
		String selection = null;
		String selectionArgs[] = null;
		String sortOrder = null;
		
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				channel = DBChannel.builder(c);
			}
			c.close();
		}
		
		return channel;
	}

	/**
	 * A channel without a uri is treated as new and inserted at CONTENT_URI; one with a uri has
	 * that row overwritten with all of its content values.
	 */
	public static void updateOrInsert(Context context, DBChannel channel) {
		Uri uri = channel.getUri();
		if (uri == null) {
			Trace.d("update: insert channel");
			ContentValues values = channel.getContentValues();
			context.getContentResolver().insert(DBChannel.CONTENT_URI, values);
		} else {
			Trace.d("update: update channel uri=" + uri.toString());
			ContentValues values = channel.getContentValues();
			context.getContentResolver().update(uri, values, null, null);
		}
	}
	/**
	 * Writes only ch_fav on the row at uri; a null uri does nothing, so the update never reaches
	 * the whole table.
	 */
	public static void updateFavoriteStatus(Context context, Uri uri, int nFav) {
		if (uri != null) {
			ContentValues values = new ContentValues();
			values.put("ch_fav", nFav);
			context.getContentResolver().update(uri, values, null, null);
		}
	}
	/**
	 * Stores dsmcc_version and dsmcc_path together in one update so the pair stays consistent; a
	 * null uri is ignored.
	 */
	public static void updateDsmccStatus(Context context, Uri uri, int nVersion, String strPath) {
		if (uri != null) {
			ContentValues values = new ContentValues();
			values.put("dsmcc_version", nVersion);
			values.put("dsmcc_path", strPath);
			context.getContentResolver().update(uri, values, null, null);
		}
	}
	/**
	 * Deletes the single row whose id is appended to CONTENT_URI.
	 */
	public static void delete(Context context, long _id) {
		Uri uri = ContentUris.withAppendedId(DBChannel.CONTENT_URI, _id);
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * A null uri falls back to CONTENT_URI with no selection, which deletes every channel row.
	 */
	public static void delete(Context context, Uri uri) {
		if (uri == null) {
			uri = DBChannel.CONTENT_URI;
		}
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * First row of an unfiltered query in the provider's default order, or null when the table is
	 * empty.
	 */
	public static DBChannel getFirst(Context context) 
	{
		DBChannel channel = null;
		Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, null, null, null);
		
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				channel = DBChannel.builder(c);
			}
			c.close();
		}
		return channel;
	}	
	
	/**
	 * Same query as getFirst but takes the last row.
	 */
	public static DBChannel getLast(Context context) {
		DBChannel channel = null;
		Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, null, null, null);
		
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToLast();
				channel = DBChannel.builder(c);
			}
			c.close();
		}
		return channel;
	}	
	
	/**
	 * Steps forward from ch_vch nCurChVCh within the tv_type given by nType, where 2 and 1 pick
	 * the two type values used in the selections. Only the current type's query gets the ch_vch
	 * bound; the other type's query returns all of its channels, so the fallback lands on that
	 * type's first row. Any nType other than 1 or 2 runs both queries but returns null.
	 */
	public static DBChannel getNext(Context context, int nCurChVCh, int nType) {
		DBChannel channel = null;
		  
		String selectionDTV = "tv_type=2";
		String selectionATV = "tv_type=1";
		  
		// For nType 2 and nCurChVCh 5, the DTV selection becomes tv_type=2 AND ch_vch>5 while the
		// ATV selection stays tv_type=1.
		if (nType == 2) {
			selectionDTV += " AND ch_vch>" + Integer.toString (nCurChVCh);
		} else {
			selectionATV += " AND ch_vch>" + Integer.toString (nCurChVCh);
		}

		Cursor c_atv = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, selectionATV, null, null);
		Cursor c_dtv = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, selectionDTV, null, null);

		// Falls back to the other TV type, then wraps around to the first channel
		if (nType == 2 && c_dtv != null) {
			if (c_dtv.getCount() > 0) {
				if (c_dtv.moveToFirst()) {
					channel = DBChannel.builder(c_dtv);
				}
			} else {
				if (c_atv != null) {
					if (c_atv.getCount() > 0) {
						if (c_atv.moveToFirst()) {
							channel = DBChannel.builder(c_atv);
						}
					}
					else if (getCount(context) > 1) {
						// Wrapping needs more than one channel in total; getFirst then takes the
						// first row of the whole table regardless of tv_type, and with a single
						// channel the result stays null.
						channel = DBChannelManager.getFirst(context);
					}
				}
			}
		} else if (nType == 1 && c_atv != null) {
			if (c_atv.getCount() > 0) {
				if (c_atv.moveToFirst()) {
					channel = DBChannel.builder(c_atv);
				}
			} else {
				if (c_dtv != null) {
					if (c_dtv.getCount() > 0) {
						if (c_dtv.moveToFirst()) {
							channel = DBChannel.builder(c_dtv);
						}
					}
					else if (getCount(context) > 1) {
						channel = DBChannelManager.getFirst(context);
					}
				}
			}
		}

		// Both cursors are closed after the branches, including the one that gave no result.
		if (c_dtv != null) {
			c_dtv.close();
		}
		if (c_atv != null) {
			c_atv.close();
		}

		return channel;
	}
	
	/**
	 * Mirror of getNext: a ch_vch< bound on the current type with its last row taken, the other
	 * type's last row as the fallback, and getLast over the whole table as the wrap.
	 */
	public static DBChannel getPrevious(Context context, int nCurChVCh, int nType) {
		DBChannel channel = null;
		  
		String selectionDTV = "tv_type=2";
		String selectionATV = "tv_type=1";
		  
		if (nType == 2) {
			selectionDTV += " AND ch_vch<" + Integer.toString (nCurChVCh);
		} else {
			selectionATV += " AND ch_vch<" + Integer.toString (nCurChVCh);
		}

		Cursor c_atv = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, selectionATV, null, null);
		Cursor c_dtv = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, selectionDTV, null, null);

		// Falls back to the other TV type, then wraps around to the last channel
		if (nType == 2 && c_dtv != null) {
			if (c_dtv.getCount() > 0) {
				if (c_dtv.moveToLast()) {
					channel = DBChannel.builder(c_dtv);
				}
			} else {
				if (c_atv != null) {
					if (c_atv.getCount() > 0) {
						if (c_atv.moveToLast()) {
							channel = DBChannel.builder(c_atv);
						}
					}
					else if (getCount(context) > 1) {
						channel = DBChannelManager.getLast(context);
					}
				}
			}
		} else if (nType == 1 && c_atv != null) {
			if (c_atv.getCount() > 0) {
				if (c_atv.moveToLast()) {
					channel = DBChannel.builder(c_atv);
				}
			} else {
				if (c_dtv != null) {
					if (c_dtv.getCount() > 0) {
						if (c_dtv.moveToLast()) {
							channel = DBChannel.builder(c_dtv);
						}
					}
					else if (getCount(context) > 1) {
						channel = DBChannelManager.getLast(context);
					}
				}
			}
		}

		if (c_dtv != null) {
			c_dtv.close();
		}
		if (c_atv != null) {
			c_atv.close();
		}

		return channel;	
	}	
	
	/**
	 * Next favourite with a higher ch_vch. The wrap test counts all channels, not favourites, so
	 * with more than one channel it returns getFavoriteFirst, which is null when no channel has
	 * ch_fav 1.
	 */
	public static DBChannel getFavoriteNext(Context context, int nCurChVCh) {
		DBChannel channel = null;		 
		  
		String selection = "ch_vch>" + Integer.toString (nCurChVCh);
		selection += " AND ch_fav = 1";
		  
		Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI, null, selection, null, null);
	    if (c != null)
	    {
	    	if (c.getCount() > 0) {
	    		if (c.moveToFirst()) {
	    			channel = DBChannel.builder(c);
	    		}
	    	} else
	    		if (getCount(context) > 1) {
	    			channel = DBChannelManager.getFavoriteFirst(context);
	    		}
	    	
	    	c.close();
	    }

		return channel;
	}
	
	/**
	 * Mirror of getFavoriteNext, using ch_vch< and the last row, and wrapping through
	 * getFavoriteLast.
	 */
	public static DBChannel getFavoritePrevious(Context context, int nCurChVCh) {
		DBChannel channel = null;		 
		  
		String selection = "ch_vch<" + Integer.toString (nCurChVCh);
		selection += " AND ch_fav = 1";
		  
		Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI, null, selection, null, null);
	    if (c != null)
	    {
	    	if (c.getCount() > 0) {
	    		if (c.moveToLast()) {
	    			channel = DBChannel.builder(c);
	    		}
	    	} else
	    		if (getCount(context) > 1) {
	    			channel = DBChannelManager.getFavoriteLast(context);
	    		}
	    	
	    	c.close();
	    }

		return channel;
	}
	
	/**
	 * First row with ch_fav 1, or null when there is none.
	 */
	public static DBChannel getFavoriteFirst(Context context) 
	{					 		
		String selection = "ch_fav= 1";
		        
		DBChannel channel = null;
		Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, selection, null, null);
		
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				channel = DBChannel.builder(c);
			}
			c.close();
		}
		return channel;
	}
	
	public static DBChannel getFavoriteLast(Context context) 
	{			
		String selection = "ch_fav= 1";		
		  
		DBChannel channel = null;
		Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, selection, null, null);
		
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToLast();
				channel = DBChannel.builder(c);
			}
			c.close();
		}
		return channel;
	}
	
	/**
	 * Same ch_name match as find(Context, String) but with a null projection, so the provider
	 * chooses the columns handed to DBChannel.builder.
	 */
	public static DBChannel getChannelByName(Context context, String channel_name) 
	{
		DBChannel channel = null;

		String where = "ch_name=?";
		String[] whereArgs = new String[] {channel_name};
		
		Cursor c = context.getContentResolver().query(
				DBChannel.CONTENT_URI, null, where, whereArgs, null);
				
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				channel = DBChannel.builder(c);
			}
			c.close();
		}

		return channel;
	}
	
	/**
	 * Looks up by ch_pch with a bound argument; physical_num must not be null because toString is
	 * called on it.
	 */
	public static DBChannel getChannelInfo(Context context, Integer physical_num) 
	{
		DBChannel channel = null;

		String where = "ch_pch=?";
		String[] whereArgs = new String[] {physical_num.toString()};

		Cursor c = context.getContentResolver().query(
				DBChannel.CONTENT_URI, null, where, whereArgs, null);


		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				channel = DBChannel.builder(c);
			}
			c.close();
		}
		
		return channel;
	}

	/**
	 * Returns a possibly empty array of favourites, or null only when the query yields no cursor;
	 * moveToFirst before the loop and moveToNext after each build keep the cursor on row i while
	 * that row is read.
	 */
	public static DBChannel[] getFavoriteAllChannels(Context context)
	{		
		DBChannel[] channels = null;
		
		String where = "ch_fav=1";
	
	Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI,
			null, where, null, null);

	if(c != null) {
		
		channels = new DBChannel[c.getCount()];
		c.moveToFirst();
			
		for(int i=0; i<c.getCount(); i++) {
			channels[i] = DBChannel.builder(c);
			c.moveToNext();
		}
		c.close();
	}

	return channels;
	}

	/**
	 * Here the cursor starts before the first row, so moveToNext before each build puts it on row
	 * i; an empty table gives a zero-length array and a failed query gives null.
	 */
	public static DBChannel[] getAllChannels(Context context)
	{		
		DBChannel[] channels = null;
	
		Cursor c = context.getContentResolver().query(DBChannel.CONTENT_URI,
				null, null, null, null);

		if(c != null) {
			channels = new DBChannel[c.getCount()];				
			for(int i=0; i<c.getCount(); i++) {
				c.moveToNext();
				channels[i] = DBChannel.builder(c);
			}
			c.close();
		}

		return channels;
	}
}
