/*
 * Connects the TV screens and dialogs to a single MtvController: it forwards tuning, scan,
 * recording, replay, DSMCC and playback commands, and receives that controller's callbacks through
 * the two listener interfaces. Delayed and UI-side work runs as Runnables or messages on the
 * Handler passed in by the Activity, so the callbacks mostly record state and post work. Scan
 * results and program guides are copied from the controller's arrays into the DB managers, and the
 * last channel is kept in MTVPreferences. The expected order is construct, setSurfaceHolder,
 * initializeTV, then startTV/stopTV and scans, with terminateTV last, after which mController,
 * mActivity and mHandler are null.
 */
package com.android.mobiletv.app.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.common.Config;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogCommon;
import com.android.mobiletv.app.dialog.DialogParentalLock;
import com.android.mobiletv.app.dialog.DialogScan;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.ATVAreaManager;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBProgramManager;
import com.android.mobiletv.app.manager.DBServiceListManager;
import com.android.mobiletv.app.manager.MediaManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.manager.SoundManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBChannelList;
import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.ui.ViewCaption;
import com.android.mobiletv.app.ui.ViewCapture;
import com.android.mobiletv.app.ui.ViewDsmcc;
import com.android.mobiletv.app.ui.ViewGinga;
import com.android.mobiletv.app.ui.ViewReplay;
import com.android.mobiletv.app.ui.ViewSystemIndicator;
import com.bellavia.mtv.isdbt.BMLEventMessage;
import com.bellavia.mtv.isdbt.ChannelList;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.ProgramList;
import com.bellavia.mtv.isdbt.controller.MtvCaptionController;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.isdbt.controller.MtvListener;
import com.bellavia.mtv.player.Mp4Player;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The constructor registers this object as both the main and the DSMCC listener of mController, so
 * every callback below comes from that controller.
 */
public class Controller implements
        MtvListener.onMtvListener, MtvListener.onDSMCCListener {

    /**
     * Set to null by terminateTV; isValidInstance reports whether it is still present, and most
     * methods dereference it without a check, so they must not be called after termination.
     */
    private MtvController mController;
    private Mp4Player mMp4Player = null;
    private ScreenManager mScreenMgr = null;
    private Activity mActivity = null;
    private Handler mHandler = null;
    private SurfaceHolder mSurfaceHolder = null;

    private static Controller sInstance = null;

    /**
     * Last quality value reported by onSignalQulityUpdate; a value of 0 counts as a weak sample.
     */
    public int mSignalQuality = 0;
    private boolean mFirstSignalWeak = false;
    /**
     * Number of consecutive zero-quality reports needed before the weak-signal prompt is posted.
     */
    private final int mMaxWeaksignal = 10;
	private int mWeakSignalCount = 0;
    /**
     * Set to true only by unlockParentalRating and never reset in this class, so once unlocked,
     * later ratings no longer block playback.
     */
    private boolean mParentalRatingUnlocked = false;
    private String mRecordFileName;
    private String mReplayFileName;
    private AlertDialog mSignalWeakDialog = null;
    private DialogScan mDialogScan = null;
    /**
     * Cache of the last DSMCC download: when true, startDSMCC replays the completion callback with
     * mGingaStartPath instead of downloading again; stopTV and stopTV_withoutIntent clear both.
     */
    private boolean mAlreadyCompleted = false;
    private String mGingaStartPath = null;
    private boolean mRecordErrorOccured = false;
    /**
     * Epoch milliseconds of the latest TOT from onTotReceived, or -1 until the first one arrives.
     */
    private long mLatestTot = -1;
    public int mobiletv_sound_state = -1;
    private Toast replayAlert = null;
    /**
     * Read after stopRec in startTVAfterEndofRecord to decide whether to post the stop-and-restart
     * runnable, which clears it again.
     */
    public boolean mNeedToChannelChangeAfterEndofRecord = false;

    // sound effect
    public static final int TV_SOUND_EFFECT_NORMAL = 0;
    public static final int TV_SOUND_EFFECT_5_1 = 5;

    /**
     * Message "what" codes sent to mHandler through sendUiEvent.
     */
    public static final int UI_EVENT_SET_SCREEN_STATE = 0;
    public static final int UI_EVENT_CAPTURE_SCREEN = 1;
    public static final int UI_EVENT_RECORD_STARTED = 2;
    public static final int UI_EVENT_RECORD_STOPPED = 3;
    public static final int UI_EVENT_RESERVATION_EXPIRED = 4;

    /**
     * Shows the weak-signal prompt, posted by onSignalQulityUpdate after the threshold is reached;
     * it does nothing unless the service is playing.
     */
    private Runnable mRunnableSignalWeak = new Runnable() {
        @Override
        public void run() {
            if (mController != null && mController.getServiceState() == Jelly.JELLY_STATE_PLAYING) {
                // Drops any other pending copy of this runnable so one weak spell produces at most
                // one prompt attempt.
                mHandler.removeCallbacks(mRunnableSignalWeak);
                // The prompt appears only if the user has not dismissed it before, only on the TV
                // or record screen, never over a visible scan dialog, and only when no prompt is
                // already open.
                if(mFirstSignalWeak == false && (ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_TV_SCREEN || ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_RECORD)
                   && (mDialogScan == null || mDialogScan.isShowing() == false) && mSignalWeakDialog == null) {
                    mSignalWeakDialog = new AlertDialog.Builder(mActivity).setTitle(mActivity.getResources().getString(R.string.weak_signal_title))
                        .setMessage("\n" + mActivity.getResources().getString(R.string.signal_weak) + "\n")
                        .setPositiveButton(mActivity.getResources().getString(R.string.search),
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                       // Clearing the reference lets a later weak spell show a new
                                       // prompt; the search button then starts a full rescan.
                                       mSignalWeakDialog = null;
                                       scanChannels();
                                   }
                        })
                        .setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                       mSignalWeakDialog = null;
                                       // Cancelling sets mFirstSignalWeak, which stops
                                       // onSignalQulityUpdate from counting weak samples until
                                       // setFirstSignalWeak(false) is called.
                                       mFirstSignalWeak = true;
                                    }
                        })
                        .show();
                    DialogUtil.setAudioControl(mSignalWeakDialog);
                }
            }
        }
    };

    /**
     * Posted 3000 ms after a replay file is generated; it hands the file to MediaManager and only
     * logs an IOException.
     */
    private Runnable mStartMediaScan = new Runnable() {
        @Override
        public void run() {
            if (mReplayFileName != null) {
                try {
                    MediaManager.getInstance(mActivity).startMediaScan(mReplayFileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Posted 500 ms after a replay file is generated; it opens the replay view only while the
     * full-screen Activity is not paused, otherwise the file is not shown.
     */
    private Runnable mStartReplayFile = new Runnable() {
        @Override
        public void run() {
            if (mReplayFileName != null && !FullScreen.FullScreenActivityIsPaused) {
                ViewReplay.getInstance().setFile(mReplayFileName);
                ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_REPLAY);
            }
        }
    };

    /**
     * Restarts the last channel from a clean stop and clears the end-of-record flag, posted by
     * startTVAfterEndofRecord after the recording is stopped.
     */
    private Runnable mRunnableStopTVnStartTV = new Runnable() {

        @Override
        public void run() {
            stopTV();
            mNeedToChannelChangeAfterEndofRecord = false;
            startTV(MTVPreferences.getInstance().getLastChannel());
        }
    };

    private boolean mMute = false;
    /**
     * Reads mMute when it runs, not when it was posted, so with several quick mute calls the last
     * value wins.
     */
    private Runnable mDoMute = new Runnable() {

        @Override
        public void run() {
            AudioManager am = (AudioManager) mActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            // While the service is scanning, audio stays disabled even if mMute is false.
            if(mMute == false && mController.getServiceState() != Jelly.JELLY_STATE_SCANNING) {
                am.setParameters(FullScreen.FM_AUDIO_ENABLE);
            }
            else {
                am.setParameters(FullScreen.FM_AUDIO_DISABLE);
            }
        }
    };

    /**
     * Hides the system indicator only if it is visible on the TV screen; onChannelStarted
     * schedules it 5000 ms after a channel starts.
     */
    public final Runnable mRunnableHideControl = new Runnable() {
        @Override
        public void run() {
            if (ViewSystemIndicator.getInstance().isShow() && ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_TV_SCREEN){
                ViewSystemIndicator.getInstance().hide();
                mHandler.removeCallbacks(mRunnableHideControl);
            } else {
                mHandler.removeCallbacks(mRunnableHideControl);
            }
        }
    };

    /**
     * Returns null before the first instance is constructed and after terminateTV.
     */
    public static Controller getController() {
        return sInstance;
    }

    public boolean isValidInstance() {
        return (mController != null);
    }

    public long getLatestTot() {
        return mLatestTot;
    }

    public void setFirstSignalWeak(boolean state) {
        mFirstSignalWeak = state;
    }

    public boolean getFirstSignalWeak(){
        return mFirstSignalWeak;
    }

    /**
     * Creates the MtvController and Mp4Player and publishes this object as the shared instance,
     * replacing any earlier one.
     */
    public Controller(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        mScreenMgr = ScreenManager.getInstance();
        mController = new MtvController();
        mController.setListener(this);
        mController.setDSMCCListener(this);
        mMp4Player =  new Mp4Player();
        sInstance = this;
    }

    /**
     * Configures the controller from preferences and chooses a start channel when channels exist;
     * it always returns true.
     */
    public boolean initializeTV() {
        int area = MTVPreferences.getInstance().getATVArea();
        int lastChannel = MTVPreferences.getInstance().getLastChannel();
        int chCount = DBChannelManager.getCount(mActivity);
        Trace.d("DBChannel get count" + chCount);

        AudioManager am = (AudioManager) mActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Audio starts disabled; startTV later enables it through mute(false) unless SoundManager
        // is in mute mode.
        am.setParameters(FullScreen.FM_AUDIO_DISABLE);

        // A failed initialization is only logged: area and scan mode are skipped, but the channel
        // list below is still loaded.
        if(mController.initializeTV()) {
            enableBufferForReplay(true);
            setArea(ATVAreaManager.getAreaIndexForJelly(area));

            // The Japan area forces the ISDBT scan mode whatever TV mode is stored; other areas
            // map DUAL_MODES, DTV_MODE_ONLY and any other value to dual, ISDBT and analog.
            if (MTVPreferences.getInstance().getATVArea() == ATVAreaManager.JAPAN) {
                setScanMode(Jelly.SCAN_MODE_ISDBT);
            } else {
                if (MTVPreferences.getInstance().getTVMode() == MTVPreferences.DUAL_MODES) {
                    setScanMode(Jelly.SCAN_MODE_DUAL);
                } else if (MTVPreferences.getInstance().getTVMode() == MTVPreferences.DTV_MODE_ONLY) {
                    setScanMode(Jelly.SCAN_MODE_ISDBT);
                } else {
                    setScanMode(Jelly.SCAN_MODE_ANALOG);
                }
            }
        }
        else {
            Trace.d("MtvController initialize fail!!");
        }

        // With no stored channels, the controller gets no channel list and the last channel is
        // left as it was, possibly -1.
        if(chCount > 0) {
            mController.setChannelList(DBServiceListManager.getAllServiceLists(mActivity));
            // -1 means no channel was chosen yet, so the first stored channel's physical number
            // becomes the last channel.
            if(lastChannel == -1) {
                DBChannel startChannel = DBChannelManager.getFirst(mActivity);
                lastChannel = startChannel.mPhysicalNum;
                MTVPreferences.getInstance().setLastChannel(lastChannel);
            }
        }
        return true;
    }

    /**
     * The holder is also kept in mSurfaceHolder so startPlayBack can rebind the player to it
     * before opening a file.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        mController.setSurfaceHolder(holder);
        mSurfaceHolder = holder;
        if(mMp4Player != null) {
            mMp4Player.setDisplay(holder);
        }
    }

    /**
     * Returns true only when the controller accepts the channel; on failure the last-channel
     * preference and the weak-signal counter are left unchanged.
     */
    public boolean startTV(int channel) {
        boolean ret = false;
        // The DSMCC view is reset to the checking state before tuning, whether or not tuning
        // succeeds.
        ViewDsmcc.getInstance().setState(ViewDsmcc.DSMCC_CHECK);
        if(mController.startTV(channel)) {
            // Volume is restored and audio unmuted only when SoundManager exists and is not in
            // mute mode.
            if( SoundManager.getInstance() != null &&
               !SoundManager.getInstance().isMuteMode() ) {
                SoundManager.getInstance().volumeSet();
                mute(false);
            }
            mWeakSignalCount = 0;
            // Restarts weak-signal counting for the new channel by dropping any pending prompt.
            if (mHandler != null && mFirstSignalWeak == false) {
                mHandler.removeCallbacks(mRunnableSignalWeak);
            }
            MTVPreferences.getInstance().setLastChannel(channel);
            ret = true;
        }

        return ret;
    }

    /**
     * Tears down captions and DSMCC, clears the DSMCC cache and any weak-signal prompt, then stops
     * the controller; returns false if mController is already null.
     */
    public boolean stopTV() {
        boolean ret = false;

        //When TV stop, Delete View Caption
        if (MtvCaptionController.getInstance().captionStarted()) {
            ViewCaption.getInstance().hide();
            MtvCaptionController.getInstance().stopCaption();
        }
        stopDSMCC();

        ViewDsmcc.getInstance().setState(ViewDsmcc.DSMCC_CHECK);
        // Clearing the cache makes the next channel download its DSMCC data again instead of
        // reusing the previous path.
        mAlreadyCompleted = false;
        mGingaStartPath = null;

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableSignalWeak);
        }
        mWeakSignalCount = 0;
        if (mSignalWeakDialog != null) {
            mSignalWeakDialog.dismiss();
            mSignalWeakDialog = null;
        }

        if (mController != null) {
            ret = mController.stopTV();
        }

        return ret;
    }

    /**
     * Same cleanup as stopTV except captions are left running, and mController is not
     * null-checked, so it must not be called after terminateTV.
     */
    public boolean stopTV_withoutIntent() {

        ViewDsmcc.getInstance().setState(ViewDsmcc.DSMCC_CHECK);
        stopDSMCC();

        mAlreadyCompleted = false;
        mGingaStartPath = null;

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableSignalWeak);
        }
        mWeakSignalCount = 0;
        if (mSignalWeakDialog != null) {
            mSignalWeakDialog.dismiss();
            mSignalWeakDialog = null;
        }

        return mController.stopTV();
    }

    /**
     * Releases the controller and drops the Activity, Handler and shared instance; it always
     * returns false.
     */
    public boolean terminateTV() {
        mWeakSignalCount = 0;

        if (mHandler != null) {
            // Only the hide-control runnable is removed here; other runnables still queued on the
            // handler can run later.
            mHandler.removeCallbacks(mRunnableHideControl);
        }

        mController.terminateTV();
        mController = null;
        mActivity = null;
        mHandler = null;
        sInstance = null;

        return false;
    }

    public boolean initializeDevice() {
        mController.initializeDevice();
        return true;
    }

    public boolean newTerminateDevice()
    {
         mController.newTerminateDevice();
         return true;
    }

    public boolean terminateDevice(){
        mController.terminateDevice();
        return false;
    }

    /**
     * Starts a full rescan; returns false only when the controller refuses to start, and true when
     * a scan is already running.
     */
    public boolean scanChannels() {
        boolean ret = true;
        mWeakSignalCount = 0;

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableSignalWeak);
        }

        // An active recording is stopped and saved first, because the scan replaces the channel
        // data.
        if(mScreenMgr.getState() == ScreenManager.VIEW_STATE_RECORD)
            stopRec(true);

        // isScanning is true while the scan dialog shows, so a second call does not start another
        // scan.
        if(isScanning() == false) {
            if(mController.scanChannels()) {
                mute(true);

                // The progress maximum matches the channels the mode covers; for example, in
                // DUAL_MODES it is the analog maximum plus the digital maximum.
                int max = 0;
                if (MTVPreferences.getInstance().getTVMode() == MTVPreferences.DUAL_MODES) {
                    max = ATVAreaManager.getMaxAnalogChannels() + ATVAreaManager.getMaxDigitalChannels();
                } else if (MTVPreferences.getInstance().getTVMode() == MTVPreferences.DTV_MODE_ONLY) {
                    max = ATVAreaManager.getMaxDigitalChannels();
                } else {
                    max = ATVAreaManager.getMaxAnalogChannels();
                }
                mDialogScan = DialogScan.DialogBuilder(mActivity)
                                        .setTitleText(R.string.search_channels)
                                        .setContentText(mActivity.getString(R.string.channel_found, 0))
                                        .setMax(max)
                                        .setProgress(0);
                mDialogScan.setCanceledOnTouchOutside(false);
                mDialogScan.show();

                // All stored service lists, channels and programs are deleted once the scan
                // starts, so the old data is gone even if the scan later finds nothing.
                DBServiceListManager.delete(mActivity, DBChannelList.CONTENT_URI);
                DBChannelManager.delete(mActivity, DBChannel.CONTENT_URI);
                DBProgramManager.delete(mActivity, DBProgram.CONTENT_URI);
            }
            else
                ret = false;
        }
        return ret;
    }

    /**
     * Dismisses the scan dialog before stopping, which makes isScanning false immediately.
     */
    public boolean stopScan() {
        if(mDialogScan != null && mDialogScan.isShowing()) {
            mDialogScan.dismiss();
            mDialogScan = null;
        }
        return mController.stopScan();
    }

    public boolean isScanning() {
        return ((mDialogScan != null) && (mDialogScan.isShowing()));
    }

    public ChannelList[] getServiceList() {
        return mController.getChannelList();
    }

    public ProgramList[] getProgramList() {
        return mController.getProgramList();
    }

    public void captureScreen() {
        mController.captureScreen();
    }

    public void getFrameBuffer() {
        mController.getFrameBuffer();
    }

    public void startRec(String fileName) {
        mRecordFileName = fileName;
        mController.startRec(fileName);
    }

    public void stopRec(boolean bSave) {
        mController.stopRec(bSave);
    }

    public void setMultiLanguage(int mode){
        mController.setMultiLanguage(mode);
    }

    public void setVolume(int level){
        mController.setVolume(level);
    }

    public boolean setArea(int areaCode){
        return mController.setArea(areaCode);
    }

    public void setScanMode(int scanMode) {
        mController.setScanMode(scanMode);
    }

    /**
     * Starts a DSMCC download into saveDir, or, if one already completed on this channel, reports
     * that completion again at once with version 0 and the saved start path.
     */
    public boolean startDSMCC(String saveDir) {
        boolean ret = false;
        if(!mAlreadyCompleted) {
            ret = mController.startDsmcc(saveDir);
        }
        else {
            onDSMCCDownloadCompletedCallback(0, mGingaStartPath);
            ret = true;
        }

        return ret;
    }

    /**
     * Returns true without work after terminateTV, which lets stopTV run its cleanup even when the
     * controller is gone.
     */
    public boolean stopDSMCC(){
        return mController == null? true : mController.stopDsmcc();
    }

    public void setAudioEffect(boolean enable, int level) {
        mController.setSoundEffect(enable, level);
    }

    public int getPlayerState() {
        return 1;
    }

    /**
     * Restarts the weak-signal count from zero and cancels any pending prompt, without touching an
     * open prompt or mFirstSignalWeak.
     */
    public void reStartSignalWeakCheck(){
        mWeakSignalCount = 0;
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableSignalWeak);
        }
    }

    public void removeRunnable()
    {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableSignalWeak);
        }
    }

    /**
     * A stored last channel above 100 moves the screen to the shortcut state; at 100 or below
     * nothing happens.
     */
    public void startReservation() {
        if (MTVPreferences.getInstance().getLastChannel() > 100) {
            sendUiEvent(
                Controller.UI_EVENT_SET_SCREEN_STATE,
                ScreenManager.VIEW_STATE_SHORTCUT,
                0,
                null,
                0
                );
        }
    }

    /**
     * Builds a Message from what, arg1, arg2 and obj; a delay of 0 sends it at once, otherwise
     * after that many milliseconds; when mHandler is null after termination the event is dropped.
     */
    public void sendUiEvent(int what, int arg1, int arg2, Object obj, int timeDalay) {
        if(mHandler != null) {
            if (timeDalay == 0)
                mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2, obj));
            else
                mHandler.sendMessageDelayed(mHandler.obtainMessage(what, arg1, arg2, obj), timeDalay);
        }
    }

    /**
     * When not yet unlocked, stops the TV and asks for confirmation; confirming opens the password
     * dialog, and a blocked program stays stopped if the user declines.
     */
    public void checkParentalLock() {
        if (!mParentalRatingUnlocked) {
            stopTV();
            DialogCommon.DialogBuilder(mActivity, R.string.program_blocked)
                        .setListener(new DialogCommon.OnDialogListener() {
                            @Override
                            public void onPositiveClicked() {
                                DialogParentalLock.DialogBuilder(mActivity, R.string.enter_password)
                                    .setListener(new DialogParentalLock.OnParentalLockListener() {
                                        @Override
                                        public void onDialogClosed(String parentalpassWord) {
                                            // The close callback calls unlockParentalRating
                                            // without using the string it receives.
                                            unlockParentalRating();
                                        }
                                    }).show();
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        }).show();
        }
    }

    /**
     * Marks the rating as unlocked and restarts the last channel, so this also resumes playback
     * stopped by checkParentalLock.
     */
    public void unlockParentalRating() {
        mParentalRatingUnlocked = true;
        startTV(MTVPreferences.getInstance().getLastChannel());
    }

    /**
     * Last arg1 seen in a discovery progress report; the scan bar advances only when it changes,
     * and it returns to 0 when the scan completes.
     */
    private int mBackUpFreq = 0;

    /**
     * Advances the scan dialog during discovery and, on completion, stores the found services,
     * tunes the first channel or offers a rescan.
     */
    @Override
    public void onServiceDiscoveryProgress(int what, int arg1, boolean arg2) {
        switch(what) {
        case Jelly.JELLY_SERVICE_DISCOVERY_PROGRESS:
            Trace.d("mJellyHandler received msg = JELLY_SERVICE_DISCOVERY_PROGRESS");
            // A repeated report with the same arg1 is ignored; for example, reports with arg1 5,
            // 5, 7 advance the bar twice.
            if (mBackUpFreq != arg1) {
                mBackUpFreq = arg1;
                if (mDialogScan != null) {
                    mDialogScan.increaseProgress(arg2);
                }
            }
            break;
        case Jelly.JELLY_SERVICE_DISCOVERY_COMPLETE:
            mBackUpFreq = 0;

            ChannelList[] aServiceList = null;
            if(mController != null) {
                aServiceList = mController.getChannelList();
            }

            // Convert ChannelList to DBChannelList
            if(aServiceList != null && aServiceList.length > 0) {
                // The same two objects are reused for every entry, with all copied fields
                // overwritten on each pass.
                DBChannel channel = new DBChannel();
                DBChannelList service = new DBChannelList();
                for (int i = 0; i < aServiceList.length; i++) {
                    // The first null entry ends the copy; entries after it are not stored.
                    if (aServiceList[i] == null)
                        break;

                    // Add channel into ChannelList
                    service.channelNumber      = aServiceList[i].channelNumber;
                    service.networkID          = aServiceList[i].networkID;
                    service.remoteControlKeyId = aServiceList[i].remoteControlKeyId;
                    service.serviceID          = aServiceList[i].serviceID;
                    service.transportStreamID  = aServiceList[i].transportStreamID;
                    service.atvStandard        = aServiceList[i].atvStandard;

                    // Add channel into Channel
                    channel.mPhysicalNum = aServiceList[i].channelNumber;
                    // Above 100 the virtual number is the physical number minus 100, so physical
                    // 105 becomes virtual 5 named "Analog 5"; otherwise the remote-control key ID
                    // is used.
                    if(channel.mPhysicalNum > 100) {
                        channel.mVirtualNum = channel.mPhysicalNum - 100;
                    }
                    else
                        channel.mVirtualNum = service.remoteControlKeyId;
                    // A negative atvStandard gives service type 1, any other value gives type 2.
                    if(aServiceList[i].atvStandard<0) {
                        channel.mServiceType = 1;
                    } else {
                        channel.mServiceType = 2;
                    }

                    // Below 100 the broadcast service name is kept; 100 or above gets the "Analog"
                    // name, so physical 100 is named "Analog " plus its remote-control key ID.
                    if (service.channelNumber < 100) {
                        service.serviceName = aServiceList[i].serviceName;
                    }
                    else {
                        service.serviceName = "Analog " + channel.mVirtualNum;
                    }
                    if (service.channelNumber < 100) {
                        channel.mChannelName   = aServiceList[i].serviceName;
                    }
                    else {
                        channel.mChannelName   = "Analog " + channel.mVirtualNum;
                    }

                    // -1 for mUriId on both objects before each write.
                    channel.mUriId = -1;
                    service.mUriId = -1;

                    //Add channel
                    DBServiceListManager.updateOrInsert(mActivity, service);
                    DBChannelManager.updateOrInsert(mActivity, channel);
                }

                // The first stored channel, read after all writes, becomes the last channel and is
                // tuned at once.
                DBChannel startChannel = DBChannelManager.getFirst(mActivity);
                MTVPreferences.getInstance().setLastChannel(startChannel.mPhysicalNum);
                startTV(startChannel.mPhysicalNum);

                // The result toast appears only if the scan dialog is still showing; it reports
                // the length of the returned array.
                if (mDialogScan != null && mDialogScan.isShowing()) {
                    mDialogScan.dismiss();
                    mDialogScan = null;
                    DialogToast.Show(R.string.channel_found, aServiceList.length);
                }

            } else {
                Trace.d("aServiceList == null or aServiceList.length == 0");
                // With nothing found the last channel becomes -1, the state initializeTV treats as
                // no channel chosen.
                MTVPreferences.getInstance().setLastChannel(-1);

                // The warning and rescan offer appear only when the scan dialog still exists, so a
                // scan already ended with stopScan shows nothing.
                if (mDialogScan != null) {
                    mDialogScan.dismiss();
                    mDialogScan = null;
                    DialogToast.Show(R.string.channel_found, 0);
                    AlertDialog searchWarningDialog = new AlertDialog.Builder(mActivity).setTitle(mActivity.getResources().getString(R.string.search_warning))
                            .setMessage("\n" + mActivity.getResources().getString(R.string.re_scan) + "\n")
                            .setPositiveButton(mActivity.getResources().getString(R.string.search),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        scanChannels();
                                    }
                            })
                            .setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                            })
                            .show();
                    DialogUtil.setAudioControl(searchWarningDialog);
                }
            }
            break;
        }

    }

    /**
     * On a completed update, replaces the stored programs of the current channel with the
     * controller's program list.
     */
    @Override
    public void onProgramUpdate(int what, int arg1) {
        switch(what) {
        case Jelly.JELLY_PROGRAM_UPDATE_COMPLETE:
            int currChannel = MTVPreferences.getInstance().getLastChannel();
            // The delete runs only when the find returns a non-null result.
            DBProgram[] old = DBProgramManager.find(mActivity, currChannel);
            if (old != null) {
                DBProgramManager.delete(mActivity, currChannel);
            }
            ProgramList[] aProgramList = mController.getProgramList();

            if(aProgramList != null) {
                DBProgram program = new DBProgram();
                // The DBProgram object is reused for each entry, and the first null entry ends the
                // loop.
                for (int i = 0; i < aProgramList.length; i++) {
                    if (aProgramList[i] == null)
                        break;

                    // Add program into ProgramList
                    program.mPch = aProgramList[i].channelNumber;
                    program.mPgmName = aProgramList[i].eventName;
                    program.mPgmDetail = aProgramList[i].eventDescription;
                    // The calendar starts at the current time in the default zone; set() then
                    // replaces the date and time fields, and the month is decremented because
                    // Calendar months start at 0.
                    Calendar cal = new GregorianCalendar(TimeZone.getDefault());
                    cal.set(aProgramList[i].startTimeYear,
                            aProgramList[i].startTimeMonth-1,
                            aProgramList[i].startTimeDay,
                            aProgramList[i].startTimeHour,
                            aProgramList[i].startTimeMinute,
                            aProgramList[i].startTimeSecond);
                    // set() does not clear milliseconds left from the current time, so dividing
                    // and multiplying by 1000 drops them.
                    program.mTimeStart  = (cal.getTime().getTime()/1000) * 1000;
                    // The end adds the duration in milliseconds; for example, 1 h 30 min 0 s adds
                    // 5,400,000 ms to the start.
                    program.mTimeEnd  = program.mTimeStart
                            + aProgramList[i].durationHour * 60 * 60 * 1000
                            + aProgramList[i].durationMinute * 60 * 1000
                            + aProgramList[i].durationSecond * 1000;

                    //Add program
                    DBProgramManager.updateOrInsert(mActivity, program);
                }
            }
            break;
        }
    }

    /**
     * Publishes the quality to the indicator and drives the weak-signal count.
     */
    @Override
    public void onSignalQulityUpdate(int what, int arg1) {
        switch(what) {
        case Jelly.JELLY_SIGNAL_QUALITY_UPDATE:
            mSignalQuality = arg1;
            ViewSystemIndicator.getInstance().setSignalQuality(arg1);

            // Counting is skipped entirely after the user cancelled the prompt, and the counter is
            // then left as it was.
            if (mFirstSignalWeak == false) {
                if (mSignalQuality == 0) {
                    mWeakSignalCount++;
                    // After 10 consecutive zero reports the counter resets and the prompt runnable
                    // is posted; for example, zeros 1 to 9 followed by a 3 reset the count to 0
                    // without posting.
                    if (mWeakSignalCount >= mMaxWeaksignal) {
                        if (mSignalWeakDialog == null) {
                            mWeakSignalCount = 0;
                            mHandler.postDelayed(mRunnableSignalWeak, 0);
                        }
                    }
                }
                else {
                    // Any non-zero report resets the count and closes an open prompt.
                    mWeakSignalCount = 0;
                    if (mSignalWeakDialog != null) {
                        mSignalWeakDialog.dismiss();
                        mSignalWeakDialog = null;
                    }
                }
            }

            break;
        }
    }

    /**
     * Only applies when the parental lock is on, and triggers checkParentalLock when the rating is
     * strictly greater than the age converted from the stored index.
     */
    @Override
    public void onParentalRating(int parentalRate) {
        MTVPreferences pref = MTVPreferences.getInstance();
        if (pref.getParentalLock() == MTVPreferences.VALUE_ON) {
            if (parentalRate > pref.convertIndexToAge(pref.getParentalLockAge())) {
                checkParentalLock();
            }
        }
    }

    @Override
    public void onDSMCCVersionChangedCallback(int version) {
        Trace.d("onDSMCCVersionChangedCallback version = " + version);
        // A new carousel version moves the DSMCC view to downloading.
        ViewDsmcc.getInstance().setState(ViewDsmcc.DSMCC_DOWNLOADING);
    }

    @Override
    public void onDSMCCDownloadCompletedCallback(int version, String startFilePath) {
        Trace.d("onDSMCCDownloadCompletedCallback version = " + version + ", path = " + startFilePath);
        ViewDsmcc.getInstance().setState(ViewDsmcc.DSMCC_DOWNLOADING_COMPLETE);
        // Caches the completion so startDSMCC can replay it until the channel is stopped.
        mAlreadyCompleted = true;
        mGingaStartPath = startFilePath;
    }

    /**
     * Opens Ginga with the start path from the latest DSMCC completion, which is null if none
     * completed since the last stop.
     */
    public void gingaStart() {
        ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_GINGA);
        ViewGinga.getInstance().startGinga(mGingaStartPath, 2);
    }

    /**
     * Creates a Config.NOMEDIA file in the directory and, by recursion, in every subdirectory; a
     * creation failure is only logged.
     */
    private void addNoMediaFile(String downloadCarouselDirectory) {
        File noMediaFile = new File(downloadCarouselDirectory, Config.NOMEDIA);

        if (! noMediaFile.exists()) {
           try {
               noMediaFile.createNewFile();
           }
           catch (IOException e) {
               e.printStackTrace();
            }
       }

       // listFiles returns null when the path is not a readable directory, which ends the
       // recursion at that level.
       File[] subFiles = new File(downloadCarouselDirectory).listFiles(new FileFilter() {
           @Override
           public boolean accept(File pathname) {
               return pathname.isDirectory();
           }
       });

       if (subFiles != null && subFiles.length > 0) {
           for (File eachFile : subFiles) {
               addNoMediaFile(eachFile.getPath());
           }
       }
    }

    @Override
    public void onDSMCCFilesInfoCallback(int componentTag, int moduleIdCount, int[] moduleIdArray) {
    }

    @Override
    public void onDSMCCProgressCallback(int progress) {
        ViewDsmcc.getInstance().setProgress(progress);
    }

    @Override
    public void onCaptureSucceeded(Bitmap bitmap) {
        // Passes the captured bitmap to the UI thread as UI_EVENT_CAPTURE_SCREEN with no delay.
        sendUiEvent(UI_EVENT_CAPTURE_SCREEN,0,0,bitmap, 0);
    }

    @Override
    public void onCaptureError(int playerError, int systemError) {
    }

    /**
     * Saves the frame and restores the replay controls and indicator, then confirms with a toast.
     */
    @Override
    public void onFrameBufferReceived(Bitmap frameBitmap) {
        ViewCapture.getInstance().saveImage(frameBitmap, 1);
        ViewReplay.getInstance().setControlVisibility(true);
        ViewSystemIndicator.getInstance().show();
        DialogToast.Show(R.string.image_saved);
    }

    public void enableBufferForReplay(boolean enable) {
        mController.enableBufferForReplay(enable);
        Trace.e("enableBufferForReplay");
    }

    /**
     * Announces the saved file, then opens it in the replay view after 500 ms and scans it for
     * media after 3000 ms.
     */
    @Override
    public void onReplayFileGenerated() {
        if (replayAlert != null)
            replayAlert.cancel();
        DialogToast.Show(R.string.replay_file_saved);
        mHandler.postDelayed(mStartMediaScan, 3000);
        mHandler.postDelayed(mStartReplayFile, 500);
    }

    @Override
    public void onReplayFailed() {
        if (replayAlert != null)
            replayAlert.cancel();
        DialogToast.Show(R.string.replay_save_failed);
    }

    @Override
    public void onStarted() {

        // Any weak-signal prompt is closed when the service starts, and the counter and pending
        // prompt are reset.
        if (mSignalWeakDialog != null) {
            mSignalWeakDialog.dismiss();
            mSignalWeakDialog = null;
        }

        ActivityManager.RunningTaskInfo info = ((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);

        if (mController != null) {
            mWeakSignalCount = 0;
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnableSignalWeak);
            }
        }
    }

    /**
     * Asks the controller to store a replay of the given duration; the stored name gets ".mp4"
     * appended because the replay runnables use the resulting file name.
     */
    public void storeReplayFile(String fileName, int duration, Activity context) {
        DialogToast.Show(R.string.recording);
        mController.storeReplayFile(fileName, duration);
        mReplayFileName = fileName+".mp4";
    }

    /**
     * Rebinds the player to the current surface before opening, but the file is opened even
     * without a surface.
     */
    public void startPlayBack(String path) {
        if (mMp4Player != null && mSurfaceHolder != null) {
            mMp4Player.setDisplay(mSurfaceHolder);
        }
        mMp4Player.open(path);
    }

    public void stopPlayBack() {
        mMp4Player.stop();
    }

    /**
     * Playback clears the weak-signal state, captures the screen unless the capture view is
     * already visible, and then handles a pending reservation.
     */
    @Override
    public void onPlaying() {

        if (mController != null) {
            mWeakSignalCount = 0;
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnableSignalWeak);
            }

            if (mSignalWeakDialog != null) {
                mSignalWeakDialog.dismiss();
                mSignalWeakDialog = null;
            }

            if (!ViewCapture.getInstance().isShow()) {
                captureScreen();
            }
        }

        // A pending reservation is consumed once; type 2, set by setReserveRecording, opens the
        // record screen, while type 1 only clears it here.
        if (FullScreen.mReservePCh != -1)
        {
            FullScreen.mReservePCh = -1;
            if (FullScreen.mReserveType == 2) {
                // When storage is set to the SD card and no card is present, the reserved
                // recording does not start and a toast is shown instead.
                if (MTVPreferences.getInstance().getStorage() == MemoryStatus.STORAGE_SD && !MemoryStatus.isExternalMemoryAvailable()) {
                    Trace.e("isExternalMemoryAvailable false");
                    DialogToast.Show(R.string.memory_card_not_inserted);
                }
                else
                    ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_RECORD);
            }
        }

    }

    public void setReserveRecording(int pch)
    {
        FullScreen.mReservePCh = pch;
        FullScreen.mReserveType = 2;
    }

    public void setReservePlaying(int pch)
    {
        FullScreen.mReservePCh = pch;
        FullScreen.mReserveType = 1;
    }

    @Override
    public void onBuffering() {

        if (mSignalWeakDialog != null) {
            mSignalWeakDialog.dismiss();
            mSignalWeakDialog = null;
        }
    }

    @Override
    public void onBufferingUpdate(int bufferingRatio) {
    }

    public void onPrepared() {
    }

    /**
     * Stops and saves the recording, then posts a full stop and restart of the last channel;
     * always returns true.
     */
    public boolean startTVAfterEndofRecord() {
        mNeedToChannelChangeAfterEndofRecord = true;
        stopRec(true);

        // The flag is read again after stopRec; if it was cleared meanwhile, no restart is posted.
        if (mNeedToChannelChangeAfterEndofRecord && mHandler != null) {
            mHandler.post(mRunnableStopTVnStartTV);
        }
        return true;
    }

    public boolean getStartTVAfterEndofRecordFlag() {
        return mNeedToChannelChangeAfterEndofRecord;
    }

    /**
     * Starts captions when enabled, leaves channel-change state for the TV screen, shows the
     * indicator and starts the DSMCC download.
     */
    @Override
    public void onChannelStarted(int currentChannel) {

        if (MTVPreferences.getInstance().getCaption() == MTVPreferences.VALUE_ON) {
            MtvCaptionController.getInstance().startCaption(0);
        }

        if (ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_TV_SCREEN) {
            ViewCaption.getInstance().show();
        }

        if (ScreenManager.getInstance().getState() == ScreenManager.VIEW_STATE_CHANNEL_CHANGE)
            ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);

        ViewSystemIndicator.getInstance().hide();
        ViewSystemIndicator.getInstance().show(1);
        // Removing before posting keeps a single hide pending, so the indicator hides 5000 ms
        // after the most recent channel start.
        mHandler.removeCallbacks(mRunnableHideControl);
        mHandler.postDelayed(mRunnableHideControl, 5000);

        // When this channel's download already completed, startDSMCC reports the cached path
        // instead of downloading.
        startDSMCC(Config.DSMCC_PATH_PHONE);
    }

    @Override
    public void onChannelStopped() {
    }

    @Override
    public void onDSMCCDataEventChangedCallback(int dataEventId, int componentId, Boolean isEmptyCarousel) {
    }

    @Override
    public void onChannelInformationChanged(int networkId, int tsId, int serviceId) {

    }

    @Override
    public void onAvailableAudioLanguageCount(int count) {

    }

    @Override
    public void onDSMCCFileDownloadCompleteCallback(String pathAndFileName, int pathAndFileNameLength) {
    }

    @Override
    public void onDSMCCEventMessageCallback(BMLEventMessage eventMessage) {
    }

    @Override
    public void onCprmRecordStarted(String fileName) {
    }

    @Override
    public void onCprmRecordStopped(int duration, int programId) {
    }

    @Override
    public void onCprmPlaybackStarted(int duration) {
    }

    @Override
    public void onCprmPlaybackStopped() {
    }

    @Override
    public void onCprmError(int error) {
    }

    @Override
    public void onRecordingStarted() {
        // The obj argument is the boxed integer 0; the handler receives only the event code.
        sendUiEvent(Controller.UI_EVENT_RECORD_STARTED, 0, 0, 0, 0);
    }

    public void onRecordingStarted(String fileName) {

    }

    public void onRecordingStopped(int duration) {

    }

    /**
     * When onRecordingError was reported, the screen returns to TV instead of sending the stop
     * event, and the error flag is cleared for the next recording.
     */
    @Override
    public void onRecordingStopped() {
        if(!mRecordErrorOccured) {
            sendUiEvent(Controller.UI_EVENT_RECORD_STOPPED, 0, 0, 0, 0);
        }
        else {
            mScreenMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
            mRecordErrorOccured = false;
        }
    }

    @Override
    public void onRecordingError(int playerError, int systemError) {
        mRecordErrorOccured = true;
    }

    @Override
    public void onTotReceived(Date time) {
        Trace.d(time.toString());
        // Stored as epoch milliseconds for getLatestTot.
        mLatestTot = time.getTime();
    }

    /**
     * Toggles between playing and paused; in any other player state nothing happens.
     */
    public void pauseOrResumePlayBack() {
        if(mMp4Player.getPlayerState() == Mp4Player.MP4_PLAY) {
            mMp4Player.pause();
        }
        else if (mMp4Player.getPlayerState() == Mp4Player.MP4_PAUSE) {
            mMp4Player.resume();
        }
    }

    public void pausePlayBack() {
        if(mMp4Player.getPlayerState() == Mp4Player.MP4_PLAY) {
            mMp4Player.pause();
        }
    }

    public void resumePlayBack() {
        if(mMp4Player.getPlayerState() == Mp4Player.MP4_PAUSE) {
            mMp4Player.resume();
        }
    }

    @Override
    public void onEWSCallback(int status, int length, String ewsMessage[]) {

    }

    /**
     * Cancels any pending mute change and posts a new one; when the Activity is finishing or
     * absent, mMute is left unchanged and nothing is posted.
     */
    public void mute(boolean mute) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mDoMute);

            if (mActivity != null && mActivity.isFinishing() == false) {
                mMute = mute;
                mHandler.post(mDoMute);
            }
        }
    }

    public void seekPlayBack(int time) {
        // The argument is in seconds and the player takes milliseconds, so 90 becomes 90000.
        mMp4Player.seek(time*1000);
    }

    public boolean isStartedPlayBack() {
        // Any state other than MP4_STOP, paused included, counts as started.
        return mMp4Player.getPlayerState() != Mp4Player.MP4_STOP;
    }

    public int getDurationPlayBack() {
        return mMp4Player.getDuration();
    }

    public void setListenerPlayBack(Mp4Player.Mp4PlayerListener listener) {
        mMp4Player.setListener(listener);
    }

}
