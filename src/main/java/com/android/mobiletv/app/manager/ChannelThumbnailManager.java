package com.android.mobiletv.app.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.mobiletv.app.common.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class manages thumbnails of the channel, stored on external storage.
 */
public class ChannelThumbnailManager {
	/**
	 * For example, channel 12 maps to the file name 12.thm.
	 */
	private static String channelToString(int channel) {
		return Integer.toString(channel) + ".thm";
	}

	/**
	 * Gets the thumbnail of current channel
	 * 
	 * @param channel
	 *            - Channel number
	 * @return Bitmap - Thumbnail of channel number. <b>can be null</b>
	 */
	public static Bitmap getThumbnail(int channel) {
		Bitmap retVal = null;

		File f = new File(Config.THUMBNAIL_PATH + channelToString(channel));
		if (f.exists()) {
			// The result is null when the file is missing or cannot be decoded.
			retVal = BitmapFactory.decodeFile(f.getPath());
		}

		return retVal;
	}

	/**
	 * Store the thumbnail into this channel number
	 * 
	 * @param channel
	 *            - Channel number
	 * @param bitmap
	 *            - Bitmap of the thumbnail.
	 */
	public static void setThumbnail(int channel, Bitmap bitmap) {
		File f = new File(Config.THUMBNAIL_PATH + channelToString(channel));
		// Any old file is removed first so the new image starts from an empty file.
		if (f.exists()) {
			f.delete();
		}
		OutputStream outStream = null;
		try {
			try {
				f.createNewFile();
				// Passing false for ownerOnly makes the file readable and writable by every user.
				f.setReadable(true, false);
				f.setWritable(true, false);
				outStream = new FileOutputStream(f);
				// Written as JPEG at quality 70, regardless of the .thm extension.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
			} catch (Exception e) {
				// Any failure, such as a missing directory or a null bitmap, is printed and
				// swallowed, and the caller is not told.
				e.printStackTrace();
			}
		} finally {
			// Flushes and closes only when the stream was opened.
			if (outStream != null) {
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
