/*
 * Shows the progress of a channel scan as a percentage label and a seek bar, with a running count
 * of channels found. Callers set the total with setMax, then report each step with
 * increaseProgress or jump ahead with setProgress. Both methods clamp the progress to mMax and
 * redraw the label and the bar. Cancel and Back both stop the scan through Controller and show a
 * toast with the final count.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;

public class DialogScan extends Dialog implements View.OnClickListener {
	/**
	 * Total number of steps; progress is shown as a share of this value.
	 */
	private int mMax = 100;

	private SeekBar mSeekBar;
	private   int mProgress = 0;
	
	/**
	 * Counts only the steps that found a channel, and is never reset after construction.
	 */
	private int mChannelsFound=0;


  public DialogScan(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        mProgress=0;
        ((LinearLayout)findViewById(R.id.dialog_progress_cancel)).setOnClickListener(this);
				mSeekBar = (SeekBar) findViewById(R.id.dialog_progress_progressbar);
				// the progress bar only displays progress, so touches are swallowed
				mSeekBar.setOnTouchListener(new View.OnTouchListener() {
					  @Override
					public boolean onTouch(View v, MotionEvent event) {
					     return true;
					  }
					  });
				DialogUtil.setPosition(this, 300,0,0,100 );
				DialogUtil.setContrast(this);
				DialogUtil.setAudioControl(this);
	}

  public DialogScan setMax(int maxVal) {
      mMax = maxVal;
      return this;
  }

  public DialogScan setTitleText(int resId) {
      ((TextView)findViewById(R.id.dialog_progress_title)).setText(resId);
      return this;
  }

  public DialogScan setContentText(int resId) {
      ((TextView)findViewById(R.id.dialog_progress_status)).setText(resId);
      return this;
  }

  public DialogScan setContentText(String str) {
      ((TextView)findViewById(R.id.dialog_progress_status)).setText(str);
      return this;
  }

  private void updateSeekBar() {
      // Passes the percentage, not the raw step count: 10 of 40 sets the bar to 25.
      mSeekBar.setProgress(mProgress*100 / mMax);
  }

  public DialogScan setProgress(int value) {

      // Sets an absolute step count and leaves the channel count untouched.
      mProgress =value;

      // Any value above the total is shown as 100%. Integer division rounds down, so 1 of 3 shows
      // 33%.
      if (mProgress > mMax) mProgress = mMax;

      ((TextView)findViewById(R.id.dialog_progress_percentage)).setText(Integer.toString(mProgress*100/mMax)+"%");
      updateSeekBar();
      return this;
  }

  /**
   * One call per scanned step. mProgress counts every step, while mChannelsFound counts only the steps
   * that found a channel. For example, 40 steps with 6 hits show 6 found and, with mMax 40, 100%.
   */
  public DialogScan increaseProgress(boolean ischannelfound) {
	  if(ischannelfound)
	  {
		  mChannelsFound =mChannelsFound+1;
	  }
      ((TextView)findViewById(R.id.dialog_progress_status)).setText(getContext().getString(R.string.channel_found, mChannelsFound));
      Trace.d("devA / increaseProgress / success = "+ischannelfound+" / mValue = "+mChannelsFound);
      mProgress++;
      Trace.d("devB / increaseProgress / mProgress = "+mProgress+"mMax = "+mMax);

      // Steps past mMax stay at 100%.
      if (mProgress > mMax) mProgress = mMax;

      ((TextView)findViewById(R.id.dialog_progress_percentage)).setText(Integer.toString(mProgress*100/mMax)+"%");
      Trace.d("devA / increaseProgress / mProgress*100/mMax = "+mProgress*100/mMax);
      updateSeekBar();
      return this;
  }

  public static DialogScan DialogBuilder(Context context) {
      return new DialogScan(context);
  }


	public void onClick(View v) {
    switch(v.getId()) {
    case R.id.dialog_progress_cancel:
    	// Stops the scan, closes the dialog and reports how many channels were found.
    	Controller.getController().stopScan();
      this.dismiss();
      DialogToast.Show(R.string.channel_found, mChannelsFound);
      break;
    }
  }

	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      return super.onKeyDown(keyCode, event);
  }
	
	@Override
	public void onBackPressed(){
		// Back does the same as Cancel; super.onBackPressed then closes the dialog.
		Controller.getController().stopScan();
		DialogToast.Show(R.string.channel_found, mChannelsFound);
		super.onBackPressed(); 
	}
}
