/*
 * Checks the sender singleton's SMS path. With no active subscription it only shows a toast and
 * sends nothing. With one active SIM it asks first, and on OK it sends the text as a multipart
 * message through that subscription's SmsManager.
 */
package com.android.mobiletv.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

public class GingaSmsSenderTest extends TvTestCase {

	@Test
	public void noSimOnlyTellsSo() {
		launch();
		GingaSmsSender.getInstance().checkSmsSend("+5511999990000", "VOTE 10");

		assertEquals(activity.getString(R.string.sim_not_insert), ShadowToast.getTextOfLatestToast());
		// No multipart parameters on the default manager means nothing was sent.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void oneSimSendsOnConfirmation() {
		launch();
		// Subscription id 3 in slot 1: the assertion below reads the manager for id 3, so the send
		// has to go through the subscription, not the default.
		shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setDisplayName("SIM B").buildSubscriptionInfo());
		GingaSmsSender.getInstance().checkSmsSend("+5511999990000", "VOTE 10");
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);

		// The short text fits in one part, so the first part is the whole message.
		assertEquals("VOTE 10", shadowOf(SmsManager.getSmsManagerForSubscriptionId(3))
				.getLastSentMultipartTextMessageParams().getParts().get(0));
	}
}
