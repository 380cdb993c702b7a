/*
 * Wraps a native media engine, loaded from two JNI libraries, and gives Java callers control over
 * playback, recording, screen capture, replay files and log levels. prepare hands the native side
 * a WeakReference to this player. Native code later reports events through the static
 * post*FromNative methods, which resolve the player from that reference and queue Messages to an
 * EventHandler bound to a Looper. The handler drives currentState through setState and calls the
 * registered listeners. Two worker threads share that state: BufferingChecker reports buffering
 * progress while the state is BUFFERING, and recCheck watches free storage during recording and
 * stops it when space runs short. Caption data skips the handler and reaches a static listener on
 * the thread that delivered it.
 */
package com.bellavia.mtv.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

public class MTVMFMediaPlayer{
	
	static {
		// Both libraries load in the static initializer, so if one is missing, class
		// initialization fails with UnsatisfiedLinkError before any instance exists.
		System.loadLibrary("MTVMFCls");
		System.loadLibrary("CdAbLayer");
	}

	private static final String TAG = "mtvmf_java";
	
	// player state
	private int currentState;
	/**
	 * currentState always holds one of these five values. Only setState changes it, and setState
	 * is called by the constructor and by EventHandler. BufferingChecker's thread reads it without
	 * locking.
	 */
	public static final int INITIALIZED 	= 0;
	public static final int PREPARED 	= 1;
	public static final int STARTED 	= 2;
	public static final int BUFFERING 	= 3;
	public static final int PLAYING 	= 4;
	
	// log severity
	public static final int ERR_NONE 	= 0;
	/**
	 * These equal MTVMFLogLevelController's MTVMF_TR_ERR_* values, so setPlayerLogLevel passes a
	 * level through without translating it.
	 */
	public static final int ERR_DBG 	= 1;
	public static final int ERR_INFO 	= 2;
	public static final int ERR_WARNING 	= 3;
	public static final int ERR_IMP 	= 4;
	public static final int ERR_FATAL 	= 5;
	public static final int ERR_ASSERT 	= 6;
	
	// buffer state
	private static final int MTVMF_BUFFER_STATE_UPDATED 		= 200;
	
	
	// audio bypass
	public static final int STEREO 		= 2;
	
	// audio language
	public static final int MAIN_LANGUAGE 	= 0;
	public static final int SUB_LANGUAGE  	= 1;
	
	// Event Message
	private static final int MTVMF_AV_EVENT_FIRST_VIDEO_FRAME 		= 0;
	/**
	 * Native code sends these as the what argument of the post*FromNative methods. EventHandler
	 * turns them into state changes or listener calls, but caption data (100) goes to its listener
	 * straight from postIntDataFromNative.
	 */
	private static final int MTVMF_AV_EVENT_FIRST_AUDIO_FRAME 		= 1;
	private static final int MTVMF_AV_EVENT_LOW_BUFFER				= 2;
	private static final int MTVMF_AV_EVENT_BUFFERING_START			= 3;
	private static final int MTVMF_AV_EVENT_RECORDING_START			= 4;
	private static final int MTVMF_AV_EVENT_RECORDING_STOP			= 5;
	private static final int MTVMF_AV_EVENT_RECORDING_ERR			= 6;
	private static final int MTVMF_AV_EVENT_CAPTURE_SUCCEED			= 7;
	private static final int MTVMF_AV_EVENT_CAPTURE_FAILED			= 8;
	private static final int MTVMF_AV_EVENT_CONNECTED				= 9;
	private static final int MTVMF_AV_EVENT_DISCONNECTED			= 10;
	private static final int MTVMF_AV_EVENT_STARTED					= 11;
	private static final int MTVMF_AV_EVENT_STOPPED					= 12;
	private static final int MTVMF_RECEIVE_VIDEO_SIZE				= 13;
	private static final int MTVMF_EVENT_REPLAY_COMPLETED			= 14;
	private static final int MTVMF_EVENT_REPLAY_FAILED				= 15;
	private static final int MTVMF_RECEIVE_DATA_CAPTION = 100;
	private static final int MTVMF_RECEIVE_DATA_CAPTURE = 101;
	

	//recording state
	private static final int  REC_STATE_INIT		= 0x0001;
	/**
	 * RecordingState_code only ever takes REC_STATE_INIT or REC_STATE_START here: recStart moves
	 * INIT to START and recStop sets INIT again.
	 */
	private static final int  REC_STATE_START	= 0x0002;
	private static final int  REC_STATE_SUSPEND	= 0x0004;
	private static final int  REC_STATE_STOP	= 0x0008;
	/**
	 * mStoreLocation holds one of these two. recStart picks it from the file name, and recCheck
	 * uses it to choose which volume to measure.
	 */
	private static final int  PHONE_MEMORY = 0;
	private static final int  SDCARD = 1;

	
	private int mStoreLocation = PHONE_MEMORY;
	
	// message loop
	private Thread bufferingChecker;
	/**
	 * Both prepare and every recStart replace this with a new, unstarted thread. release sets it
	 * to null.
	 */
	private recCheck recChecker;
	private EventHandler mEventHandler;
	private int RecordingState_code = REC_STATE_INIT;
	
	//  event listener
	private OnVideoResolutionChangedListener		mOnVideoResolutionChangedListener;
	private OnRecordingEventListener				mOnRecordingEventListener; 
	private OnPreparedListener 						mOnPreparedListener;
	private OnBufferingUpdateListener				mOnBufferingUpdateListener;
	private OnStateTransitionListener				mOnStateTransitionListener;
	/**
	 * Because the field is static, every instance shares it: the last registration from any player
	 * wins, and release on any player clears it.
	 */
	private static OnCaptionEventListener			mOnCaptionEventListener;
	private OnCaptureEventListener					mOnCaptureEventListener;
	private OnReplayEventListener					mOnReplayEventListener;
	
	private int mNativeContext; 
	public MTVMFMediaPlayer(){
		// The static native_init runs on every construction, before the event handler exists.
		native_init();
		
		// Events are delivered on the constructing thread's Looper if it has one, otherwise on the
		// main Looper. With a null handler, the post*FromNative methods drop every event.
		Looper looper;
		if ((looper= Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);        
        } else {
            mEventHandler = null;
        }

		// This runs before any listener can be registered, and setState has no callback for
		// INITIALIZED, so nobody is notified.
		setState(INITIALIZED);
	}
	
	/************************************************************************
	 * Common Feature
	 ***********************************************************************/
	/**
	 * Set up the native player and its core.
	 */
	public void prepare(){
		// A checker is created here so that recStop can be called even if recStart never was. It
		// is not started until recStart.
		recChecker = new recCheck();
		// The static callbacks get() this reference, so once the player is collected, its late
		// native events are dropped instead of keeping it alive.
		native_setup(new WeakReference(this));
		initialize_core(new WeakReference(this));
	}
	/**
	 * Release Instance previously being obtained from MTVMF Module
	 */
	public void release(){
		// After this call recChecker is null, so calling recStop without a new prepare or recStart
		// throws a NullPointerException. Because the caption listener is static, clearing it here
		// also clears it for every other instance. A recording still running is stopped and kept
		// first, so its checker thread ends before the native code goes.
		if (RecordingState_code == REC_STATE_START) {
			recStop(1);
		}
		recChecker=null;
		terminate_core();
		native_release();
		mSurfaceHolder = null;
		mOnBufferingUpdateListener= null;
		mOnCaptionEventListener = null;
		mOnPreparedListener= null;
		mOnRecordingEventListener = null;
		mOnReplayEventListener = null;
		mOnStateTransitionListener= null; 
	}
	/**
	 * Start playing and begin watching the buffering state
	 */
	public void start() {
		// Each call starts a new BufferingChecker thread. It waits while the state is PREPARED or
		// STARTED, then reports progress while the state is BUFFERING, so a second start gives a
		// second polling thread.
		native_start();
		bufferingChecker = new Thread(new BufferingChecker());
		bufferingChecker.start();
	}
	/**
	 * Stop playing
	 */
	public void stop() {
		native_stop();
	}
	

	public void setDisplay(SurfaceHolder sh) {
		// The surface is stored in mSurface before native_setVideoSurface, which takes no
		// arguments. mSurface is not read anywhere else in this class, and a null holder clears
		// it.
		mSurfaceHolder = sh;
		if ( null == sh ) {
			mSurface = null;
		} else {
			mSurface = sh.getSurface();
		}
		native_setVideoSurface();
	}
	public void notifySufaceCreated()
	{
		native_notifySurfaceCreated();
	}
	public void notifySurfaceChanged(int width, int height)
	{
		native_notifySurfaceChanged(width, height);
	}
	public void notifySufaceDestroyed()
	{
		native_notifySurfaceDestroyed();
	}
	/**
	 * Return Media Player State
	 **/
	public int getState(){
		return currentState;
	}
	/**
	 * check if media player is playing data or not
	 * @return
	 * 0: not playing yet
	 * 1: playing data
	 */
	public int isPlaying(){
		return (PLAYING==currentState)?1:0;
	}
	/**
	 * Set audio only mode
	 */
	public void setAudioOnly( int isAudioOnly ) {  
		// Only the value 1 is logged; any value is still forwarded to native code.
		if (1 == isAudioOnly) {
			Log.d(TAG, "Audio Only mode is set"); 	
		}
		native_setAudioOnly(isAudioOnly);
	}
	/**
	 * Set Volume MAX: 1.0 MIN: 0.0. 
	 * this parameter must be from 0 up to 1.
	 * left_volume: left output
	 * right_volume: right output
	 */
	public void setVolume(float leftVolume, float rightVolume){
		// Each channel is clamped to 0.0..1.0 on its own. For example, (1.5, -0.2) reaches native
		// code as (1.0, 0.0), and (0.4, 0.7) passes unchanged. NaN fails both comparisons and
		// passes through as NaN.
		float volume = 0;
		if ( leftVolume > 1 ) { 
			volume = (float)1.0;
		} else if ( leftVolume < (float)0.0 ) {
			volume = (float)0.0;
		} else {
			volume = leftVolume;
		}
		leftVolume = volume;
		
		if ( rightVolume > (float)1.0 ) { 
			volume = (float)1.0;
		} else if ( rightVolume < (float)0.0 ) {
			volume = (float)0.0;
		} else {
			volume = rightVolume;
		}
		rightVolume = volume;

		native_setVolume(leftVolume, rightVolume);
	}
	
	
	/**
	 * Set Buffer time
	 * @param ms : milisecond value 
	 * @return error code 
	 */
	public int setPlayerBufferingTime(int ms) {  
		// The value is forwarded and the native result returned, with no range check here.
		return native_setPlayerBufferingTime(ms);		
	}	
	/**
	 * Set Video Latency Time
	 * @param value (time)  
	 * @return
	 */
	public int setVideoLatency(int value) {  
		return native_setVideoLatency(value);
	}	
	
	/**
	 * Set Multi Language
	 * type - 0:MAIN_LANGUAGE, 1:SUB_LANGUAGE
	 * @param type
	 */
	public void setMultiLanguage(int type) {  
		native_setMultiLanguage(type);
	}

	
	/**
	 * Set Core Player Option 
	 */
	public int setCorePlayerOption(String option, int value) {  
		return native_setcorePlayerOption(option, value);
	}

	/**
	 * Get Core Player Option 
	 */
	public int getCorePlayerOption(String option){
		return native_getcorePlayerOption(option);
	}
	/**
	 * Get Video Height
	 */
	public int getVideoHeight(){
		return native_getVideoHeight();
	}
	/**
	 * Get Video Width
	 */
	public int getVideoWidth(){
		return native_getVideoWidth();
	}
	
	/**
	 * Set Log Level for all player modules.
	 * it can be called at any time.
	 * level is one of ERR_NONE, ERR_DBG, ERR_INFO, ERR_WARNING,
	 * ERR_IMP, ERR_FATAL, ERR_ASSERT
	 */
	public int setPlayerLogLevel(int level){
		
		// Builds one descriptor that gives every listed module the same level and applies it at
		// once. For level 2 (ERR_INFO), every module gets 2 except CUSTOM_DATAFLOW, which gets 3.
		// For ERR_NONE (0), all get 0.
		MTVMFLogLevelController.applyModuleSeverityDescriptor(
			MTVMFLogLevelController.getDefaultPlayerSeverityDescriptor(level));

		// Always returns 0, because the per-module native results are not collected.
		return 0;
	}
	
	public void captureCurrentScreen() {
		// The picture index is fixed at 0. The image arrives later: native code calls
		// postByteDataFromNative, which builds a Bitmap and queues it so that EventHandler calls
		// onCaptureSucceeded.
		native_captureCurrentScreen(0);
	}

	
	/**
	 * Start to record with a given filename
	 * @return 0: success, others: fail
	 */
	public int recStart(String file_name) {
		recChecker=new recCheck();
		recChecker.SetRecordingOn(true);
		
		Log.d(TAG,"Recording State :" +RecordingState_code);
		// This is a substring test on the whole path. A name such as "/mnt/sdcard/a.ts" selects
		// SDCARD, and any name without "sdcard" selects PHONE_MEMORY. A null file_name throws
		// NullPointerException here.
		if(file_name.contains("sdcard")){
			mStoreLocation=SDCARD;
		}else{
			mStoreLocation=PHONE_MEMORY;
		}
			
		// The checker thread starts, and the state moves to START, only from INIT. The native call
		// below runs either way.
		if(RecordingState_code == REC_STATE_INIT){
			recChecker.start();
			RecordingState_code=REC_STATE_START;
			}
		// -1 and 0 are passed as MaxFileSize and Duration, and the native result is returned
		// unchanged.
		return native_recStart(file_name, -1, 0);
	}
	/**
	 * Stop recording video data
	 * @return 0: success, others: fail
	 */
	public int recStop(int bSave) {
		// The state is reset and the checker told to stop before native recording ends. The
		// checker sees the flag after its current 500 ms sleep. recCheck also calls this from its
		// own thread when space runs low.
		RecordingState_code=REC_STATE_INIT;
		recChecker.SetRecordingOn(false);
		return native_recStop(bSave);
	}
	
	public void storeReplayFile( String file_name, int duration_to_store_sec) {
		// isBuildingReplayFile allows only one replay build at a time. It is set here when native
		// code accepts a request and cleared by EventHandler on the completed or failed event.
		if (0 == isBuildingReplayFile){
			// The name is stored before the native call because EventHandler passes it to
			// onReplayFileGenerated when the completion event arrives.
			replayFileName = file_name; 
			int ret = native_sotreReplayFile(file_name, duration_to_store_sec);
			// Only a result of 0 marks a build as running. Any other result reports onReplayFailed
			// at once and leaves the flag at 0.
			if ( 0==ret )
				isBuildingReplayFile = 1;
			else if (null!=mOnReplayEventListener)
				mOnReplayEventListener.onReplayFailed();
		} else { 
			// A request made while a build is running is refused without calling native code.
			if(null!=mOnReplayEventListener)
				mOnReplayEventListener.onReplayFailed();
		}
	}
	

	public void enableBufferForReplay(int enable) {
		native_enableBufferForReplay(enable);
	}

	public int resetMediaBuffer() {
		return native_resetMediaBuffer();
	}

	public int isLikelyOverflow() {
		return native_isLikelyOverflow();
	}
	public int pausePlayer() {
		return native_pausePlayer();
	}
	public int resumePlayer() {
		return native_resumePlayer();
	}

	public void startTrickPlay() {
		native_startTrickPlay();
	}
	public void stopTrickPlay() {
		native_stopTrickPlay();
	}
	
	public long getFirstAudioTS() {
		return native_getFirstAudioTS();
	}
	public long getLatestAudioTS() {
		return native_getLatestAudioTS();
	}
	public long getFirstRenderedAudioTS() {
		return native_getFirstRenderedAudioTS();
	}
	public long getLatestRenderedAudioTS() {
		return native_getLatestRenderedAudioTS();
	}
	public long getFirstVideoTS() {
		return native_getFirstVideoTS();
	}
	public long getLatestVideoTS() {
		return native_getLatestVideoTS();
	}	
	public long getFirstRenderedVideoTS() {
		return native_getFirstRenderedVideoTS();
	}
	public long getLatestRenderedVideoTS() {
		return native_getLatestRenderedVideoTS();
	}	
	/************************************************************************
	 * Listener interfaces
	 ***********************************************************************/

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener){
		mOnBufferingUpdateListener = listener;
	}
	public void setOnStateTransitionListener(OnStateTransitionListener listener){
		mOnStateTransitionListener = listener;
	}
	public void setOnCaptionEventListener(OnCaptionEventListener listener){
		// Logs the listener's toString. The listener goes into the static field that every
		// instance shares.
		Log.i( TAG, "Caption callback registered with :" + listener);
		mOnCaptionEventListener = listener;
	}
	public void setOnCaptureEventListener(OnCaptureEventListener listener){
		mOnCaptureEventListener = listener;

	}
	public void setOnRecordingEventListener(OnRecordingEventListener listener){
		mOnRecordingEventListener = listener;
	}
	public void setOnVideoResolutionChangedListener(OnVideoResolutionChangedListener listener) {
		mOnVideoResolutionChangedListener = listener;
	}
	public void setOnReplayEventListener(OnReplayEventListener listener) {
		mOnReplayEventListener = listener;
	}
	/************************************************************************
	 * private methods
	 ***********************************************************************/
	
	@Override
	protected void finalize() {
		// finalize runs on the finalizer thread whenever the object is collected, including after
		// release, so native_finalize can follow native_release.
		native_finalize();
	}
	private void setState(int state){
		// The old value is logged before it is overwritten.
		android.util.Log.d(TAG, "State Changed from:"+currentState+" to:"+state);
		currentState = state;
		// The switch acts on the new value. INITIALIZED has no case, so moving to it notifies
		// nobody. Listeners run on the calling thread, which is EventHandler's Looper thread for
		// native events.
		switch (currentState) {
		case PREPARED:
			if (null != mOnPreparedListener)
				mOnPreparedListener.onPrepared();
			break;
			
		case STARTED:
			if (null != mOnStateTransitionListener)
				mOnStateTransitionListener.onStarted();
			break;
			
		case BUFFERING:
			if (null != mOnStateTransitionListener)
			mOnStateTransitionListener.onBuffering();
			break;
		case PLAYING:
			if (null != mOnStateTransitionListener)
				mOnStateTransitionListener.onPlaying();
			break;
		}
	}
	private class BufferingChecker implements Runnable {

		/**
		 * This starts at 1, so a first reading of 1 is not reported.
		 */
		private int previousBufferState  = 1;

		public void run(){
			// Read once, before waiting. If this first value is 100 or more, the reporting loop
			// below never runs.
			int bufCnt = native_getBufferingState();
			// Checks every 50 ms while the state is PREPARED or STARTED. Any other state ends the
			// wait at once. Interrupts are swallowed, so only a state change ends this loop.
			while( (PREPARED == MTVMFMediaPlayer.this.getState())
			       || (STARTED == MTVMFMediaPlayer.this.getState())) {
					// wait until buffering begins
					try {
						Thread.sleep(50);
					} catch (Exception e) {}
				}
			
				
			// Runs while the count is below 100 and the state stays BUFFERING. For readings 20,
			// 20, 55, 100, it posts 20, 55 and 100, then exits because 100 fails the condition.
			while ((bufCnt < 100) && (MTVMFMediaPlayer.this.getState() == MTVMFMediaPlayer.BUFFERING)) {
				try {
					Thread.sleep(50);
					bufCnt = native_getBufferingState();
					// Only a change is posted. It goes out as MTVMF_BUFFER_STATE_UPDATED with the
					// count in arg1, so the listener runs on the handler's thread, not this one.
					if (previousBufferState != bufCnt) {
						previousBufferState = bufCnt;
						if (null != mEventHandler) {	
						    Message m = mEventHandler.obtainMessage(MTVMF_BUFFER_STATE_UPDATED, bufCnt, 0, 0);
						    mEventHandler.sendMessage(m);
						}
					}
					Log.i(TAG, "buffer state: " + bufCnt);
				} catch(Exception e) {
					Log.i(TAG, e.getMessage());
				}
				
			}
		}
}
	 
	/**
	 * Watches free storage every 500 ms while bRecordingOn is true. recStart sets the flag before
	 * starting the thread, and recStop clears it.
	 */
	private class recCheck extends Thread {
			private boolean bRecordingOn=false;
				
			public void SetRecordingOn(boolean bRecOn){
				bRecordingOn=bRecOn;
			}
			public void run(){
				Log.d(TAG,"Start to check available memory size during recording");
				long nFreeSpaceSize;
				while( bRecordingOn){
					// For SDCARD this measures Environment.getExternalStorageDirectory();
					// otherwise it measures the data directory.
					if( mStoreLocation == SDCARD)
						nFreeSpaceSize = getInternalMemoryAvailableSize();
					else
						nFreeSpaceSize = getInternalPhoneMemoryAvailableSize();
					
					// The native int is widened to long before the comparison.
					long nNeededStorageSize = native_getNeededStorageSizeToCompleteRecording();
					
					
					Log.d(TAG, nFreeSpaceSize+ " vs " + nNeededStorageSize);
					// Stops and saves once the needed bytes reach the free bytes, for example
					// 50,000,000 needed against 48,000,000 free. recStop clears the flag on the
					// current recChecker, which ends this loop after the sleep when that checker
					// is this thread.
					if( ((nNeededStorageSize) >= nFreeSpaceSize) || (nFreeSpaceSize == -1)){
						recStop(1);
					}
					try {
						// An interrupt ends checking but does not stop the recording.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Log.d(TAG,"InterruptedException during recording");
						break;
					}
				}
			}
		}
	/**
	 * True only when "<external storage>/external_sd" exists as a directory.
	 */
	private static boolean canUseExternalMemory(){
		String sExternalPath = Environment.getExternalStorageDirectory().toString()+"/external_sd";
		File file = new File(sExternalPath);
	
		return file.isDirectory();
		
	}
	private static long getInternalPhoneMemoryAvailableSize(){
		File internalphoneMemPath = Environment.getDataDirectory();
		StatFs fs;
		long free_size;
		long nBlockSize;
		long nAvailableBlocks;
		
		fs = new StatFs(internalphoneMemPath.getPath());
		Log.d(TAG , internalphoneMemPath.getPath());
		
			nBlockSize = fs.getBlockSize( );
			nAvailableBlocks = fs.getAvailableBlocks();
			// Free bytes are available blocks times block size, both long, e.g. 4096 * 250,000 =
			// 1,024,000,000.
			free_size = nBlockSize * nAvailableBlocks;
			return free_size;
			
	}
	
	private static long getInternalMemoryAvailableSize() {
		File externalMemPath = Environment
				.getExternalStorageDirectory();
		StatFs fs;
		long available_size;
		long nBlockSize;
		long nAvailableBlocks;
		
		Log.d(TAG , externalMemPath.getPath());

		fs = new StatFs(externalMemPath
					.getAbsolutePath());
		nBlockSize = fs.getBlockSize();
		nAvailableBlocks = fs.getAvailableBlocks();
		available_size =  nBlockSize * nAvailableBlocks;
		Log.d(TAG , nAvailableBlocks+ " "+available_size);
	
		return available_size;
	}
	private static long getExternalMemoryAvailableSize() {
		long available_size = 0;

		// Without the external_sd directory this returns -1 instead of a size; otherwise it
		// measures that directory.
		if(!canUseExternalMemory()){
			Log.d(TAG, "Device has no External MemoryCard ");
			available_size = -1;
		}
		else{
			File externalMemPath = Environment
					.getExternalStorageDirectory();
			StatFs fs;
			
			long nBlockSize;
			long nAvailableBlocks;

		    fs = new StatFs(externalMemPath
						.getPath() + "/external_sd");
				
			Log.d(TAG , externalMemPath.getPath() + "/external_sd");
			nBlockSize = fs.getBlockSize();
			nAvailableBlocks = fs.getAvailableBlocks();
			available_size =  nBlockSize * nAvailableBlocks;
		}
		return available_size;
	}
	
	/************************************************************************
	 * Static Class interface 
	 ***********************************************************************/
	public interface OnVideoResolutionChangedListener {
		/**
		 * called when the video size of the stream is received.
		 */
		public void onVideosizeReceived( int width, int height );
	}
	/**
	 * These are the codes EventHandler receives in arg1 of MTVMF_AV_EVENT_RECORDING_ERR. PREPARING
	 * is never forwarded to onRecordingError.
	 */
	public interface OnRecordingEventListener {
		/* init code */
		public static final int OPERATION_SUCCESS			= 0;
		public static final int WRONG_PARAMETOR				= 1;
		public static final int FILE_SYSTEM_UNAVAILABLE		= 2;
		public static final int PREPARING					= 3;
		public static final int UNKNOWN_RECORDING_TYPE		= 4;
		public static final int RECORDING_USER_CANCEL		= 5;
		public static final int WRONG_STATE					= 6; 
		public static final int INTERNAL_ERROR				= 7;
		public static final int OUT_OF_MEMORY				= 8;	
		
		public void onRecordingStopped();
		public void onRecordingStarted();
		public void onRecordingError(int errType,int error_code);
	}
	
	
	public interface OnPreparedListener {
		/**
		 * called when the player becomes PREPARED.
		 */
		public void onPrepared();
	}

	public interface OnBufferingUpdateListener {
		/**
		 * called when the buffering state changes while buffering.
		 */
		public void onBufferingUpdate(int percent);
	}
	 public interface OnCaptionEventListener{
		  /**
		   * Called by postIntDataFromNative on the native calling thread, not on the handler's
		   * Looper. The third argument carries the data length.
		   */
		  public void onCaptionDataReceived( int timeStampLow,int timeStampHigh,int width,int[] data);
	   }

	 public interface OnCaptureEventListener{
		  /**
		   * onCaptureSucceeded runs on the handler thread with a Bitmap 320 pixels wide.
		   * onCaptureError is not called anywhere in this class.
		   */
		  public void onCaptureSucceeded(Bitmap capturedBitmap);
		  public void onCaptureError(int type,int error_code);
	   }

	public interface OnStateTransitionListener {
		/**
		 * State Events
		 */
		public void onStarted();		// -> STARTED
		/**
		 * Each method fires when setState moves into the named state, including when it re-enters
		 * the same state.
		 */
		public void onBuffering();	// -> BUFFERING
		public void onPlaying();		// -> PLAYING
	}
	
	 public interface OnReplayEventListener{
		  public void onReplayFileGenerated( String sFileName );
		  public void onReplayFailed();
	   }


	/************************************************************************
	 * Callback handler to receive service events  
	 ***********************************************************************/
	private class EventHandler extends Handler {
        private MTVMFMediaPlayer mMtvmf;

        public EventHandler(MTVMFMediaPlayer mp, Looper looper) {
            super(looper);
            mMtvmf = mp;
        }

        @Override
        public void handleMessage(Message msg) {
			// Maps native event codes to state changes: first video or audio frame gives PLAYING,
			// low buffer and started give STARTED, buffering start gives BUFFERING, connected and
			// stopped give PREPARED, and disconnected gives INITIALIZED.
			switch ( msg.what ) {
				case MTVMF_AV_EVENT_FIRST_VIDEO_FRAME:
					setState( MTVMFMediaPlayer.PLAYING );
					Log.i(TAG, "Listener get Message FIRST VIDEO FRAME");
					break;
				case MTVMF_AV_EVENT_FIRST_AUDIO_FRAME:
					setState( MTVMFMediaPlayer.PLAYING );
					Log.i(TAG, "Listener get Message FIRST AUDIO FRAME");
					break;
				case MTVMF_AV_EVENT_LOW_BUFFER:
					setState( MTVMFMediaPlayer.STARTED );
					Log.i(TAG, "Listener get Message LOW BUFFER");
					break;
				case MTVMF_AV_EVENT_BUFFERING_START:
					setState( MTVMFMediaPlayer.BUFFERING );
					Log.i(TAG, "Listener get Message BUFFER START");
					break;
				case MTVMF_AV_EVENT_RECORDING_START:
					 Log.i(TAG, "Recording Started");
                      if(null!=mOnRecordingEventListener)
                      	mOnRecordingEventListener.onRecordingStarted();
					break;
				case MTVMF_AV_EVENT_RECORDING_STOP:
					  Log.i(TAG, "Recording Stopped");
                      if(null!=mOnRecordingEventListener)
                      	mOnRecordingEventListener.onRecordingStopped();
					break;
				case MTVMF_AV_EVENT_RECORDING_ERR:
					Log.i(TAG, "Recording ERR");
					// Errors with type PREPARING are only logged and never reach the listener.
					if (null != mOnRecordingEventListener
						&& OnRecordingEventListener.PREPARING != msg.arg1)
						mOnRecordingEventListener.onRecordingError(msg.arg1, msg.arg2);
					break;
				// These two events are only logged. The captured image arrives separately as
				// MTVMF_RECEIVE_DATA_CAPTURE.
				case MTVMF_AV_EVENT_CAPTURE_SUCCEED:
					Log.i(TAG, "Capture Succeed");
					break;
				case MTVMF_AV_EVENT_CAPTURE_FAILED:
					Log.i(TAG, "Capture Failed");
					break;
				case MTVMF_AV_EVENT_CONNECTED:
					setState( MTVMFMediaPlayer.PREPARED );
					Log.i(TAG, "Media Player connected");
					break;
				case MTVMF_AV_EVENT_DISCONNECTED:
					setState( MTVMFMediaPlayer.INITIALIZED );
					Log.i(TAG, "Media Player disconnected");
					break;

				case MTVMF_AV_EVENT_STARTED:
					setState( MTVMFMediaPlayer.STARTED );
					Log.i(TAG, "Media Player started");
					break;

				case MTVMF_AV_EVENT_STOPPED:
					setState( MTVMFMediaPlayer.PREPARED );
					Log.i(TAG, "Media Player stopped");
					break;

				// arg1 carries the width and arg2 the height.
				case MTVMF_RECEIVE_VIDEO_SIZE:
					Log.i(TAG, "Video Size Received");
					if( null != mOnVideoResolutionChangedListener) 
						mOnVideoResolutionChangedListener.onVideosizeReceived(msg.arg1 , msg.arg2);
					break;	
				case MTVMF_EVENT_REPLAY_COMPLETED:
					Log.i(TAG, "Replay Completed");
					if (null != mOnReplayEventListener){
						mOnReplayEventListener.onReplayFileGenerated(replayFileName);
					}
					// The build is over whether or not a listener hears of it.
					isBuildingReplayFile = 0;
					break;
				case MTVMF_EVENT_REPLAY_FAILED:
					Log.i(TAG, "Replay Failed");
					if (null != mOnReplayEventListener) {	
						mOnReplayEventListener.onReplayFailed();
					}
					isBuildingReplayFile = 0;
					break;

				// Only logged here; caption data reaches its listener directly from
				// postIntDataFromNative.
				case MTVMF_RECEIVE_DATA_CAPTION:	
					Log.i(TAG, "Cation Data Received");
					break;
					
				// msg.obj is the Bitmap built in postByteDataFromNative, cast without a type
				// check.
				case MTVMF_RECEIVE_DATA_CAPTURE:
					Log.i(TAG, "Capture Data Received");
					if(null!=mOnCaptureEventListener)
						mOnCaptureEventListener.onCaptureSucceeded((Bitmap)msg.obj);
					else
						Log.i(TAG, "Capture call back is null");
					break;
				// arg1 is the buffering count that BufferingChecker read.
				case MTVMF_BUFFER_STATE_UPDATED:
					if(null!=mOnBufferingUpdateListener)
						mOnBufferingUpdateListener.onBufferingUpdate(msg.arg1);
					else
						Log.i(TAG, "Buffer state call back is null");
					break;
				default:
					Log.i(TAG, "UNKNOWN Event " + msg.what );
					break;
			}
            
        }
    }

	private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj){
		Log.i(TAG, "postEventFromNative / what = " + what + " / arg1 = " + arg1 + ", arg2 = " + arg2 );

        // The cast expects the WeakReference passed in prepare. If the player was collected or has
        // no handler, the event is dropped silently.
        MTVMFMediaPlayer mp = (MTVMFMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if (null == mp || null == mp.mEventHandler) 
		{
			return;
		}
		
        // obtainMessage copies what, arg1, arg2 and obj into a pooled Message. sendMessage queues
        // it for the handler's Looper, so this returns without waiting for listeners.
        Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
		mp.mEventHandler.sendMessage(m);
	}

	private static void postIntDataFromNative(Object mediaplayer_ref,int what,int arg_1,int arg_2,int dataLen,int[]data){
		Log.i(TAG, "postEventFromNative / what = " + what + " / arg_1 = " + arg_1 + ", arg_2 = " + arg_2 + ", data length = "+ dataLen );

        MTVMFMediaPlayer mp = (MTVMFMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if (null == mp || null == mp.mEventHandler) 
				{
					return;
				}
		switch ( what ) {
			// Calls the static listener directly on this thread, with arg_1 and arg_2 as the low
			// and high timestamp words. Any other what value is ignored.
			case MTVMF_RECEIVE_DATA_CAPTION:					
					if(mOnCaptionEventListener!=null)
						mOnCaptionEventListener.onCaptionDataReceived(arg_1,arg_2,dataLen,data);
					else
						Log.i(TAG, "Caption call back is null");

				    break;
			
			default:
				break;
				  
		}
	 }
	
	private static void postByteDataFromNative(Object mediaplayer_ref, int what, int arg, int dataLen, byte[] data) {
		Log.i(TAG, "postEventFromNative / what = " + what + " / arg = " + arg + ", data length = " + dataLen );

        MTVMFMediaPlayer mp = (MTVMFMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if (null == mp || null == mp.mEventHandler) 
		{
			return;
		}

		switch ( what ) {
			case MTVMF_RECEIVE_DATA_CAPTURE:					
					 Message m;
					 // The data is read as RGB_565 at a fixed width of 320 pixels, so each row is
					 // 640 bytes. 122,880 bytes give 192 rows. Integer division drops any partial
					 // row, e.g. 1,000 bytes give 1 row.
					 int width = 320;
					 // RGB_565 data, two bytes per pixel
					 int height = data.length/width/2;

					 BitmapFactory.Options bfo = new BitmapFactory.Options();
					 bfo.inPreferredConfig = Bitmap.Config.RGB_565;
					 bfo.outWidth = width;
					 bfo.outHeight = height;


					 Bitmap capturedImage = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
					 // The buffer is twice the data length, but only the first data.length bytes
					 // are filled. rewind sets the position to 0 so that copyPixelsFromBuffer
					 // reads from the start.
					 ByteBuffer BB = ByteBuffer.allocate(data.length*2);
					 BB.put(data,0,data.length);
					 BB.rewind();
					 capturedImage.copyPixelsFromBuffer(BB);

					// bfo only carries the computed height for this test; it is never used for
					// decoding. A 192-row image is cut to 180 rows by dropping the last 12, and
					// any other height is sent as it is.
					if( 192 == bfo.outHeight ){
							 Log.i(TAG, "height" +bfo.outHeight );
							 Bitmap cropedBitmap = Bitmap.createBitmap(capturedImage,0,0,width,height-12);
							 m = mp.mEventHandler.obtainMessage(MTVMF_RECEIVE_DATA_CAPTURE, arg, 0, cropedBitmap);
							 mp.mEventHandler.sendMessage(m);
					}else{
							 Log.i(TAG, "height" +bfo.outHeight );
							 m = mp.mEventHandler.obtainMessage(MTVMF_RECEIVE_DATA_CAPTURE, arg, 0, capturedImage);
							 mp.mEventHandler.sendMessage(m);
					}
				 break;
	
	
			 default:
				 break;
	
		}
	}
	private int genericFunction(int func_id,int arg_1,int arg_2,int arg_3){
		return native_genericFunction(func_id, arg_1, arg_2,arg_3);
	}
	
	/**
	 * Only logs the four values; nothing is forwarded to listeners.
	 */
	private static void genericCallbackNative(Object mediaplayer_ref, int func_id,int arg_1, int arg_2,int arg_3) {
									   Log.i(TAG, "genericCallbackNative / kind = " + func_id + " / arg1 = " + arg_1 + ", arg2 = " + arg_2 +", "+"arg3 = "+arg_3);
	}

/////////////////////////////////////////////////////////////////////////////////
	private static class MTVMFLogLevelController 
	{
		// Error Severity
	    public static final int MTVMF_TR_ERR_NONE		= 	0;	///< print nothing
	    /**
	     * Same numbering as the outer ERR_* constants.
	     */
	    public static final int MTVMF_TR_ERR_DBG  	        =   1;	///< print debug
		public static final int MTVMF_TR_ERR_INFO 		=	2;	///< print informational msgs
		public static final int MTVMF_TR_ERR_WARNING 	=	3;	///< print warning
		public static final int MTVMF_TR_ERR_IMP			=	4;	///< print important msgs
		public static final int MTVMF_TR_ERR_FATAL		=	5;	///< print fatal errors
		public static final int MTVMF_TR_ERR_ASSERT		=	6;	///< print asserts

		// MTVMF Modules
	    public static final int MTVMF_TR_GRP_MTVMF			= 0x100;
		/**
		 * Each module id is its group base plus an index. Every group base is a single bit from
		 * 0x100 up to 0x8000, so ids such as 0x100+9 = 0x109 and 0x8000+18 = 0x8012 stay distinct.
		 */
		public static final int MTVMF_TR_MTVMF_MOD_HEAP			= MTVMF_TR_GRP_MTVMF + 0;	///< trace heap module
		public static final int MTVMF_TR_MTVMF_MOD_MEDIA_Q  	= MTVMF_TR_GRP_MTVMF + 1;	///< trace media Q module
		public static final int MTVMF_TR_MTVMF_MOD_CONTROLLER 	= MTVMF_TR_GRP_MTVMF + 2;	///< trace controller module
		public static final int MTVMF_TR_MTVMF_MOD_SYSTEM  	= MTVMF_TR_GRP_MTVMF + 3;	///< trace system module
		public static final int MTVMF_TR_MTVMF_MOD_AV_ALL		= MTVMF_TR_GRP_MTVMF + 4;	///< trace av all binary module
		public static final int MTVMF_TR_MTVMF_MOD_CALLTRACE	= MTVMF_TR_GRP_MTVMF + 5;	///< trace call trace module
		public static final int MTVMF_TR_MTVMF_MOD_SYNC		= MTVMF_TR_GRP_MTVMF + 6;	///< trace av sync module
		public static final int MTVMF_TR_MTVMF_MOD_AUDIO 	= MTVMF_TR_GRP_MTVMF + 7;	///< trace audio module
		public static final int MTVMF_TR_MTVMF_MOD_VIDEO  	= MTVMF_TR_GRP_MTVMF + 8;	///< trace video module
		public static final int MTVMF_TR_MTVMF_MOD_SUBTITLE	= MTVMF_TR_GRP_MTVMF + 9;	///< trace subtitle binary module
		public static final int MTVMF_TR_MTVMF_MOD_RENDER		= MTVMF_TR_GRP_MTVMF + 10;	///< trace render module
			
		// AVR Modules
		public static final int MTVMF_TR_GRP_AVR = 0x200;

		
		public static final int MTVMF_TR_AVR_MOD_ITF					= MTVMF_TR_GRP_AVR + 0;	///< trace AVR interface
		public static final int MTVMF_TR_AVR_MOD_REC_AGENT			= MTVMF_TR_GRP_AVR + 1;	///< trace recording agent
		public static final int MTVMF_TR_AVR_MOD_Q_CTRL				= MTVMF_TR_GRP_AVR + 2;
		public static final int MTVMF_TR_AVR_MOD_WRITER				= MTVMF_TR_GRP_AVR + 3;
		public static final int MTVMF_TR_AVR_MOD_SYNC_FILTER			= MTVMF_TR_GRP_AVR + 4;


		// TIMESHIFTING
		public static final int MTVMF_TR_GRP_TIMESHIFTER = 0x400;
		public static final int MTVMF_TR_TIMESHIFTER_TS						= MTVMF_TR_GRP_TIMESHIFTER + 0;
		public static final int MTVMF_TR_TIMESHIFTER_BS						= MTVMF_TR_GRP_TIMESHIFTER + 1;

		
		// MEDIA MANAGER
		public static final int MTVMF_TR_GRP_MEDIA_Q  		= 0x800;	//< generic Q component
		public static final int MTVMF_TR_MEDIA_Q	  		= MTVMF_TR_GRP_MEDIA_Q + 0;
		public static final int MTVMF_TR_GENERIC_Q   	= MTVMF_TR_GRP_MEDIA_Q + 1; 


		public static final int MTVMF_TR_GRP_DATAFLOW = 0x1000;
		

		// reserved
		public static final int MTVMF_TR_GRP_NOT_ASIGNED = 0x2000;
		public static final int MTVMF_TR_GRP_TRACER_TEST = 0x4000;
		
		// CUSTOM
		public static final int MTVMF_TR_GRP_CUSTOM = 0x8000;


		// custom modules
		
		public static final int MTVMF_TR_CUSTOM_AUDIO_PG 				= MTVMF_TR_GRP_CUSTOM + 0; 
		public static final int MTVMF_TR_CUSTOM_AUDIO_DEV 			= MTVMF_TR_GRP_CUSTOM + 1; 
		public static final int MTVMF_TR_CUSTOM_VIDEO_PG 				= MTVMF_TR_GRP_CUSTOM + 2; 
		public static final int MTVMF_TR_CUSTOM_VIDEO_DEV 				= MTVMF_TR_GRP_CUSTOM + 3; 
		public static final int MTVMF_TR_CUSTOM_CAPTION 				= MTVMF_TR_GRP_CUSTOM + 4; 
		public static final int MTVMF_TR_CUSTOM_PG 						= MTVMF_TR_GRP_CUSTOM + 5; 
		public static final int MTVMF_TR_CUSTOM_TASK_PG 				= MTVMF_TR_GRP_CUSTOM + 6; 
		public static final int MTVMF_TR_CUSTOM_REC_PROXY 				= MTVMF_TR_GRP_CUSTOM + 7; 
		public static final int MTVMF_TR_CUSTOM_REC_SERVICE 			= MTVMF_TR_GRP_CUSTOM + 8; 
		public static final int MTVMF_TR_CUSTOM_TIMESHIFTER 			= MTVMF_TR_GRP_CUSTOM + 9; 
		public static final int MTVMF_TR_CUSTOM_MP4_REC 				= MTVMF_TR_GRP_CUSTOM + 10; 
		public static final int MTVMF_TR_CUSTOM_STATE_MCH 				= MTVMF_TR_GRP_CUSTOM + 11; 
		public static final int MTVMF_TR_CUSTOM_CORE_ES 				= MTVMF_TR_GRP_CUSTOM + 12; 
		public static final int MTVMF_TR_CUSTOM_CORE_MP 				= MTVMF_TR_GRP_CUSTOM + 13; 
		public static final int MTVMF_TR_CUSTOM_CORE_MMP 				= MTVMF_TR_GRP_CUSTOM + 14; 
		public static final int MTVMF_TR_CUSTOM_JNI 					= MTVMF_TR_GRP_CUSTOM + 15; 
		public static final int MTVMF_TR_CUSTOM_BINDER 			 	= MTVMF_TR_GRP_CUSTOM + 16; 
		public static final int MTVMF_TR_CUSTOM_SYSMON                  = MTVMF_TR_GRP_CUSTOM + 17;
		public static final int MTVMF_TR_CUSTOM_DATAFLOW                  = MTVMF_TR_GRP_CUSTOM + 18;
		public static final int MTVMF_TR_CUSTOM_OTHER			= MTVMF_TR_GRP_CUSTOM + 19;

		/**
		 * Holds 39 ids: every module id declared above except MTVMF_TR_MTVMF_MOD_HEAP. Only ids in
		 * this array get a severity from setPlayerLogLevel.
		 */
		static int[] modules = {
			MTVMF_TR_MTVMF_MOD_MEDIA_Q ,
			MTVMF_TR_MTVMF_MOD_CONTROLLER ,
			MTVMF_TR_MTVMF_MOD_SYSTEM ,
			MTVMF_TR_MTVMF_MOD_AV_ALL ,
			MTVMF_TR_MTVMF_MOD_CALLTRACE ,
			MTVMF_TR_MTVMF_MOD_SYNC,
			MTVMF_TR_MTVMF_MOD_AUDIO ,
			MTVMF_TR_MTVMF_MOD_VIDEO ,
			MTVMF_TR_MTVMF_MOD_SUBTITLE ,
			MTVMF_TR_MTVMF_MOD_RENDER,
			MTVMF_TR_AVR_MOD_ITF,
			MTVMF_TR_AVR_MOD_REC_AGENT,
			MTVMF_TR_AVR_MOD_Q_CTRL,
			MTVMF_TR_AVR_MOD_WRITER,
			MTVMF_TR_AVR_MOD_SYNC_FILTER,
			MTVMF_TR_TIMESHIFTER_TS,
			MTVMF_TR_TIMESHIFTER_BS,
			MTVMF_TR_MEDIA_Q,
			MTVMF_TR_GENERIC_Q,
			MTVMF_TR_CUSTOM_AUDIO_PG, 
			MTVMF_TR_CUSTOM_AUDIO_DEV, 
			MTVMF_TR_CUSTOM_VIDEO_PG, 
			MTVMF_TR_CUSTOM_VIDEO_DEV, 
			MTVMF_TR_CUSTOM_CAPTION, 
			MTVMF_TR_CUSTOM_PG, 
			MTVMF_TR_CUSTOM_TASK_PG, 
			MTVMF_TR_CUSTOM_REC_PROXY, 
			MTVMF_TR_CUSTOM_REC_SERVICE, 
			MTVMF_TR_CUSTOM_TIMESHIFTER, 
			MTVMF_TR_CUSTOM_MP4_REC, 
			MTVMF_TR_CUSTOM_STATE_MCH, 
			MTVMF_TR_CUSTOM_CORE_ES, 
			MTVMF_TR_CUSTOM_CORE_MP, 
			MTVMF_TR_CUSTOM_CORE_MMP, 
			MTVMF_TR_CUSTOM_JNI, 
			MTVMF_TR_CUSTOM_BINDER, 
			MTVMF_TR_CUSTOM_SYSMON, 
			MTVMF_TR_CUSTOM_DATAFLOW, 
			MTVMF_TR_CUSTOM_OTHER, 
			
			};	///< to put all together array of modules

		// build a descriptor giving every module the same severity
		public static PlayerSeverityDescriptor getDefaultPlayerSeverityDescriptor(int severity)
		{
			Vector <ModuleSeverityDescriptor> msd; 
			// The initial capacity of 30 is below the 39 entries; Vector grows as it is filled.
			msd = new Vector<ModuleSeverityDescriptor>(30);
			
			for (int i=0;i<modules.length;i++)
			{
				msd.add(new ModuleSeverityDescriptor(modules[i],severity));
				
			}

			PlayerSeverityDescriptor psd = new PlayerSeverityDescriptor(msd);
			// A non-zero severity gives the data-flow module one level more. For ERR_ASSERT (6),
			// that module gets 7.
			if(severity!=0){
				psd.changeModuleSeverity(MTVMF_TR_CUSTOM_DATAFLOW,severity+1);
			}
			return (psd);
		}



		// put to player all module with severity for init and also in runtime for change severity
		public static void applyModuleSeverityDescriptor(PlayerSeverityDescriptor msd)
		{
			// Makes one native call per entry, in Vector order, and ignores each result.
			for (int i=0;i<msd.size();i++)
				{
					ModuleSeverityDescriptor sd = msd.elementAt(i);
					
					native_setModuleLogSeverity(sd.moduleId,sd.severity);
				}
		}

	
		// for player user interface change severity of module in runtime
		public static class PlayerSeverityDescriptor
		{

			/**
			 * These descriptors are mutable and shared by reference, so changeModuleSeverity edits
			 * them in place.
			 */
			private Vector<ModuleSeverityDescriptor> moduleDescriptors;
			
			public PlayerSeverityDescriptor(Vector <ModuleSeverityDescriptor> v)
			{
				moduleDescriptors = v;
			}

			
			public ModuleSeverityDescriptor elementAt(int i)
			{
				return moduleDescriptors.elementAt(i);
			}

			public int size(){return moduleDescriptors.size();}
				
			
			public int changeModuleSeverity(int module, int sev)
			{
				// Changes only the first entry with a matching id and returns 0. Returns -1 when
				// no entry matches, leaving all entries as they were.
				for (int i = 0; i<size() ; i++)
				{
					if (module == elementAt(i).moduleId)
					{
						elementAt(i).severity = sev;
						return 0;
					}
				}
				return -1;//not found error
			}
		}

				
		private static native int native_setModuleLogSeverity(int moduleId, int severity);
		private static native int native_getModuleLogSeverity(int moduleId);		
		// storage of module and severity
		
		private static class ModuleSeverityDescriptor
		{
			/**
			 * Holds a mutable module-id and severity pair; the outer controller reads and writes
			 * both fields directly.
			 */
			ModuleSeverityDescriptor(int mod, int sev)
			{
				moduleId = mod;
				severity = sev;
			}
			
			public int moduleId;
			public int severity;
		}

	}
	
////////////////////////////////////////////////////////////////////////////////
	private native void native_setVolume(float left_volume, float right_volume);
	private final native void native_finalize(); 
	
	private final static native void native_init();
	private final native void native_setup(Object mediaplayerScape_this);
	private native void native_release();
	private native void initialize_core(Object mediaplayerScape_this);
	private native void terminate_core();
	
	private native void native_setVideoSurface();
	private native void native_notifySurfaceCreated();
	private native void native_notifySurfaceChanged(int width, int height);
	private native void native_notifySurfaceDestroyed();
	private native void native_setDataSource(String url) throws IOException, IllegalArgumentException, IllegalStateException;
	private native void native_setAudioOnly(int isAudioOnly);
	
	private native void native_start() throws IllegalStateException;
	private native void  native_captureCurrentScreen(int pic_idx);
	private native void native_stop() throws IllegalStateException;
	private native int  native_getMediaPlayerState();	
	private native int  native_setPlayerBufferingTime(int second);	
	private native int  native_setReplayBufferSize( int bufferSizeByte);
	
	private native int native_setcorePlayerOption(String cmd, int param);	
	private native int native_getcorePlayerOption(String cmd);	
	private native int native_getVideoHeight();
	private native int native_getVideoWidth();
	private native int native_setVideoLatency(int param);	
	private native void native_setMultiLanguage(int type);
	private native int native_getBufferingState();
	private native int native_recStart(String filename, int MaxFileSize, int Duration);
	private native int native_recStop(int bSave);
	private native int native_genericFunction ( int func_id, int arg_1, int arg_2, int arg_3); 
	private native int native_getRecordingResultSize();
	/**
	 * Returns an int, which recCheck widens to long before comparing it with free space.
	 */
	private native int native_getNeededStorageSizeToCompleteRecording();
	private native int native_sotreReplayFile(String filename, int duration);
	private native int native_enableBufferForReplay(int enable);
	
	private native int native_resetMediaBuffer();
	private native int native_isLikelyOverflow();
	private native int native_pausePlayer();
	private native int native_resumePlayer();
	
	private native int native_startTrickPlay();
	private native int native_stopTrickPlay();

	private native long native_getFirstAudioTS();
	private native long native_getLatestAudioTS();
	private native long native_getFirstRenderedAudioTS();
	private native long native_getLatestRenderedAudioTS();
	private native long native_getFirstVideoTS();
	private native long native_getLatestVideoTS();	
	private native long native_getFirstRenderedVideoTS();
	private native long native_getLatestRenderedVideoTS();
	/**
	 * 0 when idle and 1 while a replay build is running. storeReplayFile reads and writes it on
	 * the caller's thread, and EventHandler clears it on its Looper thread.
	 */
	private int isBuildingReplayFile = 0; 
	/**
	 * Holds the name from the latest accepted or attempted storeReplayFile call. It is reported to
	 * onReplayFileGenerated.
	 */
	private String replayFileName; 
		
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set by setDisplay from the holder's surface, and null when the holder is null.
	 */
	private Surface mSurface;

	
}
