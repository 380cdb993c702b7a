/*
 * Shows a titled radio list of string resources, like a spinner, with an added cancel button that
 * closes the dialog without reporting a choice. Callers chain DialogBuilder, setItem,
 * setBasePosition and setListener before showing the dialog. Each time the private adapter binds a
 * row, it checks the radio of the row whose index equals mBasePosition. The index of a tapped row
 * goes to the listener before the dialog is dismissed. The three-argument constructor builds the
 * same dialog and also moves its window vertically.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.mobiletv.app.R;

public class DialogSpinnerTwo extends Dialog implements View.OnClickListener {

	private Dialog mThis = null;
	private SpinnerAdapter mAdapter = null;
	private ListView mList = null;
	private int mBasePosition = 0;	// 현재 선택 아이템 체크 용
	
	private SpinnerListener mListener = null;
	
	private Button mBtnCancel = null;
	public DialogSpinnerTwo( Context context, int title ) {
		
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		
		// The no-title feature has to be requested before the content view is set, or Android
		// throws, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mThis = this;
		mThis.setContentView( R.layout.dialog_spinnertwo );
		// title
		((TextView)findViewById(R.id.popup_title)).setText(context.getString(title));
		mList = (ListView)findViewById(R.id.popup_list);

		mAdapter = new SpinnerAdapter(context, R.layout.dialog_spinner_item);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The reported position indexes the array last passed to setItem; the cancel
				// button path never reaches this call.
				if( null != mListener )
					mListener.OnSpinnerClosed(position);
				mThis.dismiss();
			}
		});
		
		mBtnCancel = (Button)findViewById(R.id.spinTwo_cancel);
		mBtnCancel.setOnClickListener(this);
		
		DialogUtil.setContrast(this);
		DialogUtil.setAudioControl(this);
	}

	/**
	 * Builds the same dialog as the two-argument constructor, step for step, and also changes the
	 * window's vertical offset.
	 */
	public DialogSpinnerTwo( Context context, int title, int margin_bottom ) {
		
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.dialog_spinnertwo );
		mThis = this;
		// title
		((TextView)findViewById(R.id.popup_title)).setText(context.getString(title));
		mList = (ListView)findViewById(R.id.popup_list);

		mAdapter = new SpinnerAdapter(context, R.layout.dialog_spinner_item);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( null != mListener )
					mListener.OnSpinnerClosed(position);
				mThis.dismiss();
			}
		});

		// Setting y to -16 moves the window 16 pixels from where its gravity places it; the change
		// only applies once the attributes are written back with setAttributes.
		WindowManager.LayoutParams params= getWindow().getAttributes();
		params.y = -16;
		getWindow().setAttributes(params);
		
		mBtnCancel = (Button)findViewById(R.id.spinTwo_cancel);
		mBtnCancel.setOnClickListener(this);
		
		// Applies the contrast preference as window alpha and makes volume keys control the music
		// stream for this dialog.
		DialogUtil.setContrast(this);
		DialogUtil.setAudioControl(this);
	}

	/**
	 * 현재 선택된 아이템 위치 지정
	 * @param position
	 * @return
	 */
	public DialogSpinnerTwo setBasePosition(int position) {
		mBasePosition = position;
		return this;
	}
	
	/**
	 * Clears the list, then adds each string resource id in order; an empty array gives an empty
	 * list and duplicate ids stay as separate rows.
	 */
	public DialogSpinnerTwo setItem(int[] text) {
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
	public DialogSpinnerTwo setListener(SpinnerListener listener) {
		mListener = listener;
		return this;
	}
	
	/**
	 * 실제 호출
	 * @param context
	 * @param title
	 * @return
	 */
	 public static DialogSpinnerTwo DialogBuilder(Context context, int title) {
		 return new DialogSpinnerTwo(context, title);
	 }
	 public static DialogSpinnerTwo DialogBuilder(Context context, int title, int margin_bottom) {
		 return new DialogSpinnerTwo(context, title, margin_bottom);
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
			// ListView reuses row views, so the radio is set both ways to clear any checked state
			// left over from a previous row; with mBasePosition 2, only the third row shows as
			// checked.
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
	public void onClick(View v) {
		switch( v.getId() )
		{
			// Only the cancel button registers this listener; dismissing here skips mListener, so
			// a caller gets no callback when the user cancels.
			case R.id.spinTwo_cancel:
				dismiss();
				break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go unchanged to the default Dialog handling.
		return super.onKeyDown(keyCode, event);
	}
	
}
