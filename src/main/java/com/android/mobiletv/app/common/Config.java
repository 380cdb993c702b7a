/*
 * Compile-time constants: switches for test modes and the TV standard, fixed folder paths on the
 * phone volume (sdcard0) and the card volume (sdcard1), and numeric limits. Because they are
 * static final primitives and strings, their values are inlined into the classes that read them,
 * so those classes must be recompiled after a change.
 */
package com.android.mobiletv.app.common;

public class Config {

    /***********************************************************************
     * Developers can change the following constant:
     ***********************************************************************/

    public static final boolean TEST_MODE_MEDIA_FILE = true;

    public static final boolean TEST_MODE_WEAK_SIGNAL = false;

    public static final boolean TEST_MODE_DB_TEMP_VALUE = false;

    public static final boolean ON_AIR_MODE = true;

    /**
     * TV types
     */
    public static final boolean TV_TYPE_CMMB = false;
    public static final boolean TV_TYPE_MBBMS = false;
    /**
     * Of the three TV type flags, only ISDBT is true.
     */
    public static final boolean TV_TYPE_ISDBT = true;
    public static final boolean IS_EMULRATOR = false;
    /***********************************************************************
     * End of Developers can change the following constant
     ***********************************************************************/

    public static final String DSMCC_PATH_SDCARD = "/storage/sdcard1/MobileTV/DSMCC/";

    /**
     * A file with this name in a folder tells the Android media scanner to skip that folder.
     */
    public static final String NOMEDIA = ".nomedia";

    public static final String MOBILETV_PATH_SDCARD = "/storage/sdcard1/MobileTV/";

    /**
     * MemoryStatus runs StatFs on this path to size the card.
     */
    public static final String EXTERNAL_SDCARD = "/storage/sdcard1/";

    public static final String DSMCC_PATH_PHONE = "/storage/sdcard0/MobileTV/DSMCC/";

    public static final String PHONE_PATH = "/storage/sdcard0/MobileTV/MediaFiles/";

    public static final String EXTERNAL_PATH = "/storage/sdcard1/MobileTV/MediaFiles/";

    public static final String PHONE_PATH_RECORD = "/storage/sdcard0/MobileTV/MediaFiles/Record/";

    public static final String EXTERNAL_PATH_RECORD = "/storage/sdcard1/MobileTV/MediaFiles/Record/";

    public static final String PHONE_PATH_CAPTURE = "/storage/sdcard0/MobileTV/MediaFiles/Capture/";

    public static final String EXTERNAL_PATH_CAPTURE = "/storage/sdcard1/MobileTV/MediaFiles/Capture/";

    public static final String THUMBNAIL_PATH = "/storage/sdcard0/MobileTV/THUMBNAIL/";

    public static final int TEST_LOCAL = 0;

    public static final int SIGNAL_QUALITY_LIMIT = 5;

    /**
     * 30 seconds in milliseconds.
     */
    public static final int SIGNAL_OVER_TIME = 30 * 1000;

    public static final String ACTION_RESERVATION_EXPIRED = "ACTION_RESERVATION_EXPIRED";

    /**
     * Paired with the height below to give a 480 x 320 layout.
     */
    public static final int FULL_LAYOUT_WIDTH = 480;

    public static final int FULL_LAYOUT_HEIGHT = 320;

    public static final boolean SET_BRIGHTNESS_ENABLE = true;

    public static final boolean SET_CONTRAST_ENALBLE = true;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, which still fits in an int.
     */
    public static final int MIN_FREE_MEMORY = 50 * 1024 * 1024;

}
