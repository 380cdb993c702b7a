/*
 * Stand-in for the native MobileTVTestMode library (the analog tuner's factory test functions)
 * behind com.bellavia.mtv.isdbt.TestMode, as a Robolectric shadow. It is the same plain simulated
 * tuner as ShadowJelly and reads the same broadcast file through it: tuned to a frequency in Hz
 * with a standard, it locks on the analog channel of the file whose 6 MHz band (channel plan of
 * System M: picture carrier 1.25 MHz above the band's lower edge) holds that frequency, when the
 * channel is sent in that standard. The readings are that channel's signal level as the SNR, and
 * the frequency and standard the tuner is set to. The file is read anew at each use.
 */
package com.bellavia.mtv.isdbt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(TestMode.class)
public class ShadowTestMode {
	/* The phone has one tuner, so its state is static. */
	private static int sFrequency;
	private static int sStandard;
	private static boolean sPlaying;

	@Resetter
	public static void reset() {
		untune();
	}

	@Implementation
	public int native_initializeDeviceAnalog() {
		untune();
		return 1;
	}

	@Implementation
	public int native_terminateDeviceAnalog() {
		untune();
		return 1;
	}

	@Implementation
	public int native_startServiceAnalog(int frequency, int standard) {
		sFrequency = frequency;
		sStandard = standard;
		sPlaying = true;
		return (locked() != null) ? 1 : 0;
	}

	@Implementation
	public int native_stopServiceAnalog() {
		sPlaying = false;
		return 1;
	}

	/** 0: the frequency in Hz, 1: the standard. */
	@Implementation
	public int native_getSignalInfoAnalog(int status) {
		return (status == 0) ? sFrequency : sStandard;
	}

	/** The SNR: the signal level of the locked channel, 0 when none. */
	@Implementation
	public double native_getSignalQualityAnalog(int status) {
		ShadowJelly.Service s = locked();
		return (s == null) ? 0 : s.signal;
	}

	private static ShadowJelly.Service locked() {
		if (sPlaying) {
			for (ShadowJelly.Service s : ShadowJelly.read()) {
				long lowerEdge = pictureCarrier(s.channel) - 1250000L;
				if (s.isAnalog() && s.atvStandard == sStandard && sFrequency >= lowerEdge
						&& sFrequency < lowerEdge + 6000000L) {
					return s;
				}
			}
		}
		return null;
	}

	private static void untune() {
		sFrequency = 0;
		sStandard = 0;
		sPlaying = false;
	}

	/** Picture carrier of an analog channel (2-69) in Hz. */
	private static long pictureCarrier(int channel) {
		if (channel <= 4) {
			return 55250000L + (channel - 2) * 6000000L;
		} else if (channel <= 6) {
			return 77250000L + (channel - 5) * 6000000L;
		} else if (channel <= 13) {
			return 175250000L + (channel - 7) * 6000000L;
		}
		return 471250000L + (channel - 14) * 6000000L;
	}
}
