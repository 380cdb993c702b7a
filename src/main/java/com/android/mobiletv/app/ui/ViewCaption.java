/*
 * Sets up a caption area for ISDB-T subtitles. The constructor inflates a view stub from the
 * activity that ScreenManager provides and passes the inner LinearLayout to MtvCaptionController
 * as the caption target. After that, show(), hide() and isShow() only toggle or read that stub's
 * visibility. destroy() releases the controller and drops the shared instance, so the next
 * getInstance() builds a new one.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.manager.ScreenManager;
import com.bellavia.mtv.isdbt.controller.MtvCaptionController;

public class ViewCaption implements IUIViewStub {
	private static ViewCaption sInstance = null;
    private View mStub = null;
    
	public static ViewCaption getInstance() {
		if (sInstance == null)
			sInstance = new ViewCaption();
		return sInstance;
	}
	
	public ViewCaption()
	{
        Activity activity = ScreenManager.getInstance().getActivity();
        ViewStub    viewStub    = null;
        LinearLayout mcaptionlayout   = null;

        viewStub = (ViewStub) activity.findViewById(R.id.caption_view);
        mStub = viewStub.inflate();
        // The stub starts invisible, so captions appear only after show() has checked the shortcut
        // view.
        mStub.setVisibility(View.INVISIBLE);
     
        mcaptionlayout  = (LinearLayout) mStub.findViewById(R.id.caption_layout);
        
        MtvCaptionController.getInstance().setCaptionView(activity, mcaptionlayout, null);
        MtvCaptionController.getInstance().setCaptionSize(20, 18);
	}

    @Override
	public void show() {
    	Trace.v("show");
    	// Captions stay hidden only while the shortcut view is shown and its bottom state is true.
    	// For example, a shown shortcut whose bottom state is false still lets the captions
    	// appear.
    	if( !ViewShortcut.getInstance().isShow() || !ViewShortcut.getInstance().getBottomState() )
    	{
    		mStub.setVisibility(View.VISIBLE);
    	}
	}

    @Override
	public void hide() {
		Trace.v("hide");
    	mStub.setVisibility(View.INVISIBLE);
	}

	public void update() {
	}
	
	public boolean isShow()  {
		// View.isShown() also needs every ancestor to be visible, so this can be false even after
		// show() has set VISIBLE.
		return mStub.isShown();
	}

    @Override
    public void destroy() {
        // mStub is null afterwards, so show(), hide() and isShow() must not be called on this
        // instance again; the next getInstance() builds a new one.
        MtvCaptionController.destory();
        mStub=null;
        sInstance = null;
    }

    @Override
    public void onResume() { /* Do nothing */ }

    @Override
    public void onPause() { /* Do nothing */ }
}
