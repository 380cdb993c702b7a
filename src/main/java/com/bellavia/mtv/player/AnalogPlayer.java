/*
 * Drives a hardware camera as the picture source for analog playback, recording and still capture,
 * with a single player state that every public method checks. open() only marks the player ready;
 * the first-video-frame callback from the Jelly device listener then posts an open message to a
 * Handler, which opens the camera, applies a 320x240 JPEG setup, attaches the surface, starts
 * preview and reports start to the listener. Recording builds a MediaRecorder on the unlocked,
 * already previewing camera, and stills come from takePicture() decoded into a Bitmap.
 * setDisplay() and open() must both run before the frame callback for playback to begin, and
 * recStart() acts only while playing.
 */
package com.bellavia.mtv.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.bellavia.mtv.isdbt.Jelly;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public final class AnalogPlayer implements Jelly.DeviceListener, MediaRecorder.OnErrorListener{

    /**
     * What-codes for messages to mHandler; CAPTURE_IMAGE (103) is also handled there, and stays
     * clear of these four.
     */
    private static final int ANALOG_CMD_SURFACE_CHANGE = 0;
    private static final int ANALOG_CMD_OPEN_PALYER = 1;
    private static final int ANALOG_CMD_STOP_PALYER = 2;
    private static final int ANALOG_CMD_CLOSE_PLAYER = 3;

    public static final int ANALOG_CAPTURE_WIDTH = 320;
    public static final int ANALOG_CAPTURE_HEIGHT = 240;

    // for listener
    public static final int ANALOGPLAYER_CMD_START = 4;
    public static final int ANALOGPLAYER_CMD_ERROR = 5;
    public static final int ANALOGRECORDER_CMD = 100;
    /**
     * Recorder events to the listener sit at base plus an offset: 102, 103, 104 and 105.
     */
    public static final int ANALOGRECORDER_CMD_ERROR = ANALOGRECORDER_CMD + 2;
    public static final int ANALOGRECORDER_CMD_CAPTURE_IMAGE = ANALOGRECORDER_CMD + 3;
    public static final int ANALOGRECORDER_CMD_RECORD_STARTED = ANALOGRECORDER_CMD + 4;
    public static final int ANALOGRECORDER_CMD_RECORD_STOPPED = ANALOGRECORDER_CMD + 5;

    // for cmd
    public static final int ANALOGRECORDER_ERR_OUT_OF_MEMORY = 0;
    public static final int ANALOGRECORDER_ERR_UNMOUNT_VOLUME = 1;
    public static final int ANALOGRECORDER_ERR_UNKNOWN = 2;

	private MediaRecorder mRecorder = null;
	/**
	 * Static, so one camera handle is shared by every instance of this class.
	 */
	private static Camera mCamera = null;
	private SurfaceHolder mSurfaceHolder;
	private static final String TAG = "MTV_ANALOG";

	public static final int ANALOGPLAYER_STATE_INITAIL = 0;
	public static final int ANALOGPLAYER_STATE_STOP = 1;
	public static final int ANALOGPLAYER_STATE_PLAYING = 2;
	public static final int ANALOGPLAYER_STATE_RECORDING = 3;
	public static final int ANALOGPLAYER_STATE_READY_TO_PLAY = 4;

	/**
	 * Set to STOP by the constructor, back to INITAIL once the camera is released by close or
	 * destroy, and RECORDING only while mRecorder runs.
	 */
	private int mPlayerState = ANALOGPLAYER_STATE_INITAIL;

	public interface AnalogPlayerListener {
		public void onAnalogPlayerCmd(int cmd, int arg1, Object arg2);
	}

	private AnalogPlayerListener mListener = null;

	/**
	 * Registers for device callbacks only when the Jelly singleton exists; otherwise no
	 * first-frame callback reaches this player and playback never opens.
	 */
	public AnalogPlayer() {
		Log.d(TAG, "Player created");
		mPlayerState = ANALOGPLAYER_STATE_STOP;

		if ( Jelly.getInstance() != null ) {
		    Jelly.getInstance().setDeviceListener(this);
		}
	}
	
	public void setListener(AnalogPlayerListener listener) {
	    Log.d(TAG, "setListener");
		mListener = listener;
	}

	private int mChannelNumber = 0;
	private Date mRecordDate = null;
	private String mFilePath = null;
	private long mRecordStartTime = 0;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created this player; every camera open, preview and release in handleMessage happens there.
	 */
	private Handler mHandler = new Handler() {

		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANALOG_CMD_OPEN_PALYER:
                try {
                    // A camera left open by an earlier attempt or by SURFACE_CHANGE is reused, not
                    // opened again.
                    if (mCamera == null) {
                        mCamera = Camera.open();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "cameara create fail retry");
                    e.printStackTrace();
                    // Retries after 400 ms. Starting from 0 the counter goes 1, 2, 3 on the first
                    // three failures; the fourth failure finds 3, resets it to 0 and gives up, so
                    // four tries in all.
                    if (mRetryOpenCount < MAX_RETRY_OPEN_COUNT) {
                        mRetryOpenCount++;
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(ANALOG_CMD_OPEN_PALYER), 400);
                    } else {
                        mRetryOpenCount = 0;
                    }
                    // Leaves the switch so setCameraParameter() never runs against a null camera.
                    break;
                }
                setCameraParameter();

                try {
                    mCamera.setPreviewDisplay(mSurfaceHolder);
                    mCamera.startPreview();
                    mPlayerState = ANALOGPLAYER_STATE_PLAYING;
                    if (mListener != null) {
                        mListener.onAnalogPlayerCmd(ANALOGPLAYER_CMD_START, 0, null);
                    }
                    Log.d(TAG, "ANALOG_CMD_OPEN_PALYER, Player open success ");
                } catch (Exception e) {
                    // The camera is released before the retry, so the next try opens a fresh one;
                    // this retry waits 200 ms and shares the counter with the open retry.
                    Log.e(TAG, "preview fail");
                    mCamera.release();
                    mCamera = null;
                    e.printStackTrace();
                    if (mRetryOpenCount < MAX_RETRY_OPEN_COUNT) {
                        mRetryOpenCount++;
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(ANALOG_CMD_OPEN_PALYER), 200);
                    } else {
                        mRetryOpenCount = 0;
                    }
                }
				break;
			case ANALOG_CMD_STOP_PALYER:
				mCamera.stopPreview();
				mPlayerState = ANALOGPLAYER_STATE_STOP;
				Log.d(TAG, "stop complete");
				break;
			case ANALOG_CMD_CLOSE_PLAYER:
			    // While playing, preview is stopped before release; in STOP or READY_TO_PLAY only
			    // release is needed. Other states leave the camera untouched.
			    if (mPlayerState == ANALOGPLAYER_STATE_PLAYING) {
    				mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                    mPlayerState = ANALOGPLAYER_STATE_INITAIL;
    				Log.d(TAG, "stop complete");
			    } else if (mPlayerState == ANALOGPLAYER_STATE_STOP|| mPlayerState == ANALOGPLAYER_STATE_READY_TO_PLAY) {
			        mCamera.release();
                    mCamera = null;
                    mPlayerState = ANALOGPLAYER_STATE_INITAIL;
			    }
				break;
			// Rebinds preview to the current mSurfaceHolder, reopening and reconfiguring the
			// camera if needed; a failure here drops to INITAIL with no retry.
			case ANALOG_CMD_SURFACE_CHANGE:
				if (mCamera == null) {
					mCamera = Camera.open();
				}
				setCameraParameter();

				try {
					mCamera.setPreviewDisplay(mSurfaceHolder);
					mCamera.startPreview();
					mPlayerState = ANALOGPLAYER_STATE_PLAYING;
				} catch (IOException e) {
					Log.e(TAG, "preview fail");
					mCamera.release();
					mCamera = null;
					mPlayerState = ANALOGPLAYER_STATE_INITAIL;
					e.printStackTrace();
				} catch (RuntimeException e) {
					Log.e(TAG, "preview fail");
					mCamera.release();
					mCamera = null;
					mPlayerState = ANALOGPLAYER_STATE_INITAIL;
					e.printStackTrace();
				}
				break;
			case ANALOGRECORDER_CMD_CAPTURE_IMAGE:
				if (mListener != null) {
					// Forwards a Bitmap carried in msg.obj to the listener.
					mListener.onAnalogPlayerCmd(ANALOGRECORDER_CMD_CAPTURE_IMAGE, 0, (Bitmap)msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Drops queued start messages, including delayed open retries, so a pending start cannot
	 * reopen the camera after stop() or destroy().
	 */
	private void removeStarting() {
		if (mHandler.hasMessages(ANALOG_CMD_SURFACE_CHANGE)) {
			mHandler.removeMessages(ANALOG_CMD_SURFACE_CHANGE);
		}

		if (mHandler.hasMessages(ANALOG_CMD_OPEN_PALYER)) {
			mHandler.removeMessages(ANALOG_CMD_OPEN_PALYER);
		}
	}

	private int mRetryOpenCount = 0;
	private static final int MAX_RETRY_OPEN_COUNT = 3;

    /**
     * Needs an open mCamera. Both formats are set to JPEG, and the preview, picture and thumbnail
     * sizes all become 320x240; the supported-format lists are logged for reference only.
     */
    private void setCameraParameter() {
        Camera.Parameters changeParam = mCamera.getParameters();

        changeParam.setPreviewFormat(ImageFormat.JPEG);
        changeParam.setPictureFormat(ImageFormat.JPEG);

        List<Integer> pictureformat = changeParam.getSupportedPictureFormats();

        for ( int i = 0 ; i < pictureformat.size() ; i++ ) {
            Log.e(TAG, "supported picture format = " + pictureformat.get(i));
        }

        List<Integer> previewformat = changeParam.getSupportedPreviewFormats();
        for ( int i = 0 ; i < previewformat.size() ; i++ ) {
            Log.e(TAG, "supported preview format = " + previewformat.get(i));
        }

        changeParam.setPreviewSize(ANALOG_CAPTURE_WIDTH, ANALOG_CAPTURE_HEIGHT);
        changeParam.setPictureSize(ANALOG_CAPTURE_WIDTH, ANALOG_CAPTURE_HEIGHT);
        changeParam.setJpegThumbnailSize(ANALOG_CAPTURE_WIDTH, ANALOG_CAPTURE_HEIGHT);

        mCamera.setParameters(changeParam);
    }

	public void setDisplay(SurfaceHolder surfaceHolder) {
	    // A null holder keeps the previous one, so a caller can re-trigger the surface rebind
	    // without passing a new holder.
	    if ( surfaceHolder != null ) {
	        Log.d(TAG, "set Display");
	        mSurfaceHolder = surfaceHolder;
	    }
		Log.d(TAG, "setDisplay " + mPlayerState);

		// Only a playing camera is rebound now; otherwise the holder is stored for the open
		// message to use later.
		if (mPlayerState == ANALOGPLAYER_STATE_PLAYING && mSurfaceHolder != null) {
			mHandler.sendMessage(mHandler.obtainMessage(ANALOG_CMD_SURFACE_CHANGE, null));
		}
	}

	/**
	 * Does not touch the camera: it stores the channel and marks READY_TO_PLAY, and the camera
	 * opens only when the first video frame is reported.
	 */
	public void open(int openChannel) {
		Log.d(TAG, "Player openstate = " + mPlayerState);
		mChannelNumber = openChannel;
		mPlayerState = ANALOGPLAYER_STATE_READY_TO_PLAY;
	}

	@Override
	public void onFirstVideoFrameReceivedCallback() {
	    Log.v(TAG, "onFirstVideoFrameReceivedCallback");

	    if ( mPlayerState == ANALOGPLAYER_STATE_READY_TO_PLAY ) {
	        if ( mSurfaceHolder != null ) {

	            // The frame callback may arrive more than once, so a second open is not queued
	            // while one is pending.
	            if ( !mHandler.hasMessages(ANALOG_CMD_OPEN_PALYER) ) {
	                mHandler.sendMessage(mHandler.obtainMessage(ANALOG_CMD_OPEN_PALYER, null));
	            }
	        }
	    }
	}

	public void stop() {
		Log.d(TAG, "Player stopstate = " + mPlayerState);
		// Queued start messages count as playing, so stop() cancels them and releases any camera
		// they already opened. A stop from READY_TO_PLAY only changes state; other states,
		// recording among them, are left as they are.
		if (mPlayerState == ANALOGPLAYER_STATE_PLAYING || mHandler.hasMessages(ANALOG_CMD_OPEN_PALYER) || mHandler.hasMessages(ANALOG_CMD_SURFACE_CHANGE)) {
			removeStarting();
			if ( mCamera != null ) {
			    mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
			}
			mPlayerState = ANALOGPLAYER_STATE_STOP;
		} else if ( mPlayerState == ANALOGPLAYER_STATE_READY_TO_PLAY) {
		    mPlayerState = ANALOGPLAYER_STATE_STOP;
		}
	}
	
	/**
	 * Cancels pending starts first, then releases the recorder and camera according to state, and
	 * finally drops the handler reference.
	 */
	public void destroy() {
	    Log.d(TAG, "Player destroystate = " + mPlayerState);
	    removeStarting();
	    if (mPlayerState == ANALOGPLAYER_STATE_PLAYING || mPlayerState == ANALOGPLAYER_STATE_RECORDING) {
	        // A recording still running is ended first, as it holds the camera.
	        releaseMediaRecorder();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPlayerState = ANALOGPLAYER_STATE_INITAIL;
            Log.d(TAG, "stop complete");
        } else if (mPlayerState == ANALOGPLAYER_STATE_STOP || mPlayerState == ANALOGPLAYER_STATE_READY_TO_PLAY) {
            if ( mCamera != null ) {
                mCamera.release();
            }
            mCamera = null;
            mPlayerState = ANALOGPLAYER_STATE_INITAIL;
        }
	    mHandler = null;
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	// track recording
	private static final int ANALOGRECORDER_STATE_STOP = 0;
	private static final int ANALOGRECORDER_STATE_RECORDING = 1;
	private int mRecodeState = ANALOGRECORDER_STATE_STOP;

	/**
	 * Returns true only when a new recorder was fully configured and prepared; it does nothing and
	 * returns false if a recorder already exists or no camera is open.
	 */
	private boolean initializeRecorder(String outFilePath) {
	    boolean ret = false;

	    Log.d(TAG, "initializeRecorder / AudioSource.FM");

	    if (mRecorder == null && mCamera != null) {
            try {
                mRecorder = new MediaRecorder();
                mRecorder.setOnErrorListener(this);

                // The camera must be unlocked before MediaRecorder can take it over; preview keeps
                // running on the same holder.
                mCamera.unlock();
                mRecorder.setCamera(mCamera);
                mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

                // Sources are set before the output format, and size, rate, encoders and file
                // after it, the order MediaRecorder requires.
                mRecorder.setAudioSource(99); // FM audio source
                mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mRecorder.setVideoSize(ANALOG_CAPTURE_WIDTH, ANALOG_CAPTURE_HEIGHT);
                mRecorder.setVideoFrameRate(15);
                mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(outFilePath);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return ret;
            }

            try {
                mRecorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "prepare failed.");
                releaseMediaRecorder();
                e.printStackTrace();
                return ret;
            }

            // Max-file-size and unknown info events both reach the listener as
            // ANALOGRECORDER_CMD_ERROR with arg1 0.
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
                        if (mListener != null) {
                            mListener.onAnalogPlayerCmd(ANALOGRECORDER_CMD_ERROR, 0, null);
                        }
                    }
                }
            });

            ret = true;
        }
        return ret;
	}

    private void releaseMediaRecorder() {
        Log.d(TAG, "releaseMediaRecorder");
        if (mRecorder != null) {
            // stop() comes before reset() and release(), and only for a started recording: this
            // path is also taken when prepare() or start() fails.
            if (mRecodeState == ANALOGRECORDER_STATE_RECORDING) {
                mRecorder.stop();
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

	public long getRecordStartTime() {
        return mRecordStartTime;
	}

	/**
	 * When the player is not playing nothing happens and true is still returned; false means setup
	 * or start() failed, and the recorder has then been released.
	 */
	public boolean recStart(String outFilePath) {
		boolean ret = true;

		Log.d(TAG, "recStart");

		if (mPlayerState == ANALOGPLAYER_STATE_PLAYING) {
			mFilePath = outFilePath;
			if (!initializeRecorder(mFilePath)) {
				ret = false;
			} else {
				try {
					mRecorder.start(); // Recording is now started
					// Wall-clock milliseconds taken just after start(), returned by
					// getRecordStartTime().
					mRecordStartTime = System.currentTimeMillis();
				} catch (RuntimeException e) {
					releaseMediaRecorder();
					return false;
				}
				mPlayerState = ANALOGPLAYER_STATE_RECORDING;
				mRecodeState = ANALOGRECORDER_STATE_RECORDING;
				if (mListener != null) { // recording start
					mListener.onAnalogPlayerCmd(ANALOGRECORDER_CMD_RECORD_STARTED, 0, null);
				}
			}
		}
		return ret;
	}

	/**
	 * Acts only while recording: it stops and frees the recorder, returns the player to PLAYING
	 * and tells the listener. The result is always 0.
	 */
	public int recStop(boolean save) {
		Log.d(TAG, "recStop");

		if (mRecodeState == ANALOGRECORDER_STATE_RECORDING) {
			releaseMediaRecorder();
			mPlayerState = ANALOGPLAYER_STATE_PLAYING;
			mRecodeState = ANALOGRECORDER_STATE_STOP;
			if (mListener != null) { // recording stop
				mListener.onAnalogPlayerCmd(ANALOGRECORDER_CMD_RECORD_STOPPED, 0,
						null);
			}
		}

		return 0;
	}

	public void saveRecordFile() {

	}

	private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {
        public void onShutter() {
            Log.v(TAG, "ShutterCallback.onShutter");
        }
    }

	private final class RawPictureCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] rawData, Camera camera) {
            Log.v(TAG, "RawPictureCallback.onPictureTaken");
        }
    }

    /**
     * Decodes the JPEG into an RGB_565 Bitmap at 2 bytes per pixel, so a 320x240 picture takes
     * 153,600 bytes, and hands it straight to the listener.
     */
    private final class JpegPictureCallback implements Camera.PictureCallback {
        public JpegPictureCallback() {
        }

        @Override
        public void onPictureTaken(byte[] jpegData, Camera camera) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmapSrc = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

            if (mListener != null) {
                mListener.onAnalogPlayerCmd(ANALOGRECORDER_CMD_CAPTURE_IMAGE, 0, bitmapSrc);
            }
        }
    }

	/**
	 * Asks for no shutter callback, a raw callback that only logs, and the JPEG decode. Any
	 * exception from takePicture(), including the one from a null camera, gives false.
	 */
	public boolean captureFrames() {

	    Log.v(TAG, "captureFrames");
	    boolean ret = true;

	    try {
	        mCamera.takePicture(null, new RawPictureCallback(), new JpegPictureCallback());
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

		return ret;
	}

	/**
	 * takePicture() leaves the camera preview stopped, and this call restarts it; with no camera
	 * open it does nothing.
	 */
	public void startPreview() {
	    Log.v(TAG, "startPreview");
        if ( mCamera != null ) {
            mCamera.startPreview();
        }
	}

    /**
     * Recorder errors are only logged; neither state changes nor the listener is told.
     */
    @Override
    public void onError(MediaRecorder recorder, int arg1, int arg2) {
        Log.e(TAG, "Error occured while recording. arg1 = " + arg1 + ", arg2 = " + arg2);
    }
}
