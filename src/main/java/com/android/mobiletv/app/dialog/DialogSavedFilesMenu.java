/*
 * Offers actions on one saved file: play, delete, rename, send or cancel. Every tap first closes
 * the menu and then acts by file extension. For play and send, only .mp4 and .jpg are handled, in
 * either all lower or all upper case. Delete and rename open a confirming AlertDialog on the
 * activity. Their buttons refresh the ViewRecordFile list when a file was touched, and send an
 * ACTION_MEDIA_MOUNTED broadcast for the two media folders.
 */
package com.android.mobiletv.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.ui.ViewRecordFile;

import java.io.File;

public class DialogSavedFilesMenu extends Dialog implements View.OnClickListener
{

	File mFile = null;
	Activity mActivity = null;

	public DialogSavedFilesMenu(Context context, File file)
	{
		super(context, android.R.style.Theme_DeviceDefault_Dialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_files);

		// The context must be an Activity, because it is cast here and later used for
		// AlertDialogs, broadcasts and startActivity.
		mActivity = (Activity) context;
		findViewById(R.id.files_popup_play).setOnClickListener(this);
		findViewById(R.id.files_popup_delete).setOnClickListener(this);
		findViewById(R.id.files_popup_rename).setOnClickListener(this);
		findViewById(R.id.files_popup_send).setOnClickListener(this);
		((Button)findViewById(R.id.files_popup_cancel)).setOnClickListener(this);

		((TextView) findViewById(R.id.files_popup_title)).setText(file.getName());
		
		DialogUtil.setPosition(this, 50, 15, 0, 0);

		mFile = file;
		DialogUtil.setContrast(this);
		DialogUtil.setAudioControl(this);
		
	}

	@Override
	public void onClick(View view)
	{
		// The menu closes before any action, so the follow-up dialogs and activities open on their
		// own.
		dismiss();

		switch (view.getId())
		{
		case R.id.files_popup_play:
			// 동영상 확장자인 경우
			if (mFile.getName().endsWith(".mp4") | mFile.getName().endsWith(".MP4"))
			{
				ViewRecordFile.getInstance().videoview(mFile);
			}
			// 이미지 확장자인 경우
			else if (mFile.getName().endsWith(".jpg") | mFile.getName().endsWith(".JPG"))
			{
				ViewRecordFile.getInstance().imageview(mFile);
			}
			break;

		case R.id.files_popup_delete:
			// The message puts the file name in brackets between blank lines.
			AlertDialog deletePopupDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.delete).setMessage("\n" + mActivity.getResources().getString(R.string.delete_file) + " [" + mFile.getName() + "]?" + "\n")
					.setPositiveButton(mActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The success toast appears only when delete returns true; the list is
							// refreshed either way.
							if(mFile!=null){
								if (mFile.delete())
									DialogToast.Show(R.string.delete_success);
							ViewRecordFile.getInstance().refreshList();
							}
							mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard0/MobileTV/MediaFiles/")));
							mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1/MobileTV/MediaFiles/")));
							dismiss();
						}
					}).setNegativeButton(mActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard0/MobileTV/MediaFiles/")));
							mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1/MobileTV/MediaFiles/")));
							dialog.dismiss();
						}
					}).show();
			DialogUtil.setAudioControl(deletePopupDialog);
			break;
		case R.id.files_popup_rename:
			final EditText editText = new EditText(mActivity);
			// 확장자 제외한 파일 명 edittext에 세팅
			String fileName = mFile.getName();
			// Splits at the last dot so that only the extension is kept: "rec_01.mp4" fills the
			// field with "rec_01" and keeps ".mp4".
			int FileIdx = fileName.lastIndexOf(".");
			// 확장자 떼기
			final String fileExt = fileName.substring(FileIdx, fileName.length());
			// 나머지 부분 떼기
			fileName = fileName.substring(0, FileIdx);
			editText.setText(fileName);
			AlertDialog RenameDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.rename).setView(editText).setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(mFile!=null){
					String fileName = editText.getText().toString();
					// The new file stays in the same folder and gets the old extension back, so
					// typing "news" turns "rec_01.mp4" into "news.mp4".
					File to = new File(mFile.getParent(), fileName + fileExt);
					mFile.renameTo(to);
					ViewRecordFile.getInstance().refreshList();
					}
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard0/MobileTV/MediaFiles/")));
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1/MobileTV/MediaFiles/")));
					dismiss();
				}
			}).setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard0/MobileTV/MediaFiles/")));
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1/MobileTV/MediaFiles/")));
					dialog.dismiss();
				}
			}).create();

			// rename dialog edittext의 margin값 지정
			RenameDialog.setView(editText, 20, 50, 20, 50);
			// Shows the dialog after setView has put spacing of 20 and 50 pixels around the field.
			RenameDialog.show();
			DialogUtil.setAudioControl(RenameDialog);
			break;

		case R.id.files_popup_send:
			Intent i = new Intent(Intent.ACTION_SEND);
			if (mFile.getName().endsWith(".mp4") | mFile.getName().endsWith(".MP4"))
			{
				// Videos are shared by content URI. The MediaStore row whose DATA column equals
				// the file's absolute path gives the _ID, which is appended to the external video
				// URI.
				String id = MediaStore.Video.Media._ID;
				String data = MediaStore.Video.Media.DATA;
				String[] proj = { id, data, MediaStore.Video.Media.DATE_MODIFIED };
				Uri content_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String where = data + " = ?";
				Cursor cursor = mActivity.getContentResolver().query(content_uri, proj, where, new String[] { mFile.getAbsolutePath() }, null);
				cursor.moveToFirst();
				// A file that is not yet in MediaStore has no row; in that case only an error is
				// logged and nothing is sent.
				if (cursor.getCount() == 0)
				{
					Trace.e("Can't not find the content uri of recorded file. Maybe that file is not scanned from media scanner.");
					cursor.close();
					break;
				}
				Uri streamUri = ContentUris.withAppendedId(content_uri, cursor.getLong(cursor.getColumnIndex(id)));
				cursor.close();
				// Replaces the intent built above with a fresh one typed video/mp4.
				i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.setType("video/mp4");
				i.putExtra(Intent.EXTRA_STREAM, streamUri);
			}
			else if (mFile.getName().endsWith(".jpg") | mFile.getName().endsWith(".JPG"))
			{
				// Images are shared by their plain file URI instead of through a MediaStore
				// lookup.
				final Uri uri = Uri.fromFile(mFile);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				i.setType("image/jpg");
			}
			else
			{
				// Other extensions stop here without starting an activity.
				break;
			}

			if (i != null)
				mActivity.startActivity(i);
			break;

		case R.id.files_popup_cancel:
			// Only closes the menu, which onClick has already done above.
			dismiss();
			break;
		}
	}

	public static DialogSavedFilesMenu DialogBuilder(Context context, File file)
	{
		return new DialogSavedFilesMenu(context, file);
	}

	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}
