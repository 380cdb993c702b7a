/*
 * Asks to confirm deleting one recorded file, naming it in the prompt. On OK the file is deleted,
 * a toast reports success, and the recordings list view is refreshed. Every click then sends a
 * media broadcast and closes the dialog.
 */
package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.ui.ViewRecordFile;

import java.io.File;

public class DialogDelete extends Dialog implements View.OnClickListener{
	private File mFile = null;

	public DialogDelete(Context context, File file) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dialog_delete);
        Button btnCancel = (Button)findViewById(R.id.popup_delete_cancel);
        Button btnOK = (Button)findViewById(R.id.popup_delete_ok);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        mFile = file;
        
        TextView txt_title = (TextView)findViewById(R.id.delete_text);
        String title_text = context.getResources().getString(R.string.delete_file);
        // For a file named a.ts, the prompt becomes the delete_file text followed by " [a.ts]?".
        title_text += (" [" + file.getName()+"]?");
        txt_title.setText(title_text);
        
        DialogUtil.setContrast(this);
        DialogUtil.setAudioControl(this);
	}

	public void onClick(View v) {
		// After OK the list is refreshed even when delete returns false; the toast appears only on
		// success.
		if(v.getId() == R.id.popup_delete_ok && mFile != null) {
			if (mFile.delete())
				DialogToast.Show(R.string.delete_success);
			ViewRecordFile.getInstance().refreshList();
		}
		// Have the media scanner pick up the changed recordings folder
		getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1/MobileTV/MediaFiles/")));
		dismiss();
	}
	
	public static DialogDelete DialogBuilder(Context context, File file) {
		return new DialogDelete(context, file);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
