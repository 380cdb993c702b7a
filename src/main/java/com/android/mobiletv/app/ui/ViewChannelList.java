/*
 * Shows a channel-list panel that is built once from a ViewStub in the activity held by
 * ScreenManager. It has two tabs, all channels and favourites, and each tab is a CursorAdapter
 * over the channel provider. Each row is bound as a compact row, or, if its physical number
 * matches the stored last channel, as an expanded DTV or ATV "watching" block with a preview
 * image, program details paged through ProgramExplorer, and reservation icons. Tapping a compact
 * row posts a CHANNEL_SELECT message; the handler restarts TV on that channel, reopens the program
 * cursor and rebinds both lists. The static show_dtv/show_atv flags, mProgram, mPreviewImage and
 * mPreviewBitmap are shared between binding, click handling, setBitmap and hide, and show() must
 * run before the watched row can display program data.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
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
import com.android.mobiletv.app.manager.ProgramExplorer;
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

/**
 * Single panel driven through the IUIViewStub calls; its only instance is reached through
 * getInstance().
 */
public class ViewChannelList implements IUIViewStub {
    /** Message id for selecting a channel. */
    private static final int CHANNEL_SELECT = 0;

    /**
     * Passed as arg1 of every CHANNEL_SELECT message sent from a compact-row tap.
     */
    private static final int TAB_ACTIVE = 0;

    private static final int TAB_INACTIVE = 1;

    /**
     * Index into mFavoriteDrawable shown when a channel's mFavorite is 0.
     */
    private static final byte ICON_FAVORITE_OFF = 0;

    /**
     * Index shown when mFavorite is nonzero.
     */
    private static final byte ICON_FAVORITE_ON = 1;
    
    /**
     * Indexes into mScheduleDrawable: NORMAL when no matching reservation is found, PLAY for
     * reservation intent 1, RECORD for intent 2.
     */
    private static final byte ICON_SCHEDULE_NORMAL = 0;
    
    private static final byte ICON_SCHEDULE_PLAY = 1;
    
    private static final byte ICON_SCHEDULE_RECORD = 2;
    
    /**
     * Built lazily by getInstance and cleared by destroy.
     */
    private static ViewChannelList sInstance = null;

    /**
     * Taken from ScreenManager when the panel is built; if it is null or finishing, none of the
     * views below are looked up.
     */
    private Activity mActivity = null;

    /**
     * Root of the inflated layout; show/hide toggle its visibility and isShow reads it.
     */
    private View mStub = null;

    /**
     * Two favourite icons, indexed by ICON_FAVORITE_OFF/ON.
     */
    private Drawable[] mFavoriteDrawable = null;

    private Button mChannelTab = null;

    private Button mFavoriteTab = null;
    
    /**
     * Tab buttons for the all-channels list (tab 1) and the favourites list (tab 2); the text of
     * the inactive one uses the tab_disable colour.
     */
    private Button m_channel_tab_1 = null;
    
    private Button m_channel_tab_2 = null;
    
    /**
     * Bars under the tabs; exactly one of the two is visible after any tab click.
     */
    private ImageView mChannelTabBar = null;

    private ImageView mFavoritesTabBar = null;

    /**
     * Whether the DTV and ATV sections are expanded; header-bar taps toggle them, and tab clicks
     * and hide() set both back to true. They are static, so they outlive a destroyed instance.
     */
    private static boolean show_dtv = true;
    private static boolean show_atv = true;
    
    /**
     * Preview view of the currently bound watching row, so setBitmap can update it in place;
     * hide() drops it.
     */
    private ImageView mPreviewImage = null;
    
    /**
     * Last bitmap handed to setBitmap; cleared when another channel is tapped, so the new watching
     * row shows the placeholder until a new bitmap arrives.
     */
    private Bitmap mPreviewBitmap = null;
    
    /**
     * One ListView shared by both tabs; a tab click swaps which adapter it shows.
     */
    private ListView mChannelList = null;

    private ChannelAdapter mChannelListAdapter = null;

    private ChannelAdapter mFavoriteListAdapter = null;
    
    /**
     * Empty view of the list; its text changes with the tab.
     */
    private TextView mChannelListEmpty = null;
    
    private ImageView mScheduled_TabBar = null;
    
    private ImageView mMem_TabBar = null;
    
    private Drawable[] mScheduleDrawable = null;
    
    /**
     * Program cursor for the watched channel; it is opened in show() and the channel handler,
     * stepped by the arrow buttons, and closed in hide().
     */
    private ProgramExplorer mProgramManager = null;
    
    /**
     * Program shown in the DTV watching block; null when the cursor gave none.
     */
    private DBProgram mProgram = null;
    
    private MTVPreferences mPreferences = null;
    
    /**
     * Constructor.
     */
    private ViewChannelList() {
        // Everything below needs a live activity, so a null or finishing activity leaves the panel
        // uninflated.
        Trace.d("ViewChannelList()");
        mActivity = ScreenManager.getInstance().getActivity();
        if (mActivity != null && !mActivity.isFinishing()) {
            // Inflating replaces the stub with its layout; the lookups that follow must use the
            // returned view.
            mStub = ((ViewStub) mActivity.findViewById(R.id.channel_list_stub))
                    .inflate();
            mChannelList = (ListView) mStub.findViewById(R.id.channel_list);
            mChannelListEmpty = (TextView) mStub.findViewById(R.id.channel_list_empty);
            // The list shows mChannelListEmpty whenever the attached adapter has no rows.
            mChannelList.setEmptyView(mChannelListEmpty);
            m_channel_tab_1 = (Button) mStub.findViewById(R.id.channel_tab_1);
            m_channel_tab_2 = (Button) mStub.findViewById(R.id.channel_tab_2);
            mChannelTabBar = (ImageView) mStub
                    .findViewById(R.id.channel_tab_1_bar);
            // All-channels tab starts underlined and the favourites bar hidden.
            mChannelTabBar.setVisibility(View.VISIBLE);
            mFavoritesTabBar = (ImageView) mStub
                    .findViewById(R.id.channel_tab_2_bar);
            mFavoritesTabBar.setVisibility(View.INVISIBLE);
            mProgramManager = new ProgramExplorer(mActivity);
            // Drawables are loaded once here and reused for every bound row.
            mFavoriteDrawable = new Drawable[2];
            mFavoriteDrawable[ICON_FAVORITE_OFF] = mActivity.getResources().getDrawable(
                    R.drawable.icon_favourites_small_on);
            mFavoriteDrawable[ICON_FAVORITE_ON] = mActivity.getResources().getDrawable(
                    R.drawable.icon_favourites_small_pressed);
            mScheduleDrawable = new Drawable[3];
            mScheduleDrawable[ICON_SCHEDULE_NORMAL] = mActivity.getResources().getDrawable(
                    R.drawable.set_schedule_on);
            mScheduleDrawable[ICON_SCHEDULE_PLAY] = mActivity.getResources().getDrawable(
                    R.drawable.icon_schedule_play);
            mScheduleDrawable[ICON_SCHEDULE_RECORD] = mActivity.getResources().getDrawable(
                    R.drawable.icon_schedule_record);
            ((LinearLayout) mStub.findViewById(R.id.channel_refresh))
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The refresh area starts a channel scan through the controller.
                    Controller.getController().scanChannels();
                }
            });
            // Adapters must exist before initTabButton, because its simulated click attaches
            // mChannelListAdapter to the list.
            initListView();
            initTabButton();
            // Built hidden; show() makes it visible.
            mStub.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the pointer of an instance of ViewChannelList.
     * 
     * @return the pointer of an instance of ViewChannelList.
     */
    public static ViewChannelList getInstance() {
        // The first call builds the panel; later calls return the same object until destroy()
        // clears it.
        if (sInstance == null) {
            Trace.d("getInstance()");
            sInstance = new ViewChannelList();
        }

        return sInstance;
    }

    public void show() {
        Trace.d("show() " + MTVPreferences.getInstance().getLastChannel());
        // Opens the program cursor for the stored last channel before refreshing, so the watching
        // row binds with its current program.
        mProgram = mProgramManager.startCursor(MTVPreferences.getInstance().getLastChannel());
        refreshListView();
        ViewSystemIndicator.getInstance().show();
        mStub.setVisibility(View.VISIBLE);
    }

    public void hide() {
        Trace.d("hide()");
        // Dropping the preview view makes setBitmap only cache bitmaps while the panel is hidden.
        mPreviewImage = null;
        mProgramManager.closeCursor();
        // Both sections are expanded again the next time the list is bound.
        show_atv = true;
        show_dtv = true;
        mStub.setVisibility(View.INVISIBLE);
    }
 
    /**
     * Only drops the static reference so the next getInstance builds a new panel; it does not hide
     * the view or close the cursor itself.
     */
    public void destroy() {
        if (sInstance != null) {
            Trace.d("destory()");
            sInstance = null;
        }
    }

    /**
     * View.isShown is true only if the root and all its ancestors are visible; when nothing was
     * inflated the result is false.
     */
    public boolean isShow() {
        boolean ret =false;
        if (mStub != null) {
            Trace.d(String.format("isShow() - %s",
                    (mStub.isShown() ? "true" : "false")));
            ret = mStub.isShown();
        }
        return ret;
    }

    /**
     * No work is done on resume or pause.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    private void initTabButton() {
        // One handler for both tabs: it moves the underline, swaps text colours and the empty
        // text, attaches that tab's adapter, and expands both sections.
        View.OnClickListener tabClickHandler = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.channel_tab_1:
                    Trace.d("ChannelTab Button Click");
                    mFavoritesTabBar.setVisibility(View.INVISIBLE);
                    m_channel_tab_2.setTextColor(mActivity
                                    .getResources().getColor(
                                            R.color.tab_disable));
                    mChannelTabBar.setVisibility(View.VISIBLE);
                    m_channel_tab_1.setTextColor(Color.WHITE);
                    mChannelListEmpty.setText(R.string.empty_channel_list_info);
                    mChannelList.setAdapter(mChannelListAdapter);
                    show_atv = true;
                    show_dtv = true;
                    break;
                case R.id.channel_tab_2:
                    Trace.d("FavoriteTab Button Click");
                    mChannelTabBar.setVisibility(View.INVISIBLE);
                    m_channel_tab_1.setTextColor(mActivity
                                    .getResources().getColor(
                                            R.color.tab_disable));
                    mFavoritesTabBar.setVisibility(View.VISIBLE);
                    m_channel_tab_2.setTextColor(Color.WHITE);
                    // The favourites tab shows an empty string when it has no rows, unlike the
                    // all-channels tab.
                    mChannelListEmpty.setText("");
                    mChannelList.setAdapter(mFavoriteListAdapter);
                    show_atv = true;
                    show_dtv = true;
                    break;
                default:
                    break;
                }
                // The screen is captured after every tab click, including the one simulated during
                // construction.
                Controller.getController().captureScreen();
            }
        };

        m_channel_tab_1.setOnClickListener(tabClickHandler);
        m_channel_tab_2.setOnClickListener(tabClickHandler);

        // Runs the tab-1 branch directly to set the initial tab state and attach the all-channels
        // adapter.
        tabClickHandler.onClick(m_channel_tab_1);
    }

    /**
     * Builds the two adapters: one over every channel row and one filtered by the selection
     * ch_fav=1; if a query returns null, that adapter is left null.
     */
    private void initListView() {
        Cursor cursor = mActivity.getContentResolver().query(
                        DBChannel.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            // The activity manages each cursor across its own lifecycle (the
            // Activity.startManagingCursor API).
            mActivity.startManagingCursor(cursor);
            mChannelListAdapter = new ChannelAdapter(mActivity, cursor);
        }
        
        // Provider selection string that keeps only rows whose ch_fav column is 1.
        String fav = "ch_fav=1";
        cursor = mActivity.getContentResolver().query(
                DBChannel.CONTENT_URI, null, fav, null, null);
        if (cursor != null) {
            mActivity.startManagingCursor(cursor);
            mFavoriteListAdapter = new ChannelAdapter(mActivity, cursor);
        }
    }
    
    /**
     * Channel Adapter
     */
    private class ChannelAdapter extends CursorAdapter implements View.OnClickListener{
        private final Context mContext;

        private final LayoutInflater mInflater;
        
        public ChannelAdapter(Context context, Cursor c) {
            super(context, c);
            mContext = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Every row layout holds headers, a compact row and both expanded blocks; this method
         * picks which ones are visible for the channel at the cursor's row.
         */
        public void bindView(View view, Context context, Cursor c) {
            DBChannel channel = DBChannel.builder(c);
            
            // Stores the channel on the row view.
            view.setTag(channel);
            Trace.d("bindView channel="+channel.toString());
            
            // Rows are recycled, so headers and expanded blocks left by an earlier binding are
            // hidden first.
            view.findViewById(R.id.dtv_channel_bar).setVisibility(View.GONE);
            view.findViewById(R.id.atv_channel_bar).setVisibility(View.GONE);
            view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);
            view.findViewById(R.id.atv_watching_channel).setVisibility(View.GONE);
            
            // Service type 1 is a DTV channel, 2 an ATV channel; TV mode 0 lists both.
            mPreferences = MTVPreferences.getInstance();
            int tvmode = mPreferences.getTVMode();
            // In a single-mode setting, rows of the other service type have their compact row
            // hidden too, so nothing from them is shown.
            if (tvmode == MTVPreferences.DTV_MODE_ONLY && channel.mServiceType == 2){
                view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
            } else if (tvmode == MTVPreferences.ATV_MODE_ONLY && channel.mServiceType == 1){
                view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
            } else {
            // In dual mode a header bar is placed on the first DTV row at cursor position 0, and
            // on the first ATV row that follows a DTV row or starts the list. For example, rows
            // [DTV A, DTV B, ATV C] bind as: A gets the DTV header (moveToPrevious fails), B gets
            // none, and C gets the ATV header because B has type 1.
            Trace.d("alex.park temp tvmode = "+tvmode+ " "+channel.mServiceType);
            if (channel.mServiceType == 1 
                        && tvmode == MTVPreferences.DUAL_MODES){
                // moveToPrevious only probes whether an earlier row exists; moveToNext then
                // returns to this row, and the channel is rebuilt from it.
                if (c.moveToPrevious()){
                    c.moveToNext();
                    channel = DBChannel.builder(c);
                } else {
                    view.findViewById(R.id.dtv_channel_bar_icon).setBackgroundResource(R.drawable.icon_01);
                    view.findViewById(R.id.dtv_channel_bar).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.dtv_channel_bar).setOnClickListener(this);
                }
            } else if (channel.mServiceType == 2
                    && tvmode == MTVPreferences.DUAL_MODES){
                if (c.moveToPrevious()){
                    // First ATV channel after the DTV channels gets the ATV header bar
                    if (DBChannel.builder(c).mServiceType == 1){
                        view.findViewById(R.id.atv_channel_bar_icon).setBackgroundResource(R.drawable.icon_01);
                        view.findViewById(R.id.atv_channel_bar).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.atv_channel_bar).setOnClickListener(this);
                    }
                    c.moveToNext();
                    channel = DBChannel.builder(c);
                } else {
                    view.findViewById(R.id.atv_channel_bar_icon).setBackgroundResource(R.drawable.icon_01);
                    view.findViewById(R.id.atv_channel_bar).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.atv_channel_bar).setOnClickListener(this);
                }
            }
            // With its section collapsed, a row keeps only the header bar (if it has one), whose
            // icon flips to the reversed arrow; its compact and expanded parts are hidden.
            if (channel.mServiceType == 2 && !show_atv){ //atv
                view.findViewById(R.id.atv_channel_bar_icon).setBackgroundResource(R.drawable.icon_01_reverse);
                view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);
                view.findViewById(R.id.atv_watching_channel).setVisibility(View.GONE);
                view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
            } else if (channel.mServiceType == 1 && !show_dtv){
                view.findViewById(R.id.dtv_channel_bar_icon).setBackgroundResource(R.drawable.icon_01_reverse);
                view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);
                view.findViewById(R.id.atv_watching_channel).setVisibility(View.GONE);
                view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
            } else {
            // Any channel other than the stored last channel gets the compact row; the match is on
            // physical number, not the displayed virtual number.
            if(channel.mPhysicalNum != MTVPreferences.getInstance().getLastChannel()) {
                ImageView favoriteIcon;
                TextView channelNum, channelName;
                favoriteIcon = (ImageView) view
                        .findViewById(R.id.channel_favorite_icon);
                channelNum = (TextView) view
                        .findViewById(R.id.channel_number);
                channelName = (TextView) view
                        .findViewById(R.id.channel_name);
                
                if(channel.mFavorite == 0) {
                    favoriteIcon.setBackgroundDrawable(mFavoriteDrawable[ICON_FAVORITE_OFF]);
                } else {
                    favoriteIcon.setBackgroundDrawable(mFavoriteDrawable[ICON_FAVORITE_ON]);
                }
                
                // Widgets carry the channel as their tag so onClick can act on it without the
                // cursor.
                favoriteIcon.setTag(channel);
                favoriteIcon.setOnClickListener(this);

                ImageView detailIcon;
                // ATV compact rows show a reservation icon that reflects a reservation on this
                // physical channel; DTV compact rows show the program-guide icon instead.
                if (channel.mServiceType == 2){
                    detailIcon = (ImageView) view
                            .findViewById(R.id.channel_detail_reserve_icon);
                    detailIcon.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.channel_detail_tvguid_icon).setVisibility(View.GONE);
                    DBReservation reserve = DBReserveManager.findOnChannel(mContext, channel.mPhysicalNum);                  
                    // Intent 1 selects the play icon and intent 2 the record icon; any other
                    // intent leaves whatever background the icon already has.
                    if (reserve != null && reserve.mPch == channel.mPhysicalNum ) {
                        switch(reserve.mPgmIntent){
                        case 1:
                            detailIcon.setBackgroundDrawable(mScheduleDrawable[ICON_SCHEDULE_PLAY]);
                            break;
                        case 2:
                            detailIcon.setBackgroundDrawable(mScheduleDrawable[ICON_SCHEDULE_RECORD]);
                        default:
                            break;
                        }
                    } else {
                        detailIcon.setBackgroundDrawable(mScheduleDrawable[ICON_SCHEDULE_NORMAL]);                        
                    }
                } else {
                    detailIcon = (ImageView) view
                            .findViewById(R.id.channel_detail_tvguid_icon);
                    detailIcon.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.channel_detail_reserve_icon).setVisibility(View.GONE);
                    detailIcon.setBackgroundResource(R.drawable.btn_icon_program_guide);
                }
                detailIcon.setTag(channel);
                detailIcon.setOnClickListener(this);
                  
                channelNum.setText(Integer.toString(channel.mVirtualNum));
                channelName.setText(channel.mChannelName);

                view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);
                view.findViewById(R.id.atv_watching_channel).setVisibility(View.GONE);
                // The compact row itself is the tap target that tunes to this channel.
                view.findViewById(R.id.non_watching_channel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.non_watching_channel).setTag(channel);
                view.findViewById(R.id.non_watching_channel).setOnClickListener(this);
            } else {
                // The watched channel gets the expanded block for its service type: type 1 is DTV,
                // anything else ATV.
                if(channel.mServiceType == 1) {
                    dtv_initializeWatchingView(view, channel);
                } else {
                    atv_initializeWatchingView(view, channel);
                }
            }
            }
        }
        }

        /**
         * Binds the expanded DTV block: the preview, program name, time and description from
         * mProgram, arrow buttons for paging the program cursor, and the reservation icon.
         */
        private void dtv_initializeWatchingView(View view, DBChannel channel) {
            // Remembering this row's preview lets setBitmap update it without rebinding.
            mPreviewImage = (ImageView) view
                    .findViewById(R.id.channel_preview);
            
            ImageView favoriteIcon, detailIcon, addScheduleIcon;
            favoriteIcon = (ImageView) view
                    .findViewById(R.id.channel_favorite_icon2);
            detailIcon = (ImageView) view
                    .findViewById(R.id.channel_detail_icon2);

            TextView channelNum, channelName;
            channelNum = (TextView) view
                    .findViewById(R.id.channel_number2);
            channelName = (TextView) view
                    .findViewById(R.id.channel_name2);

            ImageButton leftProgram, rightProgram;
            leftProgram = (ImageButton) view.findViewById(R.id.channel_left_item);
            rightProgram = (ImageButton) view.findViewById(R.id.channel_right_item);
            addScheduleIcon = (ImageView) view.findViewById(R.id.channel_add_schedule);
            
            TextView textTime, textProgram, textDescription;
            textTime = (TextView) view.findViewById(R.id.channel_time);
            textProgram = (TextView) view.findViewById(R.id.channel_program);
            textDescription = (TextView) view.findViewById(R.id.channel_description);
            
            if (channel.mFavorite == 0) {
                favoriteIcon
                        .setBackgroundDrawable(mFavoriteDrawable[ICON_FAVORITE_OFF]);
            } else {
                favoriteIcon
                        .setBackgroundDrawable(mFavoriteDrawable[ICON_FAVORITE_ON]);
            }
            
            // Shows the cached bitmap if one exists, otherwise the placeholder thumbnail.
            if (mPreviewBitmap == null) {
                mPreviewImage.setImageResource(R.drawable.no_channels_thumbnail);
            } else {
                mPreviewImage.setImageBitmap(mPreviewBitmap);
            }
            
            favoriteIcon.setTag(channel);
            addScheduleIcon.setTag(channel);
            
            favoriteIcon.setOnClickListener(this);
            mPreviewImage.setOnClickListener(this);
            channelNum.setOnClickListener(this);
            channelName.setOnClickListener(this);
            rightProgram.setOnClickListener(this);
            leftProgram.setOnClickListener(this);
            addScheduleIcon.setOnClickListener(this);
            detailIcon.setOnClickListener(this);
            
            channelNum.setText(Integer.toString(channel.mVirtualNum));
            channelName.setText(channel.mChannelName);
            
            // Without a current program, placeholders are shown, and each arrow is enabled only
            // when the cursor has rows and is not at that end. For example, a non-empty cursor at
            // its first row gives a disabled left arrow and an enabled right arrow.
            if (mProgramManager.isEmpty()||mProgram==null){
                textProgram.setText(R.string.no_channel);
                textTime.setText(R.string.no_schedule_time);
                if(!mProgramManager.isEmpty() && !mProgramManager.isFirst()){
                    leftProgram.setEnabled(true);
                } else {
                    leftProgram.setEnabled(false);
                }
                if(!mProgramManager.isEmpty() && !mProgramManager.isLast()){
                    rightProgram.setEnabled(true);
                } else {
                    rightProgram.setEnabled(false);
                }
                textDescription.setText(R.string.no_description);
            } else {
                textProgram.setText(mProgram.mPgmName);
                // Start and end are epoch milliseconds formatted as HH:mm in the default time
                // zone, such as "19:00 - 20:00".
                StringBuffer strDate = new StringBuffer(new SimpleDateFormat("HH:mm")
                .format(new Date(mProgram.mTimeStart)));
                strDate.append(" - " + new SimpleDateFormat("HH:mm").format(new Date(mProgram.mTimeEnd)));
                textTime.setText(strDate);
                
                // Arrows are enabled unless the program cursor sits at that end.
                if (mProgramManager.isFirst()) {
                    leftProgram.setEnabled(false);
                } else {
                    leftProgram.setEnabled(true);                            
                }
                if (mProgramManager.isLast()) {
                    rightProgram.setEnabled(false);
                } else {
                    rightProgram.setEnabled(true);
                }
                if (mProgram.mPgmDetail != null) {
                    textDescription.setText(mProgram.mPgmDetail);                            
                } else {
                    textDescription.setText(R.string.no_description);
                }
            }
            
            // With a current program, the reservation must match its start time and have the same
            // program name; without one, any reservation on this physical channel is used.
            if(mProgram!=null){
                DBReservation reserve = DBReserveManager.find(mContext, mProgram.mTimeStart);  
                if (reserve != null && reserve.mPgmName.equals(mProgram.mPgmName) ) {
                    switch(reserve.mPgmIntent){
                    case 1:
                        addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_PLAY]);
                        break;
                    case 2:
                        addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_RECORD]);
                    default:
                        break;
                    }
                }else{
                    addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_NORMAL]);                        
                }
            }else{
                DBReservation reserve = DBReserveManager.findOnChannel(mContext, channel.mPhysicalNum);                  
                if (reserve != null && reserve.mPch == channel.mPhysicalNum ) {
                    switch(reserve.mPgmIntent){
                    case 1:
                        addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_PLAY]);
                        break;
                    case 2:
                        addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_RECORD]);
                    default:
                        break;
                    }
                } else {
                    addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_NORMAL]);                        
                }
            }
            // Shows only the DTV expanded block for this row.
            view.findViewById(R.id.dtv_watching_channel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.atv_watching_channel).setVisibility(View.GONE);
            view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
        }
        
        /**
         * Binds the expanded ATV block: the preview, favourite and number/name, plus a reservation
         * icon looked up only by physical channel, since ATV has no program data here.
         */
        private void atv_initializeWatchingView(View view, DBChannel channel) {
            mPreviewImage = (ImageView) view
                    .findViewById(R.id.atv_channel_preview);
            
            ImageView favoriteIcon, addScheduleIcon;
            favoriteIcon = (ImageView) view
                    .findViewById(R.id.atv_channel_favorite_icon2);

            TextView channelNum, channelName;
            channelNum = (TextView) view
                    .findViewById(R.id.atv_channel_number2);
            channelName = (TextView) view
                    .findViewById(R.id.atv_channel_name2);

            addScheduleIcon = (ImageView) view.findViewById(R.id.atv_channel_add_schedule);
            
            if (channel.mFavorite == 0) {
                favoriteIcon
                        .setBackgroundDrawable(mFavoriteDrawable[ICON_FAVORITE_OFF]);
            } else {
                favoriteIcon
                        .setBackgroundDrawable(mFavoriteDrawable[ICON_FAVORITE_ON]);
            }
            
            if (mPreviewBitmap == null) {
                mPreviewImage.setImageResource(R.drawable.no_channels_thumbnail);
            } else {
                mPreviewImage.setImageBitmap(mPreviewBitmap);
            }
            
            favoriteIcon.setTag(channel);
            addScheduleIcon.setTag(channel);
            
            favoriteIcon.setOnClickListener(this);
            addScheduleIcon.setOnClickListener(this);
            mPreviewImage.setOnClickListener(this);
            channelNum.setOnClickListener(this);
            channelName.setOnClickListener(this);
            
            DBReservation reserve = DBReserveManager.findOnChannel(mContext, channel.mPhysicalNum);                  
            if (reserve != null && reserve.mPch == channel.mPhysicalNum ) {
                switch(reserve.mPgmIntent){
                case 1:
                    addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_PLAY]);
                    break;
                case 2:
                    addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_RECORD]);
                default:
                    break;
                }
            } else {
                addScheduleIcon.setImageDrawable(mScheduleDrawable[ICON_SCHEDULE_NORMAL]);                        
            }

            channelNum.setText(Integer.toString(channel.mVirtualNum));
            channelName.setText(channel.mChannelName);

            view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);
            view.findViewById(R.id.atv_watching_channel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
        }        
        
        /**
         * Every row inflates the same combined layout; bindView then decides which parts are
         * visible.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.view_channel_list_item, parent, false);
        }

        public void onClick(View v) {
            int icon_changed = -1;
            DBChannel channel = null;
            Trace.e("alex.park channel click "+ v.getId());
            switch (v.getId()) {
            // Toggling the flag and refreshing rebinds every row, which collapses or expands the
            // DTV section.
            case R.id.dtv_channel_bar:
                if (show_dtv) {
                    show_dtv = false;
                } else {
                    show_dtv = true;
                }
                refreshListView();                
                break;
            case R.id.atv_channel_bar:
                if (show_atv) {
                    show_atv = false;
                } else {
                    show_atv = true;
                }
                refreshListView();
                break;
            // A compact-row tap clears the cached preview and queues a channel change; removing
            // pending CHANNEL_SELECT messages first means only the latest queued selection is
            // handled.
            case R.id.non_watching_channel:
                Trace.e("alex.park channel non_watching_channel "+ v.getTag());
                mPreviewBitmap = null;
                channel = (DBChannel) v.getTag();
                mListHandler.removeMessages(CHANNEL_SELECT);
                mListHandler.sendMessage(mListHandler
                        .obtainMessage(CHANNEL_SELECT,
                                TAB_ACTIVE, 0, channel));
                break;
            // Opens the manual-reservation screen for the tagged channel, but only for ATV
            // channels.
            case R.id.channel_detail_reserve_icon:
                channel = (DBChannel)v.getTag();
                if (channel.mServiceType == 2) {
                    ScreenManager.getInstance().setState(
                            ScreenManager.VIEW_STATE_MANUAL_RESERVE);
                    ViewAddSchedule.getInstance().setChannel(channel);
                }
                break;
            // Switches the screen to the TV guide.
            case R.id.channel_detail_tvguid_icon:
                DBChannel tag = (DBChannel)v.getTag();
                ScreenManager.getInstance().setState(
                        ScreenManager.VIEW_STATE_TV_GUIDE); 
                break;
            case R.id.channel_favorite_icon:
            case R.id.channel_favorite_icon2:
            case R.id.atv_channel_favorite_icon2:
                channel = (DBChannel) v.getTag();
                // Flips the favourite flag: 0 becomes 1 and any nonzero value becomes 0, which is
                // written to the channel's provider row.
                icon_changed = channel.mFavorite == 0 ? 1 : 0;
                DBChannelManager.updateFavoriteStatus(mContext,
                        channel.getUri(), icon_changed);
                Controller.getController().captureScreen();
                break;
            case R.id.channel_detail_icon2:
                ScreenManager.getInstance().setState(
                        ScreenManager.VIEW_STATE_PROGRAM_INFORMATION);
                break;
            // Steps the program cursor back or forward, then rebinds so the watching row shows the
            // new mProgram.
            case R.id.channel_left_item:
                mProgram = mProgramManager.prevProgram();
                refreshListView();
                break;
            case R.id.channel_right_item:
                mProgram = mProgramManager.nextProgram();
                refreshListView();
                break;
            case R.id.channel_add_schedule:
            case R.id.atv_channel_add_schedule:
                channel = (DBChannel) v.getTag();
                // Without a current program, this goes to manual reservation for the channel.
                // Otherwise an auto-reserve dialog opens if the program has not ended, and a
                // "reserve passed" toast is shown if it has.
                if (mProgramManager.isEmpty() || mProgram == null){
                    ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_MANUAL_RESERVE);
                    ViewAddSchedule.getInstance().setChannel(channel);
                } else {
                    if(checkValues(mProgram)){
                        DialogAutoReserve.DialogBuilder(mActivity, mProgram).show();
                    } else {
                        DialogToast.Show(R.string.reserve_passed);
                    }                    
                }
                break;
            // Tapping the preview switches to the full TV screen.
            case R.id.channel_preview:
            case R.id.atv_channel_preview:
                ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                break;                
            default:
                break;
            }
        }
        }
    
    /**
     * Handles a channel selection on the thread that created the panel. It stops and restarts TV
     * on the tapped physical channel, reopens the program cursor from the stored last channel, and
     * rebinds so the row matching that stored channel becomes the expanded one.
     */
    public Handler mListHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CHANNEL_SELECT:
                DBChannel channel = (DBChannel) msg.obj;
                // A null channel in the message is only logged.
                if (channel == null) {
                    Trace.d("DBChannelManager.getNext is null");
                } else {
                    Controller.getController().stopTV();
                    Controller.getController().startTV(channel.mPhysicalNum);      
                    mProgram = mProgramManager.startCursor(MTVPreferences.getInstance().getLastChannel());
                    refreshListView();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Both adapters are notified so the tab not on screen is also current when it is attached,
     * then the screen is captured.
     */
    private void refreshListView() {
        mChannelListAdapter.notifyDataSetChanged();        
        mFavoriteListAdapter.notifyDataSetChanged();
        Controller.getController().captureScreen();
    }

    /**
     * Returns true while the program has not ended. The current time is cut to a whole second and
     * compared with mTimeEnd: at 12:00:00.750, now becomes 12:00:00.000, so a program ending at
     * exactly 12:00:00.000 still counts as open.
     */
    private boolean checkValues(DBProgram program) {
        Date curr = new Date();
        int year, month, date, hours, minutes;
        year = curr.getYear();
        month = curr.getMonth();
        date = curr.getDay();
        hours = curr.getHours();
        minutes = curr.getMinutes();

        Calendar cal;
        cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(curr);
        
        long time = cal.getTime().getTime();
        time -= (time % 1000);

        if (time <= program.mTimeEnd) {
            return true;
        }
        return false;        
    }

    /**
     * The bitmap is always cached for the next binding, and it is pushed to the preview only while
     * a watching row is bound and hide() has not dropped it.
     */
    public void setBitmap(Bitmap bitmap) {
        if (mPreviewImage != null) {
            mPreviewBitmap = bitmap;
            mPreviewImage.setImageBitmap(mPreviewBitmap);
        } else {
            mPreviewBitmap = bitmap;
        }
    }
}
