/*
 * Asks which SIM to send an SMS through, hands the choice to GingaSmsSender and then closes.
 * Ticking the checkbox also stores the chosen SIM number in MTVPreferences.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.activity.GingaSmsSender;
import com.android.mobiletv.app.preferences.MTVPreferences;

public class DialogDualSim extends Dialog implements View.OnClickListener {
	private Button mBtnOk = null;
	private Button mBtnCancel = null;
	private CheckBox          mCheckBox1    = null;
	/**
	 * Shared preferences object, fetched once in the constructor and written only from onClick.
	 */
	private MTVPreferences    mPreferences  = null;

	public DialogDualSim(Context context, int stringId) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		mPreferences = MTVPreferences.getInstance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_dualsim);

	    mBtnOk = (Button)findViewById(R.id.dualsim_ok);
	    mBtnCancel = (Button)findViewById(R.id.dualsim_cancel);
	    mCheckBox1 = (CheckBox)findViewById(R.id.dualsim_checkbox1);

	    mBtnOk.setOnClickListener(this);
	    mBtnCancel.setOnClickListener(this);
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
	}

	// OK sends through SIM 1, cancel through SIM 2; the checkbox remembers the choice
	public void onClick(View v) {
        if(v.getId() == R.id.dualsim_ok) {
            // The preference is written only when the box is ticked, and before sending. Leaving
            // it unticked keeps any earlier saved SIM as it was.
            if(mCheckBox1.isChecked()) {
        		mPreferences.setDualSim(1);
    		}
            GingaSmsSender.getInstance().sendSMS(1);
		} else if(v.getId() == R.id.dualsim_cancel) {
            if(mCheckBox1.isChecked()) {
            	mPreferences.setDualSim(2);
    		}
			GingaSmsSender.getInstance().sendSMS(2);
		}
		// Any click, including one on neither button, closes the dialog.
		dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public static DialogDualSim DialogBuilder(Context context, int title) {
		return new DialogDualSim(context, title);
	}
}
