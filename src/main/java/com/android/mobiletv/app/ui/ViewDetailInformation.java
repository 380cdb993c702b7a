/*
 * Shows a detail panel for one broadcast program: its name, its start–end time and its synopsis,
 * with previous and next buttons that step through programs. A lazily built singleton inflates the
 * panel from the activity held by ScreenManager and keeps a ProgramExplorer that owns the program
 * cursor. show() opens the cursor at the last-watched channel through init() and then makes the
 * panel visible, and hide() closes the cursor again. Each button click moves the cursor, and
 * refreshView() repaints the texts and the button states from the current program and the cursor's
 * first or last position.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.manager.ProgramExplorer;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBProgram;

import java.text.SimpleDateFormat;
import java.util.Date;

public class  ViewDetailInformation implements IUIViewStub, View.OnClickListener
{
    /**
     * Shared instance; destroy() clears it, so the next getInstance() constructs a new one.
     */
    private static ViewDetailInformation sInstance=null;
	
	private Activity mActivity=null;
	private View mStub=null;
	
    private TextView detailProgramName=null;
    private TextView detailTime=null;
    private TextView detailSynopsis=null;
    private ImageButton mPrevDetail=null;
    private ImageButton mNextDetail=null;
    
    private DBProgram mProgram=null;
    
    private ProgramExplorer mProgramManager=null;
    
    private ViewDetailInformation()
    {
    	// Views and the explorer are created only when an activity exists and is not finishing;
    	// otherwise every field stays null.
    	mActivity=ScreenManager.getInstance().getActivity();
		if(mActivity!=null)
		{
			if(!mActivity.isFinishing())
			{
				// inflate() replaces the ViewStub in the layout and returns the inflated root, in
				// which the detail widgets are then looked up.
				mStub=((ViewStub)mActivity.findViewById(R.id.Program_information_Stub)).inflate();
				detailProgramName = (TextView) mStub.findViewById(R.id.Detail_programName);
				detailTime = (TextView)mStub.findViewById(R.id.Detail_time);
				detailSynopsis = (TextView)mStub.findViewById(R.id.Detail_synopsis);
				mPrevDetail = (ImageButton) mStub.findViewById(R.id.Detail_leftChannel);
				mNextDetail = (ImageButton) mStub.findViewById(R.id.Detail_rightChannel);
				mPrevDetail.setOnClickListener(this);
				mNextDetail.setOnClickListener(this);
				mProgramManager=new ProgramExplorer(mActivity);
			}
		}
    }
    
	public static ViewDetailInformation getInstance() {
		if(sInstance == null){
			sInstance = new ViewDetailInformation();
		}
		return sInstance;
	}
	
	/**
	 * The current program is painted when the explorer has rows and a program is selected;
	 * otherwise placeholder strings are shown. Previous is disabled at the first row, next at the
	 * last row, and both are disabled when the explorer is empty.
	 */
	private void refreshView(){
		if(!mProgramManager.isEmpty() && mProgram!=null){
			detailProgramName.setText(mProgram.mPgmName);
			// Start and end are millisecond times formatted as 24-hour local time, so a program
			// running from 20:00 to 21:30 shows "20:00 - 21:30".
			StringBuffer strDate=new StringBuffer( new SimpleDateFormat("HH:mm").format(new Date(mProgram.mTimeStart)));
	        strDate.append(" - "+new SimpleDateFormat("HH:mm").format(new Date(mProgram.mTimeEnd)));
			detailTime.setText(strDate);
			if(mProgramManager.isFirst()){
				mPrevDetail.setEnabled(false);
			}
			else{
				mPrevDetail.setEnabled(true);			}
			
			if(mProgramManager.isLast()){
				mNextDetail.setEnabled(false);
			}
			else{
				mNextDetail.setEnabled(true);
			}
			
			// A program without detail text falls back to the no_description string.
			if(mProgram.mPgmDetail != null){
				detailSynopsis.setText(mProgram.mPgmDetail);
			}
			else{
				detailSynopsis.setText(R.string.no_description);
			} 	
		}
		else{
			detailProgramName .setText(R.string.no_channel );
			detailTime .setText(R.string.no_schedule_time);
			// With short-circuit evaluation, isFirst() and isLast() are only consulted when the
			// explorer has rows.
			if(mProgramManager.isEmpty()||mProgramManager.isFirst()){
				mPrevDetail.setEnabled(false);
			}
			else{
				mPrevDetail.setEnabled(true);
			}	
			
			if(mProgramManager.isEmpty()||mProgramManager.isLast()){
				mNextDetail.setEnabled(false);
			}
			else{
				mNextDetail.setEnabled(true);
			}
				
			detailSynopsis.setText(R.string.no_description);
		}
	}
	
	/**
	 * Both buttons start disabled until refreshView() decides. startCursor() positions on the last
	 * channel saved in preferences and returns its program, which may be null and is then shown as
	 * placeholders.
	 */
	private void init(){
		mPrevDetail.setEnabled(false);
		mNextDetail.setEnabled(false);
		mProgram=mProgramManager.startCursor(MTVPreferences.getInstance().getLastChannel());
		refreshView();
	}
	

	//////////////////////////////////////////////////////////////////////////
	// implements IUIViewStub
	//////////////////////////////////////////////////////////////////////////
	public void onResume() {}
	public void onPause() {}
	
	public void destroy() {
		Trace.d("Detail_destory()");
		if(sInstance != null){
			sInstance = null;
		}
	}
	
	public void hide() {
		// The cursor is closed before hiding; show() reopens it through init(), so each show/hide
		// pair brackets the cursor's lifetime.
		mProgramManager.closeCursor();
		mStub.setVisibility(View.INVISIBLE);
	}
	
	public boolean isShow() {
		return mStub.isShown();
	}
	
	public void show() {
		// init() runs before the panel becomes visible, so it appears with current data.
		init();
		mStub.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View view) {
		// Clicks on any other view leave mProgram unchanged but still trigger a repaint.
		if(view.getId()==R.id.Detail_leftChannel){
			mProgram=mProgramManager.prevProgram();
		}
		else if(view.getId()==R.id.Detail_rightChannel)
			mProgram=mProgramManager.nextProgram();
		refreshView();
	}
}
