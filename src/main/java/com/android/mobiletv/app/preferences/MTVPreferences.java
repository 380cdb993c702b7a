/*
 * Stores the app's TV settings in a private SharedPreferences file through a singleton that is
 * created lazily. The file is opened from ScreenManager's activity when the instance is built. If
 * there is no activity, mEditor stays null, every getter returns its fallback, every setter does
 * nothing, and each of them clears sInstance so the next getInstance builds a new object and tries
 * again. Setters commit at once. The battery-limit, ATV-area and multi-language setters then pass
 * the value on to BatteryLimitManager or the Controller. The public int constants name the values
 * stored under some keys.
 */
package com.android.mobiletv.app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.manager.ATVAreaManager;
import com.android.mobiletv.app.manager.BatteryLimitManager;
import com.android.mobiletv.app.manager.ScreenManager;

/**
 * Final with a private constructor, so getInstance is the only way to get an object.
 */
public final class MTVPreferences {

    /* Preference image file name */
    private static final String MTVPREFS = "MTVPreferences";
    /* Preference key name for sleep timer */
    private static final String SLEEP_TIMER = "sleep_timer";
    /* Preference key name for battery limit */
    private static final String BATTERY_LIMIT = "battery_limit";
    /* Preference key name for DUAL_SIM */
    private static final String DUALSIM = "dual_sim";
    /* Preference key name for SMS_SERVICE */
    private static final String SMS_SERVICE = "sms_service";
    /* Preference key name for SCREEN_SIZE */
    private static final String SCREEN_SIZE = "screen_size";
    /* Preference key name for BRIGHTNESS */
    private static final String BRIGHTNESS = "brightness";
    /* Preference key name for CONTRAST */
    private static final String CONTRAST = "contrast";
    /* Preference key name for STORAGE */
    private static final String STORAGE = "storage";
    /* Preference key name for CAPTION */
    private static final String CAPTION = "caption";
    /* Preference key name for LAST_CHANNEL */
    private static final String LAST_CHANNEL = "last_channel";
    /* Preference key name for ATV_AREA */
    private static final String ATV_AREA = "atv_area";
    /* Preference key name for INTERACTIVE_SERVICE */
    private static final String INTERACTIVE_SERVICE = "interactive_service";
    /* Preference key name for NOTIREMINDER */
    private static final String NOTIREMINDER = "notification_reminder";
    /* Preference key name for MULTI_LANGUAGE */
    private static final String MULTI_LANGUAGE = "multi_language";
    /* Preference key name for TV_MODE */
    private static final String TV_MODE = "tv_mode";
    /* Preference key name for CHANNEL_5_1 */
    private static final String CHANNEL_5_1 = "channel_5_1";
    /* Preference key name for PARENTAL LOCK PASSWORD */
    private static final String PARENTAL_LOCK_PASSWORD = "parental_lock_password";
    /* Preference key name for PARENTAL LOCK */
    private static final String PARENTAL_LOCK = "parental_lock";
    /* Preference key name for PARENTAL LOCK AGE */
    private static final String PARENTAL_LOCK_AGE = "parental_lock_age";
    /* Default value for BRIGHTNESS */
    private static final float DEFAULT_BRIGHTNESS = 0.5F;

    /**
     * Key used by setAlertAntenna and getAlertAntenna.
     */
    private static final String ANTENNA = "antenna";

    /**
     * Values for getDualSim and setDualSim; the stored default 0 is DUALSIM_SIM_1.
     */
    public static final int DUALSIM_SIM_1 = 0;
    public static final int DUALSIM_SIM_2 = 1;

    /**
     * Values for the TV_MODE key; the default 0 is DUAL_MODES.
     */
    public static final int DUAL_MODES = 0;
    public static final int DTV_MODE_ONLY = 1;
    public static final int ATV_MODE_ONLY = 2;

    /**
     * Indices that convertIndexToAge turns into ages in years.
     */
    public static final int PARENTAL_LOCK_NONE = 0;
    public static final int PARENTAL_LOCK_10 = 1;
    public static final int PARENTAL_LOCK_12 = 2;
    public static final int PARENTAL_LOCK_14 = 3;
    public static final int PARENTAL_LOCK_16 = 4;
    public static final int PARENTAL_LOCK_18 = 5;

    /**
     * Note that 0 means on and 1 means off; getParentalLock falls back to VALUE_OFF.
     */
    public static final int VALUE_ON = 0;
    public static final int VALUE_OFF = 1;

    /**
     * Values for setMultiLanguage; the default 0 is MULTI_LANGUAGE_MAIN.
     */
    public static final int MULTI_LANGUAGE_MAIN = 0;
    public static final int MULTI_LANGUAGE_SUB = 1;
    public static final int MULTI_LANGUAGE_MAIN_SUB = 2;
    
    /**
     * Null until first use, and set back to null by destroy or by any accessor that finds no
     * editor.
     */
    private static MTVPreferences sInstance = null;

    /**
     * Field initializers run before the constructor body, so the constructor can already read the
     * activity through this.
     */
    private ScreenManager mScreenMgr = ScreenManager.getInstance();
    /**
     * Both this and mEditor stay null when there was no activity at construction; every accessor
     * tests mEditor alone.
     */
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    public static MTVPreferences getInstance() {
        // Builds a new object on first use and again after any accessor or destroy has cleared
        // sInstance.
        if (sInstance == null) {
            sInstance = new MTVPreferences();
        }
        return sInstance;
    }

    private MTVPreferences() {
        // Without an activity no preferences are opened, and this object keeps falling back to
        // defaults for as long as it is held.
        if (mScreenMgr.getActivity() != null) {
            mPreferences = mScreenMgr.getActivity()
                    .getSharedPreferences(MTVPREFS, Context.MODE_PRIVATE);
            // One editor is shared by all setters; each setter commits right after its put, so no
            // edits wait between calls.
            mEditor = mPreferences.edit();
        }
    }

    public int getSleepTimer() {
        // The same pattern is used in every accessor: the singleton is dropped so the next
        // getInstance retries, and this object returns -1 here even though the stored default is
        // 0.
        if (mEditor == null) {
            sInstance = null;
            return -1;
        } else {
            return mPreferences.getInt(SLEEP_TIMER, 0);
        }
    }

    public void setSleepTimer(int minutes) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(SLEEP_TIMER, minutes);
            mEditor.commit();
        }
    }

    /**
     * The value is -1 both when nothing is stored and when there are no preferences.
     */
    public int getBatteryLimit() {
        if (mEditor == null) {
            sInstance = null;
            return -1;
        } else {
            return mPreferences.getInt(BATTERY_LIMIT, -1);
        }
    }

    public void setBatteryLimit(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(BATTERY_LIMIT, value);
            mEditor.commit();
            // Reads the committed value back through getBatteryLimit and hands it to
            // BatteryLimitManager.
            BatteryLimitManager.getInstance().setBatteryValue(getBatteryLimit());
        }
    }

    /**
     * Falls back to 0, that is DUALSIM_SIM_1.
     */
    public int getDualSim() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(DUALSIM, 0);
        }
    }

    public void setDualSim(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(DUALSIM, value);
            mEditor.commit();
        }
    }

    public void setScreenSize(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(SCREEN_SIZE, value);
            mEditor.commit();
        }
    }

    public int getScreenSize() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(SCREEN_SIZE, 0);
        }
    }

    public void setBrightness(float value) {
        Trace.d("value :" + value);
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putFloat(BRIGHTNESS, value);
            mEditor.commit();
        }
    }

    /**
     * DEFAULT_BRIGHTNESS (0.5) is returned both when nothing is stored and when there are no
     * preferences.
     */
    public float getBrightness() {
        if (mEditor == null) {
            sInstance = null;
            return DEFAULT_BRIGHTNESS;
        } else {
            return mPreferences.getFloat(BRIGHTNESS, DEFAULT_BRIGHTNESS);
        }
    }

    public void setContrast(float value) {
        Trace.d("value :" + value);
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putFloat(CONTRAST, value);
            mEditor.commit();
        }
    }

    /**
     * Contrast falls back to 1.0 in both cases.
     */
    public float getContrast() {
        if (mEditor == null) {
            sInstance = null;
            return 1.0F;
        } else {
            return mPreferences.getFloat(CONTRAST, 1.0F);
        }
    }

    public void setSMSService(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(SMS_SERVICE, value);
            mEditor.commit();
        }
    }

    public int getSMSService() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(SMS_SERVICE, 0);
        }
    }

    public void setTVMode(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(TV_MODE, value);
            mEditor.commit();
        }
    }

    public int getTVMode() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(TV_MODE, 0);
        }
    }

    public void setStorage(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(STORAGE, value);
            mEditor.commit();
        }
    }

    public int getStorage() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(STORAGE, 0);
        }
    }

    public void setCaption(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(CAPTION, value);
            mEditor.commit();
        }
    }

    public int getCaption() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(CAPTION, 0);
        }
    }

    public void setParentalLockPassword(String password) {
        Trace.d("setParentalLockPassword");
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putString(PARENTAL_LOCK_PASSWORD, password);
            mEditor.commit();
        }
    }
    /**
     * Writes the same value that getParentalLockPassword uses as its default, so a cleared
     * password and one never set read the same.
     */
    public void clearParentalLockPassword() {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putString(PARENTAL_LOCK_PASSWORD, "");
            mEditor.commit();
        }
    }
    public String getParentalLockPassword() {
        if (mEditor == null) {
            sInstance = null;
            return "";
        } else {
            return mPreferences.getString(PARENTAL_LOCK_PASSWORD, "");
        }
    }

    public void setParentalLock(int value) {
        Trace.d("setParentalLock value :" + value);
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(PARENTAL_LOCK, value);
            mEditor.commit();
        }
    }

    /**
     * Falls back to VALUE_OFF (1), not 0.
     */
    public int getParentalLock() {
        if (mEditor == null) {
            sInstance = null;
            return VALUE_OFF;
        } else {
            return mPreferences.getInt(PARENTAL_LOCK, VALUE_OFF);
        }
    }

    public void setParentalLockAge(int value) {
        Trace.d("setParentalLockAge value :" + value);
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(PARENTAL_LOCK_AGE, value);
            mEditor.commit();
        }
    }

    public int getParentalLockAge() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(PARENTAL_LOCK_AGE, 0);
        }
    }

    public void setLastChannel(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(LAST_CHANNEL, value);
            mEditor.commit();
        }
    }

    /**
     * Returns -1 both when no channel has been saved and when there are no preferences.
     */
    public int getLastChannel() {
        int ret = -1;
        if (mEditor == null) {
            sInstance = null;
            return ret;
        } else {
            ret = mPreferences.getInt(LAST_CHANNEL, -1);
        }
        return ret;
    }

    public void setATVArea(int area) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            Trace.d("MTVPreferences.getInstance().setATVArea() :" + area);
            mEditor.putInt(ATV_AREA, area);
            mEditor.commit();
            // The stored value is the area as given; only the controller gets the index from
            // ATVAreaManager.getAreaIndexForJelly.
            Controller.getController().setArea(ATVAreaManager.getAreaIndexForJelly(area));
        }
    }

    /**
     * Falls back to ATVAreaManager.BRAZIL when nothing is stored or there are no preferences.
     */
    public int getATVArea() {
        int ret;
        if (mEditor == null) {
            sInstance = null;
            ret = ATVAreaManager.BRAZIL;
        } else {
            ret = mPreferences.getInt(ATV_AREA, ATVAreaManager.BRAZIL);
        }
        return ret;
    }

    public void setInteractiveService(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(INTERACTIVE_SERVICE, value);
            mEditor.commit();
        }
    }

    public int getInteractiveService() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(INTERACTIVE_SERVICE, 0);
        }
    }

    public void setNotiReminder(int reminder) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(NOTIREMINDER, reminder);
            mEditor.commit();
        }
    }

    public int getNotiReminder() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(NOTIREMINDER, 0);
        }
    }

    public void setMultiLanguage(int mode) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(MULTI_LANGUAGE, mode);
            mEditor.commit();
            // Passes the mode to the controller only after it has been committed.
            Controller.getController().setMultiLanguage(mode);
        }
    }

    public int getMultiLanguage() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(MULTI_LANGUAGE, 0);
        }
    }

    /**
     * Falls back to 1, unlike most other int keys here, which fall back to 0.
     */
    public int getChannel51() {
        if (mEditor == null) {
            sInstance = null;
            return 1;
        } else {
            return mPreferences.getInt(CHANNEL_5_1,1);
        }
    }

    public void setChannel51(int state) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(CHANNEL_5_1, state);
            mEditor.commit();
        }
    }

    /**
     * Maps a PARENTAL_LOCK_* index to an age, for example PARENTAL_LOCK_14 (3) gives 14. An index
     * outside 0 to 5 gives 0, the same as PARENTAL_LOCK_NONE. It also returns 0 when there are no
     * preferences, even though the mapping does not read them.
     */
    public int convertIndexToAge(int index) {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            int age = 0;
            switch (index) {
                case PARENTAL_LOCK_NONE:
                    age = 0;
                    break;
                case PARENTAL_LOCK_10:
                    age = 10;
                    break;
                case PARENTAL_LOCK_12:
                    age = 12;
                    break;
                case PARENTAL_LOCK_14:
                    age = 14;
                    break;
                case PARENTAL_LOCK_16:
                    age = 16;
                    break;
                case PARENTAL_LOCK_18:
                    age = 18;
                    break;
            }
            return age;
        }
    }

    public void setAlertAntenna(int value) {
        if (mEditor == null) {
            sInstance = null;
            return;
        } else {
            mEditor.putInt(ANTENNA, value);
            mEditor.commit();
        }
    }

    public int getAlertAntenna() {
        if (mEditor == null) {
            sInstance = null;
            return 0;
        } else {
            return mPreferences.getInt(ANTENNA, 0);
        }
    }

    /**
     * Only drops the static reference; the next getInstance builds a new object and reads
     * ScreenManager's activity again, and stored values are kept.
     */
    public void destroy() {
        Trace.d("destroy()");
        /* destroy instance. */
        if (sInstance != null) {
            sInstance = null;
        }
    }
}
