/*
 * Shows a horizontal strip of favourite channels, the provider rows with ch_fav=1, each with a
 * thumbnail and a "number name" label. Tapping an item whose physical number differs from the
 * last-watched channel posts a CHANNEL_SELECT message, and the handler then stops TV and starts it
 * on that channel. show() makes the strip and the system indicator visible and rebuilds the
 * adapter, so the list reflects the current favourites. Touching the background returns to the TV
 * screen. A lazily created singleton holds the inflated views.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.manager.ChannelThumbnailManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.util.HorizontalListView;

public class ViewFavorite implements IUIViewStub , View.OnTouchListener {

	//////////////////////////////////////////////////////////////////////////
	// Message Proccess
	//////////////////////////////////////////////////////////////////////////
	private static final int CHANNEL_SELECT = 0;

	private static ViewFavorite sInstance=null;
	
	private Activity mActivity=null;
	private View mStub=null;
	private HorizontalListView mFavoriteList=null;
	private  FavoriteAdapter mFavoriteListAdapter= null;
	/**
	 * The channel comes from the row's tag set in getView(). Tapping the current channel does
	 * nothing; removeMessages drops any pending selection, so only the latest tap is acted on when
	 * taps arrive faster than the handler runs.
	 */
	AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		DBChannel channel=(DBChannel)v.getTag();
        	if(channel.mPhysicalNum!=MTVPreferences.getInstance().getLastChannel()){
        		mListHandler.removeMessages(CHANNEL_SELECT);
    			mListHandler.sendMessage(mListHandler.obtainMessage(CHANNEL_SELECT, 0, 0, channel));
        	}
        }
     };   
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this instance.
	 * Switching always stops TV before starting the new channel, and a null channel is logged and
	 * skipped.
	 */
	public Handler mListHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case CHANNEL_SELECT:
						DBChannel channel = (DBChannel)msg.obj;
						if(channel == null) {
							Trace.d("DBChannelManager.getNext is null");
							break;
						}
						Controller.getController().stopTV();
						Controller.getController().startTV(channel.mPhysicalNum);
						break;
					default:
						break;
				}
			}
	};
		
	private ViewFavorite() {
	
		mActivity=ScreenManager.getInstance().getActivity();
		if(mActivity!=null){
			if(!mActivity.isFinishing()){
				mStub=((ViewStub)mActivity.findViewById(R.id.favorite_stub)).inflate();
				mStub.setVisibility(View.INVISIBLE);
				mStub.findViewById(R.id.view_favorite_bg).setOnTouchListener(this);
				mFavoriteList = (HorizontalListView)mStub.findViewById(R.id.favorite_list);
				mFavoriteList.setOnItemClickListener(listItemClickHandler);
				String fav="ch_fav=1";
				// startManagingCursor hands the cursor to the activity, which deactivates,
				// requeries or closes it along with its own lifecycle.
				Cursor cursor=mActivity.getContentResolver().query(DBChannel.CONTENT_URI, null, fav, null, null);
				if (cursor != null) {
					mActivity.startManagingCursor(cursor);
					// The adapter is built only when the query returned a cursor; otherwise a null
					// adapter is passed to the list.
					mFavoriteListAdapter= new FavoriteAdapter();
				}
				mFavoriteList.setAdapter(mFavoriteListAdapter);
			}
		}
	}

	public static ViewFavorite getInstance() {
		if(sInstance == null){
			sInstance = new ViewFavorite();
		}
		return sInstance;
	}

	//////////////////////////////////////////////////////////////////////////
	// Proccess Functions
	//////////////////////////////////////////////////////////////////////////
	private void refreshListView() {
		// Each call builds a fresh adapter, and the adapter runs its own query when constructed,
		// so favourites changed since the last show are picked up.
		String fav="ch_fav=1";
		Cursor cursor=mActivity.getContentResolver().query(DBChannel.CONTENT_URI, null, fav, null, null);
		if (cursor != null) {
			mActivity.startManagingCursor(cursor);
			mFavoriteListAdapter= null;
			mFavoriteListAdapter= new FavoriteAdapter();
		}
		mFavoriteList.setAdapter(mFavoriteListAdapter);
		// Asks the list to redraw its items from the new adapter.
		mFavoriteListAdapter.notifyDataSetChanged();
	}
	//////////////////////////////////////////////////////////////////////////
	// implements IUIViewStub
	//////////////////////////////////////////////////////////////////////////
	public void onResume() {}
	public void onPause() {}
	
	@Override
	public void destroy() {
		Trace.i("destory()");
		if(sInstance != null){
			sInstance = null;
		}
	}
	
	@Override
	public void hide() {
		Trace.d("ViewFavorite hide");
		mStub.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean isShow() {
		boolean retval;
		if(mStub == null) {
			retval = false;
		}
		else {
			Trace.d(String.format("isShow() - %s", (mStub.isShown() ? "true" : "false")));
			retval = mStub.isShown();
		}
		return retval;
	}
	
	@Override
	public void show() {
		Trace.d("ViewFavorite Show");
		// The list, the system indicator and the panel are made visible first; then the data is
		// reloaded.
		mFavoriteList.setVisibility(View.VISIBLE);
		ViewSystemIndicator.getInstance().show();
		mStub.setVisibility(View.VISIBLE);
		refreshListView();
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Member Fuctions
	//////////////////////////////////////////////////////////////////////////
	public View getStub() {
		return mStub;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// ACTION_DOWN on the background switches the screen state to the TV screen. Returning true
		// means the listener consumes every touch it receives.
		switch(view.getId()) {
			case R.id.view_favorite_bg:
				if(event.getAction()== MotionEvent.ACTION_DOWN)
					sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
				break;
		}
		return true;
	}
	
	/*
	 * 	Favorite List
	 */
	private class FavoriteAdapter  extends BaseAdapter{
		/**
		 * Each adapter queries favourites once when constructed; the count and the rows all come
		 * from that single cursor.
		 */
		String fav="ch_fav=1";
		Cursor cursor=mActivity.getContentResolver().query(DBChannel.CONTENT_URI, null, fav, null, null);

		@Override
		public int getCount() {
			// Registers the cursor with the activity, then reports its row count; the count is 0
			// when the query returned null.
			int cnt=0;
			if(cursor!=null){
				mActivity.startManagingCursor(cursor);
				cnt=cursor.getCount();
			}		
			return cnt;
		}

		@Override
		public Object getItem(int position) {
			// Item lookups are not used for selection: the click listener reads the channel from
			// the row view's tag instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_favorite_item,null);
			ImageView  favoriteIcon = (ImageView)retval.findViewById(R.id.favorite_icon);
			TextView channelName = (TextView)retval.findViewById(R.id.favorite_name);
			// The cursor is moved to the requested row before DBChannel.builder reads it. The
			// channel is tagged on both the row and the label, and the row tag is what the click
			// listener reads.
			cursor.moveToPosition(position);
			DBChannel channel=DBChannel.builder(cursor);
			retval.setTag(channel);
			channelName.setTag(channel);
			// The label is the virtual number, a space and the name, so virtual number 7 with name
			// "News" gives "7 News".
			channelName.setText(new StringBuilder(Integer.toString(channel.mVirtualNum)).append(" ").append(channel.mChannelName).toString());
			Bitmap bitmap=ChannelThumbnailManager.getThumbnail(channel.mPhysicalNum);
			// Without a thumbnail a placeholder background is used; otherwise the bitmap is scaled
			// to 177 by 109 pixels with filtering.
			if (bitmap == null) {
				favoriteIcon.setBackgroundResource(R.drawable.thumbnail_bg_portait_2);
			} else {
				bitmap=Bitmap.createScaledBitmap(bitmap, 177, 109, true);
				favoriteIcon.setImageBitmap(bitmap);
			}			
			return retval;
		}
	}//class FavoriteAdapter
}
