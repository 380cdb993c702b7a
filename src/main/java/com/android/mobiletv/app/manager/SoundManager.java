/*
 * Routes the TV app's music-stream audio and volume. requestAudioFocus asks AudioManager for
 * focus, and the focus listener answers each change by sending audio-path parameters and
 * speakerphone settings, but only if a wired headset is plugged in and earphone use is selected
 * through useEarphone. Volume broadcasts from the receiver and requestAudioFocus both go to
 * volumeSet, which passes the current level and mute state to the Controller and remembers the
 * level between calls. destroy abandons focus, unregisters the receiver and clears the static
 * instance.
 */
package com.android.mobiletv.app.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;

/**
 * Keeps the most recently constructed instance in a static field. Each construction replaces it
 * and registers a volume receiver on the application context, which destroy() unregisters.
 */
public class SoundManager {
    private static SoundManager sInstance = null;
    private AudioManager mAudioManager = null;
    private Activity mActivity = null;
    /**
     * -1 means no level has been applied yet; resetPreVolumeLevel puts it back so the next
     * volumeSet call applies the level even if it has not changed.
     */
    private int mPreviousVolumeLevel = -1;

    /**
     * Indexed by the music stream volume level scaled to the stream's maximum, rounded up, so the
     * top level reads the last entry. Entry 0 is never read, because level 0 mutes instead. For
     * example, on a stream with 7 levels level 3 sends 3 to Controller.setVolume, and on one with
     * 15 levels level 15 sends 15.
     */
    private int[] mVolume =
    {
        -15, -3, 0, 3, 6, 9, 12, 15
    };

    /**
     * The only action the receiver reacts to; it is registered on the application context, not the
     * activity.
     */
    private final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * Starts true; useEarphone changes it, and the focus listener only moves the headset audio
     * path while it is true.
     */
    private boolean mIsEarphoneUsed = true;

    public SoundManager(Activity activity) {
        // Set before the receiver is registered, so the receiver's getInstance check passes as
        // soon as broadcasts arrive.
        sInstance = this;
        mActivity = activity;
        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // Must follow the mActivity assignment, because registerReceiver reads the application
        // context through mActivity.
        registerReceiver();
    }

    public static SoundManager getInstance() {
        return sInstance;
    }

    public boolean requestAudioFocus() {
        Trace.e("requestAudioFocus called.");
        // Asks for lasting focus on the music stream; later focus changes arrive at
        // mAudioFocusChangeListener.
        int ret = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Runs before the result is checked, so the volume reaches the controller even when the
        // request fails (ret 0 is AUDIOFOCUS_REQUEST_FAILED).
        volumeSet();
        if (ret == 0) {
            Trace.e("requestAudioFocus failed.");
            return false;
        }

        Trace.e("requestAudioFocus ret = " + ret);
        return true;
    }

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // On gain, the FM audio parameter is enabled and the speakerphone turned off only
                // with a wired headset in and earphone use selected; otherwise nothing changes.
                case AudioManager.AUDIOFOCUS_GAIN:
                    Trace.e("AudioFocus: received AUDIOFOCUS_GAIN");
                    if (isWiredHeadsetOn() && mIsEarphoneUsed) {
                        mAudioManager.setParameters(FullScreen.FM_AUDIO_ENABLE);
                        mAudioManager.setSpeakerphoneOn(false);
                    }
                    break;

                // Both permanent and transient loss disable FM audio without checking the headset.
                case AudioManager.AUDIOFOCUS_LOSS:
                    Trace.e("AudioFocus: received AUDIOFOCUS_LOSS");
                    mAudioManager.setParameters(FullScreen.FM_AUDIO_DISABLE);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Trace.e("AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    mAudioManager.setParameters(FullScreen.FM_AUDIO_DISABLE);
                    break;
                // Any other value, such as a duckable transient loss, lands here; with a headset
                // in and earphone use selected it disables FM audio and switches the speakerphone
                // on.
                default:
                    if (isWiredHeadsetOn() && mIsEarphoneUsed) {
                        mAudioManager.setParameters(FullScreen.FM_AUDIO_DISABLE);
                        mAudioManager.setSpeakerphoneOn(true);
                    }
                    Trace.e("AudioFocus: Audio focus change, but not need handle");
                    break;
            }
        }
    };

    /**
     * Pushes the music stream level to the controller and ignores a level equal to the last one
     * seen. Mute toggles only when zero is crossed: -1 to 3 unmutes, 3 or -1 to 0 mutes. The -1
     * start value makes the first call apply.
     */
    public void volumeSet() {
        Controller cont = Controller.getController();
        // With no controller nothing is applied and mPreviousVolumeLevel stays as it was, so the
        // next call tries again.
        if (cont == null)
            return;
        int level = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (level == mPreviousVolumeLevel) {
            return;
        }
        // setVolume is skipped at level 0; that case is handled only by muting below.
        if (level != 0) {
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Ceiling division over the 7 steps above entry 0: on a 15-level stream, level 1 gives
            // (7+14)/15 = 1, so -3 is sent.
            cont.setVolume(mVolume[(level * (mVolume.length - 1) + max - 1) / max]);
        }
        // Unmuting also needs isMuteMode false, so a ringing or active call keeps the controller
        // muted.
        if (level > 0 && mPreviousVolumeLevel <= 0 && !isMuteMode()) {
            cont.mute(false);
        } else if (level <= 0 && mPreviousVolumeLevel != 0) {
            cont.mute(true);
        }
        // Stored even when unmuting was held back by a call, so a later call at the same level
        // returns early and does not unmute.
        mPreviousVolumeLevel = level;
    }

    public boolean isWiredHeadsetOn() {
        return mAudioManager.isWiredHeadsetOn();
    }

    /**
     * Sends the force-to-speaker parameter only when the selection changes; repeated calls with
     * the same value do nothing.
     */
    public void useEarphone(boolean use) {
        if (mIsEarphoneUsed != use) {
            if (use) {
                Log.d("tvdev", "AudioSetForceToSpeaker=0");
                mAudioManager.setParameters("AudioSetForceToSpeaker=0;");
                mIsEarphoneUsed = true;
            } else {
                Log.d("tvdev", "AudioSetForceToSpeaker=1");
                mAudioManager.setParameters("AudioSetForceToSpeaker=1;");
                mIsEarphoneUsed = false;
            }
        }
    }

    public boolean isEarphoneUsed() {
        return mIsEarphoneUsed;
    }

    public void destroy() {

        // Cleared first, so the receiver's getInstance check skips volumeSet for any broadcast
        // still delivered.
        sInstance = null;

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
        if (mActivity != null) {
            // Unregisters on the same application context used in registerReceiver.
            mActivity.getApplicationContext().unregisterReceiver(mReceiver);
        }
        mActivity = null;
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Trace.e("onReceive action = "+action);

            if (action.equals(VOLUME_CHANGED_ACTION)) {
                // The check reads the static instance, but volumeSet runs on the SoundManager that
                // owns this receiver.
                if(SoundManager.getInstance() != null){
                    volumeSet();
                }
            }
        }
    };

    private void registerReceiver(){
        IntentFilter filter =new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    public boolean isMuteMode() {
        TelephonyManager tm = (TelephonyManager) mActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as mute mode when the phone is ringing or off-hook, or when the music stream
        // volume is zero or less.
        return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING || mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
    }

    public void resetPreVolumeLevel() {
        mPreviousVolumeLevel = -1;
    }
}
