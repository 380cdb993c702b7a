/*
 * Stand-in for the phone maker's feature-flag class android.util.flex, which the host framework
 * lacks. It answers from the host: dual SIM when the telephony service reports two phones, and the
 * caller's default for any configuration value, since the host has no maker configuration.
 */
package android.util;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class flex {

	public static boolean support_DualSim() {
		Context context = ActivityThread.currentApplication();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony != null && telephony.getPhoneCount() > 1;
	}

	public static String get_MainSimConfigValue(String key, String defaultValue) {
		return defaultValue;
	}
}
