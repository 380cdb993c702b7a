/*
 * Confirmation dialog with OK and cancel buttons that reports the choice to an OnDialogListener
 * and then closes. Three constructors fill the same layout: from a message id, from a title and
 * message id, or from a title id and message string. Two of them restyle the body for particular
 * titles or messages. Only the message-only constructor records itself in the static sInstance
 * returned by getInstance, and destroy clears that reference.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;

public class DialogCommon extends Dialog implements View.OnClickListener {
	/**
	 * Last dialog built with the one-argument constructor, or null after destroy; the other
	 * constructors leave it unchanged.
	 */
	private static DialogCommon sInstance = null;
	private Button mBtnOk = null;
	private Button mBtnCancel = null;
	private OnDialogListener mListener = null;
	
	/**
	 * Receives which button closed the dialog; both calls arrive before dismiss.
	 */
	public interface OnDialogListener{
		public void onPositiveClicked();
		public void onNegativeClicked();
	}
	
	public DialogCommon(Context context, int stringId) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common);

	    mBtnOk = (Button)findViewById(R.id.popup_ok);
	    mBtnCancel = (Button)findViewById(R.id.popup_cancel);
	    TextView txt = (TextView)findViewById(R.id.popup_text);
	    txt.setText(stringId);

	    mBtnOk.setOnClickListener(this);
	    mBtnCancel.setOnClickListener(this);
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
        sInstance = this;
	}

	public DialogCommon(Context context, int head, int stringId) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common);
	    
	    mBtnOk = (Button)findViewById(R.id.popup_ok);
	    mBtnCancel = (Button)findViewById(R.id.popup_cancel);
	    TextView txt_title = (TextView)findViewById(R.id.common_title);
	    txt_title.setText(head);
	    TextView txt = (TextView)findViewById(R.id.popup_text);
	    txt.setText(stringId);
		// The reset detail message gets left-aligned text with padding, and yes/no button labels
		// replace the layout's defaults.
		if(stringId == R.string.reset_detail) {
			((TextView)findViewById(R.id.popup_text)).setGravity(Gravity.LEFT);
			((TextView)findViewById(R.id.popup_text)).setPadding(30, 10, 0, 0);
			((TextView)findViewById(R.id.popup_ok)).setText(R.string.yes);
    		((TextView)findViewById(R.id.popup_cancel)).setText(R.string.no);
		}

	    mBtnOk.setOnClickListener(this);
	    mBtnCancel.setOnClickListener(this);
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
	}
	
    public DialogCommon(Context context, int head, String body) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        mBtnOk = (Button)findViewById(R.id.popup_ok);
        mBtnCancel = (Button)findViewById(R.id.popup_cancel);
        ((TextView)findViewById(R.id.common_title)).setText(head);
        ((TextView)findViewById(R.id.popup_text)).setText(body);
        // Only the battery limit title switches the body to left alignment with padding.
        if(head == R.string.battery_limit) {
            ((TextView)findViewById(R.id.popup_text)).setGravity(Gravity.LEFT);
            ((TextView)findViewById(R.id.popup_text)).setPadding(30, 10, 0, 0);
        }
        
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
    }	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public static DialogCommon getInstance() {
		return sInstance;
	}
	
	/**
	 * Overrides the layout's button labels with two string ids; nothing changes if either button
	 * was not found.
	 */
	public void setButtonText(int IDok, int IDcancel) {
    	if(mBtnOk != null && mBtnCancel != null) {
    		mBtnOk.setText(IDok);
    		mBtnCancel.setText(IDcancel);
    	}
    }
	
    /**
     * Clears the shared reference whether or not it points at this dialog; it does not dismiss
     * anything.
     */
    public void destroy() {
    	Trace.i("destory()");
        if (sInstance != null) {
        	sInstance = null;
        }
    }
    
	public DialogCommon setListener(OnDialogListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Any click dismisses. If a listener is set, it is told first which of the two buttons was
	 * pressed.
	 */
	public void onClick(View v) {
        if(v.getId() == R.id.popup_ok) {
            if(mListener != null) {
            	mListener.onPositiveClicked();
            }
        } else if(v.getId() == R.id.popup_cancel) {
           if(mListener != null) {
        	   mListener.onNegativeClicked();
            }
        }
		dismiss();
	}
	
	/**
	 * title here is the message id, since it goes to the one-argument constructor.
	 */
	public static DialogCommon DialogBuilder(Context context, int title) {
		return new DialogCommon(context, title);
	}

    public static DialogCommon DialogBuilder(Context context, int head, int title) {
        return new DialogCommon(context, head, title);
    }
    
    public static DialogCommon DialogBuilder(Context context, int head, String body) {
        return new DialogCommon(context, head, body);
    }
    
}
