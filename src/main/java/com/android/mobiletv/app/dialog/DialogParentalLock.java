/*
 * Asks for the parental lock password in a masked text field and checks it against the password
 * held in MTVPreferences. Only an accepted entry on OK reaches the OnParentalLockListener. Cancel,
 * or any click when no listener is set, just closes the dialog.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;

public class DialogParentalLock extends Dialog implements View.OnClickListener {

	private Button mBtnOk = null;
	private Button mBtnCancel = null;
	private EditText mEditText = null;

	private OnParentalLockListener mListener = null;

	public interface OnParentalLockListener {
		/**
		 * Receives the accepted text, and is called after the dialog has been dismissed.
		 */
		public void onDialogClosed(String password);
	}

	public DialogParentalLock(Context context, int title) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_parental_lock);

		((TextView) findViewById(R.id.lock_title)).setText(title);

		mBtnOk = (Button) findViewById(R.id.lock_ok);
		mBtnCancel = (Button) findViewById(R.id.lock_cancel);
		mEditText = (EditText) findViewById(R.id.lock_edit);
		mEditText.setTypeface(Typeface.DEFAULT);
		// Shows the typed characters as dots.
		mEditText.setTransformationMethod(new PasswordTransformationMethod());

		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		DialogUtil.setContrast(this);
		DialogUtil.setAudioControl(this);
	}

	/**
	 * Returns this so it can be chained after DialogBuilder.
	 */
	public DialogParentalLock setListener(OnParentalLockListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		String in = mEditText.getText().toString();
		ScreenManager.getInstance().getActivity();

		if (mListener != null && v.getId() == R.id.lock_ok) {
			// Empty input is refused with a toast, even when no password has been stored.
			// Otherwise the input passes when it equals the stored password, or when the stored
			// password is empty, in which case any non-empty entry is accepted. A mismatch keeps
			// the dialog open and shows a toast.
			if (in.length() == 0) {
				DialogToast.Show(R.string.incorrect_password);
			} else if (!(MTVPreferences.getInstance().getParentalLockPassword().equals(in) || MTVPreferences.getInstance()
					.getParentalLockPassword().length() == 0)) {
				DialogToast.Show(R.string.incorrect_password);
			} else {
				dismiss();
				mListener.onDialogClosed(in);
			}
		} else {
			dismiss();
		}
	}

	public static DialogParentalLock DialogBuilder(Context context, int title) {
		return new DialogParentalLock(context, title);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
