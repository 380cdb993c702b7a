/*
 * Manual reservation form: a lazily created singleton inflates the manual_reserve_view stub once
 * and acts as click listener for the form's controls. Start and end moments are kept in ten int
 * fields using Date's conventions (year minus 1900, month 1 to 12); the picker callbacks update
 * them, and setTimeText or initText render them as text. The channel dialog fills the name and
 * physical channel, and the radio buttons fill the play or record intent. Save runs checkValues
 * and then reserve, which builds epoch times, checks them with DBReserveManager, stores the
 * DBReservation and sets its alarm; ScreenManager supplies the Activity and closes the view
 * through popView.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogChannelList;
import com.android.mobiletv.app.dialog.DialogSpinnerTwo;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.provider.DBReservation;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ViewAddSchedule implements IUIViewStub, View.OnClickListener
{
	
	static final int DATE_DIALOG_ID = 0;
	/**
	 * The only instance, created by getInstance; destroy() clears it so the next getInstance
	 * builds a new one.
	 */
	private static ViewAddSchedule sInstance = null;
	private Activity mActivity = null;
	private View mStub = null;
	/**
	 * The record being edited; reserve() writes the times, name, channel and intent into it before
	 * it is stored.
	 */
	private DBProgram mReserveInfo;
	private TextView mTVMode = null;
	/**
	 * Spinner position into TVMODE_TYPE, passed to DialogChannelList when the channel list is
	 * opened.
	 */
	private int mCurrentTVMode = 0;
	/**
	 * Set only by setChannel; mRevPch stays -1 until a channel has been chosen, and reserve()
	 * copies both into mReserveInfo.
	 */
	private String mRevProgName = null;
	private int mRevPch = -1;
	private TextView mProgName = null;
	private TextView mFrom_date = null;
	private TextView mFrom_time = null;
	private TextView mTo_date = null;
	private TextView mTo_time = null;
	private RadioButton mBtnReserveTypeRecord = null;
	private RadioButton mBtnReserveTypePlay = null;
	private LinearLayout btnSave = null;
	private LinearLayout btnCancel = null;
	private ScrollView mRev_scrollview = null;
	
	/**
	 * Spinner items; the chosen position indexes this array, and index 0 is the text shown at
	 * start.
	 */
	private static final int[] TVMODE_TYPE = {
		R.string.dual_modes,
		R.string.dtv_mode_only, 
		R.string.atv_mode_only 
	};
	
	/**
	 * Records which field the open picker dialog edits; onClick sets it before showing a picker,
	 * the listeners read it, and setTimeText resets it to NOT_SELECT.
	 */
	private enum TIMEMODE_TYPE {
		NOT_SELECT,
		FROM_DATE,
		FROM_TIME,
		TO_DATE,
		TO_TIME
	};
	/**
	 * Years are stored minus 1900 and months as 1 to 12, matching Date.getYear() and getMonth()+1;
	 * reserve() and the picker dialogs convert them back.
	 */
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mStartHour;
	private int mStartMinute;
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	private int mEndHour;
	private int mEndMinute;
	TIMEMODE_TYPE mTimeMode_type = TIMEMODE_TYPE.NOT_SELECT;
	private Handler mHandler = new Handler();
	/**
	 * Click debounce: while 1, onClick ignores every click; clickCheck sets it back to 0 1500 ms
	 * after the accepted click.
	 */
	int click_flag = 0;
	private Runnable clickCheck = new Runnable() {
		
		@Override
		public void run() {
			
			click_flag = 0;
		}
	};
	
	 // the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener DateListener =
	    new DatePickerDialog.OnDateSetListener() {
	            @Override
	            public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth) {
	            	// DatePicker months are 0-based, so picker month 0 is stored as 1, and the
	            	// year loses 1900; a callback arriving while the mode is not a date mode
	            	// changes nothing.
	            	if(mTimeMode_type == TIMEMODE_TYPE.FROM_DATE)
	            	{
	            		mStartYear = year-1900;
	            		mStartMonth = monthOfYear+1;
	            		mStartDay = dayOfMonth;
	            		setTimeText(mTimeMode_type);
	            	}
	            	else if(mTimeMode_type == TIMEMODE_TYPE.TO_DATE)
	            	{
	            		mEndYear = year-1900;
	            		mEndMonth = monthOfYear+1;
	            		mEndDay = dayOfMonth;
	            		setTimeText(mTimeMode_type);
	            	}
	            }
	    };
	    // the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener TimeListener =
			new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, 
						int hourOfDay, int minute) {
						// Hours arrive as 0 to 23 whatever clock style the dialog shows, and are
						// stored unchanged.
						if(mTimeMode_type == TIMEMODE_TYPE.FROM_TIME)
	            		{
	            			mStartHour = hourOfDay;
	            			mStartMinute = minute;
	            			setTimeText(mTimeMode_type);
	            		}
	            		else if(mTimeMode_type == TIMEMODE_TYPE.TO_TIME)
	            		{
	            			mEndHour = hourOfDay;
	            			mEndMinute = minute;
	            			setTimeText(mTimeMode_type);
	            		}
				}
			};
		
	/**
	 * Runs once per instance and returns early when ScreenManager has no Activity or it is
	 * finishing; otherwise it inflates the stub and looks up every view before initReserveInfo,
	 * which writes to them.
	 */
	private ViewAddSchedule()
	{
		mActivity = ScreenManager.getInstance().getActivity();
		if(mActivity == null || mActivity.isFinishing() == true) return;
		mStub = ((ViewStub)mActivity.findViewById(R.id.manual_reserve_view)).inflate();
		
		mTVMode = (TextView)mStub.findViewById(R.id.manual_reserve_tv_mode);
		mTVMode.setText(TVMODE_TYPE[0]);
		mProgName = (TextView)mStub.findViewById(R.id.manual_reserve_prog_name_edittext);
		mFrom_date = (TextView)mStub.findViewById(R.id.manual_reserve_from_date_text);
		mFrom_time = (TextView)mStub.findViewById(R.id.manual_reserve_from_time_text);
		mTo_date = (TextView)mStub.findViewById(R.id.manual_reserve_to_date_text);
		mTo_time = (TextView)mStub.findViewById(R.id.manual_reserve_to_time_text);
		mBtnReserveTypeRecord = (RadioButton)mStub.findViewById(R.id.btn_manual_reserve_type_record);
		mBtnReserveTypePlay = (RadioButton)mStub.findViewById(R.id.btn_manual_reserve_type_play);
		
		btnSave = (LinearLayout)mStub.findViewById(R.id.btn_manual_reserve_save);
		btnCancel = (LinearLayout)mStub.findViewById(R.id.btn_manual_reserve_cancel);
		mRev_scrollview = (ScrollView)mStub.findViewById(R.id.manual_reserve_scrollview);
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		mProgName.setOnClickListener(this);
		mTVMode.setOnClickListener(this);
		mFrom_date.setOnClickListener(this);
		mFrom_time.setOnClickListener(this);
		mTo_date.setOnClickListener(this);
		mTo_time.setOnClickListener(this);
		mBtnReserveTypeRecord.setOnClickListener(this);
		mBtnReserveTypePlay.setOnClickListener(this);
		
		initReserveInfo(null);
	}
	
	public static ViewAddSchedule getInstance()
	{
		if (sInstance == null)	sInstance = new ViewAddSchedule();
		return sInstance;
	}
	
	/**
	 * With null, builds a fresh DBReservation on the last watched channel with default times,
	 * clears the name and selects record; with a reservation, only adopts it as the record to
	 * fill, leaving the fields on screen as they are.
	 */
	private void initReserveInfo(DBReservation reserve)
	{
		if(reserve == null)
		{
			/* manual registration */
			mReserveInfo = new DBReservation();
			mReserveInfo.mPch = MTVPreferences.getInstance().getLastChannel();
			// Start is one minute from now and end one minute later; at 10:15:40, start becomes
			// 10:16 and end 10:17, since only the hour and minute are kept.
			Date startDate = new Date(System.currentTimeMillis() + 60000);
			Date endDate = new Date(startDate.getTime() + 60000);
			mStartYear = startDate.getYear();
			mStartMonth = startDate.getMonth()+1;
			mStartDay = startDate.getDate();
			mStartHour = startDate.getHours();
			mStartMinute = startDate.getMinutes();
			mEndYear = endDate.getYear();
			mEndMonth = endDate.getMonth()+1;
			mEndDay = endDate.getDate();
			mEndHour = endDate.getHours();
			mEndMinute = endDate.getMinutes();
			
			mProgName.setText("");
			initText();
			// 2: record
			setType(2);
		}
		else
		{
			mReserveInfo = reserve;
		}
	}
	
	/**
	 * Refreshes the one field named by type, zero-padding each part: month 3, day 7 gives "03/07/"
	 * plus the full year, and hour 9, minute 5 gives "09 : 05".
	 */
	private void setTimeText(TIMEMODE_TYPE type)
	{
		String strDate, strTime;
		switch(type)
		{
		case FROM_DATE:
			
			if(mStartMonth < 10)
				strDate = "0"+String.valueOf(mStartMonth);
			else
				strDate = String.valueOf(mStartMonth);
			if(mStartDay < 10)
				strDate += "/0"+String.valueOf(mStartDay);
			else
				strDate += "/"+String.valueOf(mStartDay);
			strDate += "/"+String.valueOf(mStartYear+1900);
			
			mFrom_date.setText(strDate);
			break;
		case FROM_TIME:
			if(mStartHour < 10)
				strTime = "0"+String.valueOf(mStartHour);
			else
				strTime = String.valueOf(mStartHour);
			if(mStartMinute < 10)
				strTime += " : 0"+String.valueOf(mStartMinute);
			else
				strTime += " : "+String.valueOf(mStartMinute);
			
			mFrom_time.setText(strTime);
			break;
		case TO_DATE:
			if(mEndMonth < 10)
				strDate = "0"+String.valueOf(mEndMonth);
			else
				strDate = String.valueOf(mEndMonth);
			if(mEndDay < 10)
				strDate += "/0"+String.valueOf(mEndDay);
			else
				strDate += "/"+String.valueOf(mEndDay);
			strDate += "/"+String.valueOf(mEndYear+1900);
			
			mTo_date.setText(strDate);
			break;
		case TO_TIME:
			if(mEndHour < 10)
				strTime = "0"+String.valueOf(mEndHour);
			else
				strTime = String.valueOf(mEndHour);
			if(mEndMinute < 10)
				strTime += " : 0"+String.valueOf(mEndMinute);
			else
				strTime += " : "+String.valueOf(mEndMinute);
			
			mTo_time.setText(strTime);
			break;
		default:
			break;
		}
		// Clearing the mode makes any later callback for the same dialog a no-op until a field is
		// clicked again.
		mTimeMode_type = TIMEMODE_TYPE.NOT_SELECT;
	}
	
	/**
	 * Renders all four fields at once in the same format as setTimeText, used when the form is
	 * reset.
	 */
	private void initText()
	{
		String strStartDate, strStartTime;
		if(mStartMonth < 10)
			strStartDate = "0"+String.valueOf(mStartMonth);
		else
			strStartDate = String.valueOf(mStartMonth);
		if(mStartDay < 10)
			strStartDate += "/0"+String.valueOf(mStartDay);
		else
			strStartDate += "/"+String.valueOf(mStartDay);
		strStartDate += "/"+String.valueOf(mStartYear+1900);
		if(mStartHour < 10)
			strStartTime = "0"+String.valueOf(mStartHour);
		else
			strStartTime = String.valueOf(mStartHour);
		if(mStartMinute < 10)
			strStartTime += " : 0"+String.valueOf(mStartMinute);
		else
			strStartTime += " : "+String.valueOf(mStartMinute);
			
		String strEndDate, strEndTime;
		if(mEndMonth < 10)
			strEndDate = "0"+String.valueOf(mEndMonth);
		else
			strEndDate = String.valueOf(mEndMonth);
		if(mEndDay < 10)
			strEndDate += "/0"+String.valueOf(mEndDay);
		else
			strEndDate += "/"+String.valueOf(mEndDay);
		strEndDate += "/"+String.valueOf(mEndYear+1900);
		if(mEndHour < 10)
			strEndTime = "0"+String.valueOf(mEndHour);
		else
			strEndTime = String.valueOf(mEndHour);
		if(mEndMinute < 10)
			strEndTime += " : 0"+String.valueOf(mEndMinute);
		else
			strEndTime += " : "+String.valueOf(mEndMinute);
			
		mFrom_date.setText(strStartDate);
		mTo_date.setText(strEndDate);
		mFrom_time.setText(strStartTime);
		mTo_time.setText(strEndTime);
	}
	
	
	/**
	 * Stores the intent code in mReserveInfo and checks the matching radio button, unchecking the
	 * other; any value other than 2 checks play.
	 */
	public void setType(int type)
	{
		mReserveInfo.mPgmIntent = type;
		mBtnReserveTypePlay.setEnabled(true);
		mBtnReserveTypeRecord.setEnabled(true);
		if(type == 2)
		{
			mBtnReserveTypeRecord.setChecked(true);
			mBtnReserveTypePlay.setChecked(false);
		}
		else
		{
			mBtnReserveTypeRecord.setChecked(false);
			mBtnReserveTypePlay.setChecked(true);
		}
	}
	
	/**
	 * Converts the stored fields to local-time epoch milliseconds, fills mReserveInfo and, if
	 * DBReserveManager.checkReservation accepts the range, saves it and sets its alarm; returns
	 * true only in that case.
	 */
	private boolean reserve()
	{
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getDefault());
		// Years and months are turned back into Calendar form: a stored year of 124 becomes 2024
		// and stored month 3 becomes index 2.
		cal.set(mStartYear + 1900, mStartMonth - 1, mStartDay, mStartHour, 
				mStartMinute, 0);
		mReserveInfo.mTimeStart = cal.getTime().getTime();
		// cal.set leaves the millisecond field from when the calendar was created, so 10:16:00.437
		// would be stored with 437 ms; subtracting the remainder makes it exactly 10:16:00.000.
		// The end time reuses cal and needs the same step.
		mReserveInfo.mTimeStart -= mReserveInfo.mTimeStart % 1000; // remove milliseconds
		cal.set(mEndYear + 1900, mEndMonth - 1, mEndDay, mEndHour, 
				mEndMinute, 0);
		mReserveInfo.mTimeEnd = cal.getTime().getTime();
		mReserveInfo.mTimeEnd -= mReserveInfo.mTimeEnd % 1000;
		
		mReserveInfo.mPgmName = mRevProgName;
		mReserveInfo.mPch = mRevPch;
		
		// A false result shows the exist_scheduled toast, nothing is stored, and the form stays
		// open.
		if(DBReserveManager.checkReservation(mActivity, mReserveInfo.mTimeStart, mReserveInfo.mTimeEnd)==false)
			DialogToast.Show(R.string.exist_scheduled);
		else
		{
			DBReserveManager.updateOrInsert(mActivity, mReserveInfo);
			ReserveManager.getInstance().setAlaram(mActivity, mReserveInfo, true);
			return true;
		}
		return false;
	}
	
	/**
	 * Checks run in order and stop at the first failure, each showing one toast: a program name
	 * must be chosen, start must fall in a later minute than now, and end must fall in a later
	 * minute than start; returns true only when all pass.
	 */
	private boolean checkValues()
	{
		Date date = new Date();
		
		// The field is filled only by setChannel, so an empty text means no channel was picked.
		if(mProgName.getText().toString().equals(""))
			DialogToast.Show(R.string.wrong_program_name);
		else
		if(mStartYear < date.getYear())
			DialogToast.Show(R.string.insert_valid_time);
		else
		if(mStartYear == date.getYear() && 
				(mStartMonth < date.getMonth()+1 || 
				(mStartMonth == date.getMonth()+1 && mStartDay < date.getDate())))
			DialogToast.Show(R.string.insert_valid_time);
		else
		if(mStartYear == date.getYear() && 
				mStartMonth == date.getMonth()+1 && mStartDay == date.getDate() && 
				(mStartHour < date.getHours() ||
				(mStartHour == date.getHours() && 
						mStartMinute <= date.getMinutes())))
			DialogToast.Show(R.string.insert_valid_time);
		else
		if(mEndYear < mStartYear)
			DialogToast.Show(R.string.insert_valid_time);
		else
		if(mEndYear == mStartYear && 
				(mEndMonth < mStartMonth || 
				(mEndMonth == mStartMonth && mEndDay < mStartDay)))
			DialogToast.Show(R.string.insert_valid_time);
		else
		if(mEndYear == mStartYear && 
				mEndMonth == mStartMonth && mEndDay == mStartDay && 
				(mEndHour < mStartHour ||
				(mEndHour == mStartHour && 
						mEndMinute <= mStartMinute )))
			DialogToast.Show(R.string.insert_valid_time);
		else
			return true;
		// Reached after any failed check.
		return false;
	}
	
	@Override
	public void destroy()
	{
		Trace.d("Detail_destory()");
		// Only the static reference is cleared; the inflated view stays in the Activity.
		if (sInstance != null) sInstance = null;
	}
	
	@Override
	public void hide()
	{
		// Resets the debounce so the next show accepts clicks at once.
		click_flag = 0;
		mStub.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean isShow(){return mStub.isShown();}

	@Override
	public void show()
	{
		click_flag = 0;
		// Each plain show starts a new manual reservation with fresh default times, discarding
		// earlier edits.
		initReserveInfo(null);
		int desiredPosition = 0;
		mRev_scrollview.scrollTo(0, desiredPosition);
		ViewSystemIndicator.getInstance().show();
		mStub.setVisibility(View.VISIBLE);
	}
	
	public void show(DBReservation reserve)
	{
		// Unlike show(), this neither resets the debounce nor shows the system indicator.
		initReserveInfo(reserve);
		
		int desiredPosition = 0;
		mRev_scrollview.scrollTo(0, desiredPosition);
		
		mStub.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		if(click_flag == 1) return;
		click_flag = 1;
		// The reset is posted for every accepted click, including ones that open dialogs.
		mHandler.postDelayed(clickCheck, 1500);
		switch (v.getId()) {
		case R.id.btn_manual_reserve_save:
			// A failed validation or a refused reservation leaves the form open for correction.
			if(checkValues())
			{
				// The view is closed only when reserve() saved.
				if(reserve())
				{
					int desiredPosition = 0;
					mRev_scrollview.scrollTo(0, desiredPosition);
					
					ScreenManager.getInstance().popView();
				}
			}
			break;
		case R.id.btn_manual_reserve_cancel:
			// Cancel closes the view without storing anything; the form is reset by the next
			// show().
			int desiredPosition = 0;
			mRev_scrollview.scrollTo(0, desiredPosition);
			ScreenManager.getInstance().popView();
			break;
		case R.id.manual_reserve_tv_mode:
			// The chosen position updates both the label and the mode later passed to the channel
			// list.
			DialogSpinnerTwo.DialogBuilder(mActivity, R.string.tv_mode)
			.setItem(TVMODE_TYPE)
			.setBasePosition(0)
			.setListener(
					new DialogSpinnerTwo.SpinnerListener() {
						@Override
						public void OnSpinnerClosed(int position) {
							mTVMode.setText(TVMODE_TYPE[position]);
							mCurrentTVMode = position;
						}
					}).show();
			break;
		case R.id.manual_reserve_prog_name_edittext:
			
			// The chosen channel arrives through setChannel, which fills the name field and the
			// values reserve() stores.
			DialogChannelList.DialogBuilder(mActivity, R.string.program_name, mCurrentTVMode).setListener(
					new DialogChannelList.ChannelListListener() {
						@Override
						public void OnChannelListClosed(DBChannel ch)
						{
							setChannel(ch);
						}
					}).show();
			break;
		case R.id.manual_reserve_from_date_text:
			mTimeMode_type = TIMEMODE_TYPE.FROM_DATE;
			// Seeds the picker with the current start date, converting back to a full year and a
			// 0-based month.
			DatePickerDialog from_date_dialog = 
				new DatePickerDialog( mActivity, 
			            DateListener, 
			            mStartYear+1900,
			            mStartMonth-1, 
			            mStartDay);
			from_date_dialog.show();
			// for volume control
			DialogUtil.setAudioControl(from_date_dialog);
			break;
		case R.id.manual_reserve_from_time_text:
			mTimeMode_type = TIMEMODE_TYPE.FROM_TIME;
			// The false argument opens the picker with a 12-hour clock; the stored hour stays 0 to
			// 23.
			TimePickerDialog from_time_dialog = 
				new TimePickerDialog(mActivity, 
                    TimeListener, 
                    mStartHour, mStartMinute, false);
			from_time_dialog.show();
			// for volume control
			DialogUtil.setAudioControl(from_time_dialog);
			break;
		case R.id.manual_reserve_to_date_text:
			mTimeMode_type = TIMEMODE_TYPE.TO_DATE;
			// Same conversion as the start date, using the end fields.
			DatePickerDialog to_date_dialog = 
				new DatePickerDialog( mActivity, 
			            DateListener, 
			            mEndYear+1900,
			            mEndMonth-1, 
			            mEndDay);
			to_date_dialog.show();
			// for volume control
			DialogUtil.setAudioControl(to_date_dialog);
			break;
		case R.id.manual_reserve_to_time_text:
			mTimeMode_type = TIMEMODE_TYPE.TO_TIME;
			TimePickerDialog to_time_dialog = 
				new TimePickerDialog(mActivity, 
                    TimeListener, 
                    mEndHour, mEndMinute, false);
			to_time_dialog.show();
			// for volume control
			DialogUtil.setAudioControl(to_time_dialog);
			break;
		case R.id.btn_manual_reserve_type_record:
			// 2: record
			setType(2);
			break;
		case R.id.btn_manual_reserve_type_play:
			// 1: play
			setType(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the virtual number and name, so channel 7 with name N reads "7 N", and keeps the name
	 * and physical number for reserve().
	 */
	public void setChannel(DBChannel channel)
	{
		mProgName.setText(Integer.toString(channel.mVirtualNum) +
				" " + channel.mChannelName);
		mRevProgName = channel.mChannelName;
		mRevPch = channel.mPhysicalNum;
	}

	/**
	 * The lifecycle hooks from IUIViewStub have empty bodies here, so the form keeps its fields
	 * across pause and resume.
	 */
	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
}
