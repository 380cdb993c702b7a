/*
 * Builds and drives a touch overlay of shortcut buttons over the TV picture. A lazily created
 * singleton inflates a view stub and routes every button to one click listener. Each click changes
 * channel through a queued handler message, moves the screen manager sScrMgr to another state, or
 * switches sound output, then rearms a 5-second auto-hide. A two-level bottom bar is swapped by
 * paired fade animations, and the animation listener finishes the swap when the second level fades
 * out. Caption, interactive-service and system-indicator views are shown or hidden in step with
 * the overlay.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.manager.SoundManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.player.AnalogPlayer;

public class ViewShortcut  implements IUIViewStub {

    private static final String FILE_NAME = "Replay";
    
    private static ViewShortcut sInstance = null;
    private Activity        mActivity = null;
    private View            mShortcut = null;
    private ScreenManager   mScreenMgr = null;
    /**
     * Controller used by the capture and record buttons to check that the analog player is playing
     * before they act.
     */
    MtvController mMtvControll = MtvController.getController();

    /**
     * True while the second bottom level is open. The shortcut_bottom1 click sets it, and the end
     * of mSecondLevelFadeOut clears it; show() reads it to keep captions hidden while the bar is
     * open.
     */
    private boolean mBottomState = false;
    /**
     * Decides whether show() makes the top and right panels visible. It starts true, so the
     * constructor shows both panels.
     */
    private boolean mRightState = true;
    
    private LinearLayout mRightView = null;
    
    private LinearLayout mSettings = null;
    private LinearLayout mTopView = null;
    
    private LinearLayout mInterativeService = null;
    
    private LinearLayout mModeSound = null;
    private ImageView mIconModeSound = null;
    
    /**
     * Carries only the auto-hide runnable. It is bound to the looper of the thread that builds the
     * singleton.
     */
    private Handler                      mHandler = new Handler();
    
    /**
     * Message codes for mControlHandler: CHANNEL_UP steps to the next channel and CHANNEL_DOWN to
     * the previous one.
     */
    public static final int CHANNEL_UP = 0;
    public static final int CHANNEL_DOWN = 1;
    
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mSecondLevelFadeIn;
    private Animation mSecondLevelFadeOut;
    
    /**
     * The constructor attaches this listener only to mFadeOut and mSecondLevelFadeOut, so the two
     * identity checks cover every animation that reaches it.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // The end of the second-level fade-out completes a shortcut_hide click. The second bar
            // becomes GONE and the bottom state resets. An open settings screen is popped back to
            // the TV screen, the overlay is re-shown if hidden, and captions return if they are
            // on.
            if (animation == mSecondLevelFadeOut) {
                ((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom2)).setVisibility(View.GONE);
                mBottomState = false;
                if(sScrMgr.getState() == ScreenManager.VIEW_STATE_SETTINGS)
                {
                    sScrMgr.popView();
                    sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                }             
                // show() also restarts the 5-second auto-hide timer.
                if(!mShortcut.isShown())
                {
                	show();
                }
                if(MTVPreferences.getInstance().getCaption() == MTVPreferences.VALUE_ON)
                {
                	ViewCaption.getInstance().show();
                }
            } else if (animation == mFadeOut) {
                ((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom1)).setVisibility(View.GONE);
            }
        }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    };
    
    /**
     * Steps channels by looking up the stored last channel and asking DBChannelManager for its
     * neighbour by virtual number and service type. It then stops TV and restarts it on the
     * neighbour's physical number. With zero or one channel it only returns the state to the TV
     * screen.
     */
    private Handler mControlHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			  DBChannel channelInfo = null;
		        switch (msg.what) {     
		            case CHANNEL_UP:
		    			if(DBChannelManager.getCount(mActivity) <= 1) {
		    				Trace.d("Count <= 1");
		    				sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
		    				return;
		    			}
		    			channelInfo = DBChannelManager.getChannelInfo(mActivity, MTVPreferences.getInstance().getLastChannel());
		    			if(channelInfo == null) {
		    				Trace.d("DBChannelManager.getPrevious is null");
		    				return;
		    			}
		    			channelInfo = DBChannelManager.getNext(mActivity, channelInfo.mVirtualNum, channelInfo.mServiceType);
		    			
		    			Controller.getController().stopTV();
		    			Controller.getController().startTV(channelInfo.mPhysicalNum);
		    			// The state is moved back to the TV screen here only when the stored last
		    			// channel is above 100. At 100 or below it stays as the click listener
		    			// left it.
		    			if(MTVPreferences.getInstance().getLastChannel() > 100) {
		    				sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
		    			}
		            	break;
		            	
		            case CHANNEL_DOWN:
		    			if(DBChannelManager.getCount(mActivity) <= 1) {
		    				Trace.d("Count <= 1");
		    				sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
		    				return;
		    			}
		    			channelInfo = DBChannelManager.getChannelInfo(mActivity, MTVPreferences.getInstance().getLastChannel());
		    			if(channelInfo == null) {
		    				Trace.d("DBChannelManager.getNext is null");
		    				return;
		    			}
		    			channelInfo = DBChannelManager.getPrevious(mActivity, channelInfo.mVirtualNum, channelInfo.mServiceType);
		    			
		    			Controller.getController().stopTV();
		    			Controller.getController().startTV(channelInfo.mPhysicalNum);
		    			if(MTVPreferences.getInstance().getLastChannel() > 100) {
		    				sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
		    			}
		            	break;
		         }	
			
		}
    	
    };
    
    /**
     * One listener serves every shortcut button and dispatches on view id. Only cases that break
     * out of the switch reach the timer rearm at the end. Cases that return early, such as a
     * refused capture or record, leave the existing timer as it was.
     */
    private View.OnClickListener mSetOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
            switch(v.getId()) {
	            case R.id.shortcut_channel_up:
	            	Trace.d("cahannel_change_up");
	            	// sendMessage only queues the step, so handleMessage runs after this click
	            	// returns. The pop and the CHANNEL_CHANGE state below are therefore already in
	            	// place when the channel actually switches.
	            	mControlHandler.sendMessage(mControlHandler.obtainMessage(CHANNEL_UP, 0, 0));
	    			sScrMgr.popView();
	    			sScrMgr.setState(ScreenManager.VIEW_STATE_CHANNEL_CHANGE);
	            	break;
	            case R.id.shortcut_channels:
	            	sScrMgr.setState(ScreenManager.VIEW_STATE_CHANNEL_LIST);
	            	break;	
	            case R.id.shortcut_channel_down:
	            	Trace.d("cahannel_change_down");
	            	mControlHandler.sendMessage(mControlHandler.obtainMessage(CHANNEL_DOWN, 0, 0));
	    			sScrMgr.popView();
	    			sScrMgr.setState(ScreenManager.VIEW_STATE_CHANNEL_CHANGE);
	            	break;	
	            // Opens the second bottom level. Captions are hidden, both levels are made visible
	            // so both animations can play, then the first fades out (the listener later sets
	            // it GONE) and the second fades in.
	            case R.id.shortcut_bottom1:
	            		mBottomState = true;
	            		ViewCaption.getInstance().hide();
	    				((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom1)).setVisibility(View.VISIBLE);
	    				((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom2)).setVisibility(View.VISIBLE);
	    				((ImageView) mShortcut.findViewById(R.id.shortcut_menu)).setVisibility(View.VISIBLE);
	    				((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom1)).startAnimation(mFadeOut);
						((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom2)).startAnimation(mSecondLevelFadeIn);
	                break;
	                
	            // Reverses the bottom-bar swap. Both levels are made visible, an open settings
	            // view is hidden, the first level fades in and the second fades out. The animation
	            // listener finishes the close.
	            case R.id.shortcut_hide:
	            	((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom1)).setVisibility(View.VISIBLE);
	    			((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom2)).setVisibility(View.VISIBLE);
	    			((ImageView) mShortcut.findViewById(R.id.shortcut_menu)).setVisibility(View.VISIBLE);
	            	if(sScrMgr.getState() == ScreenManager.VIEW_STATE_SETTINGS)
	            		ViewSettings.getInstance().hide();
					((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom1)).startAnimation(mFadeIn);
					((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom2)).startAnimation(mSecondLevelFadeOut);
	            	break;
	            	
	            case R.id.shortcut_capture:
	            	// Capture needs a playing analog player and a non-zero signal quality.
	            	// Otherwise the click returns without touching the timer.
	            	if(mMtvControll.getAnalogPlayerState() == AnalogPlayer.ANALOGPLAYER_STATE_PLAYING
	            			&& Controller.getController().mSignalQuality != 0) {
	            		// A storage setting of 1 needs external memory. If no card is present, a
	            		// toast is shown and the click stops there.
	            		if(MTVPreferences.getInstance().getStorage() == 1 
	            				&& !MemoryStatus.isExternalMemoryAvailable()) {
	            			DialogToast.Show(R.string.memory_card_not_inserted);
	            			return;
	            		}
	            		sScrMgr.popView();
	            		sScrMgr.setState(ScreenManager.VIEW_STATE_CAPTURED_IMAGE);
	            		Controller.getController().captureScreen();
	            		ViewCapture.getInstance().setCaptureCancel(false);
	            		break;
	            	}
	                return;
	
	            case R.id.shortcut_record:
	            	Trace.d("MENU_ITEM_RECORD");
	            	if(mMtvControll.getAnalogPlayerState() == AnalogPlayer.ANALOGPLAYER_STATE_PLAYING
	            			&& Controller.getController().mSignalQuality != 0) {
	            		if(MTVPreferences.getInstance().getStorage() == 1 
	            				&& !MemoryStatus.isExternalMemoryAvailable()) {
	            			DialogToast.Show(R.string.memory_card_not_inserted);
	            			return;
	            		}
	            		long storageSize;
	            		// A storage setting of 0 measures free internal memory, and any other
	            		// value measures free external memory.
	            		if(MTVPreferences.getInstance().getStorage() == 0)
	            			storageSize = MemoryStatus.getAvailableInternalMemorySize();
	            		else
	            			storageSize = MemoryStatus.getAvailableExternalMemorySize();
			            // recording needs more than 50 MB free
			            if(storageSize > 50 * 1024 * 1024) {
			            	// The limit is 52,428,800 bytes, and with exactly that much free the
			            	// toast below is shown instead. The product fits in an int and is
			            	// widened to long for the comparison.
			            	sScrMgr.setState(ScreenManager.VIEW_STATE_RECORD);
			            	break;
			            } else {
			                DialogToast.Show(R.string.alert_not_enough_memory);
			            }
		            }
	            	// Reached after the memory toast or when playback is not running, so the timer
	            	// is not rearmed.
	            	return;
	            case R.id.shortcut_favorites:
	                // Queries the channel provider for rows with ch_fav=1. At least one row opens
	                // the favourites screen; zero rows shows a dialog saying none are saved. The
	                // cursor is closed after either branch.
	                String condition = "ch_fav=1";
	                Cursor cursor = mActivity.getContentResolver().query(DBChannel.CONTENT_URI, null, condition, null, null);
	                
	                if (cursor.getCount() != 0)
	                {
	    				sScrMgr.popView();
	                	sScrMgr.setState(ScreenManager.VIEW_STATE_FAVORITE);
	                }
	                else
	                {                        	
                        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getResources().getString(R.string.alert_favorites))
                            .setMessage("\n" + mActivity.getResources().getString(R.string.no_favorite_list) + "\n")
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();                                                           
                                }
                            })
                            .show();
                        
                        DialogUtil.setAudioControl(dialog);
                    }
	                cursor.close();
	            	break;
	            case R.id.shortcut_tv_guides:
	            	Trace.d("MENU_ITEM_TV_GUIDE");
    				sScrMgr.popView();
	            	sScrMgr.setState(ScreenManager.VIEW_STATE_TV_GUIDE);
	            	break;
	            case R.id.shortcut_schedule:
	            	Trace.d("MENU_ITEM_SCHEDULED_PROGRAM");
    				sScrMgr.popView();
	            	sScrMgr.setState(ScreenManager.VIEW_STATE_SCHEDULE);
	            	break;
	            case R.id.shortcut_saved_files:
	            	Trace.d("MENU_ITEM_FILES");
    				sScrMgr.popView();
	            	sScrMgr.setState(ScreenManager.VIEW_STATE_SAVED_FILES);
	            	break;
	            case R.id.shortcut_setting:
	            	Trace.d("MENU_ITEM_SETTINGS");
	            	// Settings acts as a toggle. If settings is already open, it returns to the TV
	            	// screen and re-shows the overlay; otherwise it opens settings.
	            	if(sScrMgr.getState() == ScreenManager.VIEW_STATE_SETTINGS)
	            	{
	            		sScrMgr.popView();
	            		sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
	            		show();
	            	}
	            	else
	            	{            		
		            	sScrMgr.popView();
		            	sScrMgr.setState(ScreenManager.VIEW_STATE_SETTINGS);		            	
	            	}	               
	                break;
	            case R.id.mode_sound:
	            	// Switches to whichever output is not in use. onUseEarphone and
	            	// onUseLoudspeaker also update the sound icon.
	            	if(!SoundManager.getInstance().isEarphoneUsed())
	            		onUseEarphone();
	            	else
	            		onUseLoudspeaker();
	            	break;
	            case R.id.dsmcc_start:
	            	Controller.getController().gingaStart();
	            	break;
	            default:
	                // Any unlisted id returns the state to the TV screen, and sScrMgr is stored in
	                // mScreenMgr on the way.
	                mScreenMgr = sScrMgr;
	                mScreenMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
	                break;
            }                
            
            // Removing before posting keeps at most one pending hide, so each click gives the
            // overlay a full 5 seconds again.
            mHandler.removeCallbacks(mRunnableHideControl);
            mHandler.postDelayed(mRunnableHideControl, 5000);
		}
	};
                
    /**
     * Hides the overlay and the system indicator only when the overlay is shown and the state is
     * the TV screen. In any other state it does nothing and does not repost, so the overlay stays
     * until the next click or show().
     */
    public final Runnable mRunnableHideControl = new Runnable() {
        public void run() {
            mHandler.removeCallbacks(mRunnableHideControl);
            if(isShow() && sScrMgr.getState() == ScreenManager.VIEW_STATE_TV_SCREEN)
            {
                hide();
                ViewSystemIndicator.getInstance().hide();
            }
        }
    };
    
    /**
     * Singleton method to get the instance
     * @return ViewShortcut
     */
    public static ViewShortcut getInstance() {
        // Builds the instance on the first call. After destroy() clears the reference, the next
        // call runs the constructor again.
        if (sInstance == null) {
            sInstance = new ViewShortcut();
        }
        return sInstance;
    }
    
    private ViewShortcut() {
        Trace.d("ChannelControl");
        // If the activity is missing or finishing, the constructor stops here, leaving mShortcut
        // and every view field null.
        mActivity = sScrMgr.getActivity();
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // Inflating replaces the stub in the layout with its content and returns the inflated
        // root, which all later lookups search.
        mShortcut = ((ViewStub) mActivity.findViewById(R.id.view_shortcut)).inflate();
        
        // The interactive-service and sound-mode buttons start GONE. setDsmccIconShow and
        // setModeSoundShow reveal them later.
        mInterativeService = (LinearLayout)mShortcut.findViewById(R.id.dsmcc_start);
        mInterativeService.setOnClickListener(mSetOnClickListener);
        mInterativeService.setVisibility(View.GONE);
        
        mModeSound = (LinearLayout) mShortcut.findViewById(R.id.mode_sound);
        mModeSound.setOnClickListener(mSetOnClickListener);
        mModeSound.setVisibility(View.GONE);
        
        mIconModeSound = (ImageView) mShortcut.findViewById(R.id.icon_mode_sound);
        
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_channels)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_channel_up)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_channel_down)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom1)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_hide)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_record)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_capture)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_schedule)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_favorites)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_tv_guides)).setOnClickListener(mSetOnClickListener);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_saved_files)).setOnClickListener(mSetOnClickListener);
        mSettings = (LinearLayout)mShortcut.findViewById(R.id.shortcut_setting);
        mSettings.setOnClickListener(mSetOnClickListener);
        
        // Only the two fade-out animations get the listener, because only their endings need
        // follow-up work.
        mFadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.first_level_fade_in);
        mFadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.first_level_fade_out);
        mFadeOut.setAnimationListener(mAnimationListener);
        mSecondLevelFadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.second_level_fade_in);
        mSecondLevelFadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.second_level_fade_out);
        mSecondLevelFadeOut.setAnimationListener(mAnimationListener);
        
        mTopView = (LinearLayout)mShortcut.findViewById(R.id.shortcut_layout_top);
        mRightView = (LinearLayout)mShortcut.findViewById(R.id.shortcut_layout_right);
        // mRightState is always true at this point, so both panels are shown on creation.
        if(mRightState) 
        {
        	mRightView.setVisibility(View.VISIBLE);
        	mTopView.setVisibility(View.VISIBLE);
        }
              
        // The overlay starts with the first bottom level visible and the second INVISIBLE, which
        // keeps its layout space, unlike GONE.
        mShortcut.setVisibility(View.VISIBLE);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom1)).setVisibility(View.VISIBLE);
        ((LinearLayout) mShortcut.findViewById(R.id.shortcut_bottom2)).setVisibility(View.INVISIBLE);
    }
    
    public boolean getBottomState()
    {
    	return mBottomState;
    }
    
    public boolean getRightState()
    {
    	return mRightState;
    }
    public void setRightState( boolean state)
    {
    	mRightState = state;
    }
    /**
     * Takes a drawable resource id and sets it as the background of the settings button.
     */
    public void setSettingState(int RscID)
    {
    	mSettings.setBackgroundResource(RscID);
    }
    
    /**
     * Shows or removes the interactive-service button; GONE frees its layout space.
     */
    public void setDsmccIconShow(boolean state)
    {
    	if(state)
    		mInterativeService.setVisibility(View.VISIBLE);
    	else
    		mInterativeService.setVisibility(View.GONE);
    }
    public void onUseEarphone()
    {    	
    	mIconModeSound.setBackgroundResource(R.drawable.icon_earphone);
    	SoundManager.getInstance().useEarphone(true);
    }
    public void onUseLoudspeaker()
    {
    	mIconModeSound.setBackgroundResource(R.drawable.icon_speaker);
    	SoundManager.getInstance().useEarphone(false);
    }
    /**
     * Showing the sound-mode button switches output to the earphone. Hiding it forces the
     * loudspeaker first, so output never stays on an option the user can no longer reach.
     */
    public void setModeSoundShow(boolean state) 
    {
    	if(state)
    	{
    		mModeSound.setVisibility(View.VISIBLE);
    		onUseEarphone();
    	}
    	else
    	{
    		onUseLoudspeaker();
    		mModeSound.setVisibility(View.GONE);
    	}
    }    
    
    /**
     * Hide this view
     */
    public void hide() {
    	Trace.i("hide()");
    	// The fade-out plays only when a visible overlay leaves the TV screen state. Otherwise the
    	// animation is cleared so the overlay vanishes at once.
    	if (sScrMgr.getState() == ScreenManager.VIEW_STATE_TV_SCREEN && isShow()) {
    		Animation animationFadeOut = AnimationUtils.loadAnimation(mActivity, 
                    R.anim.shortcut_fade_out);
    		mShortcut.setAnimation(animationFadeOut);    		
    	}
    	else
    	{
    		mShortcut.setAnimation(null);
    	}
    	mShortcut.setVisibility(View.INVISIBLE);
    	// After the INVISIBLE above, isShow() is false, so in the TV screen state this branch
    	// always hides the system indicator.
    	if(!isShow() && sScrMgr.getState() == ScreenManager.VIEW_STATE_TV_SCREEN)
    	{
    		ViewSystemIndicator.getInstance().hide();
    	}
    	
    	mHandler.removeCallbacks(mRunnableHideControl);
    	
    	// Back on the plain TV screen, the interactive-service view follows its preference, and
    	// captions come back when the caption preference is on.
    	if(sScrMgr.getState() == ScreenManager.VIEW_STATE_TV_SCREEN)
    	{
    		if(MTVPreferences.getInstance().getInteractiveService() == MTVPreferences.VALUE_OFF )
    			ViewDsmcc.getInstance().hide();
    		else
    			ViewDsmcc.getInstance().show();
            if(MTVPreferences.getInstance().getCaption() == MTVPreferences.VALUE_ON)
            {
         		ViewCaption.getInstance().show();
            }
    		
    	}    	
    }
    
    /**
     * Show this view
     */
    public void show() { 
        Trace.i("show()");
		// A fresh fade-in is loaded on each call and set on the root before it becomes visible.
		Animation animationFadeIn = AnimationUtils.loadAnimation(mActivity, 
                R.anim.shortcut_fade_in);
		mShortcut.setAnimation(animationFadeIn);
		if(mRightState) 
        {
        	mRightView.setVisibility(View.VISIBLE);
        	mTopView.setVisibility(View.VISIBLE);
        }
		else
		{
        	mRightView.setVisibility(View.GONE);
        	mTopView.setVisibility(View.GONE);
		}
		mShortcut.setVisibility(View.VISIBLE);
		// Captions stay hidden while the second bottom level is open. Otherwise they show only
		// when the caption preference is on.
		if(mBottomState)
		{
			ViewCaption.getInstance().hide();
		}
		else
		{			
			if(MTVPreferences.getInstance().getCaption() == MTVPreferences.VALUE_ON)
			{
				ViewCaption.getInstance().show();
			}				
		}
		// Opening the overlay always hides the interactive-service view and shows the system
		// indicator in its transparent mode; hide() decides whether to bring the
		// interactive-service view back.
		ViewDsmcc.getInstance().hide();
		ViewSystemIndicator.getInstance().show(ViewSystemIndicator.INDICATOR_TRANSPARENT);
		// Restarts the 5-second auto-hide from now, replacing any pending one.
		mHandler.removeCallbacks(mRunnableHideControl);
		mHandler.postDelayed(mRunnableHideControl, 5000);
    }
  
    /**
     * Cancels the pending auto-hide without hiding anything, so the overlay stays until the next
     * show() or click posts it again.
     */
    public void removeHideControl(){    	
    	mHandler.removeCallbacks(mRunnableHideControl);
    }
    /* (non-Javadoc)
     * @see com.android.mobiletv.app.common.IUIViewStub#destroy()
     */
    public void destroy() {
        Trace.i("destory()");
        // Only clears the static reference. The inflated views, handlers and any posted runnable
        // are left as they are.
        if (sInstance != null) {
            sInstance = null;
        }
    }

    /* (non-Javadoc)
     * @see com.android.mobiletv.app.common.IUIViewStub#isShow()
     */
    public boolean isShow() {
    	// isShown() is true only when mShortcut and all its ancestors are visible and attached, so
    	// it can be false even while mShortcut itself is VISIBLE.
    	Trace.d(String.format("isShow() - %s", (mShortcut.isShown() ? "true" : "false")));
    	return mShortcut.isShown();
    }
   
    /* (non-Javadoc)
     * @see com.android.mobiletv.app.common.IUIViewStub#onResume()
     */
    public void onResume() {
    
    }

    /* (non-Javadoc)
     * @see com.android.mobiletv.app.common.IUIViewStub#onPause()
     */
    public void onPause() {
    }
}
