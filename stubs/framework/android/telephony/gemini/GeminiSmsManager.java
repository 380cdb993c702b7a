/*
 * Stand-in for the phone maker's dual-SIM SMS sender, which the host framework lacks. It hands the
 * message to the host's SmsManager of the subscription in the given SIM slot.
 */
package android.telephony.gemini;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

public class GeminiSmsManager {

	/**
	 * The host chooses the encoding itself, so encodingType is not handed on.
	 */
	public static void sendMultipartTextMessageWithEncodingTypeGemini(String destAddr, String scAddr,
			ArrayList<String> parts, int encodingType, int simId,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		Context context = ActivityThread.currentApplication();
		SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		SubscriptionInfo subscription = manager.getActiveSubscriptionInfoForSimSlotIndex(simId);
		SmsManager sms = subscription != null
				? SmsManager.getSmsManagerForSubscriptionId(subscription.getSubscriptionId())
				: SmsManager.getDefault();
		sms.sendMultipartTextMessage(destAddr, scAddr, parts, sentIntents, deliveryIntents);
	}
}
