/*
 * Sends a text message to a given number after the user picks a SIM, then listens for the send
 * result. checkSmsSend stores the number and text, then counts the inserted SIMs: with none it
 * shows a toast, with one a yes/no warning dialog, and with two a three-button dialog that names
 * both SIMs. A choice leads to sendSMS, which registers this receiver for the "sent" broadcast and
 * sends the text on the chosen slot. onReceive logs the result and unregisters for each known
 * result code. One instance is shared through getInstance, and it keeps the activity that was
 * current when that instance was built.
 */
package com.android.mobiletv.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.provider.Telephony.SIMInfo;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.gemini.GeminiSmsManager;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogCommon3button;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;

import java.util.ArrayList;
import java.util.List;

public class GingaSmsSender extends BroadcastReceiver{
    
    /**
     * Created on the first getInstance call and returned on every call after that.
     */
    private static GingaSmsSender sInstance = null;
    Activity mActivity;
    private MTVPreferences mPreferences = null;
    final String TAG = "GINGA_SMS";
    String mNumber;
    String mMsg;
    DialogCommon3button smsDialog = null;

    public GingaSmsSender() {
    	Trace.d("Sms Sender onCreate");
        // Captured once. It is used to list SIMs, build the pending intents, and register or
        // unregister the receiver.
        mActivity =ScreenManager.getInstance().getActivity();
        mPreferences = MTVPreferences.getInstance();
    }
    
    public static GingaSmsSender getInstance() {
    	
        if(sInstance == null) {
        	Trace.d("getInstance");
            sInstance = new GingaSmsSender();
        } 
        return sInstance; 
    }

    /**
     * The number and text are kept in fields because the send happens later, from a dialog
     * callback. More than two SIMs matches no branch, so nothing is shown.
     */
    public void checkSmsSend(String Number, String msg) {
    	mNumber = Number;
    	mMsg = msg;
        List<Telephony.SIMInfo> simInfoList = Telephony.SIMInfo.getInsertedSIMList(mActivity); 
        int simcount = simInfoList.size();
        if (simcount == 0) {
        	DialogToast.Show(R.string.sim_not_insert);
        } else if (simcount == 1) {
            final SIMInfo simInfo = simInfoList.get(0);
            // The dialog context is read from the screen manager at call time, not taken from
            // mActivity.
            final Context context = ScreenManager.getInstance().getActivity();        
            final AlertDialog smsWarningDialog = new AlertDialog.Builder(context)
            .setTitle(context.getResources().getString(R.string.sms_bill_warning))
            .setMessage("\n" + context.getResources().getString(R.string.sms_single_sim) + "\n")
            .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                	
                	sendSMS(simInfo.mSlot);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
            DialogUtil.setAudioControl(smsWarningDialog);       	
        } else if (simcount == 2) {
        	final SIMInfo simInfo_1 = simInfoList.get(0);
        	final SIMInfo simInfo_2 = simInfoList.get(1);
        	final Context context = ScreenManager.getInstance().getActivity();
        	// Neutral sends on the first SIM's slot, positive on the second's, and negative only
        	// closes.
        	smsDialog = DialogCommon3button.DialogBuilder(context, R.string.sms_bill_warning, R.string.sms_dual_sim,
					simInfo_1.mDisplayName, simInfo_1.mColor, simInfo_2.mDisplayName, simInfo_2.mColor)
					.setListener(new DialogCommon3button.OnDialogListener() {
                        
						@Override
						public void onPositiveClicked() {
                        	sendSMS(simInfo_2.mSlot);
                        	smsDialog.dismiss();                            
						}                       
						@Override
						public void onNegativeClicked() {
                            smsDialog.dismiss();                            
						}                    
						@Override
						public void onNeutralClicked() {
                        	sendSMS(simInfo_1.mSlot);
                        	smsDialog.dismiss();                            
						}
					});
        	smsDialog.show();
        }
    }
        
	/**
	 * Action strings for the sent and delivered broadcasts that the pending intents fire.
	 */
	PendingIntent mSentPI;
	PendingIntent mDeliveredPI;
	String SENT = "SMS_SENT";
	String DELIVERED = "SMS_DELIVERED";
    public void sendSMS(int simId) {
    	Trace.d("SMS sendSMS called number:"+mNumber+" message:"+mMsg+"simcard_type:"+simId);
    	// The whole text goes in as one element, so the multipart call always gets exactly one
    	// part.
    	ArrayList<String> parts = new ArrayList();
    	parts.add(mMsg);
    	// Request code 0, flags 0 and a fixed action give the same PendingIntent on each call.
    	mSentPI = PendingIntent.getBroadcast(this.mActivity, 0, new Intent(SENT), 0);
		mDeliveredPI = PendingIntent.getBroadcast(this.mActivity, 0, new Intent(DELIVERED), 0);
		ArrayList sentIntents = new ArrayList<PendingIntent>();
		sentIntents.add(mSentPI);
		ArrayList deliveredIntents = new ArrayList<PendingIntent>();
		deliveredIntents.add(mDeliveredPI);
		// The receiver is registered for SENT only, so delivery broadcasts do not reach it.
		this.mActivity.registerReceiver(this, new IntentFilter(SENT));
		// A null service center uses the default. The text is sent 16-bit encoded on the slot that
		// was picked.
		GeminiSmsManager.sendMultipartTextMessageWithEncodingTypeGemini(mNumber,null,parts,SmsMessage.ENCODING_16BIT, simId,sentIntents,deliveredIntents);    	
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// The send outcome arrives as the broadcast result code. Any code not listed leaves the
		// receiver registered.
		switch(getResultCode())
		{
		case Activity.RESULT_OK:
			Trace.d("SMS sent");
			this.mActivity.unregisterReceiver(getInstance());
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			Trace.d("SMS Generic failure");
			this.mActivity.unregisterReceiver(getInstance());
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			Trace.d("SMS Radio off");
			this.mActivity.unregisterReceiver(getInstance());
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			Trace.d("SMS Null PDU");
			this.mActivity.unregisterReceiver(getInstance());
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			Trace.d("SMS No service");
			this.mActivity.unregisterReceiver(getInstance());
			break;
               default:
                       break;			
		}
	}
}
