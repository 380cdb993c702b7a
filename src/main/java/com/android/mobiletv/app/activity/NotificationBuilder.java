/*
 * Runs invisibly to schedule a reservation from the intent extras. It posts an ongoing, no-clear
 * notification naming the channel and program, with a type-dependent icon and a time-stamped text.
 * It sets an RTC_WAKEUP alarm that opens Alarm shortly before the start time. The notification id
 * and both pending intents share a request code derived from the start time, and Alarm uses the
 * same code to cancel the notification. It then plays the default notification sound, opens
 * NotificationClickEvent directly and finishes.
 */
package com.android.mobiletv.app.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBProgram;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationBuilder extends Activity {
	public PendingIntent mNotificationLaunchIntent;
	public PendingIntent mAlarmLaunchIntent;
	private int mServiceID = -1;
	private int mReservePCh = -1;
	private int mReserveType = -1;
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.alarm);
        setVisible(false);
        
        Intent intent = getIntent();
        mServiceID = intent.getIntExtra("serviceID", -1);
        mReservePCh = intent.getIntExtra("pCh", -1);
        mReserveType = intent.getIntExtra("type", -1);
        // The start time is in milliseconds since the epoch. It keys the reservation lookup, the
        // alarm time and the request code.
        long start = intent.getLongExtra("startTime", -1);
        
        DBProgram reservedProgram = DBReserveManager.find(this, start);
        DBChannel channel = DBChannelManager.find(this, mReservePCh);
        Notification noti = new Notification();
        String title = new String();
        // The title stays empty unless both the channel and the program are found.
        if (channel != null && reservedProgram != null)
            title += (channel.mChannelName.trim() + " - " + reservedProgram.mPgmName);
        String contentText = null;
        // In the ja_JP locale the time comes first. Example: a play reservation at 21:30 reads
        // "21:30 <play text>", while other locales read "<play text> 21:30".
        if(!Locale.getDefault().toString().equals("ja_JP")) {
            if (mReserveType == 1) {
                noti.icon = R.drawable.schedule_play;
                contentText = getResources().getString(R.string.schedule_to_play);
            }
            else {
                noti.icon = R.drawable.schedule_recording;
                contentText = getResources().getString(R.string.schedule_to_record);
            }
            contentText = contentText + " "+ new SimpleDateFormat("HH:mm").format(new Date(start));
        }
        else {
            contentText = new SimpleDateFormat("HH:mm").format(new Date(start));
            if (mReserveType == 1) {
                noti.icon = R.drawable.schedule_play;
                contentText = contentText +" " + getResources().getString(R.string.schedule_to_play);
            }
            else {
                noti.icon = R.drawable.schedule_recording;
                contentText = contentText +" "+ getResources().getString(R.string.schedule_to_record);
            }
        }
        
        noti.when = 0;
        // The notification survives "clear all" and stays until it is cancelled by its id, which
        // Alarm does.
        noti.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        
        Intent notificationClickEvent = new Intent(this, NotificationClickEvent.class);
        notificationClickEvent.putExtra("serviceID", mServiceID);
        notificationClickEvent.putExtra("pCh", mReservePCh);
        notificationClickEvent.putExtra("startTime", start);
        notificationClickEvent.putExtra("type", mReserveType);        
        
	    // FLAG_UPDATE_CURRENT with this code updates the extras of a matching pending intent, so
	    // scheduling the same start time again replaces it instead of adding another.
	    int requestId = ReserveManager.makeUniqueIdUsingTime(start);
	    
		mNotificationLaunchIntent = PendingIntent.getActivity(
	                this, requestId, notificationClickEvent, PendingIntent.FLAG_UPDATE_CURRENT);
        noti.setLatestEventInfo(this, title, contentText, mNotificationLaunchIntent);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.notify(requestId, noti);
        
		Intent alaram = new Intent(this, Alarm.class);
		alaram.putExtra("serviceID", mServiceID);
		alaram.putExtra("pCh", mReservePCh);
		alaram.putExtra("startTime", start);
		alaram.putExtra("type", mReserveType);
		
		mAlarmLaunchIntent = PendingIntent.getActivity(
	                this, requestId, alaram, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = null;
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Type 2 fires 10 s early and every other type 5 s early. Example: a start of 20:00:00
		// fires at 19:59:50 for type 2.
		if (mReserveType == 2)
		    am.set(AlarmManager.RTC_WAKEUP, start - 10000, mAlarmLaunchIntent);
		else
		    am.set(AlarmManager.RTC_WAKEUP, start - 5000, mAlarmLaunchIntent);
		Trace.e("Alarm set = " + mAlarmLaunchIntent.toString());
		
		// Any failure while setting up or playing the sound is ignored, so the flow continues
		// without sound.
		MediaPlayer mp = new MediaPlayer();
        Uri mediaFileUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try{
            mp.setDataSource(getApplicationContext(), mediaFileUri);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();
            mp.start();          
        }catch(Exception e){}
        
        // The same intent that the notification click would send is also started right away.
        startActivity(notificationClickEvent);
		finish();
    }
}
