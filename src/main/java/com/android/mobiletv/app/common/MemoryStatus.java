/*
 * Reports whether the phone storage and the card are mounted, gives their free and total sizes in
 * bytes, and formats byte counts for display. The card check gets StorageManager through the
 * activity held by ScreenManager. The card size methods return -1 when that check fails. Here
 * "internal" means Environment's primary external storage.
 */
package com.android.mobiletv.app.common;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.android.mobiletv.app.manager.ScreenManager;

import java.io.File;
import java.text.DecimalFormat;

public class MemoryStatus {

	/**
	 * Returned by the card size methods when no mounted card is found.
	 */
	private static final int ERROR = -1;
	
    public static final byte STORAGE_PHONE = 0;
    public static final byte STORAGE_SD = 1;

    /**
     * Check if SDCard is available.
     *
     * @return SDCard is present or not
     */
    public static boolean isExternalMemoryAvailable() {
        
        boolean isMounted ;
        final Activity act = ScreenManager.getInstance().getActivity();
        // Without an activity there is no StorageManager to ask, so the card is reported as not
        // mounted.
        if ( act == null ) {
            Trace.e("activity is null check plz");
            isMounted = false;
        } else {
            StorageManager mStorageManager = (StorageManager)act.getSystemService(Context.STORAGE_SERVICE);            
            StorageVolume[] volumes = mStorageManager.getVolumeList();
            // The second volume is taken as the card. A single-volume device has no card.
            final StorageVolume vol = (volumes.length > 1) ?  volumes[1] : null;
            isMounted = vol != null && mStorageManager.getVolumeState(vol.getPath()).equals(Environment.MEDIA_MOUNTED);            
        }
        
        return isMounted;
    }

    /**
     * Check if internal storage is available.
     *
     * @return internal storage is present or not
     */
    public static boolean isInternalMemoryAvailable() {
        // True only when the primary storage is mounted for reading and writing.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);        
    }

    /**
     * Get internal storage available size in bytes unit.
     *
     * @return internal storage available size
     */
    public static long getAvailableInternalMemorySize() {
      	File path = Environment.getExternalStorageDirectory();
        StatFs state = new StatFs(path.getPath());
        long blockSize = state.getBlockSize();
        long availableBlocks = state.getAvailableBlocks();
        // blockSize is widened to long before the multiply, so large volumes cannot overflow int
        // arithmetic.
        return availableBlocks * blockSize;
    }

    /**
     * Get internal storage total size in bytes unit
     *
     * @return internal storage total size
     */
    public static long getTotalInternalMemorySize() {
       	File path = Environment.getExternalStorageDirectory();
      	StatFs state = new StatFs(path.getPath());
        long blockSize = state.getBlockSize();
        long totalBlocks = state.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Get external storage available size in bytes unit.
     *
     * @return external storage available size
     */
    public static long getAvailableExternalMemorySize() {
        long ret = ERROR;
        
        if(isExternalMemoryAvailable()) {
            // Stats the fixed Config.EXTERNAL_SDCARD path, not the volume path that the mount
            // check inspected.
            StatFs state = new StatFs(Config.EXTERNAL_SDCARD);
            long blockSize = state.getBlockSize();
            long availableBlocks = state.getAvailableBlocks();
            ret = availableBlocks * blockSize;
        }
        return ret;
    }

    /**
     * Get external storage total size in bytes unit
     *
     * @return external storage total size
     */
    public static long getTotalExternalMemorySize() {
        long ret = ERROR;
        
        if(isExternalMemoryAvailable()) {
            StatFs state = new StatFs(Config.EXTERNAL_SDCARD); 
            long blockSize = state.getBlockSize();
            long totalBlocks = state.getBlockCount();
            ret = totalBlocks * blockSize;
        }
        return ret;
    }

    /**
     * Divides by 1024 up to three times, so GB is the largest unit. For example, 500 gives "500"
     * with no suffix, 1536 gives 1.5 KB which rounds to "2KB", and 5,242,880 gives "5MB". A value
     * of -1 gives "-1".
     */
    public static String formatSize(long size) {
        String suffix = "";
        double SizeFormat = size;

        if (SizeFormat >= 1024) {
            suffix = "KB";
            SizeFormat = SizeFormat / 1024;
            if (SizeFormat >= 1024) {
                suffix = "MB";
                SizeFormat = SizeFormat / 1024;
                if (SizeFormat >= 1024) {
                    suffix = "GB";
                    SizeFormat = SizeFormat / 1024;
                }
            }
        }

        // KB values round to whole numbers, while MB, GB and unsuffixed values keep up to two
        // decimals.
        String fmt = "KB".equals(suffix) ? new DecimalFormat("###,###").format(SizeFormat) : new DecimalFormat("###,###.##")
                .format(SizeFormat);

        return fmt + suffix;
    }

    /**
     * Same thresholds and rounding as formatSize, but with the lower-case suffixes "k", "mb" and
     * "gb".
     */
    public static String formatSize_k(long size) {
        String suffix = "";
        double SizeFormat = size;

        if (SizeFormat >= 1024) {
            suffix = "k";
            SizeFormat = SizeFormat / 1024;
            if (SizeFormat >= 1024) {
                suffix = "mb";
                SizeFormat = SizeFormat / 1024;
                if (SizeFormat >= 1024) {
                    suffix = "gb";
                    SizeFormat = SizeFormat / 1024;
                }
            }
        }

        String fmt = "k".equals(suffix) ? new DecimalFormat("###,###").format(SizeFormat) : new DecimalFormat("###,###.##")
                .format(SizeFormat);

        return fmt + suffix;
    }
}
