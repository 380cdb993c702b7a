/*
 * Shows an hour picker limited to 1 through 9, with the current value in the middle label and its
 * neighbours above and below. Taps on the arrows or the neighbour labels step the value with
 * wrap-around through setHour, which rewrites all three labels. The middle label is the only store
 * of the value, and getHour reads it back. OK checks the value, then hands the click to the
 * listener from setClickListener and closes the dialog.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mobiletv.app.R;

public class DialogHour extends Dialog implements View.OnClickListener {

	private Button mBtnOK = null;
	private ImageView mHourUp=null;
	private ImageView mHourDown=null;
	private TextView mHourText=null, mHourTextUp=null, mHourTextDown=null;
	private TextView mTitle = null;

	private View.OnClickListener mClickListener = null;

	public DialogHour(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_hour);

		mBtnOK = (Button) findViewById(R.id.hour_ok);
		mHourUp = (ImageView) findViewById(R.id.hour_up);
		mHourDown = (ImageView) findViewById(R.id.hour_down);
		mHourText = (TextView) findViewById(R.id.hour_text);
		mHourTextUp = (TextView) findViewById(R.id.hour_text_up);
		mHourTextDown = (TextView) findViewById(R.id.hour_text_down);
		mTitle = (TextView) findViewById(R.id.hour_title);


		mHourUp.setOnClickListener(this);
		mHourDown.setOnClickListener(this);
		mHourTextUp.setOnClickListener(this);
		mHourTextDown.setOnClickListener(this);

		initText();

		mBtnOK.setOnClickListener(this);

		DialogUtil.setPosition(this );
		DialogUtil.setContrast(this);
		DialogUtil.setAudioControl(this);
	}
	
	public void setClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hour_up:
		case R.id.hour_text_up:
			// Up wraps at the top: 9 becomes 1, while 4 becomes 5.
			int hour = getHour();
			if (hour >= 9) {
				hour = 1;
			} else {
				hour += 1;
			}
			setHour(hour);
			break;
		case R.id.hour_down:
		case R.id.hour_text_down:
			// Down wraps the other way: 1 becomes 9, while 6 becomes 5.
			int lowerHour = getHour();
			if (lowerHour <= 1) {
				lowerHour = 9;
			} else {
				lowerHour -= 1;
			}
			setHour(lowerHour);
			break;
		case R.id.hour_ok:
			if (!checkValue()) {
				DialogToast.Show(R.string.insert_valid_time);
			} else {
				// The listener receives the OK button view and runs before dismiss, so it can
				// still read getHour.
				mClickListener.onClick(v);
				dismiss();
			}
			break;
		}
	}

	public void initText() {
		setHour(1);
	}

	private boolean checkValue() {

		// Accepts 1 to 99 and refuses zero.
		return (getHour() >= 0 && getHour() <= 99) && (getHour() != 0);
	}

	private void setString(int value, TextView field) {
		field.setText(String.valueOf(value));
	}

	public int getHour() {
		// Parses the middle label's text, so it returns whatever setHour last wrote there.
		return Integer.parseInt("" + mHourText.getText());
	}

	public void setHour(int value) {
		setString(value, mHourText);
		// The label above shows the lower neighbour and the label below shows the higher one, each
		// wrapping within 1 to 9: value 5 shows 4 above and 6 below, value 1 shows 9 above, and
		// value 9 shows 1 below.
		if(value==1)
		setString(9,mHourTextUp);
		else
		setString(value-1,mHourTextUp);
		if(value==9)
		setString(1,mHourTextDown);
		else
		setString(value+1,mHourTextDown);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int title) {
		mTitle.setText(title);
	}

	public void setVisibilityAfterText() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
