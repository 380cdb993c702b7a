/*
 * Shows a titled dialog that lists string resources as radio rows and reports the index of the row
 * the user taps. A caller chains DialogBuilder, setItem, setBasePosition and setListener, then
 * shows the dialog. The private adapter compares each row it draws with mBasePosition to decide
 * which radio is checked. A tap passes the row index to the listener, if one is set, and then
 * dismisses the dialog.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.mobiletv.app.R;

public class DialogSpinner extends Dialog {

	private Dialog mThis = null;
	private SpinnerAdapter mAdapter = null;
	private ListView mList = null;
	private int mBasePosition = 0;	// 현재 선택 아이템 체크 용
	
	private SpinnerListener mListener = null;
	
	public DialogSpinner( Context context, int title ) {
		
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		
		// The no-title feature must be requested before setContentView, or Android throws; the
		// layout's own popup_title view carries the title instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.dialog_spinner );
		mThis = this;
		// title
		((TextView)findViewById(R.id.popup_title)).setText(context.getString(title));
		mList = (ListView)findViewById(R.id.popup_list);

		mAdapter = new SpinnerAdapter(context, R.layout.dialog_spinner_item);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is the index into the array last given to setItem, so {R.string.a,
				// R.string.b} with a tap on the second row reports 1; the dialog closes whether or
				// not a listener is set.
				if( null != mListener )
					mListener.OnSpinnerClosed(position);
				mThis.dismiss();
			}
		});
		
		// DialogUtil sets the window alpha from the stored contrast preference and makes volume
		// keys adjust the music stream while this dialog has focus.
		DialogUtil.setContrast(this);
		DialogUtil.setAudioControl(this);
	}

	/**
	 * 현재 선택된 아이템 위치 지정
	 * @param position
	 * @return
	 */
	public DialogSpinner setBasePosition(int position) {
		mBasePosition = position;
		return this;
	}
	
	/**
	 * Replaces all rows with the given string resource ids in array order; an empty array leaves
	 * an empty list and duplicate ids become separate rows.
	 */
	public DialogSpinner setItem(int[] text) {
		mAdapter.clear();
		for( int i = 0; i < text.length; i++)
			mAdapter.add(text[i]);
		mAdapter.notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Spinner 에서 선택한 Position 값 전달
	 * @param listener
	 * @return
	 */
	public DialogSpinner setListener(SpinnerListener listener) {
		mListener = listener;
		return this;
	}
	
	/**
	 * 실제 호출
	 * @param context
	 * @param title
	 * @return
	 */
	 public static DialogSpinner DialogBuilder(Context context, int title) {
		 return new DialogSpinner(context, title);
	 }
	
	/**
	 * Array Adapter
 	  */
	private class SpinnerAdapter extends ArrayAdapter<Integer> {
		private final LayoutInflater mInflater;

		public SpinnerAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				view = mInflater.inflate(R.layout.dialog_spinner_item, null);
			}

			RadioButton radio = (RadioButton) view.findViewById(R.id.content_radioBtn);
			// Both branches are needed because ListView reuses row views, and a reused row would
			// otherwise keep its old checked state; with mBasePosition 1 and three items, only row
			// 1 shows as checked.
			if( mBasePosition ==  position)
				radio.setChecked(true);
			else
				radio.setChecked(false);
			((TextView) view.findViewById(R.id.content_name)).setText(getContext().getString(getItem(position)));

			return view;
		}
	}

	/**
	 * Spinner 선택값 전달
	 */
	public interface SpinnerListener {
		public void OnSpinnerClosed(int position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
