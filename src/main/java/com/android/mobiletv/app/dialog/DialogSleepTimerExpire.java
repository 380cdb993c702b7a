/*
 * Shows a translucent notice when the sleep timer runs out, with one button that reports to an
 * OnDialogListener and closes the notice. Each new instance replaces the static reference returned
 * by getInstance, until destroy clears it.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;

public class DialogSleepTimerExpire extends Dialog implements View.OnClickListener {
	/**
	 * Holds the most recently constructed dialog, or null before the first one is built and after
	 * destroy.
	 */
	private static DialogSleepTimerExpire sInstance = null;
	public interface OnDialogListener{
		public void onClicked();
	}

	private ImageView mBtnCancel = null;
	
	private OnDialogListener mListener=null;

  public DialogSleepTimerExpire(Context context) 
  {
  	super(context, R.style.TranslucentDialog);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_sleep_timer_expired);

    mBtnCancel = (ImageView)findViewById(R.id.sleep_timer_expireBtn);
  	
    mBtnCancel.setOnClickListener(this);
    DialogUtil.setContrast(this);
    DialogUtil.setAudioControl(this);
    sInstance = this;

  }
  	
  public static DialogSleepTimerExpire getInstance() {
		return sInstance;
	}
  
	public void destroy() {
		Trace.i("destory()");
		if (sInstance != null) {
			sInstance = null;
		}
	}
	
	public DialogSleepTimerExpire setListener(OnDialogListener listener) {
		mListener=listener;
		return this;
	}

	public void onClick(View v) {
  	// The listener runs only for the expire button and only when it is set; the dialog closes on
  	// any click.
  	if(v.getId() == R.id.sleep_timer_expireBtn &&mListener!=null){
  		mListener.onClicked();
  	}
  	this.dismiss();		
	}

	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      return super.onKeyDown(keyCode, event);
  }
	

	
	public static DialogSleepTimerExpire DialogBuilder(Context context) {
		return new DialogSleepTimerExpire(context);
	}

}
