/*
 * Stand-in for the phone maker's SIM list, android.provider.Telephony.SIMInfo, which the host
 * framework lacks. Only SIMInfo is here: the host's own Telephony class is loaded first at run
 * time. The list is the host's active subscriptions.
 */
package android.provider;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public final class Telephony {

	public static class SIMInfo {
		public int mSlot;
		public String mDisplayName;
		public int mColor;
		public int mSimBackgroundRes;

		public static List<SIMInfo> getInsertedSIMList(Context context) {
			List<SIMInfo> list = new ArrayList<SIMInfo>();
			SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			List<SubscriptionInfo> subscriptions = manager.getActiveSubscriptionInfoList();
			if (subscriptions == null) {
				return list;
			}
			for (SubscriptionInfo subscription : subscriptions) {
				SIMInfo info = new SIMInfo();
				info.mSlot = subscription.getSimSlotIndex();
				info.mDisplayName = String.valueOf(subscription.getDisplayName());
				// The host has one colour a SIM; it serves both as text colour and background.
				info.mColor = subscription.getIconTint();
				info.mSimBackgroundRes = subscription.getIconTint();
				list.add(info);
			}
			return list;
		}
	}
}
