/*
 * Three-button dialog with a title, a description, a cancel button, and two buttons whose labels
 * and text colours come from the caller. A click is routed to the matching OnDialogListener method
 * and the dialog then closes. Each construction stores the new dialog in the static sInstance,
 * which getInstance reads and destroy clears.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;

public class DialogCommon3button extends Dialog implements View.OnClickListener {
	private static DialogCommon3button sInstance = null;
	private Button mBtnNeutral = null;
	private Button mBtnPositive = null;
	private Button mBtnCancel = null;
	private OnDialogListener mListener = null;
	public interface OnDialogListener{
		public void onPositiveClicked();
		public void onNeutralClicked();
		public void onNegativeClicked();
	}
	
	/**
	 * btn1Name and btn1color go to the neutral button, btn2Name and btn2color to the positive one.
	 * The cancel button keeps its text from the layout.
	 */
	public DialogCommon3button(Context context, int TitleStringId, int DescStringId,
			String btn1Name, int btn1color,
			String btn2Name, int btn2color) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common3button);

	    mBtnNeutral = (Button)findViewById(R.id.button3_popup_neutral);
	    mBtnNeutral.setText(btn1Name);
	    mBtnNeutral.setTextColor(btn1color);
	    mBtnNeutral.setOnClickListener(this);
	    
		mBtnPositive = (Button)findViewById(R.id.button3_popup_positive);
		mBtnPositive.setText(btn2Name);
		mBtnPositive.setTextColor(btn2color);
		mBtnPositive.setOnClickListener(this);
		
		mBtnCancel = (Button)findViewById(R.id.button3_popup_negative);
	    mBtnCancel.setOnClickListener(this);

	    ((TextView)findViewById(R.id.common3Button_title)).setText(TitleStringId);
	    ((TextView)findViewById(R.id.common3Button_text)).setText(DescStringId);
	    
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
        sInstance = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public static DialogCommon3button getInstance() {
		return sInstance;
	}
	
    /**
     * Drops the shared reference regardless of which dialog it holds; the dialog itself is not
     * dismissed.
     */
    public void destroy() {
    	Trace.i("destory()");
        if (sInstance != null) {
        	sInstance = null;
        }
    }
    
	public DialogCommon3button setListener(OnDialogListener listener) {
		mListener = listener;
		return this;
	}

	public void onClick(View v) {
	    // Without a listener every button just closes the dialog. With one, the callback for the
	    // pressed button runs before dismiss.
	    if (mListener == null) {
	    	dismiss();
	    } else {
		    switch (v.getId()) {
		    case R.id.button3_popup_negative:
		    	mListener.onNegativeClicked();
		    	break;
		    case R.id.button3_popup_neutral:
		    	mListener.onNeutralClicked();
		    	break;
		    case R.id.button3_popup_positive:
		    	mListener.onPositiveClicked();
		    	break;
		    }
		    dismiss();
	    }
	}
	
	public static DialogCommon3button DialogBuilder(Context context, int TitleStringId, int DescStringId,
			String btn1Name, int btn1color, String btn2Name, int btn2color) {
		return new DialogCommon3button(context, TitleStringId, DescStringId, btn1Name, btn1color, btn2Name, btn2color);
	}
}
