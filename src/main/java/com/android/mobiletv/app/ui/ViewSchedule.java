/*
 * Builds and runs a schedule screen inflated from a ViewStub, with two tabs that share one
 * ListView: one lists stored reservations read through a content provider, the other lists free
 * phone and SD card memory. A single lazily created instance holds the inflated views. show()
 * first purges reservations whose start time has passed, then rebuilds both adapters and selects
 * the scheduled-program tab. Tab clicks swap the ListView's adapter, recolor the tab buttons and
 * record the focused tab. Tapping a reservation's remove icon opens a confirmation dialog whose OK
 * button hands that reservation to ReserveManager.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.DBReserveManager;
import com.android.mobiletv.app.manager.ReserveManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.provider.DBReservation;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Schedule screen with a scheduled program tab and a memory status tab.
 */

public class ViewSchedule implements IUIViewStub {
    /**
     * Values reported by getFocusTab(); the tab click handler sets one of them whenever a tab is
     * selected.
     */
    public static final byte FOCUS_TAB_SCHEDULED_PROGRAM = 0;
    public static final byte FOCUS_TAB_MEMORY_STATUS = 1;

    /**
     * Indexes into mReserveDrawable, which the constructor fills and bindView reads to pick a
     * row's icon.
     */
    private static final byte ICON_RESERVE_PLAY = 0;
    private static final byte ICON_RESERVE_RECORD = 1;

    /**
     * Item values held by MemorySatusAdapter; getView compares each item against these to choose
     * the icon and text.
     */
    private static final int MEMORY_INTERNAL = 0;
    private static final int MEMORY_EXTERNAL = 1;

    private static final byte TAB_ACTIVE = 0;
    private static final byte TAB_INACTIVE = 1;

    /**
     * Cleared by destroy(), so the next getInstance() call builds a fresh instance.
     */
    private static ViewSchedule sInstance = null;

    private Activity mActivity = null;
    private View mStub = null;

    private Drawable[] mReserveDrawable = null;

    /**
     * Starts on the scheduled-program tab, matching the tab that initTabButton selects on every
     * show().
     */
    private byte mFocusTab = FOCUS_TAB_SCHEDULED_PROGRAM;
    private Button mScheduledProgramTab = null;
    private Button mMemoryStatusTab = null;
    private ImageView mAddSchedule = null;
    private ImageView mScheduled_TabBar = null;
    private ImageView mMem_TabBar = null;

    private ListView mScheduledProgramList = null;
    private ReserveScheduleAdapter mScheduledProgramListAdapter = null;
    private MemorySatusAdapter mMemoryStatusAdapter = null;

    /**
     * Private so instances come only from getInstance(). The views are built only when the
     * ScreenManager activity exists and is not finishing; otherwise mStub stays null, and show,
     * hide and isShow all dereference it.
     */
    private ViewSchedule() {
        Trace.d("ViewSchedule");

        mActivity = ScreenManager.getInstance().getActivity();

        if (mActivity != null && !mActivity.isFinishing()) {
            mReserveDrawable = new Drawable[2];
            mReserveDrawable[ICON_RESERVE_PLAY] = mActivity
                    .getResources().getDrawable(R.drawable.icon_schedule_play);
            mReserveDrawable[ICON_RESERVE_RECORD] = mActivity
                    .getResources().getDrawable(R.drawable.icon_schedule_record);

            // Inflating replaces the stub in the activity's hierarchy, and every later lookup runs
            // on the returned root view, mStub.
            mStub = ((ViewStub) mActivity
                    .findViewById(R.id.schedule_stub)).inflate();

            mScheduledProgramTab = (Button) mStub.findViewById(R.id.scheduled_program_tab);
            mMemoryStatusTab = (Button) mStub.findViewById(R.id.memory_status_tab);
            mScheduled_TabBar = (ImageView) mStub.findViewById(R.id.scheduled_program_tab_bar);
            // The scheduled-program tab bar starts visible and the memory bar hidden, matching the
            // default tab.
            mScheduled_TabBar.setVisibility(View.VISIBLE);
            mMem_TabBar = (ImageView) mStub.findViewById(R.id.memory_status_tab_bar);
            mMem_TabBar.setVisibility(View.INVISIBLE);

            mAddSchedule = (ImageView) mStub.findViewById(R.id.add_schedule);
            mAddSchedule.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Open the screen for adding a schedule
                    sScrMgr.setState(ScreenManager.VIEW_STATE_MANUAL_RESERVE);
                }
            });

            // Kept hidden until show() is called.
            mStub.setVisibility(View.INVISIBLE);
        }
    }

    public static ViewSchedule getInstance() {
        if (sInstance == null) {
            Trace.d("getInstance()");
            sInstance = new ViewSchedule();
        }

        return sInstance;
    }

    public void show() {
        Trace.d("show()");

        // Runs before initReserveSchedule queries the provider, so reservations that have already
        // started do not appear in the rebuilt list.
        DBReserveManager.deleteReservationIfStartTimeHasPassed(mActivity, System.currentTimeMillis());

        mStub.setVisibility(View.VISIBLE);

        // Order matters: the tab handler run by initTabButton sets the ListView adapter from
        // mScheduledProgramListAdapter and mMemoryStatusAdapter, so both must be built first.
        initReserveSchedule();
        initMemoryStatus();
        initTabButton();

        ViewSystemIndicator.getInstance().show();
    }

    public void hide() {
        Trace.d("hide()");

        mStub.setVisibility(View.INVISIBLE);
    }

    public void destroy() {
        if (sInstance != null) {
            Trace.d("destroy()");
            sInstance = null;
        }
    }

    /**
     * isShown() is true only when the stub and all its ancestors are visible, so this can be false
     * even after show() if a parent is hidden.
     */
    public boolean isShow() {
        Trace.d(String.format("isShow() - %s",
                mStub.isShown() ? "true" : "false"));

        return mStub.isShown();
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * A single listener serves both tabs and tells them apart by view id. Calling it directly at
     * the end selects the scheduled-program tab each time the screen is shown.
     */
    private void initTabButton() {
        OnClickListener tabClickHandler = new OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.scheduled_program_tab:
                    Trace.d("reserve_schedule_tab Button Click");

                    mMem_TabBar.setVisibility(View.INVISIBLE);
                    mMemoryStatusTab.setTextColor(mActivity.getResources().getColor(R.color.tab_disable));
                    mScheduled_TabBar.setVisibility(View.VISIBLE);
                    // 0xFFFFFFFF is opaque white for the active tab's text; the inactive tab takes
                    // the tab_disable color.
                    mScheduledProgramTab.setTextColor(0xFFFFFFFF);

                    // Both tabs use the same ListView, so switching tabs swaps its adapter instead
                    // of showing a second list.
                    mScheduledProgramList.setAdapter(mScheduledProgramListAdapter);

                    mFocusTab = FOCUS_TAB_SCHEDULED_PROGRAM;
                    break;
                case R.id.memory_status_tab:
                    Trace.d("memory_status_tab Button Click");

                    mScheduled_TabBar.setVisibility(View.INVISIBLE);
                    mScheduledProgramTab.setTextColor(mActivity.getResources().getColor(R.color.tab_disable));
                    mMem_TabBar.setVisibility(View.VISIBLE);
                    mMemoryStatusTab.setTextColor(0xFFFFFFFF);

                    mScheduledProgramList.setAdapter(mMemoryStatusAdapter);

                    mFocusTab = FOCUS_TAB_MEMORY_STATUS;
                    break;
                }

                // Refreshes both adapters, not only the newly attached one.
                if (mScheduledProgramList != null) {
                    refreshListView();
                }
            }
        };

        mMemoryStatusTab.setOnClickListener(tabClickHandler);
        mScheduledProgramTab.setOnClickListener(tabClickHandler);

        tabClickHandler.onClick(mScheduledProgramTab);
    }

    /**
     * Queries every reservation row with no projection, filter or sort order. The activity then
     * manages the cursor's lifecycle. If the query returns null, the adapter field keeps its
     * previous value.
     */
    private void initReserveSchedule() {
        mScheduledProgramList = (ListView) mStub.findViewById(R.id.scheduled_program_list);

        Cursor itemCursor = mActivity.getContentResolver().query(
                DBReservation.CONTENT_URI,
                null, null, null, null);

        if (itemCursor != null) {
            mActivity.startManagingCursor(itemCursor);
            mScheduledProgramListAdapter = new ReserveScheduleAdapter(mActivity, itemCursor);
            mScheduledProgramList.setAdapter(mScheduledProgramListAdapter);
        }
    }

    /**
     * A new adapter is built on every show(), so the two items are never added twice to the same
     * adapter.
     */
    private void initMemoryStatus() {
        mMemoryStatusAdapter = new MemorySatusAdapter(mActivity,
                R.layout.view_memory_status_item);
        mMemoryStatusAdapter.add(MEMORY_INTERNAL);
        mMemoryStatusAdapter.add(MEMORY_EXTERNAL);
    }

    /**
     * Both adapters are null-checked because either may not exist yet; notifyDataSetChanged makes
     * the ListView re-bind its rows.
     */
    public void refreshListView() {
        if (mScheduledProgramListAdapter != null) {
            mScheduledProgramListAdapter.notifyDataSetChanged();
        }

        if (mMemoryStatusAdapter != null) {
            mMemoryStatusAdapter.notifyDataSetChanged();
        }
    }

    public byte getFocusTab() {
        return mFocusTab;
    }

    /**
     * Holds the two integer item values and renders each as an icon plus a label with the free
     * space.
     */
    private class MemorySatusAdapter extends ArrayAdapter<Integer> {
        private final Context mContext;
        private final LayoutInflater mInflater;

        public MemorySatusAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            mContext = context;

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Inflates a row only when the ListView offers no recycled view to reuse.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_memory_status_item,null);
            }

            if (getItem(position) == MEMORY_INTERNAL) {
                ImageView type = (ImageView) view.findViewById(R.id.memory_type);
                type.setImageResource(R.drawable.icon_schedule_memory_ph);

                // The text is the resource label, a space, then the formatted free size.
                String sCapacity = mContext.getResources().getString(R.string.phone_memory_space);
                sCapacity += " ";
                sCapacity += MemoryStatus.formatSize(MemoryStatus.getAvailableInternalMemorySize());

                TextView size = (TextView) view.findViewById(R.id.memory_size);
                size.setText(sCapacity);
            } else if (getItem(position) == MEMORY_EXTERNAL) {
                ImageView type = (ImageView) view.findViewById(R.id.memory_type);
                type.setImageResource(R.drawable.icon_schedule_memory_sd);

                String sCapacity = mContext.getResources().getString(R.string.sdcard_memory_space);
                sCapacity += " ";
                // A result of -1 from MemoryStatus shows the memory_card_not_inserted text in
                // place of a size.
                if (MemoryStatus.getAvailableExternalMemorySize() == -1L) {
                    sCapacity += mContext.getResources().getString(R.string.memory_card_not_inserted);
                } else {
                    sCapacity += MemoryStatus.formatSize(MemoryStatus.getAvailableExternalMemorySize());
                }

                TextView size = (TextView) view.findViewById(R.id.memory_size);
                size.setText(sCapacity);
            }

            view.setTag(position);

            return view;
        }
    }

    /**
     * Binds each reservation row from the cursor and also acts as the click listener for every
     * view in the row.
     */
    private class ReserveScheduleAdapter extends CursorAdapter implements OnClickListener {
        private final Context mContext;
        private final LayoutInflater mInflater;

        public ReserveScheduleAdapter(Context context, Cursor c) {
            super(context, c);

            mContext = context;

            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            // The reservation built from the current cursor row is stored as a tag on both the row
            // and its remove icon, so onClick can recover the row's reservation from the clicked
            // view.
            DBReservation reserve = DBReservation.builder(c);
            view.setTag(reserve);

            TextView i_time = (TextView) view.findViewById(R.id.scheduled_program_item_time);
            TextView i_name = (TextView) view.findViewById(R.id.scheduled_program_item_name);
            ImageView i_iconType = (ImageView) view.findViewById(R.id.scheduled_program_item_type_icon);
            ImageView i_iconRemove = (ImageView) view.findViewById(R.id.scheduled_program_item_remove);

            RelativeLayout i_Layout = (RelativeLayout) view.findViewById(R.id.scheduled_item_layout);

            i_iconRemove.setTag(reserve);

            // All five views share this listener, but onClick acts only on the remove icon's id;
            // clicks on the others fall through to its default branch.
            i_iconRemove.setOnClickListener(this);
            i_time.setOnClickListener(this);
            i_name.setOnClickListener(this);
            i_iconType.setOnClickListener(this);
            i_Layout.setOnClickListener(this);

            // Shows the start as day/month plus time and the end as time only. For example, a
            // start of 5 March 14:30 and an end of 15:00 give "05/03 14:30 - 15:00".
            StringBuffer strDate = new StringBuffer(
                    new SimpleDateFormat("dd/MM HH:mm")
                            .format(new Date(reserve.mTimeStart)));
            strDate.append(" - "
                    + new SimpleDateFormat("HH:mm").format(new Date(
                    reserve.mTimeEnd)));
            i_time.setText(strDate);

            i_name.setText(reserve.mPgmName);

            if (reserve != null) {
                // An intent of 1 shows the play icon and 2 the record icon; any other value hides
                // the icon and is stored back on the tagged reservation as 0.
                switch (reserve.mPgmIntent) {
                case 1: // play
                    i_iconType.setBackgroundDrawable(mReserveDrawable[ICON_RESERVE_PLAY]);
                    i_iconType.setVisibility(View.VISIBLE);
                    reserve.mPgmIntent = 1;
                    break;
                case 2: // record
                    i_iconType.setBackgroundDrawable(mReserveDrawable[ICON_RESERVE_RECORD]);
                    i_iconType.setVisibility(View.VISIBLE);
                    reserve.mPgmIntent = 2;
                    break;
                default:
                    i_iconType.setVisibility(View.INVISIBLE);
                    reserve.mPgmIntent = 0;
                    break;
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor,
                ViewGroup parent) {
            // Passing parent with attachToRoot set to false lets the row use the parent's layout
            // params while the ListView still adds it itself.
            return mInflater.inflate(R.layout.view_scheduled_program_item,
                    parent, false);
        }

        /**
         * Only the remove icon is handled; the reservation comes from the tag that bindView set on
         * that icon.
         */
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.scheduled_program_item_remove:
                final DBReservation reserve = (DBReservation)v.getTag();

                // Describe the clicked reservation, not the first row of the list
                String time = new SimpleDateFormat("dd/MM HH:mm").format(new Date(reserve.mTimeStart))
                        + " - " + new SimpleDateFormat("HH:mm").format(new Date(reserve.mTimeEnd));

                // The message reads as the delete_schedule text followed by the program name and
                // the same time range format used in the row.
                String message = "\n" + mActivity.getResources().getString(R.string.delete_schedule) + " " +
                               reserve.mPgmName + ", " + time + "?\n";

                AlertDialog finishDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.cancel)
                        .setMessage(message)
                        .setPositiveButton(mActivity.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK calls ReserveManager.setAlaram with this reservation
                                        // and false, then shows the reserve_item_removed toast.
                                        ReserveManager.getInstance().setAlaram(mActivity, reserve, false);

                                        DialogToast.Show(R.string.reserve_item_removed);

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
                // Called on the dialog after show() returns it.
                DialogUtil.setAudioControl(finishDialog);

                break;
            default:
                break;
            }
        }
    }
}
