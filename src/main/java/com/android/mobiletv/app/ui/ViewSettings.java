/*
 * Builds a settings panel from a ViewStub in the current activity and ties each switch, seek bar
 * and text row to a value held by MTVPreferences or by a manager singleton. The constructor
 * inflates the layout, registers this object as click, checked-change and touch listener, and
 * fills every row from the stored values; getInstance creates the one instance lazily and destroy
 * drops the static reference. Clicking a row opens a spinner or password dialog, and its close
 * callback writes the value and then updates the row label. Switch changes write the preference
 * and post mSwitchControl 100 ms later, which reads the preferences again and sets the switches to
 * match. Changing the TV mode or area sets a flag that makes hide offer a channel scan.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.dialog.DialogCommon;
import com.android.mobiletv.app.dialog.DialogParentalLock;
import com.android.mobiletv.app.dialog.DialogSpinnerTwo;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.manager.ATVAreaManager;
import com.android.mobiletv.app.manager.BatteryLimitManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.manager.SleepTimerManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.controller.MtvController;

/**
 * Single settings panel that acts as its own listener for row clicks, switch changes and touches
 * on the panel background; every handler works out which widget fired from the view id.
 */
public class ViewSettings
    implements IUIViewStub, android.view.View.OnClickListener, android.widget.CompoundButton.OnCheckedChangeListener, android.view.View.OnTouchListener
{

    /**
     * Clears every field, creates the handler and the runnable that sets the switches again, then
     * inflates and wires the views. If there is no activity, or it is finishing, it returns before
     * inflating, but mInstance is already set, so getInstance then returns an object whose views
     * are all null.
     */
    public ViewSettings()
    {
        mActivity = null;
        mStub = null;
        mPreferences = null;
        mSetting_Changed = 0;
        mStings_scrollview = null;
        mResetDialog = null;
        mCaption = null;
        mRatioText = null;
        mBrilhoBar = null;
        mContrasteBar = null;
        mLangText = null;
        mTimerText = null;
        mInteractive = null;
        mNotireminder = null;
        mTVModeText = null;
        mStorageLocationText = null;
        mLocalText = null;
        mParental = null;
        mSetAgeText = null;
        mAgeText = null;
        mBatteryText = null;
        mSetPasswordBtn = null;
        mSetPasswordText = null;
        mSim1 = null;
        mSim2 = null;
        mResetBtn = null;
        // The no-argument Handler attaches to the Looper of the thread that constructs the panel,
        // so the delayed switch updates run there; only Runnables are posted, so handleMessage has
        // nothing to do.
        mHandler = new Handler() {

            public void handleMessage(Message message)
            {
            }

        };
        // Sets the caption, interactive, parental and reminder switches from the stored
        // preferences. A switch whose state no longer matches its preference, for example after a
        // password dialog that has not yet closed, snaps back to the stored state.
        mSwitchControl = new Runnable() {

            public void run()
            {
                setCaptionStatus();
                setInteractiveStatus();
                setParentalState();
                setNotiReminderStatus();
            }

        };
        Trace.d("ViewSettings()");
        mActivity = ScreenManager.getInstance().getActivity();
        // Assigned before the finishing check, so this instance is cached even when it returns
        // early.
        mInstance = this;
        if (mActivity == null || mActivity.isFinishing())
            return;
        mPreferences = MTVPreferences.getInstance();
        // A ViewStub can be inflated only once; the inflated root is kept in mStub and every later
        // lookup searches inside it.
        mStub = ((ViewStub)mActivity.findViewById(R.id.settings_view_stub)).inflate();
        mStings_scrollview = (ScrollView)mStub.findViewById(R.id.settings_scrollview);
        mStub.findViewById(R.id.view_setting_bg).setOnTouchListener(this);
        mCaption = (Switch)mStub.findViewById(R.id.setting_caption);
        mCaption.setTextOn(mActivity.getString(R.string.on));
        mCaption.setTextOff(mActivity.getString(R.string.off));
        mCaption.setOnCheckedChangeListener(this);
        setCaptionStatus();
        mRatioText = (TextView)mStub.findViewById(R.id.setting_text_ratio);
        // The stored screen size is used directly as an index, so it must be 0, 1 or 2 to match
        // the three ratio labels.
        mRatioText.setText(RATIO_TYPE[mPreferences.getScreenSize()]);
        mRatioText.setOnClickListener(this);
        mBrilhoBar = (SeekBar)mStub.findViewById(R.id.setting_seek_brilho);
        mBrilhoBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The bar runs from 0 to 10, so dividing by ten gives a level from 0.0 to 1.0;
                // progress 7 sets 0.7. This also fires for setProgress calls from code, so the
                // constructor and resetAllSettings write the level back through here.
                float value = (float)progress / 10F;
                ScreenManager.getInstance().setBrightnessLevel(value);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

        }
);
        // The maximum is set before the progress because setProgress clamps to the current
        // maximum. Scaling by ten and casting truncates: a stored level of 0.55 gives 5.5, and the
        // bar shows 5.
        mBrilhoBar.setMax(10);
        mBrilhoBar.setProgress((int)(10F * ScreenManager.getInstance().getBrightnessLevel()));
        mContrasteBar = (SeekBar)mStub.findViewById(R.id.setting_seek_contraste);
        mContrasteBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                float value = (float)progress / 10F;
                ScreenManager.getInstance().setContrastLevel(value);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

        }
);
        mContrasteBar.setMax(10);
        mContrasteBar.setProgress((int)(10F * ScreenManager.getInstance().getContrastLevel()));
        mLangText = (TextView)mStub.findViewById(R.id.setting_text_language);
        mLangText.setText(LANGUAGE_TYPE[mPreferences.getMultiLanguage()]);
        mLangText.setOnClickListener(this);
        mTimerText = (TextView)mStub.findViewById(R.id.setting_text_sleeptimer);
        mTimerText.setOnClickListener(this);
        // The label is read from SleepTimerManager's selected item, not from preferences, so it
        // must be a valid index into the eight timer labels.
        mTimerText.setText(SLEEPTIMER_TYPE[SleepTimerManager.getInstance().getSelectedItem()]);
        mInteractive = (Switch)mStub.findViewById(R.id.setting_interactive);
        mInteractive.setOnCheckedChangeListener(this);
        mInteractive.setTextOn(mActivity.getString(R.string.on));
        mInteractive.setTextOff(mActivity.getString(R.string.off));
        setInteractiveStatus();
        mNotireminder = (Switch)mStub.findViewById(R.id.setting_notireminder);
        mNotireminder.setOnCheckedChangeListener(this);
        mNotireminder.setTextOn(mActivity.getString(R.string.on));
        mNotireminder.setTextOff(mActivity.getString(R.string.off));
        setNotiReminderStatus();
        mTVModeText = (TextView)mStub.findViewById(R.id.setting_tv_mode);
        mTVModeText.setOnClickListener(this);
        mTVModeText.setText(TVMODE_TYPE[mPreferences.getTVMode()]);
        mLocalText = (TextView)mStub.findViewById(R.id.setting_text_local);
        // updateTVMode must run before the area label is set, because it creates LOCAL_TYPE, which
        // stays null until then, and it needs mLocalText to be assigned already.
        updateTVMode();
        mLocalText.setOnClickListener(this);
        mLocalText.setText(LOCAL_TYPE[getLocalArea()]);
        mStorageLocationText = (TextView)mStub.findViewById(R.id.setting_storage_location);
        mStorageLocationText.setOnClickListener(this);
        mStorageLocationText.setText(STORAGE_TYPE[mPreferences.getStorage()]);
        mParental = (Switch)mStub.findViewById(R.id.setting_rating);
        mParental.setOnCheckedChangeListener(this);
        mParental.setTextOn(mActivity.getString(R.string.on));
        mParental.setTextOff(mActivity.getString(R.string.off));
        mSetAgeText = (TextView)mStub.findViewById(R.id.setting_set_age);
        mAgeText = (TextView)mStub.findViewById(R.id.setting_age_text);
        mAgeText.setOnClickListener(this);
        // The stored lock age is an index into the six age labels, from none up to 18.
        mAgeText.setText(AGE_TYPE[mPreferences.getParentalLockAge()]);
        mSetPasswordText = (TextView)mStub.findViewById(R.id.setting_set_password_text);
        mSetPasswordBtn = (Button)mStub.findViewById(R.id.setting_set_password);
        mSetPasswordBtn.setOnClickListener(this);
        // Runs only after the age and password views are assigned, because it recolors them to
        // match the lock state.
        setParentalState();
        mBatteryText = (TextView)mStub.findViewById(R.id.setting_text_batterylimit);
        mBatteryText.setOnClickListener(this);
        mBatteryText.setText(BATTERYLIMIT_TYPE[BatteryLimitManager.getInstance().getSelectedItem()]);
        ((LinearLayout)mStub.findViewById(R.id.setting_sms_layout)).setVisibility(View.GONE);
        mSim1 = (RadioButton)mStub.findViewById(R.id.setting_sim1);
        mSim2 = (RadioButton)mStub.findViewById(R.id.setting_sim2);
        mSim1.setOnClickListener(this);
        mSim2.setOnClickListener(this);
        // Also rewrites the dual-SIM preference if it holds neither SIM value.
        setSimSelect();
        mResetBtn = (Button)mStub.findViewById(R.id.setting_reset);
        mResetBtn.setOnClickListener(this);
        // The panel is built hidden but keeps its layout until show() is called.
        mStub.setVisibility(View.INVISIBLE);
    }

    /**
     * Lazily builds the panel. The constructor stores itself in mInstance, so the new object does
     * not need to be kept here. There is no locking, and construction touches views, which Android
     * allows only on the thread that created them.
     */
    public static ViewSettings getInstance()
    {
        if (mInstance == null)
            new ViewSettings();
        return mInstance;
    }

    /**
     * Keeps exactly one radio button checked. SIM_1 and SIM_2 select their own button; any other
     * stored value selects SIM 1 and saves SIM_1, so later reads agree with the screen.
     */
    private void setSimSelect()
    {
        mSim1.setEnabled(true);
        mSim2.setEnabled(true);
        if (mPreferences.getDualSim() == MTVPreferences.DUALSIM_SIM_1)
        {
            mSim1.setChecked(true);
            mSim2.setChecked(false);
        } else
        if (mPreferences.getDualSim() == MTVPreferences.DUALSIM_SIM_2)
        {
            mSim1.setChecked(false);
            mSim2.setChecked(true);
        } else
        {
            mSim1.setChecked(true);
            mSim2.setChecked(false);
            mPreferences.setDualSim(MTVPreferences.DUALSIM_SIM_1);
        }
    }

    /**
     * Besides setting the switch, this shows or hides the ViewCaption overlay, so the overlay
     * follows the preference each time the switches are updated.
     */
    private void setCaptionStatus()
    {
        if (mPreferences.getCaption() == MTVPreferences.VALUE_ON)
        {
            ViewCaption.getInstance().show();
            mCaption.setChecked(true);
        } else
        {
            ViewCaption.getInstance().hide();
            mCaption.setChecked(false);
        }
    }

    private void setInteractiveStatus()
    {
        if (mPreferences.getInteractiveService() == MTVPreferences.VALUE_ON)
            mInteractive.setChecked(true);
        else
            mInteractive.setChecked(false);
    }

    /**
     * Both branches keep the rating layout visible; only the text colors and whether the password
     * button can be pressed differ. The age row stays clickable when the lock is off, but onClick
     * ignores it in that case.
     */
    private void setParentalState()
    {
        if (mPreferences.getParentalLock() == MTVPreferences.VALUE_ON)
        {
            mStub.findViewById(R.id.setting_rating_layout).setVisibility(View.VISIBLE);
            mSetAgeText.setTextColor(mActivity.getResources().getColor(R.color.white));
            mAgeText.setTextColor(mActivity.getResources().getColor(R.color.white));
            mSetPasswordText.setTextColor(mActivity.getResources().getColor(R.color.white));
            mSetPasswordBtn.setTextColor(mActivity.getResources().getColor(R.color.white));
            mSetPasswordBtn.setEnabled(true);
            mParental.setChecked(true);
        } else
        {
            mStub.findViewById(R.id.setting_rating_layout).setVisibility(View.VISIBLE);
            mSetAgeText.setTextColor(mActivity.getResources().getColor(R.color.setting_trans_text));
            mAgeText.setTextColor(mActivity.getResources().getColor(R.color.setting_trans_text));
            mSetPasswordText.setTextColor(mActivity.getResources().getColor(R.color.setting_trans_text));
            mSetPasswordBtn.setTextColor(mActivity.getResources().getColor(R.color.setting_trans_text));
            mSetPasswordBtn.setEnabled(false);
            mParental.setChecked(false);
        }
    }

    private void setNotiReminderStatus()
    {
        if (mPreferences.getNotiReminder() == MTVPreferences.VALUE_ON)
            mNotireminder.setChecked(true);
        else
            mNotireminder.setChecked(false);
    }

    /**
     * Creates the area label list for the current TV mode and picks the controller scan mode. Dual
     * and analog-only modes offer Brazil and Argentina. DTV-only mode offers Brazil alone and
     * forces the area to Brazil, so getLocalArea returns 0, the only valid index. The scan mode is
     * dual for DUAL_MODES, ISDBT for DTV_MODE_ONLY, and analog for every other value.
     */
    private void updateTVMode()
    {
        if (mPreferences.getTVMode() == MTVPreferences.DUAL_MODES || mPreferences.getTVMode() == MTVPreferences.ATV_MODE_ONLY)
        {
            int currentArea = getLocalArea();
            LOCAL_TYPE = (new int[] {
                R.string.brazil, R.string.argentina
            });
            if (currentArea > 1)
            {
                mPreferences.setATVArea(getPreferenceArea(0));
                mLocalText.setText(LOCAL_TYPE[getLocalArea()]);
            } else
            {
                mLocalText.setText(LOCAL_TYPE[currentArea]);
            }
        } else
        if (mPreferences.getTVMode() == MTVPreferences.DTV_MODE_ONLY)
        {
            LOCAL_TYPE = (new int[] {
                R.string.brazil
            });
            // Example: an analog-only user on Argentina switches to DTV only; the area becomes
            // Brazil, so index 1 is never used with the one-entry list.
            mPreferences.setATVArea(ATVAreaManager.BRAZIL);
            mLocalText.setText(LOCAL_TYPE[0]);
        }
        if (mPreferences.getTVMode() == MTVPreferences.DUAL_MODES)
            Controller.getController().setScanMode(Jelly.SCAN_MODE_DUAL);
        else
        if (mPreferences.getTVMode() == MTVPreferences.DTV_MODE_ONLY)
            Controller.getController().setScanMode(Jelly.SCAN_MODE_ISDBT);
        else
            Controller.getController().setScanMode(Jelly.SCAN_MODE_ANALOG);
    }

    /**
     * Maps the stored area to a list index: Argentina gives 1 and every other value gives 0, so
     * unknown areas show as Brazil.
     */
    private int getLocalArea()
    {
        if (mPreferences.getATVArea() == ATVAreaManager.BRAZIL)
            return 0;
        return mPreferences.getATVArea() != ATVAreaManager.ARGENTINA ? 0 : 1;
    }

    /**
     * Reverse of getLocalArea: index 1 gives Argentina and any other index gives Brazil.
     */
    private int getPreferenceArea(int local)
    {
        if (local == 1)
            return ATVAreaManager.ARGENTINA;
        else
            return ATVAreaManager.BRAZIL;
    }

    /**
     * isShown is true only when the panel and all its ancestors are visible, so a second call
     * while the panel is shown does nothing. The fade-in animation is attached before the view
     * becomes visible, and the shortcut bar is set to its pressed state.
     */
    public void show()
    {
        if (!mStub.isShown())
        {
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
            mStub.setAnimation(animation);
            ViewShortcut.getInstance().setSettingState(R.drawable.pressed);
            mStub.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scan prompt is checked before the visibility test, so it appears even if the panel is
     * already hidden. The flag is cleared as soon as the prompt is shown, whatever the user
     * answers. For example, changing both TV mode and area and then hiding gives a single prompt.
     */
    public void hide()
    {
        if (mSetting_Changed == 1)
        {
            DialogCommon.DialogBuilder(mActivity, R.string.need_to_scan).setListener(new DialogCommon.OnDialogListener() {

                public void onPositiveClicked()
                {
                    Controller.getController().scanChannels();
                }

                public void onNegativeClicked()
                {
                }

            }
).show();
            mSetting_Changed = 0;
        }
        if (mStub.isShown())
        {
            // A fade-out animation is attached before the panel is made invisible, and the
            // shortcut bar's setting state is cleared.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
            mStub.setAnimation(animation);
            ViewShortcut.getInstance().setSettingState(0);
            mStub.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only drops the static reference; the inflated views and their listeners stay in the
     * activity, and the next getInstance builds a new panel.
     */
    public void destroy()
    {
        if (mInstance != null)
            mInstance = null;
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    /**
     * Reflects the visibility of ancestors too, not only mStub's own flag.
     */
    public boolean isShow()
    {
        return mStub.isShown();
    }

    /**
     * Reached only after the password dialog closes. On close it turns the lock on, restyles the
     * rows, then saves the chosen index from 0 to 5 and shows its label.
     */
    private void showSetAgeDialog()
    {
        DialogSpinnerTwo.DialogBuilder(mActivity, R.string.set_age, 1).setItem(AGE_TYPE).setBasePosition(mPreferences.getParentalLockAge()).setListener(new DialogSpinnerTwo.SpinnerListener() {

            public void OnSpinnerClosed(int position)
            {
                mPreferences.setParentalLock(MTVPreferences.VALUE_ON);
                setParentalState();
                mPreferences.setParentalLockAge(position);
                mAgeText.setText(AGE_TYPE[mPreferences.getParentalLockAge()]);
            }

        }
).show();
    }

    /**
     * Every touch on this panel is consumed, so it never reaches views underneath. On ACTION_DOWN
     * over the background, setState(VIEW_STATE_TV_SCREEN) is also called on sScrMgr.
     */
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (view.getId())
        {
            case R.id.view_setting_bg:
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                    // fall through

            default:
                return true;
        }
    }

    /**
     * Each text row opens a spinner that starts at the current stored index; the close callback
     * gets the chosen position and stores it.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.setting_text_ratio:
                DialogSpinnerTwo.DialogBuilder(mActivity, R.string.screen_ratio, 1).setItem(RATIO_TYPE).setBasePosition(mPreferences.getScreenSize()).setListener(new DialogSpinnerTwo.SpinnerListener() {

                    public void OnSpinnerClosed(int position)
                    {
                        mPreferences.setScreenSize(position);
                        mRatioText.setText(RATIO_TYPE[position]);
                        // The new ratio is applied to the video surface only while the service is
                        // playing; otherwise it is only stored.
                        if (MtvController.getController().getServiceState() == Jelly.JELLY_STATE_PLAYING)
                            ViewTVSurface.getInstance().setScreenSize((byte)position);
                    }

                }
).show();
                break;

            case R.id.setting_text_language:
                DialogSpinnerTwo.DialogBuilder(mActivity, R.string.autio_language, 1).setItem(LANGUAGE_TYPE).setBasePosition(mPreferences.getMultiLanguage()).setListener(new DialogSpinnerTwo.SpinnerListener() {

                    public void OnSpinnerClosed(int position)
                    {
                        mPreferences.setMultiLanguage(position);
                        mLangText.setText(LANGUAGE_TYPE[position]);
                    }

                }
).show();
                break;

            case R.id.setting_text_sleeptimer:
                DialogSpinnerTwo.DialogBuilder(mActivity, R.string.sleep_timer, 1).setItem(SLEEPTIMER_TYPE).setBasePosition(SleepTimerManager.getInstance().getSelectedItem()).setListener(new DialogSpinnerTwo.SpinnerListener() {

                    public void OnSpinnerClosed(int position)
                    {
                        SleepTimerManager.getInstance().setTimer(position);
                        // The label is read back from the manager instead of using the chosen
                        // position directly, so it shows the manager's state after setTimer.
                        mTimerText.setText(SLEEPTIMER_TYPE[SleepTimerManager.getInstance().getSelectedItem()]);
                    }

                }
).show();
                break;

            case R.id.setting_tv_mode:
                DialogSpinnerTwo.DialogBuilder(mActivity, R.string.tv_mode, 1).setItem(TVMODE_TYPE).setBasePosition(mPreferences.getTVMode()).setListener(new DialogSpinnerTwo.SpinnerListener() {

                    public void OnSpinnerClosed(int position)
                    {
                        // Choosing the current mode again does nothing; a real change rebuilds the
                        // area list, switches the scan mode and asks for a scan on the next hide.
                        if (mPreferences.getTVMode() != position)
                        {
                            mPreferences.setTVMode(position);
                            mTVModeText.setText(TVMODE_TYPE[position]);
                            updateTVMode();
                            mSetting_Changed = 1;
                        }
                    }

                }
).show();
                break;

            case R.id.setting_text_local:
                DialogSpinnerTwo.DialogBuilder(mActivity, R.string.local_setting, 1).setItem(LOCAL_TYPE).setBasePosition(getLocalArea()).setListener(new DialogSpinnerTwo.SpinnerListener() {

                    public void OnSpinnerClosed(int position)
                    {
                        // In DTV-only mode the list has one entry, so the only choice is position
                        // 0, which matches the forced Brazil area and changes nothing.
                        if (getLocalArea() != position)
                        {
                            mPreferences.setATVArea(getPreferenceArea(position));
                            mLocalText.setText(LOCAL_TYPE[getLocalArea()]);
                            mSetting_Changed = 1;
                        }
                    }

                }
).show();
                break;

            case R.id.setting_storage_location:
                DialogSpinnerTwo.DialogBuilder(mActivity, R.string.storage_location, 1).setItem(STORAGE_TYPE).setBasePosition(mPreferences.getStorage()).setListener(new DialogSpinnerTwo.SpinnerListener() {

                    public void OnSpinnerClosed(int position)
                    {
                        // Position 1 is the SD card row. If external memory is missing, a toast is
                        // shown and neither the preference nor the label changes.
                        if (position == 1)
                        {
                            if (!MemoryStatus.isExternalMemoryAvailable())
                            {
                                DialogToast.Show(R.string.memory_card_not_inserted);
                            } else
                            {
                                mPreferences.setStorage(position);
                                mStorageLocationText.setText(STORAGE_TYPE[position]);
                            }
                        } else
                        {
                            mPreferences.setStorage(position);
                            mStorageLocationText.setText(STORAGE_TYPE[position]);
                        }
                    }

                }
).show();
                break;

            case R.id.setting_age_text:
                // When the lock is off, this click is ignored. The password dialog's callback does
                // not use the string it receives; it opens the age spinner directly.
                if (mPreferences.getParentalLock() == MTVPreferences.VALUE_ON)
                    DialogParentalLock.DialogBuilder(mActivity, R.string.enter_password).setListener(new DialogParentalLock.OnParentalLockListener() {

                        public void onDialogClosed(String password)
                        {
                            showSetAgeDialog();
                        }

                    }
).show();
                break;

            case R.id.setting_set_password:
                if (mPreferences.getParentalLock() == MTVPreferences.VALUE_ON)
                    DialogParentalLock.DialogBuilder(mActivity, R.string.enter_password).setListener(new DialogParentalLock.OnParentalLockListener() {

                        public void onDialogClosed(String password)
                        {
                            // The old password is cleared as soon as the first dialog closes,
                            // before the new one is entered; the second dialog's result is then
                            // stored and the lock turned on.
                            mPreferences.clearParentalLockPassword();
                            DialogParentalLock.DialogBuilder(mActivity, R.string.new_password).setListener(new DialogParentalLock.OnParentalLockListener() {

                                public void onDialogClosed(String password)
                                {
                                    DialogToast.Show(R.string.parental_password_set);
                                    mPreferences.setParentalLockPassword(password);
                                    mPreferences.setParentalLock(MTVPreferences.VALUE_ON);
                                    setParentalState();
                                }

                            }
).show();
                        }

                    }
).show();
                break;

            case R.id.setting_text_batterylimit:
                DialogSpinnerTwo.DialogBuilder(mActivity, R.string.battery_limit, 1).setItem(BATTERYLIMIT_TYPE).setBasePosition(BatteryLimitManager.getInstance().getSelectedItem()).setListener(new DialogSpinnerTwo.SpinnerListener() {

                    public void OnSpinnerClosed(int position)
                    {
                        BatteryLimitManager.getInstance().setLimit(position);
                        mBatteryText.setText(BATTERYLIMIT_TYPE[BatteryLimitManager.getInstance().getSelectedItem()]);
                    }

                }
).show();
                break;

            case R.id.setting_sim1:
                // The radio buttons are handled through clicks, and setSimSelect then sets both
                // buttons from the saved choice.
                mPreferences.setDualSim(MTVPreferences.DUALSIM_SIM_1);
                setSimSelect();
                break;

            case R.id.setting_sim2:
                mPreferences.setDualSim(MTVPreferences.DUALSIM_SIM_2);
                setSimSelect();
                break;

            case R.id.setting_reset:
                // The dialog is kept in a field so its own positive callback can dismiss it after
                // the reset.
                mResetDialog = DialogCommon.DialogBuilder(mActivity, R.string.reset_settings, R.string.reset_detail).setListener(new DialogCommon.OnDialogListener() {

                    public void onPositiveClicked()
                    {
                        // Resets every preference and row, then FullScreen's data, cancels the
                        // app's notification with this id, and scrolls the list back to the top.
                        resetAllSettings();
                        FullScreen.ResetData();
                        ((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12345);
                        mStings_scrollview.scrollTo(0, 0);
                        mResetDialog.dismiss();
                        DialogToast.Show(R.string.reset_sucessfully);
                    }

                    public void onNegativeClicked()
                    {
                    }

                }
);
                mResetDialog.show();
                break;
        }
    }

    /**
     * This also fires when code calls setChecked with a new state, including the update runnable
     * and the status setters. Each case cancels any pending update and posts a new one, so quick
     * toggles lead to a single update 100 ms after the last.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (buttonView.getId())
        {
        case R.id.setting_caption:
            if (mCaption.isChecked())
                mPreferences.setCaption(MTVPreferences.VALUE_ON);
            else
                mPreferences.setCaption(MTVPreferences.VALUE_OFF);
            mHandler.removeCallbacks(mSwitchControl);
            mHandler.postDelayed(mSwitchControl, 100L);
            break;

        case R.id.setting_interactive:
            if (mInteractive.isChecked())
                mPreferences.setInteractiveService(MTVPreferences.VALUE_ON);
            else
                mPreferences.setInteractiveService(MTVPreferences.VALUE_OFF);
            mHandler.removeCallbacks(mSwitchControl);
            mHandler.postDelayed(mSwitchControl, 100L);
            break;

        case R.id.setting_notireminder:
            if (mNotireminder.isChecked())
            {
                mPreferences.setNotiReminder(MTVPreferences.VALUE_ON);
            } else
            {
                mPreferences.setNotiReminder(MTVPreferences.VALUE_OFF);
                // Turning reminders off also hides the indicator icon at once; turning them on
                // does not show it here.
                ViewSystemIndicator.getInstance().hideNoti_Icon();
            }
            mHandler.removeCallbacks(mSwitchControl);
            mHandler.postDelayed(mSwitchControl, 100L);
            break;

        case R.id.setting_rating:
            // Only two cases act: checked while the lock is stored off, and unchecked while it is
            // stored on. A checked event while the lock is on, or an unchecked one while it is
            // off, is the echo of the update runnable's own setChecked and is ignored, so switch
            // updates do not loop.
            if (isChecked && mPreferences.getParentalLock() == MTVPreferences.VALUE_OFF)
            {
                mHandler.removeCallbacks(mSwitchControl);
                mHandler.postDelayed(mSwitchControl, 100L);
                // With a password already stored, the lock turns on at once, before the pending
                // update runs, so the switch stays on. Without one, the update at 100 ms turns the
                // switch back off until the new-password dialog closes and turns the lock on.
                if (mPreferences.getParentalLockPassword().length() != 0)
                {
                    DialogToast.Show(R.string.lock_parental);
                    mPreferences.setParentalLock(MTVPreferences.VALUE_ON);
                    mHandler.removeCallbacks(mSwitchControl);
                    mHandler.postDelayed(mSwitchControl, 100L);
                } else
                {
                    DialogParentalLock.DialogBuilder(mActivity, R.string.new_password).setListener(new DialogParentalLock.OnParentalLockListener() {

                        public void onDialogClosed(String password)
                        {
                            DialogToast.Show(R.string.parental_password_set);
                            mPreferences.setParentalLockPassword(password);
                            mPreferences.setParentalLock(MTVPreferences.VALUE_ON);
                            mHandler.removeCallbacks(mSwitchControl);
                            mHandler.postDelayed(mSwitchControl, 100L);
                        }

                    }
).show();
                }
            } else
            if (!isChecked && mPreferences.getParentalLock() == MTVPreferences.VALUE_ON)
            {
                // The lock stays on until the password dialog closes, so the update at 100 ms puts
                // the switch back on. Example: the user slides it off, it returns to on, and only
                // after the dialog closes does the next update move it to off.
                mHandler.removeCallbacks(mSwitchControl);
                mHandler.postDelayed(mSwitchControl, 100L);
                DialogParentalLock.DialogBuilder(mActivity, R.string.enter_password).setListener(new DialogParentalLock.OnParentalLockListener() {

                    public void onDialogClosed(String password)
                    {
                        DialogToast.Show(R.string.unlock_parental);
                        mPreferences.setParentalLock(MTVPreferences.VALUE_OFF);
                        mHandler.removeCallbacks(mSwitchControl);
                        mHandler.postDelayed(mSwitchControl, 100L);
                    }

                }
).show();
            }
            break;
        }
    }

    /**
     * Reads both managers again so these two labels show their current selections, whatever
     * changed them.
     */
    public void refreshView()
    {
        mTimerText.setText(SLEEPTIMER_TYPE[SleepTimerManager.getInstance().getSelectedItem()]);
        mBatteryText.setText(BATTERYLIMIT_TYPE[BatteryLimitManager.getInstance().getSelectedItem()]);
    }

    /**
     * Each preference is written before its status method or label runs, so the widgets show the
     * new values. Setting the caption and switches from code fires onCheckedChanged, which writes
     * the same values again and posts one update.
     */
    public void resetAllSettings()
    {
        mPreferences.setDualSim(MTVPreferences.DUALSIM_SIM_1);
        setSimSelect();
        mPreferences.setCaption(MTVPreferences.VALUE_ON);
        setCaptionStatus();
        mPreferences.setScreenSize(ScreenManager.SIZE_FULLSCREEN);
        mRatioText.setText(RATIO_TYPE[0]);
        ScreenManager.getInstance().setBrightnessLevel(0.5F);
        // Brightness 0.5 corresponds to progress 5 and contrast 1.0 to progress 10 on the 0 to 10
        // bars; setProgress also calls the bar listeners, which set the same levels again.
        mBrilhoBar.setProgress(5);
        ScreenManager.getInstance().setContrastLevel(1.0F);
        mContrasteBar.setProgress(10);
        mPreferences.setMultiLanguage(MTVPreferences.MULTI_LANGUAGE_MAIN);
        mLangText.setText(LANGUAGE_TYPE[0]);
        // The area is reset before the TV mode, but Brazil maps to index 0, which is valid in
        // either area list.
        mPreferences.setATVArea(getPreferenceArea(0));
        mLocalText.setText(LOCAL_TYPE[getLocalArea()]);
        SleepTimerManager.getInstance().setTimer(SleepTimerManager.SLEEP_TIMER_NONE);
        SleepTimerManager.getInstance().stopSleepTimer();
        mTimerText.setText(SLEEPTIMER_TYPE[0]);
        mPreferences.setInteractiveService(MTVPreferences.VALUE_ON);
        setInteractiveStatus();
        mPreferences.setNotiReminder(MTVPreferences.VALUE_ON);
        setNotiReminderStatus();
        mPreferences.setTVMode(MTVPreferences.DUAL_MODES);
        // DUAL_MODES is saved first, so updateTVMode creates the two-area list and sets the dual
        // scan mode.
        updateTVMode();
        mTVModeText.setText(TVMODE_TYPE[mPreferences.getTVMode()]);
        mPreferences.setSMSService(0);
        mPreferences.setStorage(0);
        mStorageLocationText.setText(STORAGE_TYPE[mPreferences.getStorage()]);
        // The lock is turned off before setParentalState clears the switch, so the unchecked event
        // finds the lock off and opens no password dialog.
        MTVPreferences.getInstance().setParentalLock(MTVPreferences.VALUE_OFF);
        MTVPreferences.getInstance().setParentalLockAge(MTVPreferences.PARENTAL_LOCK_NONE);
        MTVPreferences.getInstance().clearParentalLockPassword();
        mAgeText.setText(AGE_TYPE[mPreferences.getParentalLockAge()]);
        setParentalState();
        BatteryLimitManager.getInstance().setLimit(BatteryLimitManager.BATTERY_LIMIT_OFF);
        mBatteryText.setText(BATTERYLIMIT_TYPE[0]);
        // The last channel is stored as -1.
        MTVPreferences.getInstance().setLastChannel(-1);
        MTVPreferences.getInstance().setAlertAntenna(MTVPreferences.VALUE_ON);
    }

    /**
     * Each position in these label arrays is the value stored in preferences or the managers, so
     * their order must match those stored indexes.
     */
    private static final int RATIO_TYPE[] = {
        R.string.ratio_full, R.string.ratio_169, R.string.ratio_43
    };
    private static final int LANGUAGE_TYPE[] = {
        R.string.main, R.string.sub, R.string.main_sub
    };
    private static final int SLEEPTIMER_TYPE[] = {
        R.string.after_none, R.string.after_15min, R.string.after_30min, R.string.after_45min, R.string.after_60min, R.string.after_90min, R.string.after_120min, R.string.after_custom
    };
    private static final int TVMODE_TYPE[] = {
        R.string.dual_modes, R.string.dtv_mode_only, R.string.atv_mode_only
    };
    private static final int STORAGE_TYPE[] = {
        R.string.phone_memory, R.string.sd_card
    };
    /**
     * Not final: updateTVMode replaces it with a two-area or one-area list on each mode update,
     * and it stays null until the first call.
     */
    private static int LOCAL_TYPE[] = null;
    private static final int AGE_TYPE[] = {
        R.string.age_none, R.string.age_10, R.string.age_12, R.string.age_14, R.string.age_16, R.string.age_18
    };
    private static final int BATTERYLIMIT_TYPE[] = {
        R.string.batterylimit_off, R.string.batterylimit_50, R.string.batterylimit_30, R.string.batterylimit_15, R.string.batterylimit_10, R.string.batterylimit_custom
    };
    private static final int BRILHO_OFFSET = 10;
    private static final int CONTRASTE_OFFSET = 10;
    /**
     * Holds the one panel built by getInstance; destroy clears it.
     */
    private static ViewSettings mInstance = null;
    private Activity mActivity;
    private View mStub;
    private MTVPreferences mPreferences;
    /**
     * Set to 1 when the TV mode or area changes; hide shows the scan prompt and sets it back to 0.
     */
    private int mSetting_Changed;
    private ScrollView mStings_scrollview;
    /**
     * Kept so the reset dialog's positive callback can dismiss it.
     */
    private DialogCommon mResetDialog;
    private Switch mCaption;
    private TextView mRatioText;
    private SeekBar mBrilhoBar;
    private SeekBar mContrasteBar;
    private TextView mLangText;
    private TextView mTimerText;
    private Switch mInteractive;
    private Switch mNotireminder;
    private TextView mTVModeText;
    private TextView mStorageLocationText;
    private TextView mLocalText;
    private Switch mParental;
    private TextView mSetAgeText;
    private TextView mAgeText;
    private TextView mBatteryText;
    private Button mSetPasswordBtn;
    private TextView mSetPasswordText;
    private RadioButton mSim1;
    private RadioButton mSim2;
    private Button mResetBtn;
    private Handler mHandler;
    /**
     * Runnable that sets the four switches from stored preferences; check handlers always remove
     * it before posting it again.
     */
    private Runnable mSwitchControl;

}
