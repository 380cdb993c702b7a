/*
 * Plays one media file on a SurfaceHolder through an Android MediaPlayer and reports progress and
 * command results to a listener. open() sets the data source, and 800 ms later a posted runnable
 * attaches the display and prepares; once the player reports prepared, onPrepared starts playback
 * and a self-rescheduling runnable reports elapsed seconds. The surface holder, the waiting flag
 * and the elapsed time are static, so every instance shares them. If open() runs before any
 * surface exists, setDisplay() replays it later. When the surface is recreated mid-playback or the
 * media server dies, reset() prepares again and restores the saved position and play or pause
 * state.
 */
package com.bellavia.mtv.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class Mp4Player implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "Mp4Player";

    /**
     * Values of mPlayerState, returned by getPlayerState().
     */
    public static final int MP4_STOP = 0;
    public static final int MP4_PLAY = 1;
    public static final int MP4_PAUSE = 2;

    /**
     * Command codes passed to onMp4PlayerCmd; the result is 0 or -1, except for SEEK, where it is
     * the requested milliseconds.
     */
    public static final int MP4_CMD_OPEN = 0;
    public static final int MP4_CMD_START = 1;
    public static final int MP4_CMD_SEEK = 2;
    public static final int MP4_CMD_PAUSE = 3;
    public static final int MP4_CMD_RESUME = 4;

    /**
     * onTime gets whole seconds; onEndOfContent fires from onCompletion.
     */
    public interface Mp4PlayerListener {
        public abstract void onTime(int timeInSecond);

        public abstract void onMp4PlayerCmd(int command, int result);

        public abstract void onEndOfContent();
    }

    /**
     * Null until open(); stop() releases it and sets it back to null.
     */
    private MediaPlayer mMediaPlayer = null;

    private int mPlayerState = MP4_STOP;

    private Mp4PlayerListener mListener = null;

    /**
     * Static, so a holder set through one instance is used by open() on any other.
     */
    private static SurfaceHolder mSurfaceHolder;
    /**
     * Set when open() finds no surface; setDisplay() clears it on every call, even with a null
     * holder.
     */
    private static boolean mWaitSetSurface = false;

    /**
     * Whole seconds, truncated: 2750 ms becomes 2.
     */
    private static int mElapsedTime = 0;
    /**
     * Kept for the deferred open in setDisplay() and for reset().
     */
    private String mFilePath;

    /**
     * Bound to the looper of the thread that builds the player, which runs every posted runnable.
     */
    private Handler mHandler = new Handler();

    /**
     * Reschedules itself every 500 ms while playing; once isPlaying() is false it stops posting,
     * so the chain ends by itself.
     */
    private Runnable mRunnableUpdateTime = new Runnable() {

        @Override
        public void run() {

            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying() == true)) {

                mElapsedTime = mMediaPlayer.getCurrentPosition() / 1000;

                if (mListener != null) {
                    mListener.onTime(mElapsedTime);
                }

                mHandler.postDelayed(mRunnableUpdateTime, 500);
            }
        }
    };

    private Runnable mPrepareRunnable = new Runnable() {

        @Override
        public void run() {

            // Skips the prepare if stop() nulled the player or no surface is set during the 800 ms
            // delay.
            if ((mSurfaceHolder != null) && (mMediaPlayer != null)) {
                try {
                    mMediaPlayer.setDisplay(mSurfaceHolder);
                    mMediaPlayer.setScreenOnWhilePlaying(true);
                    // prepare() is synchronous and blocks the handler's thread until it returns.
                    mMediaPlayer.prepare();

                    if (mListener != null) {
                        mListener.onMp4PlayerCmd(MP4_CMD_OPEN, 0);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onMp4PlayerCmd(MP4_CMD_OPEN, -1);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onMp4PlayerCmd(MP4_CMD_OPEN, -1);
                    }
                }
            }
        }
    };

    public Mp4Player() {
        Log.d(TAG, "Player created");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared called");
        // START is reported before mPlayerState becomes MP4_PLAY, so getPlayerState() called from
        // the listener still returns the old state.
        mMediaPlayer.start();

        if(mListener != null) {
            mListener.onMp4PlayerCmd(MP4_CMD_START, 0);
        }

        mPlayerState = MP4_PLAY;

        // Removing first keeps a single poll chain; the first report comes one second after start.
        mHandler.removeCallbacks(mRunnableUpdateTime);
        mHandler.postDelayed(mRunnableUpdateTime, 1000);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.d(TAG, "onCompletion called.");

        // Clears the time so the next playback reports from zero.
        mPlayerState = MP4_STOP;

        mElapsedTime = 0;

        mHandler.removeCallbacks(mRunnableUpdateTime);

        if (mListener != null) {
            mListener.onEndOfContent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning false for any other error makes MediaPlayer call onCompletion next.
        boolean result = false;

        switch(what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                Log.e (TAG, ">>>>>>>>MEDIA_ERROR_SERVER_DIED<<<<<<<<<<<<");

                // Position from the last poll, so the restore can trail by up to half a second
                // plus the truncated fraction.
                int elapseTime = mElapsedTime;

                mHandler.removeCallbacks(mRunnableUpdateTime);

                mMediaPlayer.release();
                Log.w(TAG, ">>>>>mMediaPlayer.release()<<<<<<<");

                // mPlayerState is left as it was, so reset() resumes or re-pauses the new player.
                mMediaPlayer = new MediaPlayer();
                reset(elapseTime);

                result = true;
                break;
            }
        }

        return result;
    }

    public void setListener(Mp4PlayerListener listener) {
        mListener = listener;
    }

    /**
     * A null holder is ignored, but the waiting flag is still cleared below.
     */
    public void setDisplay(SurfaceHolder surfaceHolder) {
        if (surfaceHolder != null) {
            Log.d(TAG, "set Display " + surfaceHolder);
            mSurfaceHolder = surfaceHolder;

            // isCreating() is true while the holder's surface is being created again, meaning the
            // surface was lost during play or pause.
            if (mPlayerState != MP4_STOP && mSurfaceHolder.isCreating()) {
                Log.d(TAG, "Paused by another application - restart excuted");

                int elapseTime = mElapsedTime;

                mHandler.removeCallbacks(mRunnableUpdateTime);
                mMediaPlayer.stop();

                if(mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                else {
                    mMediaPlayer = new MediaPlayer();
                }
                reset(elapseTime);
            } else {
                if (mWaitSetSurface == true) {
                    // The open that waited for this surface, with its OPEN and START reports.
                    open(mFilePath);
                }
            }
        }

        mWaitSetSurface = false;
    }

    // Re-prepares the current file and restores the position (in seconds) once prepared.
    public void reset(final int elapseTime) {
        // A rebuilt player reports its end and its errors as the one open() made.
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        // Replaces this object's onPrepared, so a rebuild reports no START; in MP4_STOP nothing
        // starts. Example: elapseTime 42 seeks to 42000 ms.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared called state = " + mPlayerState);
                if (mPlayerState == MP4_PLAY) {
                    mMediaPlayer.start();
                    mMediaPlayer.seekTo(elapseTime * 1000);

                    mHandler.removeCallbacks(mRunnableUpdateTime);
                    mHandler.postDelayed(mRunnableUpdateTime, 1000);
                } else if(mPlayerState == MP4_PAUSE) {
                    // Starting and seeking before pausing leaves the paused player at the restored
                    // position.
                    mMediaPlayer.start();
                    mMediaPlayer.seekTo(elapseTime * 1000);

                    mMediaPlayer.pause();
                }
            }
        });

        // Failures here are only logged; the listener is not told.
        try {
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only in MP4_STOP with a surface; without a surface the path is saved for setDisplay();
     * with a surface in any other state the call does nothing.
     */
    public void open(String path) {

        Log.d(TAG, "Player open called, Current state = " + mPlayerState + ", NextState " + MP4_PLAY);
        Log.d(TAG, "Player open file name = " + path);

        if ((mPlayerState == MP4_STOP) && (mSurfaceHolder != null)) {
            mFilePath = path;

            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }

            try {
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);

                mMediaPlayer.setDataSource(path);

                // Cleared before the delayed prepare so a stale time is not carried into the new
                // file.
                mElapsedTime = 0;

                // Preparation runs through mPrepareRunnable after 800 ms rather than here.
                mHandler.postDelayed(mPrepareRunnable, 800);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onMp4PlayerCmd(MP4_CMD_OPEN, -1);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onMp4PlayerCmd(MP4_CMD_OPEN, -1);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onMp4PlayerCmd(MP4_CMD_OPEN, -1);
                }
            }
        } else {
            if (mSurfaceHolder == null) {
                mWaitSetSurface = true;
                mFilePath = path;
            }
        }
    }

    public int getDuration() {
        // -1 when no player exists.
        return (mMediaPlayer != null) ? mMediaPlayer.getDuration() : -1;
    }

    /**
     * The finally block reports SEEK with the requested milliseconds even when seekTo throws.
     */
    public void seek(int millisecond) {
        try {
            mMediaPlayer.seekTo(millisecond);

        } catch (IllegalStateException e) {
            e.printStackTrace();

        } catch (NullPointerException e) {
            e.printStackTrace();

        } finally {
            if(mListener != null) {
                mListener.onMp4PlayerCmd(MP4_CMD_SEEK, millisecond);
            }
        }
    }

    public int getCurrentPosition() {
        // 0 when no player exists.
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void stop() {

        Log.d(TAG, "Player stop called, Current state = " + mPlayerState + ", NextState " + MP4_STOP);

        // mPrepareRunnable is not removed; if still pending it finds the player null and skips.
        if ((mPlayerState == MP4_PLAY) || (mPlayerState == MP4_PAUSE)) {

            mHandler.removeCallbacks(mRunnableUpdateTime);

            mMediaPlayer.stop();

            mMediaPlayer.release();
            mMediaPlayer = null;

            mElapsedTime = 0;
            mPlayerState = MP4_STOP;
        } else if (mPlayerState == MP4_STOP) {

            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = null;
        }
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public void pause() {
        Log.d(TAG, "Player pause called, Current state = " + mPlayerState + ", NextState " + MP4_PAUSE);
        // PAUSE is reported with 0 below even when the state was not MP4_PLAY.
        if (mPlayerState == MP4_PLAY) {

            mMediaPlayer.pause();
            mPlayerState = MP4_PAUSE;

            mHandler.removeCallbacks(mRunnableUpdateTime);
        }

        if(mListener != null) {
            mListener.onMp4PlayerCmd(MP4_CMD_PAUSE, 0);
        }
    }

    public void resume() {
        Log.d(TAG, "Player resume called, Current state = " + mPlayerState + ", NextState " + MP4_PLAY);
        if (mPlayerState == MP4_PAUSE) {
            mMediaPlayer.start();
            mPlayerState = MP4_PLAY;

            mHandler.removeCallbacks(mRunnableUpdateTime);
            // Posted at once, unlike onPrepared's one-second delay, so the time updates on resume.
            mHandler.post(mRunnableUpdateTime);
        }

        if(mListener != null) {
            mListener.onMp4PlayerCmd(MP4_CMD_RESUME, 0);
        }
    }
}
