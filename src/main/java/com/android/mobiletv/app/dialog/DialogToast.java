package com.android.mobiletv.app.dialog;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.manager.ScreenManager;

/**
 * Builds toasts against the activity held by ScreenManager, with white, enlarged message text.
 */
public class DialogToast
{
	static Toast mToast = null;
	
	public static void Show( int msg ) {
		Activity activity = ScreenManager.getInstance().getActivity();
		
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		// A text toast on a host from Android 11 on has no view of its own to style.
		if (toast.getView() != null) {
			TextView v = (TextView)toast.getView().findViewById(android.R.id.message);
			// Size in pixels scales with screen density plus 0.5. At density 2.0 this is
			// 16 * 2.0 + 0.5 = 32.5.
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0F * activity.getResources().getDisplayMetrics().density + 0.5F);
			v.setTextColor(activity.getResources().getColor(R.color.white));
		}
		toast.show();
	}
	
	public static void Show( String msg ) {
		Activity activity = ScreenManager.getInstance().getActivity();
		
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		// A text toast on a host from Android 11 on has no view of its own to style.
		if (toast.getView() != null) {
			TextView v = (TextView)toast.getView().findViewById(android.R.id.message);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0F * activity.getResources().getDisplayMetrics().density + 0.5F);
			v.setTextColor(activity.getResources().getColor(R.color.white));
		}
		
		toast.show();
	}
	
	public static void Show( int msg, int value ) {
		Activity activity = ScreenManager.getInstance().getActivity();
		
		// The resource string is formatted with value as its format argument.
		Toast toast = Toast.makeText(activity, activity.getString(msg,value), Toast.LENGTH_LONG);
		// A text toast on a host from Android 11 on has no view of its own to style.
		if (toast.getView() != null) {
			TextView v = (TextView)toast.getView().findViewById(android.R.id.message);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0F * activity.getResources().getDisplayMetrics().density + 0.5F);
			v.setTextColor(activity.getResources().getColor(R.color.white));
		}
		toast.show();
	}
	

	/**
	 * Same styling as Show, but the toast is returned unshown, so the caller must call show()
	 * itself.
	 */
	public static Toast NotShow( int msg ) {
		Activity activity = ScreenManager.getInstance().getActivity();
		
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		// A text toast on a host from Android 11 on has no view of its own to style.
		if (toast.getView() != null) {
			TextView v = (TextView)toast.getView().findViewById(android.R.id.message);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0F * activity.getResources().getDisplayMetrics().density + 0.5F);
			v.setTextColor(activity.getResources().getColor(R.color.white));
		}
		return toast;
	}
	
}
