/*
 * Starts a TV test activity when a secret-code broadcast arrives, chosen by the host of the
 * intent's data URI: EngineerModeATV for "4732" and EngineerModeDTV for "4733". Other hosts and
 * actions are ignored.
 */
package com.android.mobiletv.app.engineermode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EngineerModeLauncher extends BroadcastReceiver {
    public static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SECRET_CODE_ACTION)) {
            String host = intent.getData().getHost();
            if (host.equals("4732")) {
                Intent i = new Intent();
                i.setClass(context, EngineerModeATV.class);
                // Needed because the activity is started from a receiver's context, not from an
                // activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if (host.equals("4733")) {
                Intent i = new Intent();
                i.setClass(context, EngineerModeDTV.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

}
