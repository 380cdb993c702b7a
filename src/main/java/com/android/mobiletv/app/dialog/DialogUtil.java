package com.android.mobiletv.app.dialog;

import android.app.Dialog;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;

public class DialogUtil
{
	/**
	 * Dialog Position Set (currently does nothing)
	 * @param dialog
	 */
	public static void setPosition(Dialog dialog) {
	}
	
	/**
	 * Dialog Position Set
	 * @param up
	 * @param down
	 * @param left
	 * @param right
	 */
	public static void setPosition(Dialog dialog, int up, int down, int left, int right) {
		
		if ( up > 0 ) 
		{
			android.view.WindowManager.LayoutParams pos = dialog.getWindow().getAttributes();
			pos.x = 0;
			pos.y = 0;
			dialog.getWindow().setAttributes(pos);
		}
	}
	
	/**
	 * show topview
	 */
	public static void showTopView() {
		ScreenManager.getInstance().showTopView();
	}
	
	
	/**
	 * hide topview
	 */
	public static void hideTopView() {
		ScreenManager.getInstance().hideTopView();
	}

	/**
	 * Dialog contrast value set
	 * @param dialog
	 */
	public static void setContrast(Dialog dialog)
	{
		// The dialogs call this after setContentView, so the window already exists.
		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();

		/* Setup the window's initial state */
		lp.alpha = MTVPreferences.getInstance().getContrast();

		/* Finally, set the window's attributes */
		w.setAttributes(lp);
	}
	
	
	/**
	 * Dialog Audio Control
	 * @param dialog
	 */
	public static void setAudioControl(Dialog dialog)
	{
		// While the dialog has focus, volume keys change the media stream rather than the ringer.
		dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	

	/**
	 * 키 처리
	 * @param keyCode
	 * @param event
	 * @return 항상 false (이벤트 넘김)
	 */
	public static boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Returning false leaves the key unconsumed, so it is handled further along.
		return false;
	}
	
}
