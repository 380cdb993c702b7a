/*
 * Picks a percentage from 1 to 99 with two digit wheels, one for tens and one for ones. getPercent
 * and setPercent convert between the number and the two wheels. OK checks the range before
 * forwarding the click to the listener and closing. Cancel forwards the click and closes without a
 * check, and the listener can tell the two apart by the view id.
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

public class DialogPercent extends Dialog implements View.OnClickListener
{

	private Button mBtnOK = null;
	private Button mBtnCancel = null;
	private NumberPicker mNumber1per = null;
	private NumberPicker mNumber10per = null;
	private TextView mTitle = null;
	private View.OnClickListener mClickListener = null;
	/**
	 * Ten entries per wheel, one for each decimal digit from 0 to 9.
	 */
	private static int NUMBER_OF_VALUES = 10;

	public DialogPercent(Context context)
	{
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_percent);

		mBtnOK = (Button) findViewById(R.id.percent_ok);
		mBtnCancel = (Button) findViewById(R.id.percent_cancel);
		mTitle = (TextView) findViewById(R.id.percent_title);
		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mNumber10per = (NumberPicker) findViewById(R.id.number10per);
		mNumber1per = (NumberPicker) findViewById(R.id.number1per);

		String[] displayedValues10per = new String[NUMBER_OF_VALUES];
		String[] displayedValues1per = new String[NUMBER_OF_VALUES];

		for (int i = 0; i < displayedValues10per.length; i++)
		{
			// Both wheels get the same labels, "0" to "9", matching their values one to one.
			displayedValues10per[i] = Integer.toString(i);
			displayedValues1per[i] = Integer.toString(i);
		}

		mNumber1per.setMinValue(0);
		mNumber1per.setMaxValue(displayedValues1per.length - 1);
		// Wrapping is off, so a wheel stops at 0 and 9 instead of rolling over.
		mNumber1per.setWrapSelectorWheel(false);
		mNumber1per.setDisplayedValues(displayedValues1per);

		mNumber10per.setMinValue(0);
		mNumber10per.setMaxValue(displayedValues10per.length - 1);
		mNumber10per.setWrapSelectorWheel(false);
		mNumber10per.setDisplayedValues(displayedValues10per);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();  
		params.y =-16;
		getWindow().setAttributes(params);  

		DialogUtil.setContrast(this);
		DialogUtil.setAudioControl(this);
	}
	
	public void setClickListener(View.OnClickListener listener){
		mClickListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.percent_cancel:
			mClickListener.onClick(v);
			dismiss();
			break;
		case R.id.percent_ok:
			if (!checkValue())
			{
				DialogToast.Show(R.string.insert_valid_battery);
			}
			else
			{
				mClickListener.onClick(v);
				dismiss();
			}
			break;
		}
	}

	private boolean checkValue()
	{
		// Rejects 0, which means both wheels are at zero; the two wheels cannot go above 99.
		return (getPercent() > 0 && getPercent() <= 99);
	}

	public int getPercent()
	{
		// A tens wheel at 4 and a ones wheel at 7 give 47.
		return mNumber10per.getValue() * 10 + mNumber1per.getValue();
	}

	public void setPercent(int value)
	{
		// Splits the number into digits: 47 sets the ones wheel to 7 and the tens wheel to 4.
		mNumber1per.setValue(value % 10);
		mNumber10per.setValue(value / 10);
	}

	public void setTitle(String title)
	{
		mTitle.setText(title);
	}

	public void setTitle(int title)
	{
		mTitle.setText(title);
	}

	public void setVisibilityAfterText()
	{
	}

	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}
