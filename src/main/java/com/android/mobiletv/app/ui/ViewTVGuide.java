/*
 * Shows the program guide for the last-watched channel as a list of programs, inflated once from a
 * view stub into a lazily created singleton. The constructor wires the title buttons, the list and
 * a swipe detector, then fills the title and the list. show() refreshes both and preselects the
 * first row. initListView is the one place that moves mCurrentDate and re-queries DBProgram
 * through the content resolver: from the current time for today, or one day earlier or later on a
 * horizontal fling. TVGuideAdapter binds each row, colours it against the clock, marks
 * reservations and opens the reservation dialog from the row's schedule icon; mSelectedProgram
 * decides which row expands its detail text.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.dialog.DialogAutoReserve;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBProgram;
import com.android.mobiletv.app.provider.DBReservation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/*
 * @class ViewTVGuide
 * 
 * @brief TV guide view
 */

public class ViewTVGuide implements IUIViewStub, View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener {

	/** singleton pattern - instance */
	private static ViewTVGuide sInstance = null;

	/** instance of current activity */
	private Activity mActivity = null;

	/** XML Layout Stub */
	private View mStub = null;

	/**
	 * Icons for each row's schedule button, indexed by the ICON_SCHEDULE_* constants and loaded
	 * once in the constructor so bindView can reuse them for every row.
	 */
	private Drawable[] mScheduleDrawable = null;

	/**
	 * Indexes into mScheduleDrawable; PLAY and RECORD are picked in bindView for reservation
	 * intents 1 and 2.
	 */
	private static final byte ICON_SCHEDULE_NORMAL = 0;
	private static final byte ICON_SCHEDULE_PLAY = 1;
	private static final byte ICON_SCHEDULE_RECORD = 2;

	/** list view with EPG */
	private ListView mTVGuideList = null;

	/** list view adapter to show EPG */
	private TVGuideAdapter mTVGuideListAdapter = null;

	/** title - channel name */
	private TextView mChannelName = null;

	/** title - program date */
	private TextView mProgramDate = null;

	/** title - calendar icon */
	private ImageView mLeftArrow = null;

	/** title - channel button */
	private ImageView mBtnChannel = null;

	/* title - TV guide */
	private LinearLayout mTV_Guid = null;

	/* title - Today */
	private TextView mBtnToDay = null;

	/** current channel */
	private DBChannel mCurrentChannel = null;

	/**
	 * Change types for initListView: TODAY resets the date from the broadcast time or the clock,
	 * while LEFT and RIGHT step it back or forward by one day.
	 */
	private static final int CHANGE_DATE_TODAY = 0;

	private static final int CHANGE_DATE_LEFT = 1;

	private static final int CHANGE_DATE_RIGHT = 2;

	/* changed date */
	private long mCurrentDate;

	/** Cursor to show list view */
	private Cursor mProgramCursor = null;

	/** current selected program (for TVGuide list item) */
	private DBProgram mSelectedProgram = null;

	/** Gesture Detector */
	private GestureDetector mGestureDetector = null;

	/**
	 * Fling limits used by SwipeGestureDetector: a fling counts only if it travels more than 120
	 * horizontally, moves faster than 200 horizontally and drifts no more than 200 vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 200;

	/** Singleton Pattern - constructor */
	private ViewTVGuide() {
		Trace.d("ViewTVGuide constructor called.");

		/** Get activity instance from Screen Manager */
		mActivity = ScreenManager.getInstance().getActivity();
		// Without a live activity nothing can be inflated, so construction stops here and every
		// view field stays null.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}

		mScheduleDrawable = new Drawable[3];
		mScheduleDrawable[ICON_SCHEDULE_NORMAL] = mActivity.getResources().getDrawable(
				R.drawable.set_schedule_on); // NORMAL
		mScheduleDrawable[ICON_SCHEDULE_PLAY] = mActivity.getResources().getDrawable(
				R.drawable.icon_schedule_play); // PLAY
		mScheduleDrawable[ICON_SCHEDULE_RECORD] = mActivity.getResources().getDrawable(
				R.drawable.icon_schedule_record); // RECORD

		/** Inflate view stub */
		mStub = ((ViewStub) mActivity.findViewById(R.id.tv_guide_stub))
				.inflate();

		/** initialize views */
		mChannelName = (TextView) mStub
				.findViewById(R.id.tv_guide_title_ch_name);
		mProgramDate = (TextView) mStub.findViewById(R.id.tv_guide_current_date);
		mLeftArrow = (ImageView) mStub.findViewById(R.id.tv_guide_title_icon_calendar);
		mBtnChannel = (ImageView) mStub.findViewById(R.id.tv_guide_title_channel);
		mTVGuideList = (ListView) mStub.findViewById(R.id.tv_guide_listview);
		mTV_Guid = (LinearLayout) mStub.findViewById(R.id.tv_guid_Layout);
		mBtnToDay = (TextView) mStub.findViewById(R.id.tv_guide_title_today);

		/** set onclick listener */
		mLeftArrow.setOnClickListener(this);
		mBtnChannel.setOnClickListener(this);
		mTVGuideList.setOnItemClickListener(this);
		// Touches on the guide layout go to this class's onTouch, which feeds the same gesture
		// detector.
		mTV_Guid.setOnTouchListener(this);
		mBtnToDay.setOnClickListener(this);

		/** set default showing */
		mStub.setVisibility(View.INVISIBLE);

		/** Gesture Listener */
		mGestureDetector = new GestureDetector(new SwipeGestureDetector());
		/** Gesture Listener */
		mStub.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning true consumes the touch, so the detector sees the whole gesture and
				// nothing falls through to views under the guide.
				return true;
			}
		});
        
		/** Gesture Listener */
		mTVGuideList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning false lets the list keep scrolling and handling item clicks while the
				// detector watches the same events for a fling.
				return false;
			}
		});

		// The title must be set first because initTitleArea resolves mCurrentChannel, and the
		// TODAY query in initListView needs it.
		initTitleArea();
		initListView(CHANGE_DATE_TODAY);
	}

	/**
	 * Singleton pattern - getInstance()
	 */
	public static ViewTVGuide getInstance() {
		// destroy() clears sInstance, so the next call runs the constructor again.
		if (sInstance == null) {
			sInstance = new ViewTVGuide();
		}
		return sInstance;
	}

	/** Gesture listener for swipe events */
	public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any exception while reading the two events is swallowed, and the fling is still
			// reported as handled.
			try {
				// Flings that drift vertically by more than SWIPE_MAX_OFF_PATH are ignored, so
				// vertical list scrolling is not taken as a day change.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// Example: a finger moving from x=400 to x=250 travels 150 to the left, which is
				// above 120, so with enough speed onRightSwipe shows the next day; the mirror
				// motion shows the previous day.
				if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					onRightSwipe();
				} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					onLeftSwipe();
				}
			} catch (Exception e) {
				// nothing
			}
			return true;
		}
	}

	/** if left swipe was performed */
	private void onLeftSwipe() {
		initListView(CHANGE_DATE_LEFT);
	}

	/** if right swipe was performed */
	private void onRightSwipe() {
		initListView(CHANGE_DATE_RIGHT);
	}

	/**
	 * initTitleArea - initiate title area to view channel information
	 */
	private void initTitleArea() {
		/** get last channel */
		if (MTVPreferences.getInstance().getLastChannel() > 0) {
			/** get current channel information using last channel */
			mCurrentChannel = DBChannelManager.find(mActivity, MTVPreferences
					.getInstance().getLastChannel());

			// find can return null, and then the title keeps its old text and mCurrentChannel is
			// null, which skips the TODAY query. If the stored channel is not positive,
			// mCurrentChannel keeps its previous value.
			if (mCurrentChannel != null) {
				// The title reads as the virtual number, a space, then the channel name.
				String chName = new StringBuilder().append(
						mCurrentChannel.mVirtualNum).append(" ").append(
						mCurrentChannel.mChannelName).toString();
				/** set title(channel name, channel number, color) */
				mChannelName.setText(chName);
			}
		}
	}

	/**
	 * initListView - initiate listview with current channel information
	 */
	private void initListView(int changeType) {
		// If no query runs below, mProgramCursor still holds the previous cursor, and the adapter
		// block rebinds that cursor.
		String selection = null;

		switch (changeType) {
		case CHANGE_DATE_TODAY:
			// The latest broadcast time from Controller is preferred over the device clock; -1
			// means no broadcast time is known.
			mCurrentDate = Controller.getController().getLatestTot();
			if (mCurrentDate == -1) {
				mCurrentDate = new Date().getTime();
			}
			if (MTVPreferences.getInstance().getLastChannel() > -1) {
				// Today's query matches the channel's physical number and keeps every program
				// whose end time is after mCurrentDate, so it is not limited to one day.
				if (mCurrentChannel != null) {

					// only programs that have not ended yet
					selection = "epg_pch="
							+ mCurrentChannel.mPhysicalNum;
					selection += " AND epg_etime>" + mCurrentDate;
											
					Trace.e(selection);
					mProgramCursor = mActivity.getContentResolver().query(
							DBProgram.CONTENT_URI, null, selection, null, null);
				}
			}
			break;
		case CHANGE_DATE_LEFT:
			// 1440 * 60 * 1000 = 86,400,000 ms, which is one day. The query keeps programs that
			// start strictly between the new mCurrentDate and one day later; e.g. from today 12:00
			// it covers yesterday 12:00 to today 12:00.
			mCurrentDate -= 1440 * 60 * 1000;
			if (MTVPreferences.getInstance().getLastChannel() > -1) {
				// Unlike the today query, this one uses the stored last-channel value directly as
				// epg_pch.
				selection = "epg_pch="
						+ MTVPreferences.getInstance().getLastChannel();
				selection += " AND epg_stime>"
						+ mCurrentDate;
				selection += " AND epg_stime<"
						+ (mCurrentDate + 1440 * 60 * 1000);
				Trace.e(selection);
				mProgramCursor = mActivity.getContentResolver().query(
						DBProgram.CONTENT_URI, null, selection, null, null);
			}
			break;
		case CHANGE_DATE_RIGHT:
			// This uses the same one-day window shifted forward. Swipes accumulate on
			// mCurrentDate, so two right swipes from today show the window starting the day after
			// tomorrow.
			mCurrentDate += 1440 * 60 * 1000;
			if (MTVPreferences.getInstance().getLastChannel() > -1) {
				selection = "epg_pch="
						+ MTVPreferences.getInstance().getLastChannel();
				selection += " AND epg_stime>"
						+ mCurrentDate;
				selection += " AND epg_stime<"
						+ (mCurrentDate + 1440 * 60 * 1000);
				Trace.e(selection);
				mProgramCursor = mActivity.getContentResolver().query(
						DBProgram.CONTENT_URI, null, selection, null, null);
			}
			break;
		default:
			break;
		}

		/** create adapter to show EPG */
		if (mProgramCursor != null) {
			// A managed cursor follows the activity's lifecycle. Each query gets a new adapter
			// instead of swapping the cursor in the old one.
			mActivity.startManagingCursor(mProgramCursor);
			mTVGuideListAdapter = new TVGuideAdapter(mActivity, mProgramCursor);
			mTVGuideList.setAdapter(mTVGuideListAdapter);
			// The ListView shows this empty view whenever the adapter has no rows.
			mTVGuideList.setEmptyView(mStub
					.findViewById(R.id.tv_guide_list_none));
		}

		// The date label follows mCurrentDate even when no new query ran; the pattern gives the
		// short weekday name followed by month/day/year.
		String date = new SimpleDateFormat("E MM/dd/yyyy").format(new Date(mCurrentDate));
		mProgramDate.setText(date);

	}

	/**
	 * @brief Adapter class to show listview using cursor
	 */
	private class TVGuideAdapter extends CursorAdapter implements
			View.OnClickListener {
		private final Context mContext;
		private final LayoutInflater mInflater;

		public TVGuideAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			DBProgram program = DBProgram.builder(cursor);

			// The row view carries its program as its tag, so onItemClick reads the selection back
			// without touching the cursor.
			view.setTag(program);

			TextView time = (TextView) view.findViewById(R.id.tv_guide_item_time);
			TextView name = (TextView) view.findViewById(R.id.tv_guide_item_prog_name);
			TextView detail = (TextView) view.findViewById(R.id.tv_guide_item_prog_detail);
			ImageView scheduleIcon = (ImageView) view.findViewById(R.id.tv_guide_item_schedule_icon);
			// The icon carries the same program, so onClick knows which program to reserve.
			scheduleIcon.setTag(program);
			scheduleIcon.setOnClickListener(this);

			// The time range is built as "HH:mm - HH:mm", e.g. "13:30 - 14:00".
			StringBuffer strDate = new StringBuffer();
			strDate.append(new SimpleDateFormat("HH:mm")
					.format(new Date(program.mTimeStart)));
			strDate.append(" - "
					+ new SimpleDateFormat("HH:mm").format(new Date(
							program.mTimeEnd)));
			time.setText(strDate);
			name.setText(program.mPgmName);
			detail.setText(program.mPgmDetail);

			// Only the selected program shows its detail text. With no selection, the recycled row
			// keeps whatever detail visibility it had. DBProgram.equals decides which row counts
			// as selected.
			if (mSelectedProgram != null && program != null) {
				if (mSelectedProgram.equals(program)) {
					detail.setVisibility(View.VISIBLE);
				} else {
					detail.setVisibility(View.GONE);
				}
			}

			/**
			 * 종료 시간이 지난 프로그램, 현재 방송 프로그램, 아직 방송 시간이 안된 프로그램의 색깔을 구분하기 위한 작업
			 */
			long serverTime = getServerTime();

			/** 현재 확인하고자 하는 시작 시간 */
			long startTime = program.mTimeStart;

			/** 현재 확인하고자 하는 종료 시간 */
			long endTime = program.mTimeEnd;

			// Ended programs use grey, the program airing now uses yellow (both bounds inclusive)
			// and later ones use white. For example, at 14:00 a 13:30–14:00 program still counts
			// as airing.
			if (serverTime > endTime) {
				time.setTextColor(0xFF888888);
				name.setTextColor(0xFF888888);
			} else if (serverTime >= startTime && serverTime <= endTime) {
				time.setTextColor(0xFFFFFF00);
				name.setTextColor(0xFFFFFF00);
			} else {
				time.setTextColor(0xFFFFFFFF);
				name.setTextColor(0xFFFFFFFF);
			}

			/**
			 * 예약 정보를 DB에서 받아와 아이콘과 프로그램 명 비교를 통해 아이콘을 보여주는 작업
			 */
			DBReservation reserve =DBReserveManager.find(mContext, 
					program.mTimeStart);
			// A reservation matches only when both its start time and its program name are
			// identical. An intent other than 1 or 2 leaves the icon as the recycled row had it.
			if (reserve != null && reserve.mPgmName.equals(program.mPgmName)) {
				switch (reserve.mPgmIntent) {
				case 1: // play
					scheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_PLAY]);
					break;
				case 2: // recording
					scheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_RECORD]);
					break;
				default:
					break;
				}
			} else {
				scheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_NORMAL]);
			}
			scheduleIcon.setVisibility(View.VISIBLE);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// newView only inflates the row layout; bindView fills it, so recycled rows reuse the
			// layout.
			return mInflater.inflate(R.layout.view_tv_guide_item, parent, false);
		}

		/**
		 * @return current system time
		 */
		private long getServerTime() {
			// This reads the device clock, not the broadcast time that initListView uses.
			return System.currentTimeMillis();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_guide_item_schedule_icon:
				DBProgram program = (DBProgram) v.getTag();
				// checkValues rejects programs that have already ended, and those get a toast
				// instead of the reservation dialog.
				if (program != null && checkValues(program)) {
					DialogAutoReserve.DialogBuilder(mActivity, program).show();
				} else {
					DialogToast.Show(R.string.reserve_passed);
				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void show() {
		/** initiate values */
		initTitleArea();
		// Each show reruns the TODAY query, so the list reflects the current time and channel.
		initListView(CHANGE_DATE_TODAY);

		if (mProgramCursor != null) {
			if (mProgramCursor.getCount() != 0) {
			
				/** forcely select first item in listview */
				mProgramCursor.moveToFirst();
				mSelectedProgram = DBProgram.builder(mProgramCursor);
				mTVGuideListAdapter.notifyDataSetChanged();
			}
		}
		
		Trace.d("show()");
		
		
		/** call showing system indicator */
		ViewSystemIndicator.getInstance().show();
		
		/** actual showing */
		mStub.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		Trace.d("hide()");
		/** hide layout */
		mStub.setVisibility(View.INVISIBLE);
	}

	@Override
	public void destroy() {
		// Only the static reference is cleared here, so getInstance builds a new instance next
		// time; the inflated views are not touched.
		if (sInstance != null) {
			/** make sInstance object as null */
			Trace.d("destroy()");
			sInstance = null;
		}
	}

	@Override
	public void onResume() {
		// nothing
	}

	@Override
	public void onPause() {
		// nothing
	}

	@Override
	public boolean isShow() {
		// isShown also requires every ancestor to be visible, so this can return false while mStub
		// itself is VISIBLE.
		Trace.d(String.format("isShow() - %s", mStub.isShown() ? "true"
				: "false"));
		return mStub.isShown();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The Today button resets the date and re-queries, whatever day the swipes had reached.
		case R.id.tv_guide_title_today:
			initListView(CHANGE_DATE_TODAY);
			break;
		case R.id.tv_guide_title_channel:
			sScrMgr.setState(ScreenManager.VIEW_STATE_CHANNEL_LIST);
			break;
		default:
			break;
		}
	}

	/**
	 * Gesture Touch Listener
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		/** register gesture detector */
		if (mGestureDetector != null) {
			// The detector is null when the constructor returned early.
			mGestureDetector.onTouchEvent(event);
		}
		return true;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The tag was set in bindView; the rebind then expands only this row's detail text.
		mSelectedProgram = (DBProgram) v.getTag();
		mTVGuideListAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns false once the program has ended. The current time is truncated to whole seconds, so
	 * with a true time of 1,000,999 ms and an end of 1,000,500 ms the value 1,000,000 is not
	 * greater, and the program still passes.
	 */
	private boolean checkValues(DBProgram program) {

		long currentTime;

		Date date = new Date();
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(date);

		currentTime = cal.getTime().getTime();
		currentTime = currentTime - (currentTime % 1000);

		if (currentTime > program.mTimeEnd) {
			return false;
		}

		return true;
	}
}
