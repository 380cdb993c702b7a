/*
 * Contract for screen views that can be shown, hidden, follow pause and resume, and be destroyed.
 */
package com.android.mobiletv.app.common;

import com.android.mobiletv.app.manager.ScreenManager;

public interface IUIViewStub {

	public final ScreenManager sScrMgr = ScreenManager.getInstance();
	
	public void show();

	public void hide();

	public void onResume();

	public void onPause();

	public void destroy();

	public boolean isShow();
}
