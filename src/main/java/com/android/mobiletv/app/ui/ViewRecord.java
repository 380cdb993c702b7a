/*
 * Shows the recording overlay and drives one recording from start to finish. show() reads the
 * storage choice from preferences, checks free space, starts recording to a timestamped path and
 * starts a runnable that repeats every second. That runnable updates the elapsed-time text and
 * stops recording if the memory card is gone or free space falls below 50 MB. hide() stops the
 * timer, hides the overlay and, if a path is set, schedules a media scan of that path plus ".mp4";
 * the scan then clears the path. The single instance is built lazily, and its views are inflated
 * from the screen manager's activity.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.manager.MediaManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewRecord implements IUIViewStub {

	/**
	 * Created lazily by getInstance(). destroy() sets it back to null, so the next getInstance()
	 * call constructs a new object.
	 */
	private static ViewRecord sInstance = null;
	private Activity mActivity = null;
	private View mStub = null;
	private TextView mRecordTimeText = null;
	private Button mStopButton = null;
	/**
	 * Holds the output path without an extension. show() sets it, hide() checks it to decide
	 * whether to schedule a scan, and mStartMediaScan clears it.
	 */
	private String mFilePath = null;
	private String currentTime = null;
	/**
	 * Holds 0 for phone storage and 1 for the memory card. The timer runnable reads it, so its
	 * space checks look at the same storage that show() recorded to.
	 */
	private int mCurrentStorageType = 0;
	
	/**
	 * If the activity is null or finishing, nothing is inflated and every view field stays null.
	 */
	private ViewRecord() {
		Trace.d("ViewRecord()");
		mActivity = ScreenManager.getInstance().getActivity();

		if (mActivity != null && !mActivity.isFinishing()) {
			// The stub is inflated only here. The overlay then stays INVISIBLE until show() starts
			// a recording.
			mStub = ((ViewStub)mActivity.findViewById(R.id.record_stub)).inflate();

			mRecordTimeText = (TextView)mStub.findViewById(R.id.record_time);
			mStopButton = (Button)mStub.findViewById(R.id.record_stop);
			mStopButton.setOnClickListener(mStopClickHandler);

			mStub.setVisibility(View.INVISIBLE);
		}
	}

	public static ViewRecord getInstance() {
		if (sInstance == null) {
			Trace.d("getInstance()");
			sInstance = new ViewRecord();
		}
		return sInstance;
	}

	public void show() {
		Trace.d("show()");
		
		long availableSize = 0L;
		// A storage value other than 0 or 1 leaves availableSize at 0, so the space check below
		// fails and the not-enough-memory branch runs.
		mCurrentStorageType = MTVPreferences.getInstance().getStorage();
        String filename_prefix = mActivity.getResources().getString(R.string.file_record);

        switch(mCurrentStorageType) {
            case 0: // phone storage
                	availableSize = MemoryStatus.getAvailableInternalMemorySize();
                    // The path has no extension; mStartMediaScan appends ".mp4". The pattern uses
                    // HH, which is 24-hour, so 15:04:05 gives 150405 in the time part.
                    mFilePath = "/storage/sdcard0/MobileTV/MediaFiles/Record/" + filename_prefix + "_" 
                    		+ new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
                break;
            case 1: // memory card
                	if(!MemoryStatus.isExternalMemoryAvailable()){
                        DialogToast.Show(R.string.memory_card_not_inserted);
            			// Leaves the recording view and returns to the TV screen without starting
            			// a recording.
            			ScreenManager.getInstance().popView();
            			ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                    	
            			return;
            		}
                	availableSize = MemoryStatus.getAvailableExternalMemorySize();
                    mFilePath = "/storage/sdcard1/MobileTV/MediaFiles/Record/" + filename_prefix + "_" 
                    		+ new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
                break;
        }
		// The threshold is 50 * 1024 * 1024 = 52,428,800 bytes. Exactly that much space fails
		// here, but the timer stops recording only when space is strictly below it.
		if(availableSize > 50 * 1024 * 1024){
			Controller.getController().startRec(mFilePath);			
            // Removing any pending run before posting keeps a single timer chain, even if show()
            // is called again while recording.
            mStub.removeCallbacks(mRecordTimeRunnable);
    	    mStub.post(mRecordTimeRunnable);
        	mStub.setVisibility(View.VISIBLE);
		}else{
            DialogToast.Show(R.string.alert_not_enough_memory);
			ScreenManager.getInstance().popView();
			ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
		}
	}

	public void hide() {
		Trace.d("hide()");

		mStub.removeCallbacks(mRecordTimeRunnable);
	    mStub.setVisibility(View.INVISIBLE);
	    if (mFilePath != null) {
	    	// The scan is posted to the stub's queue and runs 1000 ms after the overlay is hidden.
	    	mStub.postDelayed(mStartMediaScan, 1000);	    	
	    }
	}

	public void destroy() {
		// Only the static reference is cleared; this object's views and fields are left as they
		// are.
		if (sInstance != null) {
			Trace.d("destory()");
			sInstance = null;
		}
	}

	public boolean isShow() {
		Trace.d(String.format("isShow() - %s", mStub.isShown()?"true":"false"));
		return mStub.isShown();
	}

	public void onPause() {
		
	}

	public void onResume() {
		
	}

	/**
	 * Each run checks free space again and then posts itself 1000 ms later. The early returns call
	 * stopRec and skip that repost, which ends the chain.
	 */
	private Runnable mRecordTimeRunnable = new Runnable() {
	    public void run() {		    	
	    	long avaliableSize = 0L;	
	    	
	        switch(mCurrentStorageType) {
	            case 0: // phone storage
                    avaliableSize = MemoryStatus.getAvailableInternalMemorySize();
	                break;
	            case 1: // memory card
	                if(!MemoryStatus.isExternalMemoryAvailable()){
	                	DialogToast.Show(R.string.memory_card_not_inserted);
	        			Controller.getController().stopRec(true);
	                	return;
	            	}
                    avaliableSize = MemoryStatus.getAvailableExternalMemorySize();
	                break;
	        }
	    	
		    if (avaliableSize < 50 * 1024 * 1024) {
		    	DialogToast.Show(R.string.alert_not_enough_memory);
		    	Controller.getController().stopRec(true);
		    	return;
		    } 
		    	
	    	long curTime = System.currentTimeMillis();
	    	long recTime = MtvController.getController().getRecordStartTime();
	    	// Example: 3,725,000 ms elapsed gives 3725 s, so hour 1, min 2 (62 % 60) and sec 5,
	    	// shown as "01 : 02 : 05". Under an hour, only "02 : 05" is shown.
	    	int hour = (int) ((curTime - recTime) / 1000 / 60 / 60) % 60;
	    	int min = (int) ((curTime - recTime) / 1000 / 60) % 60;
	    	int sec = (int) ((curTime - recTime) / 1000) % 60;
	    	
	    	if (hour == 0) {
	    		mRecordTimeText.setText(String.format("%02d : %02d", min, sec));
	    	} else {
	    		mRecordTimeText.setText(String.format("%02d : %02d : %02d", hour, min, sec));
	    	}
    		mStub.postDelayed(this, 1000);
	    }
	};
	
	private View.OnClickListener mStopClickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Controller.getController().stopRec(true);
		}
	};
	
	/**
	 * Appends ".mp4" because the stored path has none. An IOException is only printed, and
	 * mFilePath is cleared in every case, so a later hide() without a new show() schedules no
	 * scan.
	 */
	private Runnable mStartMediaScan = new Runnable() {
	    public void run() {
	    	if ( mFilePath != null ) {
	    		try {
					MediaManager.getInstance(mActivity).startMediaScan(mFilePath+".mp4");
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	mFilePath = null;
	    }
	};
	
	//-------------------------------------------------------------------------
	// Check Free Memory
	// returns:  -1 - Not enough memory
	//            0 - No memory available
	//          > 0 - Free Memory Size
	//-------------------------------------------------------------------------
	private long checkFreeMemory()
	{
		// Checks only external storage, whatever value mCurrentStorageType holds.
		long avaliableSize = MemoryStatus.getAvailableExternalMemorySize();
		
	    if (avaliableSize > 50 * 1024 * 1024) {
	    	return avaliableSize;
	    } else {
	    	if(avaliableSize > 0)
	    		return -1;
	    	else
	    		return 0;
	    }
	}	

}
