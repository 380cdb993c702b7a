/*
 * Wraps a native ISDB-T and analog TV library (JellyPG) in a Java singleton that tracks engine
 * state, device state, TV mode and scan mode, and checks that state before each native call. A
 * caller goes through init, then setArea or setScanMode, then startScan, then getChannelList or
 * setChannelList, then startService and stopService, and finally term or destroy. The native side
 * calls back into the private callback methods, and most of them pack their arguments into
 * Messages for mJellyHandler. The handler drops every message while either state is not ready;
 * otherwise it forwards the message to JellyListener or DSMCCListener. Analog channels are told
 * apart from digital ones by a +100 offset on their channel numbers, and a repeating Runnable
 * polls signal quality while a service plays.
 */
package com.bellavia.mtv.isdbt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bellavia.mtv.isdbt.controller.MtvController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Jelly {
	private final String TAG = "JELLY";

	static {
		// Runs once when the class loads, so every native method is bound before any instance can
		// call it.
		System.loadLibrary("JellyPG");
	}

	/**
	 * Holds the most recently constructed instance: each constructor call overwrites it and
	 * destroy clears it, so getInstance returns null before construction and after destroy.
	 */
	private static Jelly sInstance = null;

	/**
	 * Stays -1 until setArea stores a value on its non-analog path; init compares it with
	 * RegionMap.JAPAN to choose the native region.
	 */
	private int mCurrentNationSetting = -1;

	private DeviceListener mDeviceListener = null;
	private JellyListener mListener = null;
	private DSMCCListener mDSMCCListener = null;
	private OnCaptionEventListenerFromMW mOnCaptionEventListener = null;

	/**
	 * Engine states: NOT_READY until init succeeds, READY after init, SCANNING from startScan
	 * until the scan completes or stopScan runs, and PLAYING after a successful startService.
	 */
	public static final int JELLY_STATE_NOT_READY = 101;
	public static final int JELLY_STATE_READY = 102;
	public static final int JELLY_STATE_SCANNING = 103;
	public static final int JELLY_STATE_PLAYING = 104;

	private static final int JELLY_STATE = 100;
	private int mJellyState = JELLY_STATE_NOT_READY;

	public static final int DEVICE_STATE_NOT_READY = 201;
	public static final int DEVICE_STATE_READY = 202;

	private static final int DEVICE_STATE = 200;
	/**
	 * Kept apart from mJellyState because the device can be initialized or terminated on its own
	 * (initDevice, termDevice, newTermDevice), and init skips device setup when this is already
	 * READY.
	 */
	private int mDeviceState = DEVICE_STATE_NOT_READY;

	private static final int TV_MODE_ISDBT = 1001;
	private static final int TV_MODE_ANALOG = 1002;
	/**
	 * Decides which native terminate, stop and signal-quality functions are used; setTvMode
	 * updates it when a scan or service starts.
	 */
	private int mCurrentTvMode = TV_MODE_ISDBT;

	public static final int SCAN_MODE_ISDBT = 1003;
	public static final int SCAN_MODE_ANALOG = 1004;
	public static final int SCAN_MODE_DUAL = 1005;
	/**
	 * Zero until setScanMode stores one of the SCAN_MODE values; startScan refuses to run while it
	 * is still zero.
	 */
	private int mCurrentScanMode;

	private static final int DUAL_SCAN_ISDBT_PROGRESS = 1006;
	private static final int DUAL_SCAN_ISDBT_COMPLETE = 1007;
	/**
	 * During a dual scan, records whether the ISDB-T phase is still running. scanProgressCallback
	 * moves it to COMPLETE when it switches to the analog scan, and stopScan reads it to pick the
	 * matching native stop call.
	 */
	private int mDualScanProgress = DUAL_SCAN_ISDBT_PROGRESS;
	/**
	 * Set by startService before the native call, so it keeps the requested channel even if the
	 * start fails; onChannelStarted reports it.
	 */
	private int mCurrentChannelNumber = -1;
	/**
	 * Holds avInfo from the last channelStartedCallback, so the channel-started notice that
	 * follows a stream change can replay it.
	 */
	private int mCurrentChannelAvInfo = 0;

	/*
	 * Caption language
	 */
	public static final int FIRST_CAPTION_LANGUAGE = 0;
	public static final int SECOND_CAPTION_LANGUAGE = 1;

	/*
	 * Audio mode 0 : first audio language 1: second audio language
	 */
	public static final int FIRST_AUDIO_LANGUAGE = 0;
	public static final int SECOND_AUDIO_LANGUAGE = 1;

	/**
	 * One matrix is reused for every frame-buffer rotation; setRotate replaces whatever transform
	 * it held before.
	 */
	private Matrix mMatrix = new Matrix();

	/*
	 * ISDB-T CHANNEL DISCOVER
	 */
	public static final int JELLY_SERVICE_DISCOVERY_PROGRESS = 0;
	/**
	 * These values are used both as mJellyHandler message codes and as the type argument passed to
	 * onServiceDiscoveryProgress.
	 */
	public static final int JELLY_SERVICE_DISCOVERY_COMPLETE = 1;

	/**
	 * Holds the last list stored by getChannelList (analog entries offset by +100) or by
	 * setChannelList (offset removed). startService and startGetParentalRating search it by
	 * channel number.
	 */
	private ChannelList[] mServiceList = null;

	/*
	 * PROGRAM UPDATE
	 */
	public static final int JELLY_PROGRAM_UPDATE_PROGRESS = 2;
	public static final int JELLY_PROGRAM_UPDATE_COMPLETE = 3;
	public static final int JELLY_PROGRAM_VERSION_CHANGED = 4;

	/*
	 * DEVICE STATUS
	 */
	public static final int JELLY_SIGNAL_QUALITY_UPDATE = 5;
	public static final int JELLY_SIGNAL_QUALITY_WEAK = 6;

	/*
	 * GET PARENT RATING
	 */
	public static final int JELLY_PARENT_RATING = 7;

	/*
	 * Jelly error code
	 */
	public static final int JELLY_SUCCEED_STARTING = 8;
	public static final int JELLY_ERROR_REGION_IS_JAPAN = 9;
	public static final int JELLY_ERROR_AV_IS_PLAYING = 10;
	public static final int JELLY_ERROR_FAIL_FREQUENCY_LOCK = 11;

	/*
	 * DSMCC CALLBACK
	 */
	private static final int MODE = 1000;
	/**
	 * The DSMCC, EWS, TOT, frame-buffer and channel codes below share one namespace of message
	 * codes in mJellyHandler's switch with the discovery and program codes above.
	 */
	public static final int JELLY_DSMCC_VERSION_CHANGED = 12;
	public static final int JELLY_DSMCC_DOWNLOAD_COMPLETED = 13;
	public static final int JELLY_DSMCC_PROGRESS = 14;
	public static final int JELLY_DSMCC_EVENT_MESSAGE = 15;
	public static final int JELLY_DSMCC_FILES_INFO_MESSAGE = 16;
	public static final int JELLY_DSMCC_BML_INFO_MESSAGE = 17;
	public static final int JELLY_DSMCC_AUXILIARY_COMMAND_INFO_MESSAGE = 18;
	public static final int JELLY_DSMCC_AUXILIARY_LOCATION_INFO_MESSAGE = 19;
	/**
	 * The command, duration and text of an auxiliary-info pair are parked here until the matching
	 * location message arrives, and the handler then reports both together.
	 */
	private int mCommand;
	private int mDuration;
	private String mText;

	public static final int JELLY_DSMCC_DATA_EVENT_ID = 21;
	public static final int JELLY_DSMCC_FILE_COMPLETE = 22;

	/*
	 * Emergency Warning System
	 */
	public static final int JELLY_EWS_EARTHQUAKE = 0;
	public static final int JELLY_EWS_TIDALWAVE = 1;
	public static final int JELLY_EWS_UNKNOWN = 2;
	public static final int JELLY_EMERGENCY_WARNING_SYSTEM = 25;

	public static final int JELLY_LATEST_TOT_UPDATED = 26;

	public static final int JELLY_GET_FRAMEBUFFER = 30;

	public static final int JELLY_SERVICE_INFORMATION_CHANGED = 31;
	public static final int JELLY_SERVICE_INFORMATION_CHANGED_DURING_AV_PLAYING = 32;
	public static final int JELLY_CHANNEL_STARTED_CALLBACK = 33;
	public static final int JELLY_CHANNEL_STOPPED_CALLBACK = 34;
	public static final int JELLY_AVAILABLE_AUDIO_LANGUAGE_CALLBACK = 35;
	public static final int JELLY_FIRST_VIDEO_FRAME_RECEIVED_CALLBACK = 36;

	public static final int CAPTION_CMD_TIMER = 100;
	public static final int CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE = 101;

	public static final int CAPTION_CMD_CLEAR = 1;
	public static final int CAPTION_CMD_COLOR = 2;
	public static final int CAPTION_CMD_NEWLINE = 3;
	public static final int CAPTION_CMD_FONTSIZE = 4;
	public static final int CAPTION_CMD_FLASHING = 5;
	public static final int CAPTION_CMD_FOREGROUND_COLOR_CHARACTER = 6;

	public static final int CAPTION_COLOR_BLACK = 0;
	public static final int CAPTION_COLOR_RED = 1;
	public static final int CAPTION_COLOR_GREEN = 2;
	public static final int CAPTION_COLOR_YELLOW = 3;
	public static final int CAPTION_COLOR_BLUE = 4;
	public static final int CAPTION_COLOR_MAGENTA = 5;
	public static final int CAPTION_COLOR_CYAN = 6;
	public static final int CAPTION_COLOR_WHITE = 7;

	/*
	 * JELLY CPRM EVENT
	 */
	public static final int JELLY_CPRM_EVENT_START_RECORD = 0;
	public static final int JELLY_CPRM_EVENT_STOP_RECORD = 1;
	public static final int JELLY_CPRM_EVENT_START_PLAYBACK = 2;
	public static final int JELLY_CPRM_EVENT_STOP_PLAYBACK = 3;
	public static final int JELLY_CPRM_EVENT_ERROR_OCCUR = 4;
	public static final int JELLY_CPRM_EVENT_CHANGE_INFO = 5;

	/*
	 * JELLY CPRM ERROR
	 */
	public static final int JELLY_CPRM_ERROR_END_OF_FILE = 100;
	public static final int JELLY_CPRM_ERROR_CCI_NOT_RECIEVED = 101; // CCI none
																		// received
	public static final int JELLY_CPRM_ERROR_CCI_COPY_NEVER = 102; // copy never
	public static final int JELLY_CPRM_ERROR_CCI_CHANGED_TO_COPY_NERVER = 200; // CCI
																				// Allow
																				// Copy
																				// No
																				// More.
	public static final int JELLY_CPRM_ERROR_END_OF_PLAYBACK = 300;

	/*
	 * JELLY CPRM FAIL REASON
	 */
	public static final int JELLY_CPRM_ERROR_ALLOCATE_BUFFER = 1;
	public static final int JELLY_CPRM_ERROR_READING_SDCARD = 2;
	public static final int JELLY_CPRM_ERROR_COULDNT_OPEN_FILE = 3;
	public static final int JELLY_CPRM_ERROR_WRITTING_SDCARD = 4;
	public static final int JELLY_CPRM_ERROR_BAD_FILE_CONTENTS = 5;
	public static final int JELLY_CPRM_ERROR_NO_FREE_KEY_ENTRY = 6;
	public static final int JELLY_CPRM_ERROR_INVALID_DEVICE_TIME = 7;
	public static final int JELLY_CPRM_ERROR_INVALID_USAGE_RULE = 8;
	public static final int JELLY_CPRM_ERROR_OPERATION_IS_NOT_ALLOWED = 9;
	public static final int JELLY_CPRM_ERROR_OPERATION_TIMES_EXPIRED = 10;
	public static final int JELLY_CPRM_ERROR_INVALID_OPERATION = 11;
	public static final int JELLY_CPRM_ERROR_NOT_READY = 12;
	public static final int JELLY_CPRM_ERROR_BAD_PARAMETER = 13;
	public static final int JELLY_CPRM_ERROR_MAX_MO_IN_PROGRAM = 14;
	public static final int JELLY_CPRM_ERROR_MAX_PROGRAM = 15;
	public static final int JELLY_CPRM_ERROR_PROGRAM_NOT_FOUND = 16;
	public static final int JELLY_CPRM_ERROR_READING_FILE = 17;
	public static final int JELLY_CPRM_ERROR_OPEN_FILE = 18;
	public static final int JELLY_CPRM_ERROR_WRITTING_FILE = 19;
	public static final int JELLY_CPRM_ERROR_BAD_FILE = 20;

	/**
	 * Called directly from channelStartedCallback and firstVideoFrameReceivedCallback on the
	 * thread that invokes them, not through mJellyHandler, so its ready check does not apply.
	 */
	public interface DeviceListener {
		public void onFirstVideoFrameReceivedCallback();
	}

	/**
	 * Apart from onCprmMessage, which the public onCprmMessage forwards directly, every method
	 * here is invoked on mJellyHandler's thread, from its switch or from the getSignalQuality
	 * Runnable.
	 */
	public interface JellyListener {
		public void onSignalQulityUpdate(int type, int level);

		public void onParentalRating(int age);

		public void onTotReceived(Date time);

		public void onServiceDiscoveryProgress(int type, int ch_num, int locked);

		public void onProgramUpdate(int type, int version);

		public void onEWSCallback(int diasterType, int areaLength,
				String[] areaNames);

		public void onChannelInformationChanged(int networkID,
				int trasnportID, int serviceID);

		public void onAvailableAudioLanguageCount(int avaliableAudioLanguage);

		public void onChannelStarted(int channelNumber, int avInfo);

		public void onChannelStopped();

		public void onCprmMessage(int msg, int arg0, int arg1, String arg2);

		public void onFrameBufferReceived(Bitmap frameBuffer);
	}

	/**
	 * Every callback here is delivered through mJellyHandler. onDSMCCAuxiliaryInfoCallback
	 * combines two queued messages into one call.
	 */
	public interface DSMCCListener {
		public void onDSMCCVersionChangedCallback(int newVersion);

		public void onDSMCCDownloadCompletedCallback(int errorCode,
				String downloadedPath);

		public void onDSMCCProgressCallback(int progress);

		public void onDSMCCEventMessageCallback(BMLEventMessage eventMessage);

		public void onDSMCCFilesInfoCallback(int filesNumber,
				int manufacturerId, int[] moduleIdArray);

		public void onDSMCCAuxiliaryInfoCallback(int commnad, String text,
				int duration, int textEncoding, int carouselState);

		public void onDsmccFileCompleteCallback(String fileName,
				int cacheableContent);

		public void onDsmccDataEventChangedCallback(int previousDataEventID,
				int currentDataEventID, Boolean isEmptyCarousel);

	}

	/**
	 * Invoked straight from captionReceivedCallback on the calling thread, with no handler hop and
	 * no state check.
	 */
	public interface OnCaptionEventListenerFromMW {
		public void onCaptionDataReceivedFromMW(int cmd, int cmdArg,
				int length, int[] data);
	}

	/**
	 * Stops whatever the engine state says is running before term, because term tears the device
	 * down. It then clears the singleton, so getInstance returns null afterwards.
	 */
	public void destroy() {
		switch (mJellyState) {
		case JELLY_STATE_SCANNING:
			stopScan();
			break;

		case JELLY_STATE_PLAYING:
			stopService();
			break;

		default:
			break;
		}
		term();

		sInstance = null;
	}

	public static Jelly getInstance() {
		return sInstance;
	}

	/**
	 * Each construction makes the new object the shared instance and replaces any earlier one.
	 */
	public Jelly() {
		sInstance = this;
	}

	/**
	 * The handler cases and the getSignalQuality Runnable call this listener without a null check,
	 * so it must be set before scanning or playback starts; term clears it.
	 */
	public void setListerner(JellyListener listener) {
		mListener = listener;
	}

	public void setDeviceListener(DeviceListener listener) {
		mDeviceListener = listener;
	}

	public void setDSMCCListener(DSMCCListener listener) {
		mDSMCCListener = listener;
	}

	public void setCaptionEventListener(OnCaptionEventListenerFromMW listener) {
		mOnCaptionEventListener = listener;
	}

	/**
	 * Forwarded only while the engine is NOT_READY, that is, before init succeeds or after term.
	 */
	public void setFileMode() {
		if (mJellyState == JELLY_STATE_NOT_READY) {
			native_setFileMode();
		}
	}

	/**
	 * Chooses the native region from mCurrentNationSetting, runs native_init, then brings the
	 * device up: it skips device setup if already ready, otherwise initializes it and retries once
	 * after a terminate. Example: if setArea was never called, the setting is -1, so region 1 is
	 * used. It returns true only when native_init returns 1 and the device ends up ready; any
	 * other outcome resets both states to NOT_READY and returns false.
	 */
	public boolean init() {
		boolean flag = false;
		int region = 0;

		// nation setting JAPAN selects region 0, every other setting region 1
		if (mCurrentNationSetting == RegionMap.JAPAN) {
			region = 0;
		} else {
			region = 1;
		}

		if (native_init(region) == 1) {

			flag = true;

			if (mDeviceState == DEVICE_STATE_READY) {
				mCurrentTvMode = TV_MODE_ISDBT;
				mJellyState = JELLY_STATE_READY;
				return flag;
			}
			if (native_initializeDevice() == 1) {
				mCurrentTvMode = TV_MODE_ISDBT;
				mJellyState = JELLY_STATE_READY;
				mDeviceState = DEVICE_STATE_READY;
				return flag;
			}
			// Resets the device before the single retry, in case the first initialize failed
			// because the device was left half-open.
			native_terminateDevice();
			if (native_initializeDevice() == 1) {
				mCurrentTvMode = TV_MODE_ISDBT;
				mJellyState = JELLY_STATE_READY;
				mDeviceState = DEVICE_STATE_READY;
				return flag;
			}
		}

		// Reached when native_init fails or both device attempts fail; native_init may already
		// have succeeded here, yet false is returned.
		mJellyState = JELLY_STATE_NOT_READY;
		mDeviceState = DEVICE_STATE_NOT_READY;

		return false;
	}

	/**
	 * Terminates the device with the function that matches the current TV mode, then detaches
	 * listeners and shuts the library down. If the device terminate does not return 1, both states
	 * keep their previous values.
	 */
	public boolean term() {
		boolean flag = false;
		Log.d(TAG, "term entered.");
		if (mDeviceState != DEVICE_STATE_NOT_READY) {
			if (mCurrentTvMode == TV_MODE_ISDBT) {
				if (native_terminateDevice() == 1) {
					Log.d(TAG, "ISDBT Device terminate");
					flag = true;
					mJellyState = JELLY_STATE_NOT_READY;
					mDeviceState = DEVICE_STATE_NOT_READY;
				}
			} else {
				if (native_terminateDeviceAnalog() == 1) {
					Log.d(TAG, "Analog Device terminate");
					flag = true;
					mJellyState = JELLY_STATE_NOT_READY;
					mDeviceState = DEVICE_STATE_NOT_READY;
				}
			}
		}

		// Cleared whether or not the device terminate succeeded; mDeviceListener and
		// mOnCaptionEventListener are left in place.
		mListener = null;
		mDSMCCListener = null;

		// The return value depends on native_term alone; the device-terminate result stored in
		// flag above is overwritten.
		flag = native_term() == 1;

		return flag;
	}

	/**
	 * Does the same initialize, terminate and retry sequence as init, but without native_init and
	 * without changing engine state or TV mode. It returns true at once when the device is already
	 * ready.
	 */
	public boolean initDevice() {
		boolean deviceFlag = false;

		if (mDeviceState != DEVICE_STATE_READY) {
			if (native_initializeDevice() == 1) {
				deviceFlag = true;
				mDeviceState = DEVICE_STATE_READY;
			} else {
				native_terminateDevice();
				if (native_initializeDevice() == 1) {
					deviceFlag = true;
					mDeviceState = DEVICE_STATE_READY;
				} else {
					deviceFlag = false;
					mDeviceState = DEVICE_STATE_NOT_READY;
				}
			}
		} else {
			deviceFlag = true;
		}

		return deviceFlag;
	}

	/**
	 * Reports success and marks the device NOT_READY whatever the native call returns; engine
	 * state and listeners are untouched.
	 */
	public boolean newTermDevice() {
		boolean deviceFlag = false;

		Log.d(TAG, "new Term Device.");

		native_newTerminateDevice();
		deviceFlag = true;
		mDeviceState = DEVICE_STATE_NOT_READY;

		return deviceFlag;
	}

	/**
	 * Does the device part of term only: engine state and listeners are kept. An already NOT_READY
	 * device counts as success, and a native failure leaves the device state READY and returns
	 * false.
	 */
	public boolean termDevice() {
		boolean deviceFlag = false;
		Log.d(TAG, "term Device.");

		if (mDeviceState != DEVICE_STATE_NOT_READY) {
			if (mCurrentTvMode == TV_MODE_ISDBT) {
				if (native_terminateDevice() == 1) {
					Log.d(TAG, "ISDBT Device terminate");
					deviceFlag = true;
					mDeviceState = DEVICE_STATE_NOT_READY;
				}
			} else {
				if (native_terminateDeviceAnalog() == 1) {
					Log.d(TAG, "Analog Device terminate");
					deviceFlag = true;
					mDeviceState = DEVICE_STATE_NOT_READY;
				}
			}
		} else {
			deviceFlag = true;
		}

		return deviceFlag;
	}

	/**
	 * Passes the string from getDeviceKey to the native CPRM setup; only a native result of 1
	 * counts as success.
	 */
	public boolean initialze_CPRM() {
		return (native_initializeCPRM(getDeviceKey()) == 1) ? true : false;
	}

	public void terminateCPRM() {
		native_terminateCPRM();
	}

	/**
	 * Fetches the full list with (0, 0) and marks every analog entry (atvStandard >= 0) by adding
	 * 100 to its channelNumber in place. It then filters by scan mode into mServiceList. Example:
	 * digital 20 and 22 plus analog 5 become 20, 22 and 105; ISDBT mode returns [20, 22], ANALOG
	 * returns [105], and DUAL returns all three. A null native result returns null and leaves
	 * mServiceList unchanged.
	 */
	public ChannelList[] getChannelList() {
		int dtvSize = 0;
		int atvSize = 0;
		ChannelList[] serviceList = native_getServiceList(0, 0);

		if (serviceList != null) {
			for (int i = 0; i < serviceList.length; i++) {
				if (serviceList[i].atvStandard >= 0) {
					serviceList[i].channelNumber += 100;
					atvSize++;
				}
			}

			// Sizing by atvStandard and then filtering by channelNumber agree only while digital
			// channel numbers stay below 100.
			dtvSize = serviceList.length - atvSize;

			// Write index shared by both filtering loops; each switch branch runs just one of
			// them, so starting at 0 once is enough.
			int j = 0;
			switch (mCurrentScanMode) {
			case SCAN_MODE_ISDBT:
				ChannelList[] tempServiceList = new ChannelList[dtvSize];
				for (int i = 0; i < serviceList.length; i++) {
					if (serviceList[i].channelNumber < 100) {
						tempServiceList[j] = serviceList[i];

						Log.d(TAG, "standrad = "
								+ tempServiceList[j].atvStandard);
						Log.d(TAG, "channelNumber = "
								+ tempServiceList[j].channelNumber);
						Log.d(TAG, "networkID = " + tempServiceList[j].networkID);
						Log.d(TAG, "remoteControlKeyId = "
								+ tempServiceList[j].remoteControlKeyId);
						Log.d(TAG, "serviceID = "
								+ tempServiceList[j].serviceID);
						Log.d(TAG, "serviceName = "
								+ tempServiceList[j].serviceName);
						Log.d(TAG, "transportStreamID = "
								+ tempServiceList[j].transportStreamID);

						j++;
					}
				}
				mServiceList = serviceList = tempServiceList;
				break;
			case SCAN_MODE_ANALOG:
				ChannelList[] analogServiceList = new ChannelList[atvSize];
				for (int i = 0; i < serviceList.length; i++) {
					if (serviceList[i].channelNumber >= 100) {
						analogServiceList[j] = serviceList[i];
						Log.d(TAG, "standrad = " + analogServiceList[j].atvStandard);
						Log.d(TAG, "channelNumber = "
								+ analogServiceList[j].channelNumber);
						Log.d(TAG, "networkID = " + analogServiceList[j].networkID);
						Log.d(TAG, "remoteControlKeyId = "
								+ analogServiceList[j].remoteControlKeyId);
						Log.d(TAG, "serviceID = " + analogServiceList[j].serviceID);
						Log.d(TAG, "serviceName = " + analogServiceList[j].serviceName);
						Log.d(TAG, "transportStreamID = "
								+ analogServiceList[j].transportStreamID);

						j++;
					}
				}
				mServiceList = serviceList = analogServiceList;
				break;
			default:
				mServiceList = serviceList;
				break;
			}

		} else {
			Log.d(TAG, "serviceList is NULL");
			serviceList = null;
		}

		return serviceList;
	}

	/**
	 * Returns the first entry the native lookup gives for this channel and service, or null when
	 * it gives null. Unlike the list form, it applies no +100 offset to analog entries.
	 */
	public ChannelList getChannelList(int channelNumber, int serviceId) {
		ChannelList[] serviceList = native_getServiceList(channelNumber,
				serviceId);

		ChannelList channelList = (serviceList != null) ? serviceList[0] : null;
		return channelList;
	}

	public int getCurrentChannelNumber() {
		return mCurrentChannelNumber;
	}

	/**
	 * Keeps the caller's array itself and subtracts 100 from each analog entry in place, so the
	 * caller's ChannelList objects change. Example: 105 becomes 5. A null argument returns false
	 * and leaves mServiceList as it was.
	 */
	public boolean setChannelList(ChannelList[] serviceList) {
		boolean ret = false;
		Log.d(TAG, "setServiceList called.");
		if (serviceList != null) {
			ret = true;
			mServiceList = serviceList;

			for (int i = 0; i < mServiceList.length; i++) {
				if(mServiceList[i].atvStandard >= 0) {
					mServiceList[i].channelNumber -= 100;
				}
				Log.d(TAG, "setServiceList chNum = "
						+ mServiceList[i].channelNumber + ", standard = "
						+ mServiceList[i].atvStandard);
			}
		}
		
		return ret;
	}

	/**
	 * Returns null while either the engine or the device is not ready, and does not call native
	 * code in that case.
	 */
	public ProgramList[] getProgramList(int channelNumber, int serviceId) {
		ProgramList[] programList = null;

		if (mJellyState == JELLY_STATE_NOT_READY
				|| mDeviceState == DEVICE_STATE_NOT_READY) {
			Log.e(TAG, "CURRENT STATE IS NOT READY. RETURN NULL.");
		} else {
			programList = native_getEventList(channelNumber, serviceId);
		}

		return programList;
	}

	/**
	 * Resolves the service ID from the first mServiceList entry with this channel number, so
	 * mServiceList must already be set. A channel that is not found leaves the -1 sentinel and
	 * returns false. Only native status 0 returns true; statuses 1 to 3 are logged and return
	 * false.
	 */
	public boolean startGetParentalRating(int channelNumber) {
		boolean flag = false;
		int channelIndex;
		int serviceId = -1;

		for (channelIndex = 0; channelIndex < mServiceList.length; channelIndex++) {
			if (mServiceList[channelIndex].channelNumber == channelNumber) {
				serviceId = mServiceList[channelIndex].serviceID;
				break;
			}
		}

		if (serviceId == -1) {
			Log.e(TAG, "Can't find serviceID on this channel Number");
			return flag;
		}

		int statusCode = native_startGetParentalRating(channelNumber, serviceId);

		// native status codes: 0 started, 1 region is Japan, 2 AV playing, 3 frequency lock failed
		switch (statusCode) {
		case 0:
			Log.d(TAG, "SUCCEED STARTTING GET PARENTAL RATING");
			flag = true;
			break;

		case 1:
			Log.d(TAG, "JELLY_ERROR_REGION_IS_JAPAN");
			break;

		case 2:
			Log.d(TAG, "JELLY_ERROR_AV_IS_PLAYING");
			break;

		case 3:
			Log.d(TAG, "JELLY_ERROR_FAIL_FREQUENCY_LOCK");
			break;

		default:
			break;
		}

		return flag;
	}

	/**
	 * Returns the native status unchanged, without any state check.
	 */
	public int stopGetParentalRating() {
		return native_stopGetParentalRating();
	}

	/**
	 * Wrapper for native_startScan(), native_startScanAnalog()
	 */
	public boolean startScan() {
		// Needs a scan mode set through setArea or setScanMode and both states ready. Once these
		// checks pass it returns true and enters SCANNING even if the native start does not return
		// 1. A dual scan starts with the ISDB-T phase; scanProgressCallback launches the analog
		// phase later.
		boolean flag = false;

		if (mCurrentScanMode == 0) {
			Log.d(TAG, "MUST CALL setArea() API, BEFORE CHANNEL SCANNING.");
		} else {
			if (mJellyState == JELLY_STATE_NOT_READY
					|| mDeviceState == DEVICE_STATE_NOT_READY) {
				Log.e(TAG,
						"startScan is called. CURRENT STATE IS JELLY_STATE_NOT_READY");
			} else {
				flag = true;
				switch (mCurrentScanMode) {
				case SCAN_MODE_ISDBT: {
					setTvMode(TV_MODE_ISDBT);
					if (native_startScan() == 1) {
						mCurrentTvMode = TV_MODE_ISDBT;
					}
					break;
				}
				case SCAN_MODE_ANALOG: {
					setTvMode(TV_MODE_ANALOG);
					if (native_startScanAnalog() == 1) {
						mCurrentTvMode = TV_MODE_ANALOG;
					}
					break;
				}
				case SCAN_MODE_DUAL: {
					setTvMode(TV_MODE_ISDBT);
					if (native_startScan() == 1) {
						mCurrentTvMode = TV_MODE_ISDBT;
						mDualScanProgress = DUAL_SCAN_ISDBT_PROGRESS;
					}
					break;
				}
				default:
					break;
				}

				// Set whenever the precondition checks pass, including when the native start
				// failed or the scan mode matched no case.
				mJellyState = JELLY_STATE_SCANNING;
			}
		}

		return flag;
	}

	/**
	 * Runs only in SCANNING. It stops the native scan that matches the scan mode, or in dual mode
	 * whichever phase is running. A native result of 0 returns false and leaves the state
	 * SCANNING; otherwise the engine returns to READY.
	 */
	public boolean stopScan() {
		boolean flag = false;
		Log.d(TAG, "stopScan called.");

		if (mJellyState != JELLY_STATE_SCANNING) {
			Log.e(TAG, "CURRENT STATE IS NOT SCANNING. RETURN FALSE.");
		} else {
			flag = true;
			switch (mCurrentScanMode) {
			case SCAN_MODE_ISDBT:
				if (native_stopScan() == 0) {
					return false;
				}
				break;
			case SCAN_MODE_ANALOG:
				if (native_stopScanAnalog() == 0) {
					return false;
				}
				break;
			case SCAN_MODE_DUAL:
				if (mDualScanProgress == DUAL_SCAN_ISDBT_PROGRESS) {
					// Marking the ISDB-T phase complete before stopping makes any later phase-end
					// callback fail the dual-switch test in scanProgressCallback, so it finishes
					// the scan instead of starting the analog phase.
					mDualScanProgress = DUAL_SCAN_ISDBT_COMPLETE;
					if (native_stopScan() == 0) {
						return false;
					}
				} else {
					if (native_stopScanAnalog() == 0) {
						return false;
					}
				}
				break;
			default:
				break;
			}

			mJellyState = JELLY_STATE_READY;

		}
		return flag;
	}

	/**
	 * To set area with region code. With analog support
	 * native_setRegionAnalog(int region) is used.
	 */
	public boolean setArea(int area) {
		// With analog support, the area goes only to native code: scan mode and
		// mCurrentNationSetting stay unchanged, so init still sees the old setting. Without it,
		// the ISDB-T scan mode is forced and the area is stored for init's region choice, so
		// setArea must come before init for that choice to apply. It always returns true.
		Log.d(TAG, "setArea area :" + area);

		if (MtvController.IS_SUPPORT_ANALOG) {
			native_setRegionAnalog(area);
		} else {
			setScanMode(SCAN_MODE_ISDBT);
			mCurrentNationSetting = area;
		}
		return true;
	}

	public int getArea() {
		return mCurrentNationSetting;
	}

	/**
	 * Maps a raw level to 0 to 5: below 1 gives 0, 1 to 2 give 1, 3 gives 2, 4 to 6 give 3, 7 to 8
	 * give 4, and 9 or more give 5. Both branches use the same thresholds. Example: the poller
	 * reads 6.9, the cast makes it 6, and the result is 3.
	 */
	private int convertSignalQuality(int signalLevel) {
		int convertedSignalLevel = 0;

		if (mCurrentTvMode == TV_MODE_ANALOG) {
			if (signalLevel < 1) {
				convertedSignalLevel = 0;
			} else if (signalLevel < 3) {
				convertedSignalLevel = 1;
			} else if (signalLevel < 4) {
				convertedSignalLevel = 2;
			} else if (signalLevel < 7) {
				convertedSignalLevel = 3;
			} else if (signalLevel < 9) {
				convertedSignalLevel = 4;
			} else {
				convertedSignalLevel = 5;
			}
		} else {
			if (signalLevel < 1) {
				convertedSignalLevel = 0;
			} else if (signalLevel < 3) {
				convertedSignalLevel = 1;
			} else if (signalLevel < 4) {
				convertedSignalLevel = 2;
			} else if (signalLevel < 7) {
				convertedSignalLevel = 3;
			} else if (signalLevel < 9) {
				convertedSignalLevel = 4;
			} else {
				convertedSignalLevel = 5;
			}
		}

		return convertedSignalLevel;
	}

	/**
	 * Stores the current TV mode (ISDB-T or analog).
	 */
	private boolean setTvMode(int mode) {
		// Changes only the field, with no native call; an unknown mode leaves the current one in
		// place, and it always returns true.
		boolean flag = true;

		switch (mode) {
		case TV_MODE_ISDBT:
			mCurrentTvMode = TV_MODE_ISDBT;
			break;
		case TV_MODE_ANALOG:
			mCurrentTvMode = TV_MODE_ANALOG;
			break;
		default:
			break;
		}
		return flag;
	}

	public boolean setScanMode(int mode) {
		// An unknown mode is ignored, so mCurrentScanMode keeps its old value (0 if never set) and
		// startScan can still refuse; it always returns true.
		boolean flag = true;

		switch (mode) {
		case SCAN_MODE_ISDBT:
			mCurrentScanMode = SCAN_MODE_ISDBT;
			break;
		case SCAN_MODE_ANALOG:
			mCurrentScanMode = SCAN_MODE_ANALOG;
			break;
		case SCAN_MODE_DUAL:
			mCurrentScanMode = SCAN_MODE_DUAL;
			break;
		default:
			break;
		}

		return flag;
	}

	/*
	 * DTV
	 */
	public boolean startService(int channelNumber, int serviceId) {
		// Looks up the networkID of the entry that matches both channel and service. If no entry
		// matches, or its networkID is 0, the service ID sent is 0. Example: with the entry {20,
		// 5, network 7}, startService(20, 5) sends (20, 5, 7) and startService(20, 9) sends (20,
		// 0, 0). On success the engine enters PLAYING and signal polling starts after 4000 ms.
		boolean flag = false;
		
		if (mJellyState == JELLY_STATE_NOT_READY
				|| mDeviceState == DEVICE_STATE_NOT_READY) {
			Log.e(TAG,
					"startService is called. CURRENT STATE IS JELLY_STATE_NOT_READY");
		} else {
			flag = true;
			setTvMode(TV_MODE_ISDBT);
			mCurrentChannelNumber = channelNumber;
			
			int networkId = 0;
			if (mServiceList != null) {
				for(int i=0; i < mServiceList.length; i++) {
					if(mServiceList[i].serviceID == serviceId && mServiceList[i].channelNumber == channelNumber) {
						networkId = mServiceList[i].networkID;
						break;
					}
				}
			}
				
			// The native argument order is channel, service, network, which differs from the
			// three-argument overload's parameter order.
			if (native_startService(channelNumber, networkId == 0 ? 0 : serviceId, networkId) == 1) {
				mJellyState = JELLY_STATE_PLAYING;
				mJellyHandler.postDelayed(getSignalQuality, 4000);
			} else {
				Log.d(TAG, "startService fail");
				flag = false;
			}
				
		}

		return flag;
	}
	
	/*
	 * DTV
	 */
	public boolean startService(int channelNumber, int networkId, int serviceId) {
		// Passes the given IDs without looking anything up. Unlike the two-argument form, it does
		// not start the signal-quality polling.
		boolean flag = false;
		
		if (mJellyState == JELLY_STATE_NOT_READY
				|| mDeviceState == DEVICE_STATE_NOT_READY) {
			Log.e(TAG,
					"startService is called. CURRENT STATE IS JELLY_STATE_NOT_READY");
		} else {
			flag = true;
			setTvMode(TV_MODE_ISDBT);
			mCurrentChannelNumber = channelNumber;
				
			if (native_startService(channelNumber, serviceId, networkId) == 1) {
				mJellyState = JELLY_STATE_PLAYING;
			} else {
				Log.d(TAG, "startService fail");
				flag = false;
			}
				
		}

		return flag;
	}

	/*
	 * ATV, DTV
	 */
	public boolean startService(int channelNumber) {
		// Sends numbers of 100 and above to the analog tuner and the rest to the two-argument
		// digital form, which gets the service ID of the first entry with this number, or -1 when
		// none matches. It needs mServiceList to be set; otherwise it logs and returns false
		// without calling native code.
		boolean flag = false;
		int serviceId;

		Log.d(TAG, "StartService channelNumber = " + channelNumber);
		if (mJellyState == JELLY_STATE_NOT_READY
				|| mDeviceState == DEVICE_STATE_NOT_READY) {
			Log.e(TAG,
					"startService is called. CURRENT STATE IS JELLY_STATE_NOT_READY");
		} else {
			mCurrentChannelNumber = channelNumber;

			if (mServiceList != null) {

				// Numbers of 100 and above are analog channels carrying getChannelList's offset.
				// atvStandard is the entry's standard, or -1 when no entry has this number.
				if (channelNumber >= 100) {
					int atvStandard = -1;
					for (int i = 0; i < mServiceList.length; i++) {
						if (mServiceList[i].channelNumber == channelNumber) {
							atvStandard = mServiceList[i].atvStandard;
							break;
						}
					}

					setTvMode(TV_MODE_ANALOG);

					// Example: channel 105 reaches the analog tuner as 5, together with that
					// entry's standard.
					if (native_startServiceAnalog(channelNumber - 100, atvStandard) == 1) {
						flag = true;
						mJellyState = JELLY_STATE_PLAYING;
						mJellyHandler.postDelayed(getSignalQuality, 4000);
					} else {
						Log.d(TAG, "startService fail");
						flag = false;
					}
				} else {
					serviceId = -1;

					for (int i = 0; i < mServiceList.length; i++) {
						if (mServiceList[i].channelNumber == channelNumber) {
							serviceId = mServiceList[i].serviceID;
							break;
						}
					}
					flag = startService(channelNumber, serviceId);
				}
			} else {
				Log.e(TAG,
						"startService fail. Please set serviceList or scan at first.");
			}
		}

		return flag;
	}

	/*
	 * DTV Analog
	 */
	public boolean stopService() {
		// Stops the signal polling, tells the listener, clears per-channel data and cancels any
		// pending channel-started notice, so no stale onChannelStarted follows the stop. It then
		// calls the native stop that matches the TV mode. A native failure leaves the engine in
		// PLAYING. The listener hears of the stop before the native call.
		boolean flag = false;
		mJellyHandler.removeCallbacks(getSignalQuality);

		Log.d(TAG, "stopService. Current TV Mode = " + mCurrentTvMode);
		mListener.onChannelStopped();
		resetVariableForChannelInformation();
		if (mJellyHandler.hasMessages(JELLY_CHANNEL_STARTED_CALLBACK)) {
			mJellyHandler.removeMessages(JELLY_CHANNEL_STARTED_CALLBACK);
		}

		switch (mCurrentTvMode) {
		case TV_MODE_ISDBT:
			if (native_stopService() == 1) {
				flag = true;
				mJellyState = JELLY_STATE_READY;
			}
			break;
		case TV_MODE_ANALOG:
			if (native_stopServiceAnalog() == 1) {
				flag = true;
				mJellyState = JELLY_STATE_READY;
			}
			break;
		default:
			break;
		}

		return flag;
	}

	public boolean startCaption(int activeLanguage) {
		boolean flag = false;

		// Any nonzero native result counts as success here and in stopCaption, while most other
		// wrappers require exactly 1.
		flag = native_startCaption(activeLanguage) != 0;

		return flag;
	}

	public boolean stopCaption() {
		boolean flag = false;

		flag = native_stopCaption() != 0;

		return flag;
	}

	public void changeAudioLanguage(int active) {
		native_changeAudioLanguage(active);
	}

	/**
	 * Clears the data gathered from DSMCC and TOT callbacks for the current stream; stopService
	 * and streamChangedCallback call it.
	 */
	public void resetVariableForChannelInformation() {
		mAffiliationId = null;
		mLatestTOT = 0;
	}

	public int getState() {
		Log.d(TAG, "getState = " + mJellyState);
		return mJellyState;
	}

	public void getFrameBuffer() {
		native_getFrameBuffer();
	}

	public boolean startDsmcc(String savePath) {
		boolean flag = false;

		// DSMCC start and stop, and detectComponent below, count only a native result of exactly 1
		// as success.
		flag = native_startDsmcc(savePath) == 1;

		return flag;
	}

	public boolean stopDsmcc() {
		boolean flag = false;

		flag = native_stopDsmcc() == 1;

		return flag;
	}

	public boolean detectComponent(String filePath) {
		boolean flag = false;

		flag = native_detectComponent(filePath) == 1;

		return flag;
	}

	public void startDump(String componentTag) {
		native_startDump(componentTag);
	}

	public void stopDump() {
		native_stopDump();
	}

	public void notifyMTVMFState(int state) {
		native_notifyMTVMFState(state);
	}

	public boolean startRecordOnCPRM(int pid, int duration) {
		boolean flag = true;
		int ret;

		// The CPRM record and playback wrappers treat 0 as success, the opposite of the scan and
		// service wrappers. The duration goes into the native parameter declared as programInfo,
		// and the last flag is always false.
		ret = native_startRecordOnCPRM(pid, duration, false);

		if (ret != 0) {
			flag = false;
		}

		return flag;
	}

	public boolean stopRecordOnCPRM(boolean isSave, long duration) {
		boolean flag = true;
		int ret;

		// isSave goes into the native parameter declared as abort, and duration into the one
		// declared as stopPosition.
		ret = native_stopRecordOnCPRM(isSave, duration);

		if (ret != 0) {
			flag = false;
		}

		return flag;
	}

	public boolean startTsDataOnCPRM(String path) {
		boolean flag = false;
		int ret;

		ret = native_startTsDataOnCPRM(path);

		// Only a native result of 0 means playback of the file started.
		if (ret == 0) {
			flag = true;
		} else {
			flag = false;
		}

		return flag;
	}

	public boolean stopTsDataOnCPRM() {
		return (native_stopTsDataOnCPRM() == 0) ? true : false;
	}

	public boolean pauseTsDataOnCPRM() {
		return (native_pauseTsDataOnCPRM() == 0) ? true : false;
	}

	public boolean resumeTsDataOnCPRM() {
		return (native_resumeTsDataOnCPRM() == 0) ? true : false;
	}

	public boolean seekTsDataOnCPRM(long time_of_seek_position) {
		return (native_seekTsDataOnCPRM(time_of_seek_position) == 0) ? true
				: false;
	}

	/**
	 * Unlike the other CPRM calls, this check expects 1 for true.
	 */
	public boolean isStartedPlayback() {
		return (native_isStartedPlayback() == 1) ? true : false;
	}

	/**
	 * Built by dsmccAffiliationIDCallback and reset to null by resetVariableForChannelInformation;
	 * getAffiliationID returns it as it stands.
	 */
	private String mAffiliationId = null;
	private String SEPARATOR_FOR_MULTIPLE_AFFILIATION_ID = "_";

	public String getAffiliationID() {
		return mAffiliationId;
	}

	/**
	 * Time from the latest TOT callback, in epoch milliseconds truncated to whole seconds; 0 after
	 * a reset and until a new TOT arrives.
	 */
	private long mLatestTOT = 0;

	public long getLatestTOT() {
		return mLatestTOT;
	}

	private void captionReceivedCallback(int cmd, int cmdArgs, int dataLength,
			int[] data) {
		// Forwards caption data on the calling thread with no handler hop or state check; the data
		// is dropped when no listener is set.
		if (mOnCaptionEventListener != null) {
			mOnCaptionEventListener.onCaptionDataReceivedFromMW(cmd, cmdArgs,
					dataLength, data);
		}
	}

	private void channelStartedCallback(int avInfo) {
		// Saves avInfo for replay after a stream change and schedules the channel-started notice
		// 2500 ms later; stopService can cancel it. avInfo travels boxed in obj, which the handler
		// casts back to Integer. When avInfo is 0, DeviceListener is told at once on this thread.
		mCurrentChannelAvInfo = avInfo;
		mJellyHandler.sendMessageDelayed(mJellyHandler.obtainMessage(
				JELLY_CHANNEL_STARTED_CALLBACK, avInfo), 2500);
		if(mDeviceListener != null && avInfo == 0) {
			mDeviceListener.onFirstVideoFrameReceivedCallback();
		}
	}

	private void scanProgressCallback(int progress, int signal) {
		// A progress of 0 or 1 ends a scan phase; any other value is a frequency report passed on
		// with its lock flag. In dual mode, a 0 during the ISDB-T phase starts the analog scan,
		// and the analog phase's end later completes the scan. A 1 during that phase completes the
		// scan without the analog pass. In dual mode, the result of native_startScanAnalog is not
		// checked.
		Log.d(TAG, "freq = " + progress + ", lock = " + signal);
		if (progress == 0 || progress == 1) {
			if (mCurrentScanMode == SCAN_MODE_DUAL && progress == 0
					&& mDualScanProgress == DUAL_SCAN_ISDBT_PROGRESS) {
				setTvMode(TV_MODE_ANALOG);
				mDualScanProgress = DUAL_SCAN_ISDBT_COMPLETE;
				native_startScanAnalog();
			} else {
				mJellyState = JELLY_STATE_READY;
				mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
						JELLY_SERVICE_DISCOVERY_COMPLETE, 0, 0));
			}
		} else {
			mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
					JELLY_SERVICE_DISCOVERY_PROGRESS, progress, signal));
		}
	}

	private void updateServiceListCallback(int channelNumber, int networkId, int transportStreamId, int serviceId) {
		// The channel number is not forwarded; network and transport IDs go in arg1 and arg2, and
		// the boxed service ID goes in obj.
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_SERVICE_INFORMATION_CHANGED, networkId, transportStreamId, serviceId));
	}

	private void streamChangedCallback() {
		// Clears per-channel data right away; the handler then reports a stop and schedules a new
		// channel-started notice with the saved avInfo.
		resetVariableForChannelInformation();

		mJellyHandler
				.sendEmptyMessage(JELLY_SERVICE_INFORMATION_CHANGED_DURING_AV_PLAYING);
	}

	private void availableAudioLanguageCountCallback(int availableAudioLanguage) {
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_AVAILABLE_AUDIO_LANGUAGE_CALLBACK, availableAudioLanguage,
				0));
	}

	private void epgUpdateCallback(int epg_update) {
		// Status 0 sends PROGRESS and restarts a 5000 ms timer for COMPLETE. Status 1 cancels the
		// timer and sends COMPLETE at once, status 2 reports a version change, and other values
		// are ignored. Example: progress at 0 s and 3 s with no 1 gives COMPLETE at 8 s. The
		// handler has no PROGRESS case, so only COMPLETE reaches the listener.
		Log.d(TAG, "EPG Update = " + epg_update);
		if (epg_update == 0) {
			mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
					JELLY_PROGRAM_UPDATE_PROGRESS, 0));
			if (mJellyHandler.hasMessages(JELLY_PROGRAM_UPDATE_COMPLETE)) {
				mJellyHandler.removeMessages(JELLY_PROGRAM_UPDATE_COMPLETE);
			}
			mJellyHandler.sendMessageDelayed(mJellyHandler.obtainMessage(
					JELLY_PROGRAM_UPDATE_COMPLETE, 0),
					5000);
		} else if (epg_update == 1) {
			if (mJellyHandler.hasMessages(JELLY_PROGRAM_UPDATE_COMPLETE)) {
				mJellyHandler.removeMessages(JELLY_PROGRAM_UPDATE_COMPLETE);
			}
			mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
					JELLY_PROGRAM_UPDATE_COMPLETE, 0));
		} else if (epg_update == 2) {
			mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
					JELLY_PROGRAM_VERSION_CHANGED, 0));
		}
	}

	/*-----------------------------------------------------------------------------
	 Parental Rating
	 -----------------------------------------------------------------------------*/
	private void parentalRatingCallback(int age) {
		// The age travels boxed in obj, and the handler casts it back to Integer.
		Log.d(TAG, "parentalRating Updated. age = " + age);
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_PARENT_RATING, age));
	}

	/*-----------------------------------------------------------------------------
	 DSMCC CALLBACK
	 -----------------------------------------------------------------------------*/
	private void onDsmccCallback(int errorCode, String destPath) {
		// A null path means a version change, with errorCode carried in obj as the new version. A
		// non-null path means a finished download, with errorCode in arg1 and the path in obj.
		if (destPath == null) {
			mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
					JELLY_DSMCC_VERSION_CHANGED, errorCode));
		} else {
			if (destPath != null) {
				mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
						JELLY_DSMCC_DOWNLOAD_COMPLETED, errorCode, 0, destPath));
			}
		}
	}

	/**
	 * The length goes in obj and reaches the listener as its progress value.
	 */
	private void onDsmccProgressCallback(int length) {
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_DSMCC_PROGRESS, length));
	}

	private void dsmccDataEventChangedCallback(int previousDataEventID, int currentDataEventID, int isEmptyCarousel) {
		// The native int flag becomes a Boolean in obj: 1 gives true and any other value gives
		// false.
		if(isEmptyCarousel == 1) {
			mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
					JELLY_DSMCC_DATA_EVENT_ID, previousDataEventID,
					currentDataEventID, true));
		} else {
			mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
					JELLY_DSMCC_DATA_EVENT_ID, previousDataEventID,
					currentDataEventID, false));
		}
	}

	private void dsmccAffiliationIDCallback(int affiliationIdLength, int[] affiliationId) {
		// Joins the first affiliationIdLength values as uppercase hex, padded to at least two
		// digits and separated by "_". Example: [26, 5] gives "1A_05", and 300 gives "12C". A
		// length of 0 leaves an empty string rather than null. Nothing is sent to listeners; the
		// value is only stored.
		mAffiliationId = new String("");
		for (int i = 0; i < affiliationIdLength; i++) {
			if (i > 0) {
				mAffiliationId = mAffiliationId + SEPARATOR_FOR_MULTIPLE_AFFILIATION_ID;
			}
			mAffiliationId = mAffiliationId + String.format("%02X", affiliationId[i]);
		}
	}

	private void dsmccFilesInfoCallback(int componentTag, int moduleIdCount,
			int[] moduleIdArray) {
		// componentTag travels in arg1 and reaches onDSMCCFilesInfoCallback as its first argument.
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_DSMCC_FILES_INFO_MESSAGE, componentTag, moduleIdCount,
				moduleIdArray));
	}

	private void dsmccAuxiliaryInfoFuncCallback(int command, String text,
			int duration, int orientationAngle, int virtualCarousel) {
		// obtainMessage carries only two ints and one object, so the values are split into two
		// messages sent in order. The handler parks the first and reports both when the second
		// arrives. orientationAngle and virtualCarousel reach the listener in its textEncoding and
		// carouselState slots.
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_DSMCC_AUXILIARY_COMMAND_INFO_MESSAGE, command, duration,
				text));
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_DSMCC_AUXILIARY_LOCATION_INFO_MESSAGE, orientationAngle,
				virtualCarousel));
	}

	private void dsmccBMLEventMessageCallback(int eventMessageGroupId,
			int eventMessageId, int eventMessageVersion, int dataEventId,
			String privateData, String esRef) {
		// Bundles the six values into one object, because a Message cannot carry them all as
		// separate arguments.
		BMLEventMessage eventMessage = new BMLEventMessage();
		eventMessage.eventMessageGroupId = eventMessageGroupId;
		eventMessage.eventMessageId = eventMessageId;
		eventMessage.eventMessageVersion = eventMessageVersion;
		eventMessage.dataEventId = dataEventId;
		eventMessage.privateData = privateData;
		eventMessage.esRef = esRef;

		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_DSMCC_EVENT_MESSAGE, eventMessage));
	}
	
	private void dsmccFileCompleteCallback(int fileNameLength, String fileName) {		
		// arg1 is always 0, and the handler passes arg2, the file name length, as the listener's
		// cacheableContent argument.
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_DSMCC_FILE_COMPLETE, 0, fileNameLength,fileName));
	}

	/*-----------------------------------------------------------------------------
	 Time Of TOT
	 -----------------------------------------------------------------------------*/
	private void onTotReceivedCallback(int yyyy, int MM, int dd, int hh, int mm,
			int ss) {
		// Reads the fields in the device's default time zone.
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());

		// Converts the 1-based month to Calendar's 0-based month, so 1 becomes January.
		cal.set(yyyy, MM - 1, dd, hh, mm, ss);

		// set() leaves the MILLISECOND field from the calendar's creation time, so dividing and
		// multiplying by 1000 drops it. Example: 1234567 ms becomes 1234000 ms.
		mLatestTOT = (cal.getTime().getTime() / 1000) * 1000;
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_LATEST_TOT_UPDATED, new Date(mLatestTOT)));
	}

	/*-----------------------------------------------------------------------------
	 Frame Buffer callback.
	 -----------------------------------------------------------------------------*/
	private void onFrameBufferReceived(byte[] frameBuffer, int length) {
		// Builds a fixed 320x480 RGB_565 bitmap from the bytes and rotates it by 270 degrees, so a
		// 480x320 image reaches the listener; length is only logged.
		Log.d(TAG, "onFrameBufferReceived. length = " + length);
		
		int width = 320;
		int height = 480;

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inPreferredConfig = Bitmap.Config.RGB_565;
		bfo.outWidth = width;
		bfo.outHeight = height;

		Bitmap capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		// copyPixelsFromBuffer needs at least 320*480*2 bytes remaining. Allocating twice the
		// input length leaves zeroed bytes after the copied data.
		ByteBuffer BB = ByteBuffer.allocate(frameBuffer.length * 2);
		BB.put(frameBuffer, 0, frameBuffer.length);
		// The pixels are read from the start of the buffer, not from where the put left it.
		BB.rewind();
		capturedImage.copyPixelsFromBuffer(BB);

		mMatrix.setRotate(270);

		Bitmap rotatedBitmap = Bitmap.createBitmap(capturedImage, 0, 0, width, height, mMatrix, true);

		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_GET_FRAMEBUFFER, rotatedBitmap));
	}
	
	private void firstVideoFrameReceivedCallback(int status) {
		// Only status 1 notifies DeviceListener, on the calling thread rather than through the
		// handler.
		if(mDeviceListener != null && 1 == status) {
			mDeviceListener.onFirstVideoFrameReceivedCallback();
		}
	}

	// handler call back

	private Handler mJellyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Also drops delayed messages queued before a term or failed init, so late callbacks
			// never reach listeners that term has cleared.
			if (mJellyState == JELLY_STATE_NOT_READY
					|| mDeviceState == DEVICE_STATE_NOT_READY) {
				return;
			}

			switch (msg.what) {

			case JELLY_SERVICE_DISCOVERY_PROGRESS: {
				Log.d(TAG,
						"mJellyHandler received msg = JELLY_SERVICE_DISCOVERY_PROGRESS");

				mListener.onServiceDiscoveryProgress(
						JELLY_SERVICE_DISCOVERY_PROGRESS, msg.arg1, msg.arg2);

				break;
			}
			case JELLY_SERVICE_DISCOVERY_COMPLETE: {
				Log.d(TAG,
						"mJellyHandler received msg = JELLY_SERVICE_DISCOVERY_COMPLETE");

				mListener.onServiceDiscoveryProgress(
						JELLY_SERVICE_DISCOVERY_COMPLETE, 0, 0);

				break;
			}
			case JELLY_PROGRAM_UPDATE_COMPLETE: {
				Log.d(TAG,
						"mJellyHandler received msg = JELLY_PROGRAM_UPDATE_COMPLETE");

				mListener.onProgramUpdate(JELLY_PROGRAM_UPDATE_COMPLETE, 0);

				break;
			}

			case JELLY_PROGRAM_VERSION_CHANGED: {
				Log.d(TAG,
						"mJellyHandler received msg = JELLY_PROGRAM_VERSION_CHANGED");

				mListener.onProgramUpdate(JELLY_PROGRAM_VERSION_CHANGED, 0);
				break;
			}

			case JELLY_PARENT_RATING: {
				Log.d(TAG, "mJellyHandler received msg = JELLY_PARENT_RATING");

				mListener.onParentalRating((Integer) msg.obj);

				break;
			}
			case JELLY_DSMCC_VERSION_CHANGED:
				mDSMCCListener.onDSMCCVersionChangedCallback((Integer) msg.obj);
				break;

			case JELLY_DSMCC_DOWNLOAD_COMPLETED:
				mDSMCCListener.onDSMCCDownloadCompletedCallback(msg.arg1,
						(String) msg.obj);
				break;

			case JELLY_DSMCC_PROGRESS:
				mDSMCCListener.onDSMCCProgressCallback((Integer) msg.obj);
				break;

			case JELLY_DSMCC_EVENT_MESSAGE:
				mDSMCCListener
						.onDSMCCEventMessageCallback((BMLEventMessage) msg.obj);
				break;

			case JELLY_DSMCC_FILES_INFO_MESSAGE:
				mDSMCCListener.onDSMCCFilesInfoCallback(msg.arg1, msg.arg2,
						(int[]) msg.obj);
				break;

			case JELLY_DSMCC_AUXILIARY_COMMAND_INFO_MESSAGE:
				// Parks the command half of an auxiliary pair; dsmccAuxiliaryInfoFuncCallback
				// always sends the location half right after it.
				mCommand = msg.arg1;
				mDuration = msg.arg2;
				mText = (String) msg.obj;
				break;

			case JELLY_DSMCC_AUXILIARY_LOCATION_INFO_MESSAGE:
				mDSMCCListener.onDSMCCAuxiliaryInfoCallback(mCommand, mText,
						mDuration, msg.arg1, msg.arg2);
				break;

			case JELLY_DSMCC_DATA_EVENT_ID:
				mDSMCCListener.onDsmccDataEventChangedCallback(msg.arg1,
						msg.arg2, (Boolean) msg.obj);
				break;

			case JELLY_DSMCC_FILE_COMPLETE:
				mDSMCCListener.onDsmccFileCompleteCallback((String) msg.obj,
						msg.arg2);
				break;

			case JELLY_EMERGENCY_WARNING_SYSTEM:
				mListener.onEWSCallback(msg.arg1, msg.arg2, (String[]) msg.obj);
				break;

			case JELLY_LATEST_TOT_UPDATED:
				mListener.onTotReceived((Date) msg.obj);
				break;

			case JELLY_SERVICE_INFORMATION_CHANGED: {
				Log.d(TAG,
						"mJellyHandler received msg = JELLY_SERVICE_INFORMATION_CHANGED");
				mListener.onChannelInformationChanged(msg.arg1, msg.arg2, (Integer)msg.obj);
				break;
			}
			case JELLY_SERVICE_INFORMATION_CHANGED_DURING_AV_PLAYING:
				Log.d(TAG,
						"mJellyHandler received msg = JELLY_SERVICE_INFORMATION_CHANGED");
				// Replays a stop and then a start 2500 ms later with the saved avInfo; its log
				// text is the same as the previous case.
				mListener.onChannelStopped();
				mJellyHandler.sendMessageDelayed(mJellyHandler.obtainMessage(
						JELLY_CHANNEL_STARTED_CALLBACK, mCurrentChannelAvInfo), 2500);
				break;

			case JELLY_CHANNEL_STARTED_CALLBACK:
				mListener.onChannelStarted(mCurrentChannelNumber,
						(Integer) msg.obj);
				break;

			case JELLY_AVAILABLE_AUDIO_LANGUAGE_CALLBACK:
				mListener.onAvailableAudioLanguageCount(msg.arg1);
				break;
                
			case JELLY_GET_FRAMEBUFFER:
				mListener.onFrameBufferReceived((Bitmap) msg.obj);
				break;
                
			default:
				break;
			}
		}
	};

	/**
	 * Started 4000 ms after a service starts. It then reschedules itself every 1000 ms until
	 * stopService removes it, and the field keeps the last raw reading.
	 */
	private Runnable getSignalQuality = new Runnable() {
		double signalQuality = 0;

		@Override
		public void run() {
			if (mCurrentTvMode == TV_MODE_ANALOG) {
				signalQuality = native_getSignalQualityAnalog(0);
			} else {
				signalQuality = native_getSignalQuality(0);
			}

			mListener.onSignalQulityUpdate(JELLY_SIGNAL_QUALITY_UPDATE,
					convertSignalQuality((int) signalQuality));

			// Posts itself again only after the listener call returns, so one poll never overlaps
			// the next.
			mJellyHandler.postDelayed(getSignalQuality, 1000);
		}
	};

	
	/*
	 * File System
	 */
	public CPRMFileAttribute[] getFileList() {

		return native_getFileList();
	}

	public void deleteFile(String path) {
		
		// A null or empty path returns before anything is deleted.
		String filePath = path;
		if (filePath == null || filePath.length() <= 0) {
			return;
		}

		String[] deletedExt = { ".MAI", ".MOI", ".SB1", ".TOD", ".mai", ".moi",
				".sb1", ".tod" };

		// Example: "/x/rec" leads to attempts on "/x/rec.MAI", "/x/rec.mai" and the other six
		// names; only files that exist are deleted.
		String path1 = filePath.substring(0, filePath.length());
		for (String temp : deletedExt) {
			File f = new File(path1 + temp);
			if (f.exists()) {
				f.delete();
			}
		}

		native_DeleteFile(path);

		// After the deletes, the parent folder is checked so that an emptied or nearly emptied
		// recording folder does not remain.
		File file = new File((new File(path)).getParent());

		// remove the parent folder when it holds at most one remaining entry
		if (file.list() != null && file.list().length== 1) {
			// File.delete fails on a non-empty directory, so the lone remaining entry goes first.
			new File(file.getPath() + "/" + file.list()[0]).delete();
			file.delete();
		} else if (file.list() == null || file.list().length <= 0) {
			file.delete();
		}
		
	}

	public void deleteAllFiles() {
		native_DeleteAllFiles();
	}

	public void setRecordedTitle(String x_programTitle) {
		try {
			// The title is sent as Shift_JIS bytes; if the charset is unavailable, nothing is sent
			// and only a stack trace is printed.
			native_setRecordedTitle(x_programTitle.getBytes("Shift_JIS"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/*
	 * EPG
	 */
	public String getProgramID(int i_programInfoType) {
		// Narrows the native Object result to String; a non-String result throws
		// ClassCastException.
		return (String) native_getProgramID(i_programInfoType);
	}

	public long epgGetEventStartTime(String event_ref) {
		return native_epgGetEventStartTime(event_ref);
	}

	public long epgGetEventDuration(String event_ref) {
		return native_epgGetEventDuration(event_ref);
	}

	public int getProgramRelativeTime() {
		return native_getProgramRelativeTime();
	}

	/*
	 * CALLBACK
	 */
	public void onCprmMessage(int i_mtvMount, int i_jellyMain, int i_jellySub,
			String path) {
		// Forwarded directly on the calling thread, with no handler hop or ready check.
		mListener.onCprmMessage(i_mtvMount, i_jellyMain, i_jellySub, path);
	}

	public void onEwsReceivedCallback(int diasterType, int[] areaInfo, int areaLength) {
		// Converts only the first areaLength codes to names through RegionMap.EWSRegionMap. The
		// message carries the disaster type in arg1, the count in arg2 and the names in obj.
		String[] areaInfoString = new String[areaLength];
		for(int i=0; i < areaLength; i++) {
			areaInfoString[i] = RegionMap.EWSRegionMap.get(areaInfo[i]);
		}
		
		mJellyHandler.sendMessage(mJellyHandler.obtainMessage(
				JELLY_EMERGENCY_WARNING_SYSTEM, diasterType, areaLength, areaInfoString));
	}

	/*
	 * Device Key
	 */

	public int getBufferSize() {
		// Always returns 20000, whatever the state.
		return 2000 * 10;
	}

	public String getDeviceKey() {
		String testDeviceKey = "111111111111111";

		return testDeviceKey;
	}

	/*
	 * native
	 */
	private native int native_init(int region);

	private native int native_term();

	private native int native_initializeDevice();

	private native int native_initializeDeviceAnalog();

	private native int native_terminateDeviceAnalog();

	private native int native_terminateDevice();

	private native int native_newTerminateDevice();

	private native int native_stopService();

	private native int native_stopServiceAnalog();

	private native int native_initializeCPRM(String deviceKey);

	private native int native_terminateCPRM();

	private native int native_setFileMode();

	private native int native_startScan();

	private native int native_startScanAnalog();

	private native int native_stopScan();

	private native int native_stopScanAnalog();

	private native int native_setRegionAnalog(int region);

	private native int native_changeTvMode();

	private native int native_setServiceList(ChannelList[] serviceList,
			int region);

	private native ChannelList[] native_getServiceList(int channelNumber, int serviceId);

	public native int native_setMute(int mute);

	public native int native_setVolume(int volume);

	private native ProgramList[] native_getEventList(int channelNumber,
			int serviceId);

	private native int native_startGetParentalRating(int channelNumber,
			int serviceId);

	private native int native_stopGetParentalRating();

	private native int native_startService(int channelNumber, int serviceId, int networkId);

	private native int native_startServiceAnalog(int channelNumber, int atvStandard);

	public native int native_setMultiLanguage(int mode);

	private native int native_startCaption(int num);

	private native int native_stopCaption();

	private native int native_changeAudioLanguage(int num);

	public native double native_getSignalQuality(int mode);

	public native double native_getSignalQualityAnalog(int mode);

	private native int native_getFrameBuffer();

	private native int native_startDsmcc(String destPath);

	private native int native_stopDsmcc();

	private native int native_detectComponent(String filePath);

	private native int native_startDump(String componentTag);

	private native int native_stopDump();

	public native int native_notifyMTVMFState(int mode);

	public native int native_startRecordOnCPRM(int pid, int programInfo,boolean ignore_cprm);

	public native int native_stopRecordOnCPRM(boolean abort, long stopPosition);

	public native int native_startTsDataOnCPRM(String filename);

	public native int native_stopTsDataOnCPRM();

	public native int native_pauseTsDataOnCPRM();

	public native int native_resumeTsDataOnCPRM();

	public native int native_seekTsDataOnCPRM(long time_of_seek_position);

	public native int native_isStartedPlayback();

	public native CPRMFileAttribute[] native_getFileList();

	public native int native_DeleteFile(String filePath);

	public native int native_setRecordedTitle(byte[] x_programTitle);

	public native int native_DeleteAllFiles();

	public native Object native_getProgramID(int i_programInfoType);

	public native long native_epgGetEventStartTime(String event_ref);

	public native long native_epgGetEventDuration(String event_ref);

	public native int native_getProgramRelativeTime();

}
