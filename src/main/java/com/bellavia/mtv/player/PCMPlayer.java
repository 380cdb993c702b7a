/*
 * Declares three native calls backed by the PcmPlayer library, loaded when the class initializes.
 */
package com.bellavia.mtv.player;

public class PCMPlayer {
    public PCMPlayer() {

    }

    public native int Init();
    public native int Term();
    public native int SetSE(int se, int param);

    static {
        System.loadLibrary("PcmPlayer");
    }
}
