/*
 * Offers a choice to reserve one broadcast program either for watching or for recording, and
 * stores that choice. The program is handed in through the two-argument constructor, and its name
 * fills the title. A tap on either choice checks the program's time span against existing
 * reservations. If there is no clash, it writes the program to the reservation and program stores
 * and arms an alarm for it. The one-argument constructor builds the same layout but attaches no
 * click handlers and sets no program.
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
import com.android.mobiletv.app.manager.DBProgramManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.provider.DBProgram;

public class DialogAutoReserve extends Dialog implements View.OnClickListener {
    
	private TextView		mTitle         = null;
	private Button          mBtnCancel     = null;
	private TextView        mReservePlay   = null;
	private TextView        mReserveRecord = null;
    /**
     * Program being reserved; its mPgmIntent is overwritten in onClick before it is stored
     * anywhere.
     */
    private DBProgram       mProgram       = null;

	public DialogAutoReserve(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
	    
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dialog_auto_reserve);
        mBtnCancel = (Button)findViewById(R.id.auto_reserve_cancel);
        mReservePlay = (TextView)findViewById(R.id.auto_reserve_text_play);
        mReserveRecord = (TextView)findViewById(R.id.auto_reserve_text_record);
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);	    
	}
	
	public DialogAutoReserve(Context context, DBProgram program) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
	    mProgram = program;
	    
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dialog_auto_reserve);
    	mTitle = (TextView)findViewById(R.id.auto_reserve_title);
        mBtnCancel = (Button)findViewById(R.id.auto_reserve_cancel);
        mReservePlay = (TextView)findViewById(R.id.auto_reserve_text_play);
        mReserveRecord = (TextView)findViewById(R.id.auto_reserve_text_record);
        mTitle.setText(mProgram.mPgmName);
        
	    mBtnCancel.setOnClickListener(this);
	    mReservePlay.setOnClickListener(this);
	    mReserveRecord.setOnClickListener(this);
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
	}

	/**
	 * Cancel reaches the default branch and only dismisses. For both choices, a false result from
	 * checkReservation means the span clashes with a stored reservation. A toast is then shown and
	 * the method returns before dismiss, so the dialog stays open.
	 */
	public void onClick(View v) {
		Context context = getContext();
		ScreenManager.getInstance().getActivity();
		
		switch (v.getId()) {
		case R.id.auto_reserve_text_record:
		    if(!DBReserveManager.checkReservation(context, mProgram.mTimeStart, mProgram.mTimeEnd)) {
				DialogToast.Show(R.string.exist_scheduled);
				return;			
			}
        	// Intent 2 marks a recording and 1 (the play branch) a viewing. It is set first so
        	// both stores and the alarm receive the same value.
        	mProgram.mPgmIntent = 2;
        	// The reservation store is written before the program store and the alarm; the same
        	// steps repeat in the play branch.
        	DBReserveManager.updateOrInsert(context, mProgram);
        	DBProgramManager.updateOrInsert(context, mProgram);
        	ReserveManager.getInstance().setAlaram(context, mProgram, true);
        	DialogToast.Show(R.string.reserved_to_record);
			break;
		case R.id.auto_reserve_text_play:
		    if(!DBReserveManager.checkReservation(context, mProgram.mTimeStart, mProgram.mTimeEnd)) {
				DialogToast.Show(R.string.exist_scheduled);
				return;			
			}
        	mProgram.mPgmIntent = 1;
        	DBReserveManager.updateOrInsert(context, mProgram);
        	DBProgramManager.updateOrInsert(context, mProgram);
        	ReserveManager.getInstance().setAlaram(context, mProgram, true);
    		DialogToast.Show(R.string.reserved_to_play);
			break;
		default:
			break;
		}
    	dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public static DialogAutoReserve DialogBuilder(Context context, DBProgram program) {
		return new DialogAutoReserve(context, program);
	}
}
