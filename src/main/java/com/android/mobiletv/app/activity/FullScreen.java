/*
 * Runs the landscape full-screen TV player and ties the app's managers, views and the shared
 * Controller together. onCreate reads any reservation settings from the launch intent into static
 * fields, then init binds ScreenManager and the video surface, and startReservation schedules an
 * automatic recording or an expiry dialog. onResume brings the device back and either shows the
 * antenna prompt or tunes the last channel (or scans when there is none). onPause stops recording
 * and playback and posts an ongoing notification. When the activity finishes, exitMobileTV tears
 * down every view singleton and ends the process with System.exit. A Wi-Fi and phone-event
 * receiver keeps the on-screen status indicator up to date.
 */
package com.android.mobiletv.app.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.internal.util.AsyncChannel;
import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.common.Version;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.dialog.DialogCommon;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.ATVAreaManager;
import com.android.mobiletv.app.manager.BatteryLimitManager;
import com.android.mobiletv.app.manager.ChannelThumbnailManager;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBProgramManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.DBServiceListManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.manager.SleepTimerManager;
import com.android.mobiletv.app.manager.SoundManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBChannelList;
import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.provider.DBReservation;
import com.android.mobiletv.app.ui.ViewAddSchedule;
import com.android.mobiletv.app.ui.ViewCaption;
import com.android.mobiletv.app.ui.ViewCapture;
import com.android.mobiletv.app.ui.ViewChannelList;
import com.android.mobiletv.app.ui.ViewDetailInformation;
import com.android.mobiletv.app.ui.ViewDsmcc;
import com.android.mobiletv.app.ui.ViewFavorite;
import com.android.mobiletv.app.ui.ViewGinga;
import com.android.mobiletv.app.ui.ViewRecord;
import com.android.mobiletv.app.ui.ViewRecordFile;
import com.android.mobiletv.app.ui.ViewReplay;
import com.android.mobiletv.app.ui.ViewSchedule;
import com.android.mobiletv.app.ui.ViewSettings;
import com.android.mobiletv.app.ui.ViewShortcut;
import com.android.mobiletv.app.ui.ViewSystemIndicator;
import com.android.mobiletv.app.ui.ViewTVGuide;
import com.android.mobiletv.app.ui.ViewTVSurface;
import com.android.mobiletv.app.widget.WidgetMobileTV;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.player.AnalogPlayer;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * The static reservation fields are shared with the static entry points setReservedInforamtion and
 * ResetData. They are only reset explicitly, or when exitMobileTV ends the process.
 */
public class FullScreen extends Activity {
    /**
     * Used as the notification id for both notify and cancel, and as the PendingIntent request
     * code. The make and cancel paths of setWatchingTVNotification must keep using the same value.
     */
    private final static int NOTIFICATION_FOR_WATCHING_TV = 1234223;
    
    /**
     * Physical channel of the pending reservation, or -1 for none. When init sees a value other
     * than -1, it stores it as the last channel so that onResume tunes it.
     */
    public static int mReservePCh = -1;
    /**
     * Only the values 1 and 2 are tested. Type 2 starts a recording and arms the expiry. Type 1
     * only arms the expiry. Any other value, including the default 3, makes no reservation.
     */
    public static int mReserveType = 3;
    /**
     * Passed directly as the delay in milliseconds to sendEmptyMessageDelayed for
     * UI_EVENT_RESERVATION_EXPIRED.
     */
    public static long mReserveDuration = -1L;
    /**
     * End time, used both as the lookup key in DBReserveManager.find and as the running marker
     * that isReservationRunning tests against -1.
     */
    public static long mReserveEndTime = -1L;
    /**
     * When true, startReservation sends the task to the background once and then clears the flag,
     * so later calls leave the task where it is.
     */
    public static boolean mBackgroundRecord = false;
    /**
     * Holds the screen state in which onPause left a recording or a capture. The USER_PRESENT
     * receiver reads it to show the deferred "saved" toast, then resets it to -1.
     */
    private static int mExitScreenState = -1;
    private ScreenManager mScreenMgr = null;
    private SoundManager mSoundManager = null;
    private MTVPreferences mPreferences = null;
    private Controller mController = null;
    /**
     * Counts failed attempts of mStartReservationRecording. It is reset to 0 on success and when
     * the attempts give up.
     */
    private int mRetryRecording = 0;
    /**
     * Non-null only while the antenna prompt is open. onResume will not auto-tune while it is set,
     * and the shortcut bar's auto-hide is suspended.
     */
    public AlertDialog mAntennaDialog = null;

    /**
     * Matched in WifiStateListener. initWifiListener registers it with an MMS MIME data type, so
     * only intents carrying that type are delivered.
     */
    public static final String MMSACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    public static final String BT_INCOMING_ACTION = "android.bluetooth.device.action.ACTION_BLUETOOTH_INCOMING_REQUEST";


    private BroadcastReceiver mReceiver;

    /**
     * Carries the recording-retry runnable and the hide-control runnable. It is kept separate from
     * mMainHandler, which receives the Controller's UI events.
     */
    private Handler mHandler = new Handler();
    /**
     * A newly created Controller is given this handler in its constructor. Its messages therefore
     * arrive here on the main thread.
     */
    private Handler mMainHandler = new Handler() {
        public void handleMessage(Message msg) {
            Trace.d("mMainHandler received the msg = " + msg.what);
            switch (msg.what) {
            // arg1 carries the target ScreenManager state. The shortcut state is treated as an
            // overlay: the bar is shown only if it is hidden, and the current state is left
            // unchanged.
            case Controller.UI_EVENT_SET_SCREEN_STATE:
                if(msg.arg1 == ScreenManager.VIEW_STATE_SHORTCUT){
                    if(!ViewShortcut.getInstance().isShow())
                    ViewShortcut.getInstance().show();
                }else
                    mScreenMgr.setState((byte)msg.arg1);
                break;

            // msg.obj is the captured frame. It goes to the capture view or the channel list,
            // whichever is showing. It is also stored as the thumbnail of the last channel
            // whenever a last channel is set (not -1).
            case Controller.UI_EVENT_CAPTURE_SCREEN:
                if (ViewCapture.getInstance().isShow()) {
                    ViewCapture.getInstance().setBitmap((Bitmap) msg.obj);
                }else if(ViewChannelList.getInstance().isShow()){
                    ViewChannelList.getInstance().setBitmap((Bitmap) msg.obj);
                }
                if(mPreferences.getLastChannel() != -1){
                    ChannelThumbnailManager.setThumbnail(mPreferences.getLastChannel(), (Bitmap) msg.obj);
                }
                break;
                
            // mFinishAfterRecordStopped is set by the reservation-expiry paths. It lets the
            // activity close only after the recording has been stopped and saved.
            case Controller.UI_EVENT_RECORD_STOPPED:
                DialogToast.Show(R.string.record_saved);
                mScreenMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);

                if(mFinishAfterRecordStopped == true){
                    mFinishAfterRecordStopped = false;
                    mController.stopTV();
                    finish();
                }
                break;
            // Types other than 1 and 2 ignore the expiry. For type 2 the recording is stopped
            // first, so the dialog below appears over a stopped recorder.
            case Controller.UI_EVENT_RESERVATION_EXPIRED:
                if(mReserveType == 1
                        || mReserveType == 2
                        ){
                    if(mReserveType == 2){
                        mController.stopRec(true);
                    }
                    ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                    // Reads the top activity of the front task. If another screen is in front,
                    // FullScreen is brought forward with reorder flags so the user sees the expiry
                    // dialog.
                    ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
                    if(info.topActivity.getClassName().equals("com.android.mobiletv.app.activity.FullScreen") == false){
                        Intent i = new Intent(FullScreen.this, FullScreen.class);
                        i.setAction("ACTION_RESERVATION_EXPIRED");
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    }
                    // Shows the expiry dialog. It closes itself after 10 seconds unless the user
                    // cancels it.
                    reservationFinish();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.d("FullScreen OnCreate() NMI ISDB-T MobileTV - Northwind release E_040");
        Trace.i(Version.VersionInfo);
        
        // The receiver is registered on the activity context and removed in exitMobileTV. When the
        // user unlocks, it shows the result of a recording or capture that onPause interrupted.
        IntentFilter eventIntentFilter = new IntentFilter(
                Intent.ACTION_USER_PRESENT);
        mReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    ScreenManager.getInstance().getActivity();
                    // show the saved message that was held back while the screen was locked
                    if (mExitScreenState == ScreenManager.VIEW_STATE_RECORD){
                        DialogToast.Show(R.string.record_saved);
                    }else if(mExitScreenState == ScreenManager.VIEW_STATE_CAPTURED_IMAGE){
                        DialogToast.Show(R.string.images_saved, ViewCapture.getInstance().getCaptureSavedCount() );
                    }
                    
                    // Resetting here makes the toast appear once per interrupted session, not on
                    // every unlock.
                    mExitScreenState = -1;
                }
            }

        };
        registerReceiver(mReceiver, eventIntentFilter);

        ViewSystemIndicator.getInstance().destroy();
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Must run before setContentView, otherwise Android throws on the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Makes the hardware volume keys adjust media volume, which the TV audio uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        setContentView(R.layout.fullscreen_activity);
        
        if(mSoundManager == null)
            mSoundManager = new SoundManager(this);
        
        // Reuses the process-wide Controller when it is still valid. Otherwise a new one is
        // created and bound to this activity and mMainHandler.
        mController = Controller.getController();
        if(mController == null || mController.isValidInstance() == false){
            Trace.e("mController is null");
            mController = new Controller(this,mMainHandler);
        }

        // A plain launch without extras leaves type 3 and end time -1, so startReservation
        // schedules nothing. The duration default here is 0, unlike the -1 that
        // resetStaticVariable sets.
        Intent intent = getIntent();
        mReservePCh         = intent.getIntExtra("pCh", -1);
        mReserveType        = intent.getIntExtra("type", 3);
        mReserveDuration    = intent.getLongExtra("duration", 0L);
        mBackgroundRecord	  = intent.getBooleanExtra("backgroundRecord", false);
        mReserveEndTime     = intent.getLongExtra("endTime", -1);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Sets FLAG_FULLSCREEN on the window to hide the status bar. onWindowFocusChanged later
        // adjusts these flags when the expanded status bar closes.
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        // Order matters. init uses the reservation fields read just above (mReservePCh becomes the
        // last channel), and startReservation then acts on the type and duration.
        init();
        startReservation();
        
        ViewTVSurface.getInstance().setSurfaceHide();
        // A missing setting reads as 0, meaning airplane mode is off.
        int mode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        ViewSystemIndicator.getInstance().setAirplaneMode(mode);
        // Registers the Wi-Fi, connectivity, SMS, MMS, Bluetooth and headset receiver that drives
        // ViewSystemIndicator.
        initWifiListener();

    }

    /**
     * Called when a type 1 or type 2 reservation ends. It clears mReserveEndTime at once so
     * isReservationRunning returns false.
     */
    protected void reservationFinish(){
        mReserveEndTime = -1;
        
        // For type 2 the recording has already been stopped by the caller. OK then simply returns
        // to the TV screen and runs the auto-close path immediately.
        if (mReserveType == 2) {
            mReservationExpiredDialog = DialogCommon.DialogBuilder(this, R.string.reserve_finished)
                   .setListener(new DialogCommon.OnDialogListener() {

                    public void onPositiveClicked() {
                        ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                        mMainHandler.removeCallbacks(mCloseReservationExpiredDialog);
                        mMainHandler.post(mCloseReservationExpiredDialog);
                    }

                    // Cancelling removes the timed close and clears the field, so
                    // mCloseReservationExpiredDialog does nothing if it still runs.
                    public void onNegativeClicked() {
                        mMainHandler.removeCallbacks(mCloseReservationExpiredDialog);
                        mReservationExpiredDialog = null;
                    }
                });

        } else {
            mReservationExpiredDialog = DialogCommon.DialogBuilder(this, R.string.reserve_finished)
            .setListener(new DialogCommon.OnDialogListener() {

                public void onPositiveClicked() {
                    // If a recording is still in progress, the activity finishes only after
                    // UI_EVENT_RECORD_STOPPED arrives. The timed close is cancelled so it cannot
                    // finish the activity first.
                    if(ScreenManager.getInstance().getState()==ScreenManager.VIEW_STATE_RECORD){
                        mFinishAfterRecordStopped = true;
                        mController.stopRec(true);
                        mMainHandler.removeCallbacks(mCloseReservationExpiredDialog);
                    }else{
                        ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                        mMainHandler.removeCallbacks(mCloseReservationExpiredDialog);
                        mMainHandler.post(mCloseReservationExpiredDialog);
                    }
                }

                public void onNegativeClicked() {
                    mMainHandler.removeCallbacks(mCloseReservationExpiredDialog);
                    mReservationExpiredDialog = null;
                }
            });

        }

        mReservationExpiredDialog.show();
        // Without user input the dialog closes after 10000 ms (10 s) and behaves as if OK had been
        // pressed.
        mMainHandler.postDelayed(mCloseReservationExpiredDialog, 10000);
    }

    private DialogCommon mReservationExpiredDialog;
    /**
     * Stops playback and finishes the activity whether it fires from the timer or from OK. The
     * null check makes it do nothing after the user cancelled.
     */
    private Runnable mCloseReservationExpiredDialog = new Runnable() {
        public void run() {
            if(mReservationExpiredDialog != null){
                // In the recording branch it also sets mFinishAfterRecordStopped before stopping
                // the recorder. The later RECORD_STOPPED message then sees the flag.
                if(ScreenManager.getInstance().getState()==ScreenManager.VIEW_STATE_RECORD){
                    mFinishAfterRecordStopped = true;
                    mController.stopRec(true);
                    mMainHandler.removeCallbacks(mCloseReservationExpiredDialog);
                    mReservationExpiredDialog.dismiss();
                    mReservationExpiredDialog = null;
                    mController.stopTV();
                    finish();
                }else{
                    ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                    mReservationExpiredDialog.dismiss();
                    mReservationExpiredDialog = null;
                    mController.stopTV();
                    finish();
                }
                
            }
        }
    };
    
    /**
     * Arms a reservation from the static fields. It is called from onCreate and from
     * setReservedInforamtion.
     */
    public void startReservation() {
        if(mBackgroundRecord == true){
            mBackgroundRecord = false;
            // moveTaskToBack(true) sends the whole task to the background, so the reserved
            // recording runs without taking over the screen.
            moveTaskToBack(true);
        }

        if (mReserveType == 2) {
            // The first recording attempt comes 1000 ms later, giving the tuner time to start
            // playing.
            mHandler.postDelayed(mStartReservationRecording, 1000);
        }

        if (mReserveType == 2
           || mReserveType == 1) {
          // The expiry timer is armed only when no stored reservation matches the end time. For
          // example, a duration of 1800000 ms fires UI_EVENT_RESERVATION_EXPIRED about 30 minutes
          // later.
          DBReservation dbRes = DBReserveManager.find(this, mReserveEndTime);
          if(dbRes == null){
              mMainHandler.sendEmptyMessageDelayed(Controller.UI_EVENT_RESERVATION_EXPIRED, mReserveDuration);
           }
        }
        // Purges stored reservations whose start time has already passed. The ScreenManager
        // activity is used as the context.
        DBReserveManager.deleteReservationIfStartTimeHasPassed(ScreenManager.getInstance().getActivity(), System.currentTimeMillis());
    }

    // retries once a second until the player is ready, gives up after the sixth try
    private Runnable mStartReservationRecording = new Runnable() {
            public void run() {
                // Removes any queued copy first, so at most one attempt is ever pending on
                // mHandler.
                mHandler.removeCallbacks(mStartReservationRecording);
                // Recording starts only when the analog player reports PLAYING and the Controller
                // reports a non-zero signal quality.
                if (MtvController.getController()
                                .getAnalogPlayerState() == AnalogPlayer.ANALOGPLAYER_STATE_PLAYING
                        && Controller.getController().mSignalQuality != 0) {

                    ScreenManager.getInstance().setState(
                            ScreenManager.VIEW_STATE_RECORD);
                    mRetryRecording = 0;

                } else {
                    // Post-increment compares the old value. Counts 0 to 4 each re-post the
                    // attempt, and count 5 gives up. With the first try at 1 s, the last one comes
                    // at about 6 s.
                    if (mRetryRecording++ == 5) {
                        DialogToast.Show(R.string.reserve_record_fail);
                        ScreenManager.getInstance().setState(
                                ScreenManager.VIEW_STATE_TV_SCREEN);

                        mRetryRecording = 0;
                    } else {
                        mHandler.postDelayed(mStartReservationRecording, 1000);
                    }
                }

            }
    };
    
    /**
     * Set by the reservation-expiry paths and consumed by the UI_EVENT_RECORD_STOPPED handler,
     * which clears it before finishing.
     */
    public static boolean mFinishAfterRecordStopped = false;

    /**
     * Static, so once OK is pressed on the antenna prompt it is not shown again for the rest of
     * the process. exitMobileTV resets it.
     */
    private static boolean mCheckAntenna = false;

    @Override
    protected void onPause() {
        Trace.d("FullScreen onPause() / FM_AUDIO_DISABLE test");     		
    	 AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
         // Sends the "disable" form of the DTV/FM audio parameter string to the audio system.
         audioManager.setParameters(FM_AUDIO_DISABLE);
        mSoundManager.resetPreVolumeLevel();
        // Cancels any pending auto-hide of the controls while the activity is not visible.
        mHandler.removeCallbacks(mRunnableHideControl);
        
        System.runFinalization();
        super.onPause();
        // Set only after super.onPause and cleared in onResume. It mirrors whether this activity
        // is paused.
        FullScreenActivityIsPaused = true;
        
        // An explicit broadcast to WidgetMobileTV asks the home-screen widget to refresh now that
        // playback is leaving the foreground.
        Intent intent = new Intent(FullScreen.this, WidgetMobileTV.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        getBaseContext().sendBroadcast(intent);

        // A recording cannot continue in the background. It is stopped and the state remembered,
        // so the USER_PRESENT receiver can report the saved file after unlock.
        if(ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_RECORD){
            mController.stopRec(true);
            mExitScreenState = ScreenManager.VIEW_STATE_RECORD;
        }else if(ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_CAPTURED_IMAGE){
            mExitScreenState = ScreenManager.VIEW_STATE_CAPTURED_IMAGE;
        }else if(ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_GINGA){
            ViewGinga.getInstance().hide();
            mScreenMgr.popView();
            mScreenMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
        }

        if(mController.isScanning()){
            mController.stopScan();
        }

        // The ongoing notification is posted only when the activity is being backgrounded rather
        // than closed. Tapping it relaunches FullScreen.
        if (isFinishing() == false) {
            setWatchingTVNotification(true);
        }

        // Playback and the device are released on every pause. onResume calls initializeDevice
        // before tuning again.
        mController.stopTV();
        mController.newTerminateDevice();


        // Records the current headset state on the shortcut bar's sound-mode control.
        if(mSoundManager.isWiredHeadsetOn()){
            ViewShortcut.getInstance().setModeSoundShow(true);
        }    
        else{
            ViewShortcut.getInstance().setModeSoundShow(false);
        }    
        
        mScreenMgr.onPause();

        // Finishing runs the full teardown here. Because exitMobileTV ends with System.exit,
        // onDestroy will not run afterwards.
        if(isFinishing()){
            exitMobileTV();
        }
    }
    
    @Override
    protected void onResume() {
    	Trace.d("FullScreen onResume()");
        // Brings the device back up before anything else, as the counterpart of newTerminateDevice
        // in onPause.
        mController.initializeDevice();

        super.onResume();
        
        // The Controller may have been released while paused. If it is no longer valid, a new one
        // is created with mMainHandler.
        if(mController == null || mController.isValidInstance() == false){
            Trace.e("mController is null");
            mController = new Controller(this,mMainHandler);
        }

        // While a type 1 or type 2 reservation is armed, any common dialog left showing is hidden.
        if(DialogCommon.getInstance() != null){
            if (mReserveType == 2
               || mReserveType == 1) {
                DialogCommon.getInstance().hide();
            }
        }
        
        // Recreates the media, DSMCC and thumbnail directories, which exitMobileTV may have
        // deleted.
        checkingSaveDir();
        FullScreenActivityIsPaused = false;

        
        if(mSoundManager!=null){
            // Requests audio focus again, since other apps may have taken it while the activity
            // was paused.
            mSoundManager.requestAudioFocus();
            if(mSoundManager.isWiredHeadsetOn()){
                ViewShortcut.getInstance().setModeSoundShow(true);
            }    
            else{
                ViewShortcut.getInstance().setModeSoundShow(false);
            }  
        }
        // The activity is back in front, so the "watching TV" notification posted in onPause is
        // removed.
        setWatchingTVNotification(false);
        if (mScreenMgr != null){
          
            // Rebinds this activity to the ScreenManager singleton before its onResume restores
            // the views.
            mScreenMgr.setActivity(this);
            mScreenMgr.onResume();
            
        }
        
        // Captured as final for the dismiss listener. It is used only to choose between tuning and
        // scanning: -1 means no channel yet, so a scan runs.
        final int lastChannel = MTVPreferences.getInstance().getLastChannel();
        // The three branches are: alert on and not yet acknowledged, which shows the prompt and
        // defers tuning to its dismissal; alert on but acknowledged, which tunes now; and alert
        // off, which tunes now. If the prompt is already open, nothing is started.
        if (MTVPreferences.getInstance().getAlertAntenna() == MTVPreferences.VALUE_ON &&
            mAntennaDialog == null) {
            if(mCheckAntenna == false){
        	    final CheckBox cb = new CheckBox(this);
                cb.setText (R.string.antenna_checkbox);
                
                TextView tv = new TextView(this);
                tv.setText(R.string.antenna_title);
                tv.setTextSize(22);
                tv.setPadding(15, 0, 0, 0);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setHeight(63);
                tv.setTextColor(getResources().getColor(R.color.ics_title_text)); 
                
                mAntennaDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.antenna_title)
                    .setMessage(R.string.antenna_message)
                    .setView(cb)
                .setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mCheckAntenna = true;
                        dialog.dismiss();
                    }
                })
                .create();
            
            // Also runs on a back-key dismissal. A ticked checkbox turns the alert off for good,
            // then the last channel is tuned or a scan starts, and the field is cleared so the
            // next onResume can tune directly.
            mAntennaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        
            public void onDismiss(DialogInterface dialog) {
                if (cb.isChecked()) {
                    MTVPreferences.getInstance().setAlertAntenna(MTVPreferences.VALUE_OFF);
                }
                if(lastChannel != -1){
                    mController.startTV(MTVPreferences.getInstance().getLastChannel());
                } else {
                    mController.scanChannels();
                }
                 
                if(mScreenMgr.getState() == ScreenManager.VIEW_STATE_TV_SCREEN){
                    ViewShortcut.getInstance().show();
                }
                mAntennaDialog = null; 
            }
             });
            
            // Replaces the builder's view with the same checkbox and explicit padding. The custom
            // title TextView replaces the plain title text.
            mAntennaDialog.setView(cb, 10, 5, 20, 5);
            mAntennaDialog.setCustomTitle(tv);
            mAntennaDialog.show();
            DialogUtil.setAudioControl(mAntennaDialog);

            }else{
                   if (lastChannel != -1) {
                    mController.startTV(MTVPreferences.getInstance().getLastChannel());
                } else {
                    mController.scanChannels();
                }
            }
        } else if (MTVPreferences.getInstance().getAlertAntenna() == MTVPreferences.VALUE_OFF
                && mAntennaDialog == null) {
            if (lastChannel != -1) {
                mController.startTV(MTVPreferences.getInstance().getLastChannel());
            } else {
                mController.scanChannels();
            }
        }

        // Refreshes the surface, the airplane-mode icon, the clock and the battery limit, since
        // any of them may have changed while paused.
        ViewTVSurface.getInstance().setSurfaceHide();
        int mode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        ViewSystemIndicator.getInstance().setAirplaneMode(mode);
        ViewSystemIndicator.getInstance().setTime();
        BatteryLimitManager.getInstance().setBatteryValue(mPreferences.getBatteryLimit());
        // On the TV screen the shortcut bar is shown on every resume.
        if(mScreenMgr.getState()==ScreenManager.VIEW_STATE_TV_SCREEN) {
        	ViewShortcut.getInstance().show();
        }

        // keep the shortcut bar up while the antenna dialog is showing
        if(mAntennaDialog  != null) 
        	ViewShortcut.getInstance().removeHideControl();
    
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * make=true posts an ongoing, non-clearable notification describing the last channel.
     * make=false cancels it.
     */
    private void setWatchingTVNotification(boolean make){
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if(make){
            Notification noti = new Notification();
            // when=0 sets the notification timestamp to zero rather than to the current time.
            noti.when = 0;
            noti.icon = R.drawable.stat_notify_dtv;
            noti.flags |= Notification.FLAG_ONGOING_EVENT;
            noti.flags |= Notification.FLAG_NO_CLEAR;
            
            String title = getResources().getString(R.string.app_name);
            String detail = new String();
            DBChannel info = null;
            
            // The row is looked up only when the last channel is greater than 0. Otherwise the
            // detail text stays empty.
            if(MTVPreferences.getInstance().getLastChannel() > 0){
                info = DBChannelManager.find(this, MTVPreferences.getInstance().getLastChannel());
            }
                
            if(info!=null){
                detail = "[";
                // Service type 1 yields text such as "[DTV Ch.7 News]" (virtual number 7, name
                // trimmed). Any other type yields "[ATV Ch.7]" with no name.
                if(info.mServiceType == 1){
                    detail += "DTV Ch.";
                    detail += String.valueOf(info.mVirtualNum);
                    detail += " " + info.mChannelName.trim() + "]";
                }else{
                    detail += "ATV Ch.";
                    detail += String.valueOf(info.mVirtualNum) + "]";
                }
                
            }
            
            Intent notificationClickEvent = new Intent(this, FullScreen.class);
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent with this request code and
            // replaces its extras instead of creating a second one.
            PendingIntent notificationLaunchIntent = PendingIntent.getActivity(
                    this, NOTIFICATION_FOR_WATCHING_TV, 
                    notificationClickEvent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // setLatestEventInfo fills the standard notification layout with the title, the detail
            // text and the click intent.
            noti.setLatestEventInfo(this, title, detail, notificationLaunchIntent);
            
            notificationManager.notify(NOTIFICATION_FOR_WATCHING_TV, noti);
        }else{
            notificationManager.cancel(NOTIFICATION_FOR_WATCHING_TV);
        }
    }
    
    /**
     * Binds ScreenManager to this activity, prepares the video surface, applies stored preferences
     * and initializes the TV. onCreate calls it after reading the reservation extras.
     */
    private void init(){
        mScreenMgr = ScreenManager.getInstance();
       
        if(mScreenMgr != null){
            mScreenMgr.setActivity(this);
            // Re-applies the stored brightness and contrast levels so the display matches the
            // saved settings.
            mScreenMgr.setBrightnessLevel(mScreenMgr.getBrightnessLevel());
            mScreenMgr.setContrastLevel(mScreenMgr.getContrastLevel());
        }else{
            Trace.d("mScreenMgr == null");
            finish();
        }
        
        SurfaceView sv = ViewTVSurface.getInstance().getSurfaceView();
        if(sv != null) {
            // SURFACE_TYPE_PUSH_BUFFERS lets the player push frames directly. The shared static
            // callback hands the holder to the Controller when the surface exists.
            sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            sv.getHolder().addCallback(mSurfaceHolderCallback);
        }
      
        mPreferences = MTVPreferences.getInstance();
        
        if(mPreferences == null || mController == null){
            Trace.d("mPreferences == null || mSoundMgr == null || mController == null");
            finish();
        }
        
        // A reserved channel overrides the last channel, so onResume tunes the reserved one.
        if(mReservePCh != -1){
            mPreferences.setLastChannel(mReservePCh);
        }

        ViewTVSurface.getInstance().setScreenSize((byte)mPreferences.getScreenSize());

        mScreenMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
        
        // Storage 1 needs a memory card. If no external memory is available, the user is told and
        // the setting falls back to 0.
        if(mPreferences.getStorage() == 1 &&
                MTVPreferences.getInstance().getStorage() == 1){
            if(MemoryStatus.isExternalMemoryAvailable() == false){
                DialogToast.Show(R.string.memory_card_not_inserted);
                mPreferences.setStorage(0);
            }
        }   

        mController.setFirstSignalWeak(false);
        mController.initializeTV();
        // Removes reservations that are outdated relative to the current time. getServerTime
        // returns the device clock.
        DBReserveManager.deleteOfServerTime(this, getServerTime());

        // Restarts the sleep timer from the stored preference for the new session.
        SleepTimerManager.getInstance().setSleepTimer(mPreferences.getSleepTimer());

    }
    
    /**
     * Ensures the capture, record, DSMCC and thumbnail directories exist on both storage volumes.
     * mkdirs also creates any missing parents, and existing directories are left unchanged.
     */
    public void checkingSaveDir() {
        java.io.File phoneDierectory = new java.io.File(
                "/storage/sdcard0/MobileTV/MediaFiles/");
        java.io.File phoneCaptureDirectory = new java.io.File("/storage/sdcard0/MobileTV/MediaFiles/Capture/");
        java.io.File phoneRecordDirectory  = new java.io.File("/storage/sdcard0/MobileTV/MediaFiles/Record/");
        java.io.File extenalDirectory = new java.io.File(
                "/storage/sdcard1/MobileTV/MediaFiles/");
        java.io.File extenalCaptureDirectory = new java.io.File("/storage/sdcard1/MobileTV/MediaFiles/Capture/");
        java.io.File extenalRecordDirectory  = new java.io.File("/storage/sdcard1/MobileTV/MediaFiles/Record/");
        
        java.io.File dsmccDirectory = new java.io.File("/storage/sdcard0/MobileTV/DSMCC/");
        java.io.File dsmccNomedia = new java.io.File("/storage/sdcard0/MobileTV/DSMCC/.nomedia");
        

        if (!phoneDierectory.exists()) {
            phoneDierectory.mkdirs();
        }
        if (!phoneCaptureDirectory.exists()) {
            phoneCaptureDirectory.mkdirs();
        }
        if (!phoneRecordDirectory.exists()) {
            phoneRecordDirectory.mkdirs();
        }

        if (!extenalDirectory.exists()) {
            extenalDirectory.mkdirs();
        }
        if (!extenalCaptureDirectory.exists()) {
            extenalCaptureDirectory.mkdirs();
        }
        if (!extenalRecordDirectory.exists()) {
            extenalRecordDirectory.mkdirs();
        }

        if (!dsmccDirectory.exists()) {
            dsmccDirectory.mkdirs();
        }

        if (!dsmccNomedia.exists()) {
            // A single mkdir is enough here because the DSMCC parent was created just above.
            dsmccNomedia.mkdir();
        }

            // thumbnail directory
            java.io.File thumbDirectory = new java.io.File("/storage/sdcard0/MobileTV/THUMBNAIL/");
            if (!thumbDirectory.exists()) {
                thumbDirectory.mkdirs();
            }
            java.io.File nomediadirectory = new java.io.File("/storage/sdcard0/MobileTV/THUMBNAIL/.nomedia");
            if (!nomediadirectory.exists()) {
                nomediadirectory.mkdirs();
            }
    }

    /**
     * Delegates all cleanup to exitMobileTV, which calls super.onDestroy itself before exiting the
     * process.
     */
    @Override
    protected void onDestroy() {
        Trace.d("FullScreen onDestroy()");
        exitMobileTV();

    }
    
    /**
     * Full teardown, reached from onPause when finishing or from onDestroy. It releases receivers,
     * the TV, static state, files and every view singleton, then ends the process.
     */
    public void exitMobileTV(){
        Trace.d("FullScreen exitMobileTV()");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Clearing the static flag lets the antenna prompt appear again on the next launch.
        mCheckAntenna = false;
        
        if(mSoundManager != null){
            mSoundManager.destroy();
        }
    
        // Nulling the field after unregistering keeps a second call from unregistering the same
        // receiver again, which Android would reject with an exception.
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        
        if(mController != null){
            if(mController.isScanning()){
                mController.stopScan();
            }
            mController.stopTV();
            mController.removeRunnable();
        }
        
        
        // Puts the reservation fields back to their "no reservation" values: type 3, end time -1.
        resetStaticVariable();
        SleepTimerManager.getInstance().stopSleepTimer();
        
        File dsmcc= new File("/storage/sdcard0/MobileTV/DSMCC/");
        // Removes the DSMCC data tree. checkingSaveDir recreates the empty directory on the next
        // resume.
        DeleteRecursive(dsmcc);
        destoryWifiListener();
        setWatchingTVNotification(false);
        
        IUIViewStub[] views = {
                ViewSettings.getInstance(),
                ViewCaption.getInstance(),
                ViewShortcut.getInstance(),
                ViewChannelList.getInstance(),
                ViewDetailInformation.getInstance(),
                ViewCapture.getInstance(1),
                ViewRecord.getInstance(),
                ViewRecordFile.getInstance(),
                ViewSchedule.getInstance(),
                ViewSystemIndicator.getInstance(),
                ViewAddSchedule.getInstance(),
                ViewTVGuide.getInstance(),
                ViewDsmcc.getInstance(),
                ViewReplay.getInstance(),
                ViewFavorite.getInstance()
        };
        
        // Entries that are null are skipped, so a view never created in this session is ignored.
        for (IUIViewStub view : views)
        {
            if( view != null ) view.destroy();
        }
        ViewTVSurface.getInstance().destroy();
        ATVAreaManager.getInstance().destroy();
        ReserveManager.getInstance().destroy();
        MTVPreferences.getInstance().destroy();
        ScreenManager.getInstance().destroy();
        ViewSystemIndicator.getInstance().destroy();

        mController.removeRunnable();
        mController.terminateTV();
        // super.onDestroy is called here directly because System.exit below ends the process
        // before normal lifecycle completion.
        super.onDestroy();

        // Terminates the process. All static fields and singletons start fresh on the next launch.
        System.exit(0);
    }
    
    /**
     * Sets the same defaults as the field declarations. mFinishAfterRecordStopped and
     * mExitScreenState are not touched here.
     */
    public void resetStaticVariable(){
        mReservePCh         = -1;
        mReserveType        = 3;
        mReserveEndTime     = -1;
        mReserveDuration    = -1;
        mBackgroundRecord   = false;
    }
    
    /**
     * MENU toggles the shortcut bar on the TV screen. The key is reported as consumed in every
     * state, so super never handles it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isConsume=false;
        
        switch(keyCode){

        case KeyEvent.KEYCODE_MENU:
            Trace.d("KEYCODE_MENU " + keyCode);
            if(mScreenMgr.getState() == ScreenManager.VIEW_STATE_TV_SCREEN){
                if(ViewShortcut.getInstance().isShow())
                    ViewShortcut.getInstance().hide();
                else
                    ViewShortcut.getInstance().show();
            }
            
            isConsume = true;
            break;
        
        default:
            isConsume = super.onKeyUp(keyCode, event); 
        }
        
        return isConsume;
    }


    /**
     * BACK is always consumed and handled according to the current screen state. POWER and MENU
     * return false without calling super. Other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean isConsume=false;
        
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            Trace.d("KEYCODE_BACK");
            switch(mScreenMgr.getState()){
            case ScreenManager.VIEW_STATE_TV_SCREEN :
                // If ScreenManager has lost its activity, BACK just rebinds this one and shows no
                // prompt.
                if(ScreenManager.getInstance().getActivity()==null){
                    mScreenMgr.setActivity(this);
                }
                else {
                    AlertDialog finishDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert))
                    .setMessage(getResources().getString(R.string.do_you_want_finish))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
							// Confirming calls finish(). The following onPause sees isFinishing()
							// and runs exitMobileTV.
							mController.removeRunnable();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                       }
                    })
                    .show();
                    DialogUtil.setAudioControl(finishDialog);
                }
                break;
            case ScreenManager.VIEW_STATE_RECORD :
                AlertDialog StopRecDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(getResources().getString(R.string.recording_stop_dialog))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stopping the recording causes UI_EVENT_RECORD_STOPPED, which shows the
                        // saved toast and returns to the TV screen.
                        mController.stopRec(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }})
                    .show();
                DialogUtil.setAudioControl(StopRecDialog);
               break;
            case ScreenManager.VIEW_STATE_CAPTURED_IMAGE:
                    // The first BACK on a capture sets the cancel flag. A later BACK, once the
                    // flag is set, pops the view.
                    if(!ViewCapture.getInstance().getCaptureCancel()){
                        ViewCapture.getInstance().setCaptureCancel(true);
                    }
                    else{
                        mScreenMgr.popView();
                    }
                break;
            case ScreenManager.VIEW_STATE_GINGA:
                    ViewGinga.getInstance().hide();
                    mScreenMgr.popView();
                    mScreenMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                break;
            default:
                // All other states treat BACK as closing the topmost view through
                // ScreenManager.popView.
                mScreenMgr.popView();
            }
            isConsume = true;
            break;
        case KeyEvent.KEYCODE_POWER:
            Trace.d("KEYCODE_POWER");
            break;   
        case KeyEvent.KEYCODE_MENU:
            Trace.d("KEYCODE_MENU");
            break;
        default:Trace.e("Other keys (Key code = " + keyCode + ")");
            isConsume = super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }
    
    /**
     * Returns the device clock in milliseconds. It is used as "now" when purging old reservations.
     */
    private long getServerTime(){
        return System.currentTimeMillis();
    }
    
    /**
     * Static entry that arms a reservation while the app is already running. The channel comes
     * from the last-channel preference. The ScreenManager activity must be a live FullScreen,
     * because it is cast and used directly.
     */
    public static void setReservedInforamtion(int recordType, long duration, String pgmName, long endTime) {
      mReservePCh = MTVPreferences.getInstance().getLastChannel();
        mReserveType = recordType;
        mReserveDuration = duration;
        mReserveEndTime = endTime;
        
        FullScreen instance = ((FullScreen)(ScreenManager.getInstance().getActivity()));
        instance.startReservation();

        ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
        // As in the expiry handler, FullScreen is brought to the front only when another activity
        // currently heads the front task.
        if (info.topActivity.getClassName().equals("com.android.mobiletv.app.activity.FullScreen") == false) {
            Intent i = new Intent(instance, FullScreen.class);
            i.setAction("ACTION_RESERVATION_EXPIRED");
        
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            instance.startActivity(i);
        }
    }
        
    /**
     * Switches to portrait and resizes the video surface to match.
     */
    public void changeOrientation(){
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViewTVSurface.getInstance().setScreenSize(ScreenManager.SIZE_POTRAIT);
    }

    protected void updateSimState(Intent intent){
        
    }

    /**
     * Clears all stored TV data and any armed reservation. Playback is stopped and the
     * Controller's runnables are removed first.
     */
    public static void ResetData(){
        Controller.getController().stopTV();
        Controller.getController().removeRunnable();
        mReservePCh         = -1;
        mReserveType        = 3;
        mReserveEndTime     = -1;
        mReserveDuration    = -1;
        mBackgroundRecord   = false;
      // Service lists, channels and programs are each deleted through their content URIs, using
      // the ScreenManager activity as the context.
      DBServiceListManager.delete(ScreenManager.getInstance().getActivity(), DBChannelList.CONTENT_URI);
    DBChannelManager.delete(ScreenManager.getInstance().getActivity(), DBChannel.CONTENT_URI);
    DBProgramManager.delete(ScreenManager.getInstance().getActivity(), DBProgram.CONTENT_URI);
    int rev_count = DBReserveManager.getCount(ScreenManager.getInstance().getActivity());
    if(rev_count > 0){
        DBReservation rev[] = new DBReservation[rev_count];
        rev = DBReserveManager.getAllReserves(ScreenManager.getInstance().getActivity());
        // Each reservation's alarm is cancelled (setAlaram with false) before the rows are
        // deleted, so no alarm fires for a reservation that no longer exists.
        for(int i = 0; rev_count > i; i++){
            ReserveManager.getInstance().setAlaram(ScreenManager.getInstance().getActivity(),rev[i], false);
        }
    }

    DBReserveManager.delete(ScreenManager.getInstance().getActivity(), DBReservation.CONTENT_URI);
        File dsmcc= new File("/storage/sdcard0/MobileTV/DSMCC/");
        // Also deletes the DSMCC cache directory, as exitMobileTV does.
        DeleteRecursive(dsmcc);
    }

    /**
     * Depth-first delete. Children are removed first, then the directory itself. A path that is
     * not a directory is left untouched.
     */
    static void DeleteRecursive(java.io.File fileOrDirectory) {
        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP"+fileOrDirectory.getPath());
        
         if(fileOrDirectory.isDirectory()){
             String[] children = fileOrDirectory.list();
             
             try {
                 // If list() returns null, the exception is caught and printed, and the directory
                 // stays in place.
                 for (int i = 0; i < children.length; i++)
                 {
                     java.io.File temp = new java.io.File(fileOrDirectory, children[i]);
                     if(temp.isDirectory())
                     {
                         Log.d("DeleteRecursive", "Recursive Call"+temp.getPath());
                         DeleteRecursive(temp);
                     }
                     else
                     {
                         Log.d("DeleteRecursive", "Delete File"+temp.getPath());
                         
                         boolean deleted = temp.delete();
                         if(deleted == false)
                         {
                             Log.d("DeleteRecursive", "DELETE FAIL");
                         }
                     }
                 }
                 // File.delete fails on a non-empty directory. If any child could not be removed,
                 // this step leaves the directory behind without reporting it.
                 fileOrDirectory.delete();
             } catch (Exception e) {
                 
                 e.printStackTrace();
             }
         }
    }
    /**
     * -1 is the "no reservation" marker set by resetStaticVariable and reservationFinish.
     */
    public static boolean isReservationRunning(){
        return mReserveEndTime != -1;
    }
    
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        }
    }; 
    
    /**
     * Id 0 creates a date picker that opens at year 2100, month index 1, day 20. Its listener does
     * nothing with the chosen date. Any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        
        case 0:
            dialog = new DatePickerDialog(
                this,
                dateListener,
                2100,1,20
            );
            break;
        }

        return dialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e("Robin", "onWindowFocusChanged, hasFocus = " + hasFocus);
        if (ViewSystemIndicator.getInstance().mExpandedStatusBar && hasFocus) {
            // the expanded status bar is closed again: drop the force-not-fullscreen flag
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags -= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            getWindow().setAttributes(attrs);
            // Clearing the marker means the flag adjustment runs once per status-bar expansion
            // rather than on every focus gain.
            ViewSystemIndicator.getInstance().mExpandedStatusBar = false;
            Log.e("Robin", "onWindowFocusChanged, hasFocus = " + hasFocus);
        }
    }
    
    /**
     * Hides the status indicator and the shortcut bar, but only on the TV screen while the
     * indicator is showing. Either way it removes its own pending copies. onPause cancels it.
     */
    public final Runnable mRunnableHideControl = new Runnable() {
       public void run() {
    	  	if(ViewSystemIndicator.getInstance().isShow() && ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_TV_SCREEN){
                ViewSystemIndicator.getInstance().hide();
                ViewShortcut.getInstance().hide();
                mHandler.removeCallbacks(mRunnableHideControl);
            } else {
                mHandler.removeCallbacks(mRunnableHideControl);
            }
        }
    };  

    /**
     * Static flag set true in onPause (after super) and false in onResume.
     */
    public static boolean FullScreenActivityIsPaused = false;
    /**
     * Key=value strings for AudioManager.setParameters. onPause sends the disable form.
     */
    public static String FM_AUDIO_ENABLE  = "AudioSetDtvFmEnable=1;";
    public static String FM_AUDIO_DISABLE = "AudioSetDtvFmEnable=0;";
    
    /**
     * Shared static callback registered in init. It hands each new surface to the Controller and
     * initializes the device, and it terminates the device when the surface goes away. Size
     * changes are ignored.
     */
    public static SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        public void surfaceDestroyed(SurfaceHolder holder) {
            Controller.getController().terminateDevice();
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Controller.getController().setSurfaceHolder(holder);
            Controller.getController().initializeDevice();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
        }
    };
    
    /**
     * EXTRA_INET_CONDITION is a percentage. Values above 50 select row 1 of WIFI_SIGNAL_STRENGTH
     * (the "_fully" icons) and all others select row 0. For example, 100 gives 1 and 0 gives 0.
     */
    private void updateConnectivity(Intent intent) {
        int inetCondition = intent.getIntExtra(
                ConnectivityManager.EXTRA_INET_CONDITION, 0);
        mInetCondition = (inetCondition > 50 ? 1 : 0);
        updateWifiIcons();
    }
    
    private int mInetCondition = 0;
    
    /**
     * Updates the enabled, connected, SSID and level fields from one Wi-Fi broadcast, then always
     * refreshes the icons.
     */
    private void updateWifiState(Intent intent) {
        final String action = intent.getAction();
        
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            mWifiEnabled = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED;
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            mWifiConnected = networkInfo != null && networkInfo.isConnected();
            // If Connected grab the signal strength
            if (mWifiConnected) {
                WifiInfo info = ((WifiManager)getSystemService (Context.WIFI_SERVICE)).getConnectionInfo();
                if (info != null) {
                    int newRssi = info.getRssi();
                    // With WIFI_LEVEL_COUNT of 5, calculateSignalLevel maps the RSSI to a level
                    // from 0 to 4, which is used as the column in WIFI_SIGNAL_STRENGTH.
                    int newSignalLevel = WifiManager.calculateSignalLevel(newRssi,
                            WIFI_LEVEL_COUNT);
                    if (newSignalLevel != mWifiLevel) {
                        mWifiLevel = newSignalLevel;
                    }
                }
            }
    
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = (NetworkInfo)
                    intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The SSID is looked up only on the transition from disconnected to connected. Losing
            // the connection clears it.
            boolean wasConnected = mWifiConnected;
            mWifiConnected = networkInfo != null && networkInfo.isConnected();
            if (mWifiConnected && !wasConnected) {
                // try getting name right away
                WifiInfo wifiInfo = (WifiInfo) intent.getParcelableExtra(
                        WifiManager.EXTRA_WIFI_INFO);
                // If the broadcast carries no WifiInfo, the current connection info from
                // mWifiManager is used instead.
                if (wifiInfo == null) {
                    wifiInfo = mWifiManager.getConnectionInfo();
                }
                if (wifiInfo != null) {
                    mWifiSsid = huntForSsid(wifiInfo);
                } else {
                    mWifiSsid = null;
                }
            } else if (!mWifiConnected) {
                mWifiSsid = null;
            }
            
            // If Connected grab the signal strength
            if (mWifiConnected) {
                WifiInfo info = ((WifiManager)getSystemService (Context.WIFI_SERVICE)).getConnectionInfo();
                if (info != null) {
                    int newRssi = info.getRssi();
                    int newSignalLevel = WifiManager.calculateSignalLevel(newRssi,
                            WIFI_LEVEL_COUNT);
                    if (newSignalLevel != mWifiLevel) {
                        mWifiLevel = newSignalLevel;
                    }
                }
            }
        }
        
        else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            // A missing extra defaults to -200, which maps to level 0, the weakest icon.
            mWifiRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
            mWifiLevel = WifiManager.calculateSignalLevel(
                    mWifiRssi, WIFI_LEVEL_COUNT);
        }

        updateWifiIcons();
    }

    /**
     * Chooses the signal icon and the traffic icon, then pushes both to ViewSystemIndicator along
     * with the enabled state.
     */
    private void updateWifiIcons() {
        if (mWifiConnected) {
            // The row is chosen by internet condition and the column by signal level. For example,
            // mInetCondition 1 and mWifiLevel 3 select stat_sys_wifi_signal_3_fully.
            mWifiIconId = WIFI_SIGNAL_STRENGTH[mInetCondition][mWifiLevel];
        } else {
            // Not connected: enabled Wi-Fi shows the null-signal icon, disabled Wi-Fi shows none
            // (id 0).
            mWifiIconId = mWifiEnabled ? R.drawable.stat_sys_wifi_signal_null
                            : 0;
        }

        // The traffic icon is set only while connected with a known SSID. An unknown activity
        // value, or being disconnected, leaves the previous id unchanged.
        if (mWifiConnected) {
            if (mWifiSsid == null) {
                mWifiActivityIconId = 0;
            } else {
                switch (mWifiActivity) {
                    case TelephonyManager.DATA_ACTIVITY_IN:
                        mWifiActivityIconId = R.drawable.stat_sys_wifi_in;
                        break;
                    case TelephonyManager.DATA_ACTIVITY_OUT:
                        mWifiActivityIconId = R.drawable.stat_sys_wifi_out;
                        break;
                    case TelephonyManager.DATA_ACTIVITY_INOUT:
                        mWifiActivityIconId = R.drawable.stat_sys_wifi_inout;
                        break;
                    case TelephonyManager.DATA_ACTIVITY_NONE:
                        mWifiActivityIconId = 0;
                        break;
                    default:
                        break;
                }
            }
        }
       ViewSystemIndicator.getInstance().setWifiIcon(mWifiEnabled, mWifiIconId, mWifiActivityIconId);
    }
    
    /**
     * Returns the SSID from the connection info if it is present. Otherwise it searches the
     * configured networks for a matching network id, and returns null when nothing matches.
     */
    private String huntForSsid(WifiInfo info) {
        String ssid = info.getSSID();
        if (ssid != null) {
            return ssid;
        }
        // OK, it's not in the connectionInfo; we have to go hunting for it
        List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
        Iterator<WifiConfiguration> it = networks.iterator();
        while (it.hasNext()) {
            WifiConfiguration net = it.next();
            if (net.networkId ==  info.getNetworkId()) {
                return net.SSID;
            }
        }
        return null;
    }
    
    /**
     * Handles AsyncChannel messages from the Wi-Fi service. A successful half connection is
     * upgraded to a full connection. Activity updates change mWifiActivity, and the new value
     * shows on the next updateWifiIcons call.
     */
    class WifiHandler extends Handler {
        // The wifi service's data-activity message, whose arg1 is a TelephonyManager.DATA_ACTIVITY_* value.
        static final int DATA_ACTIVITY_NOTIFICATION = 1;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AsyncChannel.CMD_CHANNEL_HALF_CONNECTED: {
                    if (msg.arg1 == AsyncChannel.STATUS_SUCCESSFUL) {
                        mWifiChannel.sendMessage(Message.obtain(this,
                                AsyncChannel.CMD_CHANNEL_FULL_CONNECTION));
                    }
                    break;
                }           
                case DATA_ACTIVITY_NOTIFICATION:
                    if (msg.arg1 != mWifiActivity) {
                        mWifiActivity = msg.arg1;
                    }
                    break;
            }
        }
    }
    /**
     * Static, so a single receiver instance is registered on the application context.
     * destoryWifiListener unregisters it and clears it.
     */
    private static WifiStateListener wifiListener;
    private AsyncChannel mWifiChannel;

    /**
     * Rows are indexed by mInetCondition (0 or 1) and columns by signal level (0 to 4).
     */
    static final int[][] WIFI_SIGNAL_STRENGTH = {
        { R.drawable.stat_sys_wifi_signal_0, R.drawable.stat_sys_wifi_signal_1,
                R.drawable.stat_sys_wifi_signal_2, R.drawable.stat_sys_wifi_signal_3,
                R.drawable.stat_sys_wifi_signal_4 },
        { R.drawable.stat_sys_wifi_signal_0, R.drawable.stat_sys_wifi_signal_1_fully,
                R.drawable.stat_sys_wifi_signal_2_fully, R.drawable.stat_sys_wifi_signal_3_fully,
                R.drawable.stat_sys_wifi_signal_4_fully }
    };

    /**
     * Set from the row length, which is 5. calculateSignalLevel therefore returns levels 0 to 4,
     * matching the table columns.
     */
    static final int WIFI_LEVEL_COUNT = WIFI_SIGNAL_STRENGTH[0].length;
    boolean mWifiEnabled, mWifiConnected;
    int mWifiLevel;
    int mWifiRssi;
    int mWifiIconId = 0;
    /**
     * Starts as NONE, which gives no traffic icon until WifiHandler reports activity.
     */
    private int mWifiActivity = TelephonyManager.DATA_ACTIVITY_NONE;
    private String mWifiSsid;
    private int mWifiActivityIconId = 0;
    
    /**
     * Routes each broadcast by action: Wi-Fi changes go to updateWifiState, connectivity changes
     * to updateConnectivity, and SMS, MMS and Bluetooth requests show the notice icon when the
     * reminder preference is on.
     */
    private class WifiStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Trace.e("alex.park : WifiStateListener onReceive called");
            String action = intent.getAction();
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)
                    || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) 
                    || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                updateWifiState(intent);
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                     action.equals(ConnectivityManager.INET_CONDITION_ACTION)){
                updateConnectivity(intent);
            }
            else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
              if(MTVPreferences.getInstance().getNotiReminder() == MTVPreferences.VALUE_ON){
                ViewSystemIndicator.getInstance().showNotiIcon();
              }
            }
            else if (action.equals(MMSACTION)) {
              if(MTVPreferences.getInstance().getNotiReminder() == MTVPreferences.VALUE_ON){
                ViewSystemIndicator.getInstance().showNotiIcon();
              }
            }
            else if  (action.equals(BT_INCOMING_ACTION)) {
                if(MTVPreferences.getInstance().getNotiReminder() == MTVPreferences.VALUE_ON){
                  ViewSystemIndicator.getInstance().showNotiIcon();
                }
            }else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                if(intent.getIntExtra("state", 0) == 0){
                    ViewShortcut.getInstance().setModeSoundShow(false);
                }
                else if(intent.getIntExtra("state", 0) == 1){
                    ViewShortcut.getInstance().setModeSoundShow(true);
                }    
                if(mScreenMgr.getState() == ScreenManager.VIEW_STATE_TV_SCREEN){
              	  
                      ViewShortcut.getInstance().show();
                      
                  }        	  
                if(mAntennaDialog != null)
                	ViewShortcut.getInstance().removeHideControl();
               
            }

            else {
                Log.d("chan", "chan test bt " + action);
            }
            
    }
    }
    /**
     * Caches the WifiManager used by the state handlers, clears the Wi-Fi icon when Wi-Fi is
     * disabled, and registers the shared receiver under three filters on the application context.
     */
    private void  initWifiListener() {

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
     
        if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED   )
        {
        	mWifiEnabled=false;
        	ViewSystemIndicator.getInstance().setWifiIcon(mWifiEnabled, 0, 0);
        }
        
        // With no messenger the AsyncChannel is never connected, so WifiHandler receives no
        // messages and mWifiActivity stays NONE.
        Handler handler = new WifiHandler();
        mWifiChannel =  new AsyncChannel();
        Messenger wifiMessenger = null; // the host's WifiManager serves no data-activity messenger
        if (wifiMessenger != null) {
            mWifiChannel.connect(this, handler, wifiMessenger);
        }
        // Reuses an existing receiver instance rather than creating a second one.
        if(wifiListener==null) {
            wifiListener = new WifiStateListener ();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.INET_CONDITION_ACTION);
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        getApplicationContext().registerReceiver(wifiListener, filter);
        
        // The MMS filter also declares the MMS MIME type, because push intents of this kind carry
        // a data type and a filter without one would not match them.
        IntentFilter mmsFilter = new IntentFilter();
        mmsFilter.addAction(MMSACTION);
        try {
            mmsFilter.addDataType("application/vnd.wap.mms-message");
        } catch ( android.content.IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }  
        getApplicationContext().registerReceiver(wifiListener, mmsFilter);
        // incoming call over bluetooth
                IntentFilter BTFilter = new IntentFilter();
                
                BTFilter.addAction(BT_INCOMING_ACTION);
                getApplicationContext().registerReceiver(wifiListener, BTFilter);
    }
    /**
     * Set by initWifiListener and cleared in destoryWifiListener. huntForSsid and the
     * network-state branch depend on it.
     */
    private WifiManager mWifiManager = null;
    
    /**
     * One unregisterReceiver call removes the receiver from all three filters registered in
     * initWifiListener.
     */
    private void destoryWifiListener() {
        mWifiManager = null;
        if (wifiListener != null) {
            getApplicationContext().unregisterReceiver(wifiListener);
            wifiListener = null;
        }
    }

}
