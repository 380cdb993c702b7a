/*
 * Adapts callbacks from the Jelly middleware, the MTVMF media player and the analog player into a
 * smaller set of app-facing listener interfaces. Most handlers check that the matching listener is
 * registered and pass the call on. A few translate on the way: a lock flag becomes a boolean, CPRM
 * event codes become specific callbacks, and caption int arrays become strings posted through a
 * static Handler. The isChannelStarted flag is set by onChannelStarted and cleared by
 * onChannelStopped, and it gates DSMCC event, file and data-event forwarding. Both caption entry
 * points share the caption delay stored in mCaptionTimerArg.
 */
package com.bellavia.mtv.isdbt.controller;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bellavia.mtv.isdbt.BMLEventMessage;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.player.AnalogPlayer;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.util.Date;

/**
 * One instance implements every source callback interface, so a single object can be registered
 * with the middleware, the media player and the analog player.
 */
public class MtvListener implements Jelly.JellyListener, Jelly.DSMCCListener, Jelly.OnCaptionEventListenerFromMW,
		MTVMFMediaPlayer.OnStateTransitionListener,
		MTVMFMediaPlayer.OnCaptionEventListener,
		MTVMFMediaPlayer.OnCaptureEventListener,
		MTVMFMediaPlayer.OnRecordingEventListener,
		MTVMFMediaPlayer.OnBufferingUpdateListener,
		MTVMFMediaPlayer.OnPreparedListener,
		MTVMFMediaPlayer.OnReplayEventListener,
		AnalogPlayer.AnalogPlayerListener {

	private static final String TAG = "MtvListener";
	/**
	 * Receives most playback, recording, signal and CPRM events. While it is null those events are
	 * dropped without error.
	 */
	private onMtvListener mServiceListener = null;
	private onDSMCCAuxiliaryInfoListener mDSMCCAuxiliaryInfoListener = null;
	/**
	 * Static, so setBMListener and setDSMCCListener write the same field for every instance, and
	 * whichever call runs last wins.
	 */
	private static onDSMCCListener mDSMCCistener = null;
	/**
	 * Static because the static Handler, which has no instance to read from, delivers captions to
	 * it.
	 */
	private static onCaptionListener mCaptionListener = null;
	/**
	 * Becomes true only when onChannelStarted reaches a registered service listener, and is
	 * cleared in onChannelStopped. DSMCC event messages, file completions and data-event changes
	 * are forwarded only while it is true.
	 */
	private boolean isChannelStarted = false;
	/**
	 * Delay in milliseconds applied to later caption messages. A timer command sets it and an
	 * all-zero caption call resets it to 0; both caption entry points share it.
	 */
	private int mCaptionTimerArg = 0;

	public static interface onMtvListener {
		public void onChannelStarted(int channelNumber);

		public void onChannelStopped();

		public void onFrameBufferReceived(Bitmap capturedImage);

		public void onCaptureSucceeded(Bitmap capturedImage);

		public void onCaptureError(int what, int extra);

		public void onPlaying();

		public void onStarted();

		public void onBuffering();

		public void onBufferingUpdate(int percent);

		public void onTotReceived(Date date);

		public void onCprmRecordStarted(String fileName);

		public void onCprmRecordStopped(int total, int shareable);

		public void onCprmPlaybackStarted(int privilege);

		public void onCprmPlaybackStopped();

		public void onCprmError(int error);

		public void onReplayFailed();

		public void onReplayFileGenerated();

		public void onEWSCallback(int diasterType, int areaLength, String[] areaInfo);

		public void onRecordingStarted();

		public void onRecordingStopped();

		public void onRecordingError(int what, int extra);

		public void onServiceDiscoveryProgress(int what, int freq, boolean isLock);

		public void onProgramUpdate(int what, int value);

		public void onSignalQulityUpdate(int what, int value);

		public void onAvailableAudioLanguageCount(int count);

		public void onParentalRating(int age);

		public void onChannelInformationChanged(int networkID, int TSID, int ServiceID);
	}

	public static interface onDSMCCAuxiliaryInfoListener {
		public void onDSMCCAuxiliaryInfoCallback(int command, String status,
				int activation_time, int quality, int duration);
	}

	public static interface onCaptionListener {
		public void onCaptionDataReceived(int command, int commandArg, String m_caption);
	}

	public static interface onDSMCCListener {
		public void onDSMCCEventMessageCallback(BMLEventMessage eventMessageObj);

		public void onDSMCCVersionChangedCallback(int componentID);

		public void onDSMCCProgressCallback(int progress);

		public void onDSMCCDownloadCompletedCallback(int componentID, String filename);

		public void onDSMCCFilesInfoCallback(int componentID, int moduleID, int[] fileLength);

		public void onDSMCCFileDownloadCompleteCallback(String filePath, int fileLength);

		public void onDSMCCDataEventChangedCallback(int dataEventID, int componentID, Boolean emptyCarousel);
	}

	public void setListener(onMtvListener listener) {
		Log.d(TAG, "setListener : " + listener);
		mServiceListener = listener;
	}

	public void setDSMCCAuxiliaryInfoListener(onDSMCCAuxiliaryInfoListener listener) {
		this.mDSMCCAuxiliaryInfoListener = listener;
	}

	/**
	 * Static twin of setDSMCCListener that writes the same shared field, so it can be called
	 * before any instance exists.
	 */
	public static void setBMListener(onDSMCCListener bmListener) {
		Log.d(TAG, "setBMListener : " + bmListener);
		mDSMCCistener = bmListener;
	}

	public void setDSMCCListener(onDSMCCListener dsmccListener) {
		Log.d(TAG, "setDSMCCListener : " + dsmccListener);
		mDSMCCistener = dsmccListener;
	}

	public static void setCaptionListener(onCaptionListener listener) {
		Log.d(TAG, "setCaptionListener : " + listener);
		mCaptionListener = listener;
	}

	@Override
	public void onServiceDiscoveryProgress(int what, int freq, int isLock) {
		if (mServiceListener != null) {
			if(isLock == 1)
				mServiceListener.onServiceDiscoveryProgress(what, freq, true);
			else
				mServiceListener.onServiceDiscoveryProgress(what, freq, false);
		}
	}

	@Override
	public void onChannelInformationChanged(int networkID, int TSID, int ServiceID) {
		if (mServiceListener != null) {
			mServiceListener.onChannelInformationChanged(networkID, TSID, ServiceID);
		}
	}

	@Override
	public void onAvailableAudioLanguageCount(int languageCnt) {
		if (mServiceListener != null) {
			mServiceListener.onAvailableAudioLanguageCount(languageCnt);
		}
	}

	@Override
	public void onProgramUpdate(int what, int version) {
		if (mServiceListener != null) {
			mServiceListener.onProgramUpdate(what, version);
		}
	}

	@Override
	public void onSignalQulityUpdate(int what, int strength) {
		if (mServiceListener != null) {
			mServiceListener.onSignalQulityUpdate(what, strength);
		}
	}

	@Override
	public void onParentalRating(int age) {
		if (mServiceListener != null) {
			mServiceListener.onParentalRating(age);
		}
	}

	@Override
	public void onDSMCCVersionChangedCallback(int componentID) {
		if (mDSMCCistener != null) {
			mDSMCCistener.onDSMCCVersionChangedCallback(componentID);
		}
	}

	@Override
	public void onDSMCCDownloadCompletedCallback(int componentID, String filename) {
		if (mDSMCCistener != null) {
			mDSMCCistener.onDSMCCDownloadCompletedCallback(componentID, filename);
		}
	}

	@Override
	public void onDSMCCProgressCallback(int progress) {
		if (mDSMCCistener != null) {
			mDSMCCistener.onDSMCCProgressCallback(progress);
		}
	}

	@Override
	public void onDSMCCFilesInfoCallback(int componentID, int moduleID, int[] fileLength) {
		if (mDSMCCistener != null) {
			mDSMCCistener.onDSMCCFilesInfoCallback(componentID, moduleID, fileLength);
		}
	}

	@Override
	public void onDSMCCEventMessageCallback(BMLEventMessage eventMessageObj) {
		// Event messages that arrive before a channel has started, or after it has stopped, are
		// discarded rather than queued.
		if (mDSMCCistener != null && isChannelStarted) {
			mDSMCCistener.onDSMCCEventMessageCallback(eventMessageObj);
		}
	}

	@Override
	public void onDsmccFileCompleteCallback(String path, int length) {
		Log.d(TAG, "onDsmccFileCompleteCallback : isChannelStarted = " + isChannelStarted);
		if (mDSMCCistener != null && isChannelStarted) {
			mDSMCCistener.onDSMCCFileDownloadCompleteCallback(path, length);
		}
	}

	@Override
	public void onTotReceived(Date date) {
		if (mServiceListener != null) {
			mServiceListener.onTotReceived(date);
		}
	}

	@Override
	public void onFrameBufferReceived(Bitmap frameImage) {
		if (mServiceListener != null) {
			mServiceListener.onFrameBufferReceived(frameImage);
		}
	}

	@Override
	public void onCprmMessage(int event, int error, int state, String message) {
		if (mServiceListener != null) {
			switch (event) {
			case 0:
				mServiceListener.onCprmRecordStarted(message);
				break;
			case 1:
				mServiceListener.onCprmRecordStopped(error, state);
				break;
			case 2:
				mServiceListener.onCprmPlaybackStarted(error);
				break;
			case 3:
				mServiceListener.onCprmPlaybackStopped();
				break;
			case 4:
				// Error 100 is reported as 300 only once the controller says rendering has
				// completed; before that it is dropped. Every other error in event 4 passes
				// through unchanged.
				if (error == 100) {
					if (MtvController.getController().isCompletedRendering()) {
						mServiceListener.onCprmError(300);
					}
				} else {
					mServiceListener.onCprmError(error);
				}
				break;
			case 5:
				mServiceListener.onCprmError(200);
				break;
			}
		}
	}

	@Override
	public void onEWSCallback(int diasterType, int areaLength, String[] areaInfo) {
		if (mServiceListener != null) {
			mServiceListener.onEWSCallback(diasterType, areaLength, areaInfo);
		}
	}

	@Override
	public void onPrepared() {
		// Prepared notifications are only logged and never reach any listener.
		Log.d(TAG, "onPrepared");
	}

	@Override
	public void onBufferingUpdate(int status) {
		if (mServiceListener != null) {
			mServiceListener.onBufferingUpdate(status);
		}
	}

	@Override
	public void onRecordingStarted() {
		if (mServiceListener != null) {
			mServiceListener.onRecordingStarted();
		}
	}

	@Override
	public void onRecordingStopped() {
		if (mServiceListener != null) {
			mServiceListener.onRecordingStopped();
		}
	}

	@Override
	public void onRecordingError(int errorCode, int errorExtra) {
		if (mServiceListener != null) {
			mServiceListener.onRecordingError(errorCode, errorExtra);
		}
	}

	@Override
	public void onCaptureSucceeded(Bitmap bitmap) {
		if (mServiceListener != null) {
			mServiceListener.onCaptureSucceeded(bitmap);
		}
	}

	@Override
	public void onCaptureError(int what, int extra) {
		if (mServiceListener != null) {
			mServiceListener.onCaptureError(what, extra);
		}
	}

	private static final int CAPTION_DATA_RECEIVED = 0;
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that first
	 * initializes this class, and every caption delivery runs on that thread. Being static, it is
	 * shared by all instances.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CAPTION_DATA_RECEIVED:
				if (mCaptionListener != null) {
					// arg1 carries the command, arg2 the command argument and obj the decoded
					// caption string.
					mCaptionListener.onCaptionDataReceived(msg.arg1, msg.arg2,(String) msg.obj);
				}
				break;
			}
		}
	};

	@Override
	public void onCaptionDataReceived(int command, int commandArg, int length, int[] caption) {
		String m_caption = "";
		int BYTE = 8;
		// A call with command, commandArg and length all 0 clears any caption delay and posts
		// nothing.
		if (command == 0 && commandArg == 0 && length == 0) {
			mCaptionTimerArg = 0;
			return;
		}
		// When length is 0 but the command is nonzero, the message is still posted, carrying an
		// empty string.
		if (length > 0) {
			// When both command and commandArg are positive, each int is rendered as binary text
			// and left-padded to 8 digits. For example, 5 becomes "101" and then "00000101".
			// Values above 255 produce more than 8 digits and get no padding.
			if (command > 0 && commandArg > 0) {
				// binary data: each value as a zero-padded 8-bit string
				for (int i = 0; i < length; i++) {
					String bin = Integer.toBinaryString(caption[i]);
					for (int z = 0; z < (BYTE - bin.length()); z++) {
						m_caption = m_caption + "0";
					}
					m_caption = m_caption + bin;
				}
			} else {
				// Otherwise the first length ints are read as Unicode code points to build the
				// text.
				m_caption = new String(caption, 0, length);
			}
		}

		// A timer command first posts an immediate message whose command is
		// CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE with argument 0. It then stores commandArg as the
		// delay, so with 3000 every later caption arrives 3000 ms after it is received.
		if (command == Jelly.CAPTION_CMD_TIMER) {// timer: delay following captions by commandArg ms
			mHandler.sendMessage(mHandler.obtainMessage(CAPTION_DATA_RECEIVED, Jelly.CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE, 0,m_caption));
			mCaptionTimerArg = commandArg;
		} else {
			// The delay stays in force for every later caption until an all-zero call resets it.
			// Delayed messages keep their arrival order because they all use the same delay.
			if (mCaptionTimerArg > 0) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(CAPTION_DATA_RECEIVED, command, commandArg, m_caption), mCaptionTimerArg);
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(CAPTION_DATA_RECEIVED, command, commandArg, m_caption));
			}
		}
	}

	@Override
	public void onCaptionDataReceivedFromMW(int command, int commandArg, int length, int[] caption) {
		String m_caption_mw = "";
		int BYTE = 8;
		if (command == 0 && commandArg == 0 && length == 0) {
			mCaptionTimerArg = 0;
			return;
		}
		if (length > 0) {
			if (command > 0 && commandArg > 0) {
				// binary data: each value as a zero-padded 8-bit string
				for (int i = 0; i < length; i++) {
					String bin = Integer.toBinaryString(caption[i]);
					for (int z = 0; z < (BYTE - bin.length()); z++) {
						m_caption_mw = m_caption_mw + "0";
					}
					m_caption_mw = m_caption_mw + bin;
				}
			} else {
				m_caption_mw = new String(caption, 0, length);
			}
		}

		if (command == Jelly.CAPTION_CMD_TIMER) {// timer: delay following captions by commandArg ms
			mHandler.sendMessage(mHandler.obtainMessage(CAPTION_DATA_RECEIVED, Jelly.CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE, 0,m_caption_mw));
			mCaptionTimerArg = commandArg;
		} else {
			if (mCaptionTimerArg > 0) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(CAPTION_DATA_RECEIVED, command, commandArg, m_caption_mw), mCaptionTimerArg);
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(CAPTION_DATA_RECEIVED, command, commandArg, m_caption_mw));
			}
		}
	}

	@Override
	public void onPlaying() {
		if (mServiceListener != null) {
			mServiceListener.onPlaying();
		}
	}

	@Override
	public void onStarted() {
		if (mServiceListener != null) {
			mServiceListener.onStarted();
		}
		// After the listener has been told, the controller is marked as MTVMF ready.
		if (MtvController.getController() != null)
			MtvController.getController().notifyMTVMFState(MtvController.MTVMF_IS_READY);
	}

	@Override
	public void onBuffering() {
		if (mServiceListener != null) {
			mServiceListener.onBuffering();
		}
	}

	@Override
	public void onReplayFailed() {
		if (mServiceListener != null) {
			mServiceListener.onReplayFailed();
		}
	}

	@Override
	public void onReplayFileGenerated(String path) {
		if (mServiceListener != null) {
			mServiceListener.onReplayFileGenerated();
		}
	}

	@Override
	public void onDSMCCAuxiliaryInfoCallback(int command, String status, int activation_time, int quality, int duration) {
		if (mDSMCCAuxiliaryInfoListener != null) {
			mDSMCCAuxiliaryInfoListener.onDSMCCAuxiliaryInfoCallback(command, status, activation_time, quality, duration);
		}
	}

	@Override
	public void onDsmccDataEventChangedCallback(int dataEventID, int componentID,Boolean emptyCarousel) {
		// Gated by the same started flag as the other DSMCC channel events.
		if (mDSMCCistener != null && isChannelStarted) {
			mDSMCCistener.onDSMCCDataEventChangedCallback(dataEventID, componentID, emptyCarousel);
		}
	}

	@Override
	public void onChannelStopped() {
		// The flag is cleared first so that DSMCC callbacks arriving during or after the stop are
		// dropped.
		isChannelStarted = false;
		try {
			// Removes queued captions, including ones still waiting out a timer delay. Because the
			// Handler is static, this clears pending captions for every instance.
			mHandler.removeMessages(CAPTION_DATA_RECEIVED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mServiceListener != null) {
			mServiceListener.onChannelStopped();
		}
	}

	@Override
	public void onChannelStarted(int channelNumber, int serviceStatus) {
		// 1 = audio-only service
		if (serviceStatus == 1) {
			if (MtvController.getController() != null) {
				MtvController.getController().setAudioOnly();
			}
		}
		// Forwards only the first start until the next stop, so repeated start callbacks are
		// ignored. With no service listener registered the flag stays false, and the gated DSMCC
		// events keep being dropped.
		if (mServiceListener != null && !isChannelStarted) {
			mServiceListener.onChannelStarted(channelNumber);
			isChannelStarted = true;
		}
	}

	@Override
	public void onAnalogPlayerCmd(int cmd, int arg, Object obj) {
		// Only capture, record-started and record-stopped commands are acted on; all other
		// commands are ignored.
		switch (cmd) {
		case AnalogPlayer.ANALOGRECORDER_CMD_CAPTURE_IMAGE:
			// The player is restarted through the controller before the captured bitmap is handed
			// on, even when no service listener is registered.
			MtvController.getController().startPlayer();
			if (mServiceListener != null) {
				mServiceListener.onCaptureSucceeded((Bitmap) obj);
			}
			break;
		case AnalogPlayer.ANALOGRECORDER_CMD_RECORD_STARTED:
			if (mServiceListener != null) {
				mServiceListener.onRecordingStarted();
			}
			break;
		case AnalogPlayer.ANALOGRECORDER_CMD_RECORD_STOPPED:
			if (mServiceListener != null) {
				mServiceListener.onRecordingStopped();
			}
			break;
		default:
			break;
		}
	}
}
