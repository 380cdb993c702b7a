/*
 * Wraps a Jelly service controller and up to two players, an MTVMF media player and an
 * AnalogPlayer, behind one object for scanning, tuning, playback, recording, CPRM file playback
 * and program queries. The constructor uses the static flags to decide which players exist. It
 * connects a single MtvListener to the players and to Jelly, then publishes itself as the instance
 * returned by getController. Tuning goes through startTV, which stops any current service, starts
 * the new one on Jelly and then starts whichever players exist; stopTV tears them down in a fixed
 * order. Many queries first check Jelly's state and act only while it reports playing. A shared
 * Handler delays the analog first-frame callback and the restart after a CPRM seek, and stopTV
 * cancels these queued tasks.
 */
package com.bellavia.mtv.isdbt.controller;

import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.bellavia.mtv.isdbt.CPRMFile;
import com.bellavia.mtv.isdbt.CPRMFileAttribute;
import com.bellavia.mtv.isdbt.ChannelList;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.ProgramList;
import com.bellavia.mtv.player.AnalogPlayer;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MtvController {
    private final String TAG = "MtvController";

    /**
     * Embedded class member sections
     */
    private static final int MTVMF_IS_NOT_READY = 0;
    /**
     * Values for notifyMTVMFState; the code here only ever sends MTVMF_IS_NOT_READY, when the
     * MTVMF player is stopped.
     */
    public static final int MTVMF_IS_READY = 1;

    // for fetching program id list
    private static final int GET_PROGRAM_ID_TYPE_EVENT_ID = 1;
    private static final int GET_PROGRAM_ID_TYPE_SERVICE_ID = 2;
    private static final int GET_PROGRAM_ID_TYPE_ORIGINAL_NETWORK_ID = 3;
    private static final int GET_PROGRAM_ID_TYPE_TRANSPORT_STREAM_ID = 4;
    private static final int GET_PROGRAM_ID_TYPE_CONTENT_ID = 5;
    private static final int GET_PROGRAM_ID_TYPE_EVENT_REF = 6;
    private static final int GET_PROGRAM_ID_TYPE_SERVICE_REF = 7;
    private static final int GET_PROGRAM_ID_TYPE_CONTENT_REF = 8;
    private static final int GET_PROGRAM_ID_TYPE_NETWORK_ID = 9;
    private static final int GET_PROGRAM_ID_TYPE_AFFILIATION_ID = 10;

    // for change channel
    private static final int ONAIR_BUFFERING_TIME = 1500;

    // for replay
    private static final int PLAYBACK_BUFFERING_TIME = 1500;

    /**
     * Static variables and functions section
     */
    private static MtvController sInstance = null;
    /**
     * Root under which getFileListOnCPRM builds each recording's path.
     */
    private static final String CPRM_SD_PATH = "/mnt/sdcard/";

    /**
     * The constructor reads these flags to choose the players. startTV, setVolume, mute and
     * setMultiLanguage read them again at call time, so a change after construction affects only
     * those later calls.
     */
    public static boolean IS_SUPPORT_ANALOG = true;
    public static boolean USE_CAMERA_INTERFACE_FOR_DTV = true;

    /**
     * Normal class member variables and functions section
     */
    private MTVMFMediaPlayer mtvmfPlayer = null;
    private AnalogPlayer mAnalogPlayer = null;
    /**
     * Created in the constructor and never reset, so most forwarding methods call it without a
     * null check.
     */
    private Jelly mServiceController = null;
    /**
     * The one listener shared by both players and Jelly. terminateTV sets it to null, so
     * setListener and setDSMCCListener must be called before that.
     */
    private MtvListener mEventHandler = null;
    /**
     * Last non-null holder passed to setSurfaceHolder; startTV reapplies it to the players after
     * each successful service start.
     */
    private SurfaceHolder mSurfaceHolder = null;

    private boolean TS_DUMP_MODE = false;
    /**
     * Set by setFileMode; while true, the two-argument startTV and stopTV skip the TS dump even in
     * dump mode.
     */
    private boolean isFileMode = false;

    /**
     * Created with no Looper argument, so it runs the posted tasks on the looper of the thread
     * that constructed the controller.
     */
    private Handler mHandler = new Handler();

    /**
     * Only the constructor reads this, so setEmulatorMode must run before construction to keep the
     * MTVMF player from being created.
     */
    private static boolean isEmulatorMode = false;
    /**
     * Posted 500 ms after startTV(int) opens the analog player, except for channels below 100 in
     * camera-interface mode. Any earlier pending run is removed before it is posted again.
     */
    private Runnable atvFirstVideoCallback = new Runnable() {
        @Override
        public void run() {
            mAnalogPlayer.onFirstVideoFrameReceivedCallback();
        }
    };

    /**
     * Returns the most recently constructed controller, or null before any construction and after
     * terminateTV.
     */
    public static MtvController getController() {
        return sInstance;
    }

    public void setFileMode() {
        isFileMode = true;
        mServiceController.setFileMode();
    }

    public static void setEmulatorMode() {
        isEmulatorMode = true;

    }

    public MtvController() {
        mServiceController = new Jelly();

        // The MTVMF player exists only outside emulator mode and with the camera interface off;
        // with the default flags it stays null.
        if (!isEmulatorMode && USE_CAMERA_INTERFACE_FOR_DTV == false)
            mtvmfPlayer = new MTVMFMediaPlayer();

        // With the camera interface on, the AnalogPlayer is created even without analog support,
        // because startTV then opens it for every channel.
        if (IS_SUPPORT_ANALOG || USE_CAMERA_INTERFACE_FOR_DTV)
            mAnalogPlayer = new AnalogPlayer();

        mEventHandler = new MtvListener();

        if (mtvmfPlayer != null) {
            mtvmfPlayer.setOnBufferingUpdateListener(mEventHandler);
            mtvmfPlayer.setOnCaptionEventListener(mEventHandler);
            mtvmfPlayer.setOnCaptureEventListener(mEventHandler);
            mtvmfPlayer.setOnPreparedListener(mEventHandler);
            mtvmfPlayer.setOnRecordingEventListener(mEventHandler);
            mtvmfPlayer.setOnStateTransitionListener(mEventHandler);
            mtvmfPlayer.setOnReplayEventListener(mEventHandler);
        }

        if (mAnalogPlayer != null)
            mAnalogPlayer.setListener(mEventHandler);

        // Jelly gets the analog player as its device listener even when that player is null.
        mServiceController.setDeviceListener(mAnalogPlayer);
        mServiceController.setListerner(mEventHandler);
        mServiceController.setDSMCCListener(mEventHandler);
        mServiceController.setCaptionEventListener(mEventHandler);

        // Published only after every listener is wired.
        sInstance = this;
    }

    /**
     * The MTVMF player is prepared and set to full volume only after Jelly's init succeeds;
     * Jelly's result is returned.
     */
    public boolean initializeTV() {
        boolean rc = false;

        rc = mServiceController.init();
        if (rc == true) {
            if (mtvmfPlayer != null) {
            	mtvmfPlayer.prepare();
            	mtvmfPlayer.setVolume(1.0f, 1.0f);
            }
        }

        return rc;
    }

    /**
     * stopTV runs first, while Jelly and the players still exist; the method always returns true.
     */
    public boolean terminateTV() {

        stopTV();
        mServiceController.destroy();

        if (mtvmfPlayer != null)
            mtvmfPlayer.release();
        if (mAnalogPlayer != null)
            mAnalogPlayer.destroy();


        mSurfaceHolder = null;
        mEventHandler = null;
        sInstance = null;

        return true;
    }

    public boolean initializeDevice() {
        return mServiceController.initDevice();
    }

    public boolean newTerminateDevice() {
        mServiceController.newTermDevice();

        return true;
    }

    public boolean terminateDevice() {

        mServiceController.termDevice();

        return true;
    }

    public boolean initializeCPRM() {
        return mServiceController.initialze_CPRM();
    }

    public void terminateCPRM() {
        mServiceController.terminateCPRM();
    }

    public boolean setArea(int areaNumber) {
        return mServiceController.setArea(areaNumber);
    }

    public void setScanMode(int scanMode) {
        mServiceController.setScanMode(scanMode);
    }

    public void setListener(MtvListener.onMtvListener listener) {
        mEventHandler.setListener(listener);
    }

    public void setDSMCCListener(MtvListener.onDSMCCListener listener) {
        mEventHandler.setDSMCCListener(listener);
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        // A null holder leaves the stored holder as it is, but is still passed to both players.
        if (holder != null && mSurfaceHolder != holder) {
            mSurfaceHolder = holder;
        }

		if (mtvmfPlayer != null)
		    mtvmfPlayer.setDisplay(holder);
        
		if (mAnalogPlayer != null)
		    mAnalogPlayer.setDisplay(holder);
            
    }

    public boolean scanChannels() {
        boolean rc = false;

        // Any current service is stopped before scanning; stopTV returns false when idle, and that
        // result is ignored.
        stopTV();

        rc = mServiceController.startScan();

        return rc;
    }

    public boolean stopScan() {
        boolean rc = false;

        // Jelly is asked to stop only while it is scanning; in any other state the method returns
        // false.
        if (mServiceController != null && mServiceController.getState() == Jelly.JELLY_STATE_SCANNING) {
            rc = mServiceController.stopScan();
        }
        else {
            Log.e(TAG, "FAIL. WRONG STATE.");
        }

        return rc;
    }

    public ChannelList[] getChannelList() {
        ChannelList[] channelList = null;

        // Returns null while Jelly is not ready.
        if (mServiceController.getState() == Jelly.JELLY_STATE_NOT_READY) {
            Log.e(TAG, "FAIL. WRONG STATE.");
        }
        else {
            channelList = mServiceController.getChannelList();
        }

        return channelList;
    }

    /**
     * Returns Jelly's lookup unchanged, including null.
     */
    public ChannelList getChannelList(int channelNumber, int serviceID) {
        ChannelList channel = mServiceController.getChannelList(channelNumber, serviceID);

        if (channel != null)
            return channel;
        else
            return null;
    }

    public boolean setChannelList(ChannelList[] myList) {
        boolean rc = false;

        rc = mServiceController.setChannelList(myList);

        return rc;
    }

    /**
     * Returns Jelly's startService result; the surface, players and dump are set up only when it
     * succeeds.
     */
    public boolean startTV(int channelNumber, int serviceID) {
        boolean rc = false;

        if (mServiceController.getState() == Jelly.JELLY_STATE_PLAYING) {
            // stopDsmcc returns early unless playing, so it is called before stopTV.
            stopDsmcc();
            stopTV();
        }

        rc = mServiceController.startService(channelNumber, serviceID);

        if (rc == true) {
            setSurfaceHolder(mSurfaceHolder);

            if (mtvmfPlayer != null) {
            	// Playback buffering applies while a CPRM playback has started; otherwise on-air
            	// buffering applies. Both are 1500.
            	if (isStartedPlaybackOnCPRM()) {
            		mtvmfPlayer.setPlayerBufferingTime(PLAYBACK_BUFFERING_TIME);
            	} else
            		mtvmfPlayer.setPlayerBufferingTime(ONAIR_BUFFERING_TIME);

            	mtvmfPlayer.start();
            }

            if (mAnalogPlayer != null) {
            	// In camera-interface mode every channel opens the analog player. Otherwise only
            	// channels numbered 100 or more do, e.g. 105 opens it and 27 does not.
            	if (USE_CAMERA_INTERFACE_FOR_DTV) {
            		mAnalogPlayer.open(channelNumber);
            	} else if (channelNumber >= 100) {
            		mAnalogPlayer.open(channelNumber);
            	}
            }

            // Builds a path of the form /storage/sdcard0/ch27_ plus a yyMMdd_HHmmss timestamp plus
            // .ts. stopTV stops the dump under the same condition.
            if (TS_DUMP_MODE && !isFileMode) {
                Date myDate = new Date();
                String dumpPath = "/storage/sdcard0/ch";
                dumpPath += String.valueOf(channelNumber);
                dumpPath += "_";
                dumpPath += new SimpleDateFormat("yyMMdd_HHmmss").format(myDate);
                dumpPath += ".ts";

                startDump(dumpPath);
            }
        }

        return rc;
    }

    /**
     * Follows the same sequence as the two-argument overload but also keys the service by original
     * network ID, and it never starts a TS dump. CPRM playback and the seek restart use this
     * overload.
     */
    public boolean startTV(int channelNumber, int originalNetworkId, int serviceId) {
        boolean rc = false;

        if (mServiceController.getState() == Jelly.JELLY_STATE_PLAYING) {
            stopDsmcc();
            stopTV();
        }

        rc = mServiceController.startService(channelNumber, originalNetworkId, serviceId);

        if (rc == true) {
            setSurfaceHolder(mSurfaceHolder);

            if (mtvmfPlayer != null) {
                if (isStartedPlaybackOnCPRM()) {
                    mtvmfPlayer.setPlayerBufferingTime(PLAYBACK_BUFFERING_TIME);
                } else {
                    mtvmfPlayer.setPlayerBufferingTime(ONAIR_BUFFERING_TIME);
                }

                mtvmfPlayer.start();
            }

            if (mAnalogPlayer != null) {
                if (USE_CAMERA_INTERFACE_FOR_DTV) {
                    mAnalogPlayer.open(channelNumber);
                } else if (channelNumber >= 100) {
                    mAnalogPlayer.open(channelNumber);
                }
            }
        }

        return rc;
    }

    /**
     * Starts either the analog player or the MTVMF path, never both. The surface is reapplied only
     * on the MTVMF path.
     */
    public boolean startTV(int channelNumber) {
        boolean rc = false;

        if (mServiceController.getState() == Jelly.JELLY_STATE_PLAYING) {
            stopDsmcc();
            stopTV();
        }

        rc = mServiceController.startService(channelNumber);

        if (rc == true) {
            if (mAnalogPlayer != null) {
                // In camera-interface mode, channels below 100 only open the player. Every other
                // case also schedules the first-frame callback, e.g. channel 105, or any channel
                // with the camera interface off.
                if (USE_CAMERA_INTERFACE_FOR_DTV && channelNumber < 100)
                    mAnalogPlayer.open(channelNumber);
                else {
                    mAnalogPlayer.open(channelNumber);
                    mHandler.removeCallbacks(atvFirstVideoCallback);
                    mHandler.postDelayed(atvFirstVideoCallback, 500);
                }
            } else {
                setSurfaceHolder(mSurfaceHolder);
                if (mtvmfPlayer != null) {
                    if (isStartedPlaybackOnCPRM()) {
                        mtvmfPlayer.setPlayerBufferingTime(PLAYBACK_BUFFERING_TIME);
                    } else {
                        mtvmfPlayer.setPlayerBufferingTime(ONAIR_BUFFERING_TIME);
                    }
                    mtvmfPlayer.start();
                }
            }
        }

        return rc;
    }

    /**
     * Tears down playback only while playing, in this order: caption, dump, MTVMF, analog, DSM-CC,
     * service. Returns false both when not playing and when stopService fails.
     */
    public boolean stopTV() {
        boolean rc = false;

        // A restart still queued by a seek would play again after this stop.
        mHandler.removeCallbacks(resumePlaybackAfterSeek);
        if (mServiceController != null && mServiceController.getState() == Jelly.JELLY_STATE_PLAYING) {
            // Cancels a pending analog first-frame callback so it cannot fire after the stop.
            mHandler.removeCallbacks(atvFirstVideoCallback);
            if (MtvCaptionController.getInstance().captionStarted()) {
                MtvCaptionController.getInstance().stopCaption();
            }

            if (TS_DUMP_MODE && !isFileMode) {
                stopDump();
            }

            if (mtvmfPlayer != null) {
                // Jelly learns the MTVMF player is not ready before the player stops; stopPlayer
                // does the reverse order.
                notifyMTVMFState(MTVMF_IS_NOT_READY);
                mtvmfPlayer.stop();
            }

            if (mAnalogPlayer != null) {
                // Avoid stopping an analog player that is already stopped or released.
                if (mAnalogPlayer.getPlayerState() != AnalogPlayer.ANALOGPLAYER_STATE_STOP &&
                        mAnalogPlayer.getPlayerState() != AnalogPlayer.ANALOGPLAYER_STATE_INITAIL) {
                    mAnalogPlayer.stop();

                }
            }

            mServiceController.stopDsmcc();  // stop DSM-CC

            rc = mServiceController.stopService();


            if (!rc) {
                Log.d(TAG, "Jelly stopService is Fail!!!");
                return false;
            }
        } else {
            Log.d(TAG, "Current state is not playing");
            return false;
        }

        return true;
    }

    public void changeAudioLanguage(int audioIndex) {
    	mServiceController.changeAudioLanguage(audioIndex);
    }

    /**
     * Restarts both players without touching Jelly; for the analog player this starts its preview.
     */
    public void startPlayer() {
        if (mtvmfPlayer != null)
            mtvmfPlayer.start();

        if (mAnalogPlayer != null)
            mAnalogPlayer.startPreview();
    }

    /**
     * Stops only the MTVMF player and leaves the analog player and Jelly's service running.
     */
    public void stopPlayer() {
        if (mtvmfPlayer != null) {
            mtvmfPlayer.stop();
            notifyMTVMFState(MTVMF_IS_NOT_READY);
        }
    }

    /**
     * Takes effect only in camera-interface mode; otherwise the volume is ignored.
     */
    public void setVolume(int volume) {
        if (USE_CAMERA_INTERFACE_FOR_DTV)
            mServiceController.native_setVolume(volume);
    }

    /**
     * True mutes: MTVMF volume goes to 0.0 and the native mute to 1. False restores 1.0 and 0.
     * Both branches run when both apply.
     */
    public void mute(boolean toggle) {
        if (mtvmfPlayer != null) {
            if (toggle)
                mtvmfPlayer.setVolume(0.0f, 0.0f);
            else
                mtvmfPlayer.setVolume(1.0f, 1.0f);
        }

        if (USE_CAMERA_INTERFACE_FOR_DTV) {
            if (toggle)
                mServiceController.native_setMute(1);
            else
                mServiceController.native_setMute(0);
        }
    }

    public void notifyMTVMFState(int to) {
        mServiceController.notifyMTVMFState(to);
    }



    public int getServiceState() {
        return mServiceController.getState();
    }

    /**
     * Requires the analog player, which exists only if IS_SUPPORT_ANALOG or
     * USE_CAMERA_INTERFACE_FOR_DTV was true at construction.
     */
    public int getAnalogPlayerState() {
        return mAnalogPlayer.getPlayerState();
    }

    /**
     * Requires the MTVMF player, which is null with the camera interface on or in emulator mode.
     */
    public int getPlayerState() {
        return mtvmfPlayer.getState();
    }

    public void getFrameBuffer() {
        mServiceController.getFrameBuffer();
    }

    public boolean startDsmcc(String savePath) {
        boolean rc = false;

        rc = mServiceController.startDsmcc(savePath);

        return rc;
    }

    public boolean stopDsmcc() {
        boolean rc = false;

        if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING) {
            Log.d(TAG, "Current state is not playing");
            return false;
        }

        rc = mServiceController.stopDsmcc();

        return rc;
    }

    public ProgramList[] getProgramList() {
        ProgramList[] programList = null;

        // Passes the fixed arguments 255 and -1 to Jelly's two-argument program lookup.
        programList = mServiceController.getProgramList(255, -1);

        return programList;
    }

    public ProgramList[] getProgramList(int channelNumber, int serviceID) {
        ProgramList[] programList = null;

        programList = mServiceController.getProgramList(channelNumber, serviceID);

        return programList;
    }

    public boolean startGetParentalRating(int channelNumber) {
        boolean rc = false;
        rc = mServiceController.startGetParentalRating(channelNumber);

        return rc;
    }

    public boolean stopGetParentalRating() {
        boolean rc = false;

        // Jelly reports an int; only 1 counts as success.
        rc = mServiceController.stopGetParentalRating() == 1;

        return rc;
    }

    public void captureScreen() {
        // Each player captures only in its own playing state, so both capture when both are
        // playing.
        if ((mtvmfPlayer != null) && (mtvmfPlayer.getState() == MTVMFMediaPlayer.PLAYING)) {
            mtvmfPlayer.captureCurrentScreen();
        }
        if ((mAnalogPlayer != null) && (mAnalogPlayer.getPlayerState() == AnalogPlayer.ANALOGPLAYER_STATE_PLAYING)) {
            mAnalogPlayer.captureFrames();
        }
    }

    public void startRecOnCPRM(int channel, int programId, boolean forceRecord) {
        if (mServiceController != null)
            mServiceController.native_startRecordOnCPRM(channel, programId, forceRecord);
    }

    public long getRecordStartTime() {
        long record_start_time = 0;

        record_start_time = mAnalogPlayer.getRecordStartTime();

        return record_start_time;
    }

    public void startRec(String fileName) {
        if (mtvmfPlayer != null) mtvmfPlayer.recStart(fileName);

        if (mAnalogPlayer != null) {
            // The analog player gets .mp4 appended when the name contains it nowhere, e.g. rec1
            // becomes rec1.mp4. The MTVMF player gets the name unchanged.
            if (fileName.contains(".mp4") == false) {
                mAnalogPlayer.recStart(fileName + ".mp4");
            } else {
                mAnalogPlayer.recStart(fileName);
            }

        }
    }

    public void stopRecOnCPRM(boolean bSave, int duration) {
        if (mServiceController != null)
            mServiceController.native_stopRecordOnCPRM(bSave, duration);
    }

    public void stopRec(boolean recording) {
        if (mtvmfPlayer != null) {
            // The flag becomes 1 or 0 for the MTVMF player, while the analog player always stops
            // with true.
            if (recording) mtvmfPlayer.recStop(1);
            else mtvmfPlayer.recStop(0);
        }

        if (mAnalogPlayer != null) {
            mAnalogPlayer.recStop(true);
        }
    }

    public void setRecordedTitle(String title) {
        if (mServiceController != null)
            mServiceController.setRecordedTitle(title);
    }

    public void setSoundEffect(boolean toggle, int type) {
    }

    public void setAudioOnly() {
    	if (mtvmfPlayer != null)
    		mtvmfPlayer.setAudioOnly(1);        
    }

    public void setMultiLanguage(int type) {
    	Log.d(TAG, "setMultiLanguage type = " + type);
        // The language type goes to the MTVMF player when present, and also to Jelly's native side
        // in camera-interface mode.
        if (mtvmfPlayer != null)
    		mtvmfPlayer.setMultiLanguage(type);

    	if (USE_CAMERA_INTERFACE_FOR_DTV)
    		mServiceController.native_setMultiLanguage(type);
    }

    public void enableBufferForReplay(boolean enable) {
    	if (mtvmfPlayer != null) {
    		if (enable) mtvmfPlayer.enableBufferForReplay(1);
    		else mtvmfPlayer.enableBufferForReplay(0);
    	}
    }

    public void storeReplayFile(String fileName, int duration) {
    	if (mtvmfPlayer != null)
    		mtvmfPlayer.storeReplayFile(fileName, duration);
	}

	public boolean startPlaybackOnCPRM(CPRMFile prm) {
		boolean rc = false;

		// Resets the cached first audio timestamp so getCurrentTimeOnCPRMPlayback measures from
		// the start of this playback.
		mFirstPTS = 0;
		if (mtvmfPlayer != null)
            mtvmfPlayer.setPlayerBufferingTime(PLAYBACK_BUFFERING_TIME);

		// The TS source is opened from the file path first. The service starts only if that
		// succeeds, with channel 13 and zero IDs, the same values that resume and the seek restart
		// use.
		rc = mServiceController.startTsDataOnCPRM(prm.getPath());
		if (rc == true) {
			rc = startTV(13, 0, 0);
		}

		return rc;
	}

	public boolean stopPlaybackOnCPRM() {
		boolean rc = false;

		// Returns the TS stop result; stopTV's result is ignored.
		rc = mServiceController.stopTsDataOnCPRM();
		stopTV();

		return rc;
	}

	public boolean pausePlaybackOnCPRM() {
		boolean rc = false;

		if (mtvmfPlayer != null)
            mtvmfPlayer.pausePlayer();

		// Stops only Jelly's service rather than calling stopTV, so captions, the dump and the
		// analog player stay as they are. Returns the pause result.
		mServiceController.stopService();

		rc = mServiceController.pauseTsDataOnCPRM();

		return rc;
	}

	public boolean resumePlaybackOnCPRM() {
		boolean rc = false;

		if (mtvmfPlayer != null)
            mtvmfPlayer.resumePlayer();

		// The startService result is ignored; only the TS resume result is returned.
		mServiceController.startService(13, 0, 0);

		rc = mServiceController.resumeTsDataOnCPRM();

		return rc;
	}

	public void stopPlaybackForSeekOperation() {
		stopTV();
	}

	public boolean seekPlaybackOnCPRM(long time_of_seek_position) {
		boolean rc = false;

		// The restart is posted before the seek is issued and runs 500 ms later whether or not the
		// seek succeeds. A restart still queued from an earlier seek gives way to this one.
		mHandler.removeCallbacks(resumePlaybackAfterSeek);
		mHandler.postDelayed(resumePlaybackAfterSeek, 500);
		rc = mServiceController.seekTsDataOnCPRM(time_of_seek_position);

		return rc;
	}

	/**
	 * Restarts through startTV, which first stops the service if it is still playing.
	 */
	private Runnable resumePlaybackAfterSeek = new Runnable() {
		@Override
		public void run() {
			startTV(13, 0, 0);
		}
	};

	public CPRMFile[] getFileListOnCPRM() {
		CPRMFileAttribute[] attr = null;
		CPRMFile[] CPRMFileList = null;

		// Each attribute yields a path such as /mnt/sdcard/SD_VIDEO/PRG001/MOV00a for program 1
		// and object 10.
		attr = mServiceController.getFileList();

		if (attr != null) {
			// Valid files are packed from index 0, so when any entry was deleted the trailing
			// slots stay null. The result is null when Jelly returns no list.
			CPRMFileList = new CPRMFile[attr.length];

			int j = 0;
			for (int i = 0; i < attr.length; i++) {
				CPRMFile tmp = new CPRMFile(CPRM_SD_PATH + "SD_VIDEO/PRG" + hexToString(attr[i].mProgramId) + "/MOV" + hexToString(attr[i].mMOId));

				// An entry that fails the check is deleted through Jelly and left out of the
				// result.
				if (checkCPRMFileValidate(tmp) == true) {
					CPRMFileList[j] = tmp;
					CPRMFileList[j].mProgramName = attr[i].mProgramName;
					CPRMFileList[j].mCreationYear = attr[i].mCreationYear;
					CPRMFileList[j].mCreationMonth = attr[i].mCreationMonth;
					CPRMFileList[j].mCreationDay = attr[i].mCreationDay;
					CPRMFileList[j].mCreationHour = attr[i].mCreationHour;
					CPRMFileList[j].mCreationMinute = attr[i].mCreationMinute;
					// Seconds are always set to 0.
					CPRMFileList[j].mCreationSecond = 0;
					j = j + 1;
				} else
					mServiceController.deleteFile(tmp.getPath());
			}
		}

		return CPRMFileList;
	}

	private String hexToString(int input) {
		String [] hexNum = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
		// Inputs from 0 to 4095 give three lowercase hex digits. For example, 300 gives 300/256=1,
		// then 44/16=2, then 300%16=12, so "12c".
		String newStr = hexNum[input / 256] + hexNum[((input % 256) / 16)] + hexNum[input % 16];

		return newStr;
	}

	private boolean checkCPRMFileValidate(CPRMFile file) {
		boolean ret = true;
		// Each extension is appended to the base path. At least three of the four files must
		// exist, e.g. .MAI, .MOI and .TOD present without .SB1 counts as valid.
		String extArray[] = {".MAI", ".MOI", ".TOD", ".SB1"};
		int cnt = 0;

		for (String ext:extArray) {
			File fi = new File(file.getPath() + ext);
			if (fi.exists()) cnt = cnt + 1;
		}

		if (cnt < 3)
			ret = false;

		return ret;
	}

	public void deleteFileOnCPRM(CPRMFile file) {
		mServiceController.deleteFile(file.getPath());
	}

	public void deleteAllFilesOnCPRM() {
		mServiceController.deleteAllFiles();
	}

	/**
	 * The first rendered audio timestamp of the current CPRM playback; 0 means it has not been
	 * read yet.
	 */
	private long mFirstPTS = 0;
	
	public long getCurrentTimeOnCPRMPlayback() {
		long currentTime = 0;

		if (mtvmfPlayer != null) {
			// While the player still reports 0, each call asks again. For example, first 1000 and
			// latest 6000 give 5000. Without the MTVMF player the method returns 0.
			if (mFirstPTS == 0)
				mFirstPTS = mtvmfPlayer.getFirstRenderedAudioTS();
			currentTime = mtvmfPlayer.getLatestRenderedAudioTS() - mFirstPTS;
		}

		return currentTime;
	}

	/**
	 * Static, so these values are shared by every controller instance and survive terminateTV.
	 */
	private static long mLastAudioTS = 0;
	private static int mLastPTSCount = 0;

	public boolean isCompletedRendering() {
		boolean rc = false;

		if (mtvmfPlayer != null) {
			// True on the first call where the latest audio timestamp equals the one seen on the
			// previous call and the latest rendered one is 0. For example, a call reading 5000
			// then a call reading 5000 with rendered 0 returns true. A true result returns before
			// the stored timestamp is updated.
			if (mLastAudioTS == mtvmfPlayer.getLatestAudioTS() && mtvmfPlayer.getLatestRenderedAudioTS() == 0) {
				mLastPTSCount = mLastPTSCount + 1;
			} else
				mLastPTSCount = 0;

			if (mLastPTSCount == 1) {
				mLastPTSCount = 0;
				return true;
			}

			mLastAudioTS = mtvmfPlayer.getLatestAudioTS();
		}

		return rc;
	}

	public boolean isStartedPlaybackOnCPRM() {
		boolean rc = false;

		rc = mServiceController.isStartedPlayback();

		return rc;
	}

	public void startDump(String fileName) {
		mServiceController.startDump(fileName);
	}

	public void stopDump() {
		mServiceController.stopDump();
	}

	public String getProgramID(int type) {
		String programID = null;

		if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING)
			return null;

		// The event, service, transport stream and two reference types pass straight through with
		// the caller's type.
		switch(type) {
		case GET_PROGRAM_ID_TYPE_EVENT_ID:
		case GET_PROGRAM_ID_TYPE_SERVICE_ID:
		case GET_PROGRAM_ID_TYPE_TRANSPORT_STREAM_ID:
		case GET_PROGRAM_ID_TYPE_EVENT_REF:
		case GET_PROGRAM_ID_TYPE_SERVICE_REF:
			programID = mServiceController.getProgramID(type);
			break;
			
		case GET_PROGRAM_ID_TYPE_ORIGINAL_NETWORK_ID:
		// NETWORK_ID is answered with the original network ID. CONTENT types and unknown types
		// return null, and every type returns null when not playing.
		case GET_PROGRAM_ID_TYPE_NETWORK_ID:
			programID = mServiceController.getProgramID(GET_PROGRAM_ID_TYPE_ORIGINAL_NETWORK_ID);
			break;

		case GET_PROGRAM_ID_TYPE_AFFILIATION_ID:
			programID = mServiceController.getAffiliationID();
			break;

		case GET_PROGRAM_ID_TYPE_CONTENT_ID:
		case GET_PROGRAM_ID_TYPE_CONTENT_REF:
		default:
			break;
		}

		return programID;
	}

	public boolean detectComponent(String programID) {
		// Returns false without asking Jelly unless it is playing.
		if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING)
			return false;

		return mServiceController.detectComponent(programID);
	}

	public long epgGetEventStartTime(String eventRef) {
		long startTime = 0;

		startTime = mServiceController.epgGetEventStartTime(eventRef);

		// Scales Jelly's value by 1000, e.g. 90 becomes 90000; the duration method below does the
		// same.
		return startTime * 1000;
	}

	public long epgGetEventDuration(String eventRef) {
		long duration = 0;

		duration = mServiceController.epgGetEventDuration(eventRef);

		return duration * 1000;
	}

	public int getProgramRelativeTime() {
		int relTime = -1;

		relTime = mServiceController.getProgramRelativeTime();

		return relTime;
	}

	public Date getLatestTOT() {
		Date date = null;

		if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING)
			return null;

		try {
			// Jelly is queried twice, once for the check and once for the value. Only a positive
			// value becomes a Date, read as milliseconds since the epoch; an exception is printed
			// and gives null.
			if (mServiceController.getLatestTOT() > 0) {
				date = new Date(mServiceController.getLatestTOT());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return date;
	}

    public String getCurrentChannelName() {
        String temp = null;

        if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING)
            return null;

        int channelNumber = mServiceController.getCurrentChannelNumber();

        // Jelly returns -1 when no channel is current, and the result is then null.
        if (channelNumber == -1)
            Log.e(TAG, "getCurrentChannelName FAIL. Maybe service is not started!!!!");
        else {
            String serviceID = mServiceController.getProgramID(GET_PROGRAM_ID_TYPE_SERVICE_ID);
            // Integer.decode accepts decimal, 0x hex or leading-zero octal text, e.g. "0x5C38"
            // gives 23608. The matching service name is trimmed.
            ChannelList channel = mServiceController.getChannelList(channelNumber, Integer.decode(serviceID));

            if (channel != null)
                return channel.serviceName.trim();
        }

        return temp;
    }

    /*
    Engineering Mode functions
     */

    public String getCurrentChannelName_EngineeringMode() {
        String temp = null;

        ChannelList channel = null;
        // Always looks up channel 0 with service 0, whatever is tuned.
        channel = mServiceController.getChannelList(0, 0);

        if (channel != null)
            return channel.serviceName.trim();

        return temp;
    }

    public int getCurrentDTVSNR_EngineeringMode() {
        double temp = 0;

        temp = mServiceController.native_getSignalQuality(1); // SNR

        // The SNR is truncated toward zero, e.g. 23.8 gives 23; BER below is returned as a double.
        return (int)temp;
    }

    public double getCurrentDTVBER_EngineeringMode() {
        double temp = 0;

        temp = mServiceController.native_getSignalQuality(2); // BER

        return temp;
    }

    public int getCurrentATVSNR_EngineeringMode() {
        double temp = 0;

        temp = mServiceController.native_getSignalQualityAnalog(1); // SNR

        // The analog SNR is truncated to an int the same way as the DTV SNR.
        return (int)temp;
    }
}
