/*
 * Holds the two broadcast actions that GingaAudioPlayer sends to mute and unmute.
 */
package com.bellavia.mtv.ginga;

class GingaCommonType {


    public static final String ACTION_DTV_MUTE = "DTV_MUTE";
    public static final String ACTION_DTV_UNMUTE = "DTV_UNMUTE";
}
