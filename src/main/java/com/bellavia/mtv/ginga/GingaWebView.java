package com.bellavia.mtv.ginga;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobiletv.app.R;

import java.lang.reflect.Method;

class GingaWebView extends WebView implements GingaView {

	private final static String TAG = "GingaWebView";
	
	/**
	 * Starts as VIEW_TYPE_NONE. Each constructor sets VIEW_TYPE_WEB_VIEW after starting the load,
	 * and setViewType can replace it later.
	 */
	private int mViewType = VIEW_TYPE_NONE;
	private int mZIndex = 0;

	/**
	 * True only for views made by the positioned constructor; the path-only constructor leaves it
	 * false.
	 */
	private boolean isForAnimatedGIF = false;	// 애니파일 지원
	
	public GingaWebView(final Context context, final String dir) {
		super(context);
		
		String filepath;

		if (dir.contains("http://") || dir.contains("https://")) {
			filepath = dir.replaceFirst("^.*?(?=https?://)", "");
			
			setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl)
				{
					setVisibility(GONE);
					Toast toast = Toast.makeText(context, description, Toast.LENGTH_SHORT);
					// A text toast on a host from Android 11 on has no view of its own to style.
					if (toast.getView() != null) {
						TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
						// The size is density-scaled and passed as pixels, so at density 2.0 the text
						// is 32.5 pixels.
						v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * context.getResources().getDisplayMetrics().density + 0.5f);
						v.setTextColor(context.getResources().getColor(R.color.white));
					}
					toast.show();
				}
			});
		}
		else {
			filepath = "file://" + dir;
		}
		
		Log.d(TAG, "create webview from file[" + filepath + "]");
		loadUrl(filepath);
		mViewType = VIEW_TYPE_WEB_VIEW;
	}
	
	public GingaWebView(final Context context, final String dir, int x, int y, int w, int h) {
		super(context);
		String filepath;

		if (dir.contains("http://") || dir.contains("https://")) {
			filepath = dir.replaceFirst("^.*?(?=https?://)", "");

			setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl)
				{
					setVisibility(GONE);
					Toast toast = Toast.makeText(context, description, Toast.LENGTH_SHORT);
					// A text toast on a host from Android 11 on has no view of its own to style.
					if (toast.getView() != null) {
						TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
						v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * context.getResources().getDisplayMetrics().density + 0.5f);
						v.setTextColor(context.getResources().getColor(R.color.white));
					}
					toast.show();
				}
			});
		}
		else {
			filepath = "file://" + dir;
		}
		
		Log.d(TAG, "create webview from file[" + filepath + "]");
		Log.d(TAG, "create webview from size[" + w + "," + h + "]");
		
		// The margins only place the view when its parent is a RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.leftMargin = x;
		params.topMargin = y;

		setLayoutParams(params);
		loadUrl(filepath);
		setBackgroundColor(Color.TRANSPARENT);

		// setLayerType is looked up by reflection for API 11+
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			try {
				Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
				// Any failure of the lookup or the call is swallowed, leaving the default layer
				// type.
				m.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
			} catch (Exception e) { }
		}
		
		mViewType = VIEW_TYPE_WEB_VIEW;
		isForAnimatedGIF = true;	// 애니파일 지원
	}
	
	/**
	 * Height comes before width here, and they are passed on as (w, h). The page is not reloaded;
	 * only position, size, background and layer type are reapplied.
	 */
	public void play(int x, int y, int h, int w) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
		setBackgroundColor(Color.TRANSPARENT);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			try {
				Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
				m.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
			} catch (Exception e) { }
		}	
	}
	
	public boolean isForAnimatedGIF() {	// 애니파일 지원
		return isForAnimatedGIF;
	}
	
	@Override
	public void setViewType(int type) {
		mViewType = type;
	}
	
	@Override
	public int getViewType() {
		return mViewType;
	}

	@Override
	public void setZIndex(int zindex) {
		mZIndex = zindex;
	}
	
	@Override
	public int getZIndex() {
		return mZIndex;
	}
}
