/*
 * Shows a pick list of stored channels, read from the channel content provider through a cursor
 * adapter and filtered by TV mode. The constructor runs the query via initListView before
 * attaching the adapter, and each bound row carries its DBChannel as the view tag. Tapping a row
 * passes that tag to the registered ChannelListListener and closes the dialog, while cancel closes
 * without a callback. onStop releases the cursor.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.provider.DBChannel;

public class DialogChannelList extends Dialog implements View.OnClickListener{
	/**
	 * Reference to the dialog itself, used by the anonymous item listener to dismiss it.
	 */
	private Dialog					mThis              = null;
    private ListView 				mChannelList       = null;
    private ChannelAdapter 			mChannelListAdapter= null;
    private ChannelListListener		mListener          = null;
    private Button 					mBtnCancel         = null;
    /**
     * Selects the query filter in initListView; the constructor stores it before the query runs.
     */
    private int 					mCurrentTVMode     = 0;

	public DialogChannelList(Context context, int title, int tv_mode) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		mCurrentTVMode = tv_mode;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dialog_spinnertwo);

        mThis = this;
        ((TextView)findViewById(R.id.popup_title)).setText(context.getString(title));

        mChannelList = (ListView)findViewById(R.id.popup_list);
        mBtnCancel =  (Button)findViewById(R.id.spinTwo_cancel);
        mBtnCancel.setOnClickListener(this);
            
        initListView();
        mChannelList.setAdapter(mChannelListAdapter);
        mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// The tag was set in bindView, so it is the channel for the tapped row. The
	        	// listener is optional and is called before dismissing.
	        	if(mListener != null) {
	        		mListener.OnChannelListClosed((DBChannel)view.getTag());
				}
	        	mThis.dismiss();
	        }
        });
        
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
	}
	
	public interface ChannelListListener {
        void OnChannelListClosed(DBChannel channel);
    }
	
	/**
	 * Returns this so the call can be chained after DialogBuilder; without a listener, a tap only
	 * closes the dialog.
	 */
	public DialogChannelList setListener(ChannelListListener listener) {
		mListener = listener; 
	    return this;
	}
	
	// Mode 0 lists every channel, 1 only digital, 2 only analog
	private void initListView() {
        Context context = getContext();
        Cursor cursor = null;
        String selectionForDTV = "tv_type=1";
        String selectionForATV = "tv_type=2";
        
		// Any mode other than 0, 1 or 2, or a null query result, leaves the adapter null, and the
		// list is then shown empty.
		if(mCurrentTVMode == 0) {
        	cursor = context.getContentResolver().query(DBChannel.CONTENT_URI, null, null, null, null);
        } else if(mCurrentTVMode == 1) {
        	cursor = context.getContentResolver().query(DBChannel.CONTENT_URI, null, selectionForDTV, null, null);
        } else if(mCurrentTVMode == 2) {
        	cursor = context.getContentResolver().query(DBChannel.CONTENT_URI, null, selectionForATV, null, null);
        }

        if(cursor != null) {
        	mChannelListAdapter = new ChannelAdapter(context, cursor);
        }
    }
	
	public static DialogChannelList DialogBuilder(Context context, int title, int tv_mode) {
		return new DialogChannelList(context, title, tv_mode);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.spinTwo_cancel:
			dismiss();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	// Each opening builds a new dialog, so the query's cursor is closed as this one goes away.
	@Override
	protected void onStop() {
		super.onStop();
		if(mChannelListAdapter != null) {
			// changeCursor with null closes the previous cursor, here the one opened in
			// initListView.
			mChannelListAdapter.changeCursor(null);
		}
	}
	
	/**
	 * Inflates a row in newView and fills it in bindView. Rows may be reused, so bindView resets
	 * the tag and both texts each time.
	 */
	private class ChannelAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        public ChannelAdapter(Context context, Cursor c) {
           super(context, c);
           mInflater = (LayoutInflater) context
                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);           
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
        	DBChannel channel = DBChannel.builder(c);
        	view.setTag(channel);
        	Trace.d("bindView channel=" + channel.toString());
        	TextView channel_num = (TextView) view.findViewById(R.id.dialog_channel_number);
        	TextView channel_name = (TextView) view.findViewById(R.id.dialog_channel_name);
        	
            // The virtual channel number is shown as text, e.g. 5 becomes "5", beside the channel
            // name.
            channel_num.setText(Integer.toString(channel.mVirtualNum));
            channel_name.setText(channel.mChannelName);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.dialog_channellist_item, parent, false);
        }
    }
}
