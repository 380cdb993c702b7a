/*
 * Shows a rotating busy indicator while a channel changes, through one lazily created instance.
 * The constructor inflates the stub, loads the rotate animation and leaves the view invisible.
 * show() restarts the animation, also shows the system indicator and then reveals the stub. hide()
 * changes only visibility, and destroy() drops the shared reference.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.manager.ScreenManager;

public class ViewChannelChange implements IUIViewStub {
	private static ViewChannelChange sInstance = null;
	private Activity mActivity = null;
    private View mStub = null;
    private ImageView mChangeImg = null;
    private Animation mChangeAni = null;

	public static ViewChannelChange getInstance() {
		if (sInstance == null) {
			Trace.d("getInstance()");
			sInstance = new ViewChannelChange();
		}
		
		return sInstance;
	}
	
	private ViewChannelChange() {
		Trace.d("ViewChannelChange()");
		
		mActivity = ScreenManager.getInstance().getActivity();
		
		// With no activity, or one that is finishing, nothing is inflated and the view fields stay
		// null.
		if ((mActivity != null) && (mActivity.isFinishing() == false)) {
			mStub = (( ViewStub ) mActivity.findViewById(R.id.channel_change_stub)).inflate();

			mChangeImg = (ImageView)mStub.findViewById(R.id.change_img);
			mChangeAni = AnimationUtils.loadAnimation(mActivity, R.anim.rotate);
	        mStub.setVisibility(View.INVISIBLE);
		}
	}

	public void show() {
		// The animation restarts from the beginning on every show().
		mChangeImg.startAnimation(mChangeAni);
		ViewSystemIndicator.getInstance().show();
    	mStub.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		Trace.d("hide()");
    	mStub.setVisibility(View.INVISIBLE);
	}
	
	public void destroy() {
		if (sInstance != null) {
			Trace.d("destory()");
			// Only the static reference is cleared. The next getInstance() constructs and inflates
			// again.
			sInstance = null;
	    }
	}
	
	public boolean isShow() {
		boolean bShow = false;

		// The result stays false when the constructor inflated nothing.
		if (mStub != null) {
    		Trace.d(String.format("isShow() - %s", mStub.isShown() ? "true" : "false"));
    		bShow = mStub.isShown();
    	}
		
    	return bShow;
	}

    @Override
    public void onResume() { /* Do nothing */ }

    @Override
    public void onPause() { /* Do nothing */ }
}
