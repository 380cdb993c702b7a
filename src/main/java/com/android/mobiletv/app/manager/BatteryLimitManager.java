package com.android.mobiletv.app.manager;

import android.os.Handler;
import android.view.View;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.dialog.DialogPercent;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.ui.ViewSettings;

/**
 * Handles the Battery Limit setting
 */
public class BatteryLimitManager {
    private static BatteryLimitManager sInstance = null;
    /**
     * Set by getInstance(). setLimit() writes through it, so the instance must come from
     * getInstance() before setLimit() is called.
     */
    private static MTVPreferences mPreferences = null;

    /* Minute time to millisecond time offset.*/
    private static final int BATTERY_OFFSET = 60000;

    /* Selectable items: Off, 50, 30, 15 and 10 percent, and custom.*/
    public static final int BATTERY_LIMIT_OFF = 0;
    /**
     * Item indexes match the cases of setLimit(). Items 1 to 4 stand for 50, 30, 15 and 10
     * percent.
     */
    public static final int BATTERY_LIMIT_50 = 1;
    public static final int BATTERY_LIMIT_30 = 2;
    public static final int BATTERY_LIMIT_15 = 3;
    public static final int BATTERY_LIMIT_10 = 4;
    public static final int BATTERY_LIMIT_CUSTOM = 5;
    /* Remain time for timer.*/
    private int mReaminTime = 0;
    /* Handler for timer.*/
    private Handler mHandler = new Handler();
    /* OnTimerListener.*/
    private OnTimerListener mListener = null;
    /* Selected battery limit item.*/
    private int mSelectedItem = 0;
    /*Current Battery percentage. */
    public int currentBattery = 100;
    /* This is to check the Battery limit is set in TV Settings or not. Default is 0 */
    public int batteryLimitOn = 0;
    /*User set Battery Limit value.*/
    public int limitPercent = 0;
    /* To stores old Selected value of the Custom in case of cancel */
    public int old_selected = 0;

    private Runnable mBatteryLimit = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Timer listener for updating time and listening to timer finished event.
     */
    public interface OnTimerListener {
        /**
         * Called when one minute is passed<br />
         * This is used for updating the remained time.
         * @param time - Remained time.
         */
        public void OnMinutePassed(int time);
        /**
         * Called when timer is finished.
         */
        public void onTimerFinished();
    }
   /**
    * Returns the instance of object
    * @return  BatteryLimitManager instance.
    */
    public static BatteryLimitManager getInstance() {
        if (sInstance == null) {
            sInstance = new BatteryLimitManager();
        }
        if (mPreferences == null) {
            mPreferences = MTVPreferences.getInstance();
        }
        return sInstance;
    }
    /**
     * This is to update the Battery values from the saved value.
     * if the saved value is not -1 means user might have activated some times before.
     * value is -1 means user never selected any value.
     * @param value - Saved battery limit value.
     */
    public void setBatteryValue(int value){
        // Reverses what setLimit() stores. -1 means off and resets both fields, the four fixed
        // percents pick their own item, and any other value, 0 included, selects Custom with the
        // limit marked active.
        limitPercent = value;
        batteryLimitOn = 1;
        if(value == -1){
            batteryLimitOn = 0;
            limitPercent = 0;
            mSelectedItem = BATTERY_LIMIT_OFF;
        }else if(value == 50){
            mSelectedItem = BATTERY_LIMIT_50;
        }else if(value == 30){
            mSelectedItem = BATTERY_LIMIT_30;
        }else if (value == 15){
            mSelectedItem = BATTERY_LIMIT_15;
        }else if(value == 10){
            mSelectedItem = BATTERY_LIMIT_10;
        }else{
            mSelectedItem = BATTERY_LIMIT_CUSTOM;
        }
    }

    /**
     * Sets or unsets the battery limit.
     * @param item - Selected battery limit item.
     */
    public void setLimit(int item) {
        /* Just in case the selected value is Custom. ignore the old selected value in preference*/
        old_selected = mSelectedItem;
        // Drops any pending post of mBatteryLimit before the selection changes.
        mHandler.removeCallbacks(mBatteryLimit);
         // The selection is updated before the switch, so for Custom it already reads 5 while the
         // dialog is open. Cancel restores old_selected.
         mSelectedItem = item;
        // A value outside 0 to 5 changes only the selection fields and stores nothing.
        switch (item) {
          /* to turn off the battery limit */
          case BATTERY_LIMIT_OFF:
              // Off is saved as -1, which setBatteryValue() reads back as off.
              batteryLimitOn = 0;
              limitPercent = 0;
              /* store this value to preference*/
              mPreferences.setBatteryLimit(-1);
              break;
             case BATTERY_LIMIT_50:
                 limitPercent = 50;
                 batteryLimitOn = 1;
                /* store this value to preference*/
                 mPreferences.setBatteryLimit(limitPercent);
                 break;
         case BATTERY_LIMIT_30:
             limitPercent = 30;
             batteryLimitOn = 1;
             /* store this value to preference*/
             mPreferences.setBatteryLimit(limitPercent);
             break;
         case BATTERY_LIMIT_15:
             limitPercent = 15;
             batteryLimitOn = 1;
             /* store this value to preference*/
             mPreferences.setBatteryLimit(limitPercent);
             break;
         case BATTERY_LIMIT_10:
             limitPercent = 10;
             batteryLimitOn = 1;
             /* store this value to preference*/
             mPreferences.setBatteryLimit(limitPercent);
             break;
         case BATTERY_LIMIT_CUSTOM:
         {

             // Custom stores nothing until OK is pressed.
             DialogPercent dialog = new DialogPercent(ScreenManager.getInstance().getActivity());
             dialog.setVisibilityAfterText();
             dialog.setClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     switch (v.getId()) {
                         case R.id.percent_cancel:
                             // Cancel leaves limitPercent and the saved preference unchanged, and
                             // redraws the settings so the previous item shows again.
                             mSelectedItem = old_selected;
                             ViewSettings.getInstance().refreshView();
                             break;
                         case R.id.percent_ok:
                             batteryLimitOn = 1;
                             // The dialog's percent is saved as given. Entering 50 here saves 50,
                             // so a later setBatteryValue() shows the 50 item instead of Custom.
                             limitPercent = dialog.getPercent();
                             mPreferences.setBatteryLimit(limitPercent);
                             break;
                     }
                     dialog.dismiss();
                 }
             });

             dialog.setTitle(R.string.after_custom);
             // Pre-fills the dialog with the current limit, which is 0 when the limit is off.
             dialog.setPercent(limitPercent);
             dialog.show();
         }
             break;
        }
    }
    /**
     * Returns the remained time for on demand timer. 0 means timer is off.
     * @return The remained time for on demand timer.
     */
    public int getRemainTime() {
        return mReaminTime;
    }
    /**
     * Returns the selected battery limit item
     * @return The selected battery limit item
     */
    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Sets the listener for timer to listen the event of on demand timer
     * @param listener - OnTimeListener instance
     */
    public void setTimerListener(OnTimerListener listener) {
        mListener = listener;

    }
    /**
     * Return whether ON Demand timer is launched or not
     * @return ON Demand Timer launched or not.
     */
    public boolean isTimerLaunched() {
        boolean retVal = true;

        // Only exactly 0 counts as not launched.
        if (mReaminTime == 0) {
            retVal = false;
        }

        return retVal;
    }
    /**
     * Set Current Battery Percentage level
     * @param current - Current battery percentage.
     */
    public void setCurrentBattery(int current) {
        currentBattery = current;
    }
}
