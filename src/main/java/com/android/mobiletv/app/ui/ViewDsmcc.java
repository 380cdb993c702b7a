/*
 * Controls a DSMCC download overlay: a panel, hidden at first, with a progress bar and a
 * percentage label, shown or hidden through the IUIViewStub calls. setState() records one of three
 * state codes and toggles the download row and the shortcut bar's DSMCC icon. On completion it
 * also shows the shortcut bar when the TV screen is the active state. destroy() asks the
 * Controller to stop DSMCC before it drops the singleton.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.manager.ScreenManager;

public class ViewDsmcc implements IUIViewStub {
	
	/**
	 * State codes handled by setState(); any other byte is stored but changes nothing on screen.
	 */
	public static final byte DSMCC_CHECK = 0; 
    public static final byte DSMCC_DOWNLOADING = 1;
    public static final byte DSMCC_DOWNLOADING_COMPLETE = 2; 

	private static ViewDsmcc sInstance=null;
	
	private Activity mActivity=null;
	private View mStub=null;
	private LinearLayout mDownload=null;
	private ProgressBar mProgress=null;
	private TextView mDownloadState=null;
	/**
	 * Upper bound used to clamp the progress value and to scale it into a percentage.
	 */
	private int mMax=100;
	private byte dsmcc_state=DSMCC_CHECK;
	
	private ViewDsmcc(){
    	mActivity=ScreenManager.getInstance().getActivity();
		if(mActivity!=null){
			if(!mActivity.isFinishing()){
				mStub=((ViewStub)mActivity.findViewById(R.id.tv_dsmcc_stub)).inflate();
				// Children are looked up through the activity after inflation. Both begin hidden:
				// the download row GONE and the whole panel INVISIBLE.
				mDownload=(LinearLayout)mActivity.findViewById(R.id.dsmcc_download);
				mProgress=(ProgressBar)mActivity.findViewById(R.id.dsmcc_progress);
				mDownloadState=(TextView)mActivity.findViewById(R.id.dsmcc_state);
				mDownload.setVisibility(View.GONE);
				mStub.setVisibility(View.INVISIBLE);
			}
		}
	}

	public static ViewDsmcc getInstance() {
		if(sInstance == null){
			sInstance = new ViewDsmcc();
		}
		return sInstance;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	// implements IUIViewStub
	//////////////////////////////////////////////////////////////////////////
	@Override
	public void destroy() {
		Trace.i("destory()");
		if(Controller.getController()!=null){
			Controller.getController().stopDSMCC();
		}
		if(sInstance != null){
			sInstance = null;
		}
	}

	@Override
	public void hide() {
		Trace.d("ViewDsmcc hide");
		// mStub is null when the constructor found no usable activity, so visibility calls are
		// skipped then.
		if(mStub != null) {
			mStub.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean isShow() {
		boolean retval;
		if(mStub == null) {
			retval = false;
		}
		else {
			// Logs the visibility before returning it; isShown() also requires every ancestor to
			// be visible.
			Trace.d(String.format("isShow() - %s", (mStub.isShown() ? "true" : "false")));
			retval = mStub.isShown();
		}
		return retval;
	}

	@Override
	public void show() {
		Trace.d("ViewDsmcc Show");
		if(mStub != null) {
			mStub.setVisibility(View.VISIBLE);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Member Fuctions
	//////////////////////////////////////////////////////////////////////////
	public View getStub() {
		return mStub;
	}
	
	public void setState(byte state) {
		dsmcc_state=state;
		switch(state){
			// CHECK and DOWNLOADING both reset progress to 0 and hide the DSMCC icon; only
			// DOWNLOADING shows the download row.
			case DSMCC_CHECK:
				ViewShortcut.getInstance().setDsmccIconShow(false);
				setProgress(0);
				mDownload.setVisibility(View.GONE);
			break;
			case DSMCC_DOWNLOADING:
				ViewShortcut.getInstance().setDsmccIconShow(false);
				setProgress(0);
				mDownload.setVisibility(View.VISIBLE);
			break;
			case DSMCC_DOWNLOADING_COMPLETE:
				ViewShortcut.getInstance().setDsmccIconShow(true);
				mDownload.setVisibility(View.GONE);
				// The shortcut bar is brought up only while the TV screen is the current screen
				// state.
				if(ScreenManager.getInstance().getState()==ScreenManager.VIEW_STATE_TV_SCREEN)
					ViewShortcut.getInstance().show();
			break;
		}
	}
	
	public byte getState(){
		return dsmcc_state;
	}
	
	public void setProgress(int value){
		mProgress.setProgress(value);
		// The bar receives the raw value, while the label clamps it at mMax: 42 shows "42%" and
		// 150 shows "100%".
		int percent=(value>mMax)?mMax:value;
		mDownloadState.setText(new StringBuilder(Integer.toString((percent*100)/mMax)).append("%").toString());
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}
}
