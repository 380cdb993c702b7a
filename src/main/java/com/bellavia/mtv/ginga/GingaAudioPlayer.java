/*
 * Plays one audio source through a MediaPlayer and sends a DTV_MUTE broadcast when sound starts,
 * and DTV_UNMUTE when it pauses, stops, completes or is destroyed. The constructor prepares the
 * player synchronously. If that fails, or the context is null, the player stays null and every
 * later call does nothing. destroy releases the player and drops the context, so no broadcast can
 * follow it.
 */
package com.bellavia.mtv.ginga;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

class GingaAudioPlayer {

    private static final String TAG = "GingaAudioPlayer";

    private MediaPlayer mAudioPlayer = null;
    private Context mContext = null;

    GingaAudioPlayer(String uri, Context context) {

        mContext = context;

        if (mContext != null) {
            mAudioPlayer = new MediaPlayer();
            try {
                // prepare() blocks until the source is ready, so building this object on a slow or
                // remote URI holds up the calling thread.
                mAudioPlayer.setDataSource(uri);
                mAudioPlayer.prepare();
                mAudioPlayer.setOnCompletionListener(
                                    new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // Playback ran to its end, so the mute that start()
                                            // asked for is lifted.
                                            boradcastMuteCmd(false);
                                        }
                                    });
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the player after any setup failure turns every public method into a
                // no-op instead of acting on a half-built player.
                mAudioPlayer = null;
            }
        }
    }


    public void play() {
        Log.i(TAG, "play called.");
        if (mAudioPlayer != null) {
            if (!mAudioPlayer.isPlaying()) {
                // Looping is turned off so the completion listener fires and sends the unmute.
                mAudioPlayer.setLooping(false);
                mAudioPlayer.start();
                boradcastMuteCmd(true);
            }
        }
    }


    public void pause() {
        Log.i(TAG, "pause called.");
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
                boradcastMuteCmd(false);
            }
        }
    }


    public void resume() {
        Log.i(TAG, "resume called.");
        if (mAudioPlayer != null) {
            // Unlike play, this leaves the looping flag as it is and only starts a player that is
            // not already playing.
            if (!mAudioPlayer.isPlaying()) {
                mAudioPlayer.start();
                boradcastMuteCmd(true);
            }
        }
    }


    public void stop() {
        Log.i(TAG, "stop called.");
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
                boradcastMuteCmd(false);
                // A stopped player starts again only once prepared again.
                try {
                    mAudioPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void destroy() {
        Log.i(TAG, "destroy called.");
        if (mAudioPlayer != null) {
            // The unmute is sent even when nothing is playing, so a pause or stop that already
            // unmuted leads to a second unmute broadcast.
            boradcastMuteCmd(false);
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
            // With the context gone, boradcastMuteCmd sends nothing, and the player being null
            // makes every other method return at once.
            mContext = null;
        }
    }


    /**
     * The intent carries only an action and no extras, so receivers learn nothing beyond mute or
     * unmute.
     */
    private void boradcastMuteCmd(boolean mute) {
        if (mContext != null) {
            Intent intent = new Intent();
            if (mute) {
                intent.setAction(GingaCommonType.ACTION_DTV_MUTE);
            } else {
                intent.setAction(GingaCommonType.ACTION_DTV_UNMUTE);
            }
            mContext.sendBroadcast(intent);
        }
    }

}
