/*
 * Home-screen widget that shows a TV channel with its current program and a preview thumbnail, and
 * lets the user step through channels or open the full-screen player. Button taps come back to
 * this receiver as broadcasts, and onReceive routes them along with the framework's widget
 * actions. buildUpdate resolves the channel from the intent extra or the saved "last_channel"
 * preference, looks it up in the channel and program stores, and fills a RemoteViews. It leaves
 * the finished views and context in mCurrentView and mContext and posts UPDATE_APP_WIDGET, and the
 * handler then pushes those views to every instance of this widget.
 */
package com.android.mobiletv.app.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.manager.ChannelThumbnailManager;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBProgramManager;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBProgram;

import java.util.Date;

public class WidgetMobileTV extends AppWidgetProvider {
	/**
	 * Custom actions carried by the PendingIntents that buildUpdate attaches; they differ by
	 * action, so the three PendingIntents sharing request code 0 stay distinct.
	 */
	private static final String ACTION_CH_UP = "com.bellavia.mtv.isdbt.CH_UP";
	private static final String ACTION_CH_DOWN = "com.bellavia.mtv.isdbt.CH_DOWN";
	private static final String ACTION_OPEN_TV = "com.bellavia.mtv.isdbt.OPEN_TV";

	/**
	 * viewType values for buildUpdate, except UPDATE_APP_WIDGET, which is the handler's message
	 * code.
	 */
	private static final int UPDATE_CURRENT = 0;
	private static final int UPDATE_NEXT = 1;
	private static final int UPDATE_PREV = 2;
	private static final int UPDATE_APP_WIDGET = 3;
	
	private static final int[] RSRC_FAVORITE = { R.drawable.btn_icon_favorites_small_off,
			R.drawable.btn_icon_favorites_small_on	};
	
	/**
	 * Shared between buildUpdate and the handler: the last built views and their context, read
	 * when the posted message is handled.
	 */
	RemoteViews mCurrentView = null;
	Context mContext = null;
    
    @Override
	public void onReceive(Context context, Intent intent) {
		Trace.e("dev.user widget onReceive " + intent.getAction());
		Log.d("WRG","widget onReceive :");
		
		String action = intent.getAction();
		// Up and down carry the channel that was shown when the buttons were built; -1 makes
		// buildUpdate fall back to the saved last channel.
		if(action.equals(ACTION_CH_UP)) {
			buildUpdate(context, UPDATE_NEXT, intent.getIntExtra("channel", -1), intent);
		}
		else if(action.equals(ACTION_CH_DOWN)) {
			buildUpdate(context, UPDATE_PREV, intent.getIntExtra("channel", -1), intent);
		}
		else if(action.equals(ACTION_OPEN_TV))
		{
			Log.d("WRG","ACTION_OPEN_TV called");
			ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);			
			ActivityManager.RunningTaskInfo info = mAm.getRunningTasks(1).get(0); 
			
				// Opens the full-screen player on the channel in pCh; FLAG_ACTIVITY_NEW_TASK is
				// required because a receiver's context is not an activity, and CLEAR_TOP finishes
				// activities above an existing FullScreen instance so that instance is reused.
				Intent mIntent = new Intent(context, FullScreen.class);
				mIntent.putExtra("pCh", intent.getIntExtra("pCh", -1));
				mIntent.putExtra("type", 0);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(mIntent);
		} else
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // An update broadcast with widget ids goes through onUpdate, one with no extras
            // rebuilds directly, and one with extras but no ids does nothing.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if ((appWidgetIds != null) && (appWidgetIds.length > 0)) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
            else	buildUpdate(context, UPDATE_CURRENT, -1, null);
        } else
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// Only a valid single id is forwarded to onDeleted; the other framework actions go to
			// their callbacks and anything else to the base class.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			this.onEnabled(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			this.onDisabled(context);
		} else {
			super.onReceive(context, intent);
		}
	}
    
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Trace.e("dev.user widget onUpdate ");
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// The ids only gate the rebuild: buildUpdate redraws all instances through the component
		// name rather than through these ids.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context,
							WidgetMobileTV.class));
		}
		if (appWidgetIds != null) {
			buildUpdate(context, UPDATE_CURRENT, -1, null);
		}		
	}    

    
    /**
     * Defers the push to the widget manager; it reads whatever views were stored last, so two
     * rebuilds before the messages run both publish the newer views.
     */
    private Handler mWidgetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Trace.d("mWidgetHandler received the msg = " + msg.what);
			switch(msg.what) {
			case UPDATE_APP_WIDGET:				
				if(mCurrentView != null && mContext != null) {
					ComponentName thisWidget = new ComponentName(mContext,
							WidgetMobileTV.class);
					AppWidgetManager manager = 
							AppWidgetManager.getInstance(mContext);
					manager.updateAppWidget(thisWidget, mCurrentView);
				}
				break;
			}
		}
	};
	
    
	/**
	 * Builds and publishes the widget for channel (a physical number, or -1) according to
	 * viewType; NEXT and PREV also save the resulting channel as last_channel.
	 */
	public void buildUpdate(Context context, int viewType, int channel, Intent intent) {
		// Start to update widget
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.view_widget);
		SharedPreferences preferences = context.getSharedPreferences(
				"MTVPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = preferences.edit();
		
		// mch is the requested channel, or the last watched channel when none is given
		int mch = channel;
		
		DBProgram currentProgram = null;
		DBChannel channelInfo = null;
		Log.d("WRG","org channel :" + mch);
		
		if(mch==-1) mch = preferences.getInt("last_channel", -1);
		
		// No channel is known yet: show the placeholder icon and the no-program layer, and wire
		// the buttons with -1 so a tap retries the saved preference.
		if(mch == -1) {
			Intent mUpIntent = new Intent(context, WidgetMobileTV.class);
			mUpIntent.setAction(ACTION_CH_UP);
			mUpIntent.putExtra("channel", mch);			
			views.setOnClickPendingIntent(R.id.widget_ch_up, PendingIntent
					.getBroadcast(context, 0, mUpIntent,
							PendingIntent.FLAG_UPDATE_CURRENT));
			
			Intent mDownIntent = new Intent(context, WidgetMobileTV.class);
			mDownIntent.setAction(ACTION_CH_DOWN);
			mDownIntent.putExtra("channel", mch);
			views.setOnClickPendingIntent(R.id.widget_ch_down, PendingIntent
					.getBroadcast(context, 0, mDownIntent,
							PendingIntent.FLAG_UPDATE_CURRENT));
			
			views.setViewVisibility(R.id.widget_preview, View.GONE);
			views.setViewVisibility(R.id.widget_preview_na, View.VISIBLE);
			views.setImageViewResource(R.id.widget_preview_na, R.drawable.dtv_widget_icon);

			views.setViewVisibility(R.id.widget_program_layer, View.GONE);
			views.setViewVisibility(R.id.widget_no_program_layer, View.VISIBLE);
		
			Intent excuteIntent = new Intent(context, WidgetMobileTV.class);
            excuteIntent.putExtra("pCh", mch);
            excuteIntent.setAction(ACTION_OPEN_TV);
            views.setOnClickPendingIntent(R.id.widget_preview_na, PendingIntent.getBroadcast(context, 0,excuteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            
			mCurrentView = views;
			mContext = context;
			Log.d("WRG","chan updateAppWidget1");
			if (mWidgetHandler != null) {
				mWidgetHandler.sendEmptyMessage(UPDATE_APP_WIDGET);
			}
		}
		else
		{
			Trace.e("dev.user widget buildUpdate " + mch);
			
		// CURRENT only looks the channel up and leaves the saved preference unchanged.
		if (viewType == UPDATE_CURRENT) {
			channelInfo = DBChannelManager.getChannelInfo(context, mch);
		} else if (viewType == UPDATE_NEXT) {
			// With several channels, the neighbour is found by virtual number within the same
			// service type; with exactly one, the channel stays itself. An empty store or an
			// unknown channel returns without touching the widget.
			if (DBChannelManager.getCount(context) > 0) {
				channelInfo = DBChannelManager.getChannelInfo(context, mch);
				if(channelInfo == null ){
					Trace.d("DBChannelManager.getPrevious is null");
					return;
				}
				if(DBChannelManager.getCount(context) != 1){
					channelInfo = DBChannelManager.getNext(context, channelInfo.mVirtualNum, channelInfo.mServiceType);
				}
				// The neighbour's physical number becomes the channel used by the rest of the
				// method and by the saved preference; commit writes it synchronously.
				mch = channelInfo.mPhysicalNum;
				
				mEditor.putInt("last_channel", mch);
				mEditor.commit();
			} else {
				Trace.d("Count <= 1");
				return;
			}
		 } else if (viewType == UPDATE_PREV) {
			// Mirrors the NEXT branch, using getPrevious.
			if (DBChannelManager.getCount(context) > 0) {
				channelInfo = DBChannelManager.getChannelInfo(context, mch);
				if(channelInfo == null ){
					Trace.d("DBChannelManager.getPrevious is null");
					return;
				}
				if(DBChannelManager.getCount(context) != 1){
					channelInfo = DBChannelManager.getPrevious(context, channelInfo.mVirtualNum, channelInfo.mServiceType);
				}
				mch = channelInfo.mPhysicalNum;
				mEditor.putInt("last_channel", mch);
				mEditor.commit();
			} else {
				Trace.d("Count <= 1");
				return;
			}
		}
		
		// For UPDATE_CURRENT an unknown channel leaves channelInfo null, and the widget is left unchanged.
		if(channelInfo!=null)
		{	
			mch = channelInfo.mPhysicalNum;
			Log.d("WRG","current channel :" + mch);
			
		// Add program info
		currentProgram = DBProgramManager.getCurrentProgram(context, mch, 
				(new Date()).getTime());
		views.setViewVisibility(R.id.widget_program_layer, View.GONE);
		views.setViewVisibility(R.id.widget_no_program_layer, View.VISIBLE);
		// Both branches end with the program layer shown; only the detail line differs, showing
		// the program name when one is airing and the fixed text "MobileTV" otherwise.
		if (currentProgram != null) {
			views.setViewVisibility(R.id.widget_no_program_layer, View.GONE);
			views.setViewVisibility(R.id.widget_program_layer, View.VISIBLE);
			
			String mChInfo = "";
			// Service type 1 shows the trimmed channel name; any other type shows "ATV Ch." plus
			// the virtual number, e.g. "ATV Ch.5" for virtual number 5.
			if ( channelInfo.mServiceType == 1) {
				mChInfo += channelInfo.mChannelName.trim();
			} else {
				mChInfo += "ATV Ch.";
				mChInfo += String.valueOf(channelInfo.mVirtualNum);
			}
			views.setTextViewText(R.id.widget_program, mChInfo);
			views.setTextViewText(R.id.widget_program_detail, currentProgram.mPgmName.trim());
		} else {
			views.setViewVisibility(R.id.widget_no_program_layer, View.GONE);
			views.setViewVisibility(R.id.widget_program_layer, View.VISIBLE);
			
			String mChInfo = "";
			if ( channelInfo.mServiceType == 1) {
				mChInfo += channelInfo.mChannelName.trim();
			} else {
				mChInfo += "ATV Ch.";
				mChInfo += String.valueOf(channelInfo.mVirtualNum);
			}
			views.setTextViewText(R.id.widget_program, mChInfo);
			views.setTextViewText(R.id.widget_program_detail, "MobileTV");

		}
		// The buttons now carry the resolved channel, so the next tap steps from what is
		// displayed.
		Intent mUpIntent = new Intent(context, WidgetMobileTV.class);
		mUpIntent.setAction(ACTION_CH_UP);
		mUpIntent.putExtra("channel", mch);
		views.setOnClickPendingIntent(R.id.widget_ch_up, PendingIntent
				.getBroadcast(context, 0, mUpIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		
		Intent mDownIntent = new Intent(context, WidgetMobileTV.class);
		mDownIntent.setAction(ACTION_CH_DOWN);
		mDownIntent.putExtra("channel", mch);
		views.setOnClickPendingIntent(R.id.widget_ch_down, PendingIntent
				.getBroadcast(context, 0, mDownIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// Add preview thumbnail
		Bitmap thumbnail = ChannelThumbnailManager.getThumbnail(channelInfo.mPhysicalNum);
		// Records which image view is visible so that the open-TV tap is attached to it.
		int ViewResourceID;
		if (thumbnail == null) {
			views.setViewVisibility(R.id.widget_preview, View.GONE);
			views.setViewVisibility(R.id.widget_preview_na, View.VISIBLE);
			views.setImageViewResource(R.id.widget_preview_na, R.drawable.dtv_widget_icon);			
			ViewResourceID=R.id.widget_preview_na;
		} else {
			views.setViewVisibility(R.id.widget_preview_na, View.GONE);
			views.setViewVisibility(R.id.widget_preview, View.VISIBLE);
			// The thumbnail is scaled to 96 by 72 pixels with filtering before it is put into the
			// remote views.
			thumbnail = Bitmap.createScaledBitmap(thumbnail, 96, 72, true);
			views.setImageViewBitmap(R.id.widget_preview, thumbnail);
			ViewResourceID=R.id.widget_preview;
		}
		
		Intent excuteIntent = new Intent(context, WidgetMobileTV.class);
        excuteIntent.putExtra("pCh", mch);
        excuteIntent.setAction(ACTION_OPEN_TV);
        views.setOnClickPendingIntent(ViewResourceID, PendingIntent.getBroadcast(context, 0,excuteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

		// Store, then post: the handler reads these fields, so they must be set before the message
		// is sent.
		mCurrentView = views;
		mContext = context;
		Log.d("WRG","chan updateAppWidget2");
		if (mWidgetHandler != null) {
			mWidgetHandler.sendEmptyMessage(UPDATE_APP_WIDGET);
		}
		}
	  }
    }	  
}
