/*
 * Collects a duration as hours and minutes from two number pickers. Clicks go to the caller's
 * View.OnClickListener, set through setClickListener. Cancel always forwards the click and closes,
 * while OK does so only when checkValue accepts the pickers. The caller can read the result
 * through getHour and getMinute inside that callback, before the dialog is dismissed.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.mobiletv.app.R;

public class DialogDuration extends Dialog implements View.OnClickListener {
	private Button         mBtnOK       = null;
	private Button         mBtnCancel   = null;
	private TextView       mTitle       = null;
	private NumberPicker   mNumberHour  = null;
	private NumberPicker   mNumberMinute  = null;
	/**
	 * Picker sizes, so hours run 0 to 23 and minutes 0 to 59; checkValue reuses them as bounds.
	 */
	private static int HOUR_OF_VALUES	= 24;
	private static int MINUTE_OF_VALUES	= 60;
	
	private View.OnClickListener	mClickListener = null;
	
	public DialogDuration(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dialog_duration);
        mBtnOK = (Button)findViewById(R.id.duration_ok);
    	mBtnCancel = (Button)findViewById(R.id.duration_cancel);
    	mTitle = (TextView)findViewById(R.id.duration_title);

        mBtnOK.setOnClickListener(this);
    	mBtnCancel.setOnClickListener(this);

		mNumberHour = (NumberPicker)findViewById(R.id.numberHour);
		mNumberMinute = (NumberPicker)findViewById(R.id.numberMinute);		

		int i;
	    // Label arrays where entry i is the text of i, so picker values equal the displayed
	    // numbers.
	    String displayedHour[] = new String[HOUR_OF_VALUES];
	    String displayedMinute[] = new String[MINUTE_OF_VALUES];
		
		for(i=0; i<displayedHour.length; i++) {
			displayedHour[i] = Integer.toString(i);
		}		
		for(i=0; i<displayedMinute.length; i++) {
			displayedMinute[i] = Integer.toString(i);
		}
	    
	    mNumberHour.setMinValue(0);
	    mNumberHour.setMaxValue(displayedHour.length - 1);
	    mNumberHour.setDisplayedValues(displayedHour);
	    // With wrapping off, scrolling stops at 0 and at the maximum instead of going from 23 back
	    // to 0.
	    mNumberHour.setWrapSelectorWheel(false);

	    mNumberMinute.setMinValue(0);
	    mNumberMinute.setMaxValue(displayedMinute.length - 1);
	    mNumberMinute.setWrapSelectorWheel(false);
	    mNumberMinute.setDisplayedValues(displayedMinute);
	    
	    WindowManager.LayoutParams lpWin = getWindow().getAttributes();
		// Offsets the window 16 units along y from where its gravity places it.
		lpWin.y = -16;
		getWindow().setAttributes(lpWin);
		
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
	}
	
	public void setClickListener(View.OnClickListener onClickListener) {
		mClickListener = onClickListener; 
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.duration_cancel:
			// mClickListener is called without a null check, so it must be set before the first
			// click.
			mClickListener.onClick(v);
			dismiss();
			break;
		case R.id.duration_ok:
			// An invalid value shows a toast and leaves the dialog open, with the pickers as they
			// were.
			if(!checkValue()) {
				DialogToast.Show(R.string.insert_valid_time);
				break;
			}
			mClickListener.onClick(v);
			dismiss();

			break;
		default:
			break;
		}
	}

	// A duration must be within range and not zero
	private boolean checkValue() {
		// E.g. 0 h 0 min fails the last test, while 0 h 5 min or 2 h 0 min pass.
		if( getMinute() >= 0 && getMinute() < MINUTE_OF_VALUES	
				&& getHour() >= 0 && getHour() < HOUR_OF_VALUES
						&& !(getHour() == 0 && getMinute()== 0)) 
			return true;
		
		return false;
	}
	public int getHour() {
		return mNumberHour.getValue();
	}

	public int getMinute() {
		return mNumberMinute.getValue();
	}
	
	/**
	 * With wrapping off, NumberPicker clamps a value outside its range, e.g. 30 becomes 23.
	 */
	public void setHour(int hour) {
		mNumberHour.setValue(hour);
	}

	public void setMinute(int minute) {
		mNumberMinute.setValue(minute);
	}

	public void setTitle(String title) {
		mTitle.setText(title);	
	}
	
	public void setTitle(int resID) {
		mTitle.setText(resID);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
