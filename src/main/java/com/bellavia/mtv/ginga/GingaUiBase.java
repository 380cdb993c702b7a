/*
 * Keeps the models behind the Ginga screen: every canvas created here is pushed on a stack so
 * later calls can find or drop it, and those flagged as main frames also go into a z-ordered list
 * that flushCanvas paints onto the SurfaceView. Painting either locks the surface once per flush
 * or, between startDrawing and endDrawing, builds into one locked canvas that is posted at the
 * end. Web views for HTML and animated GIFs, and audio players, are kept beside the canvases, and
 * view changes are posted to the activity's UI thread. The first paint is reported through the
 * event listener, and closeEvent tears everything down.
 */
package com.bellavia.mtv.ginga;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellavia.mtv.ginga.GingaController.GingaFirstDrawState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

//Ginga GUI main table
//Maintain graphic models - play UI with canvas 
class GingaUiBase {
	private final String TAG = "GingaUiBase";

	private Activity mContext = null;
	/**
	 * Every canvas created here, main frame or not; findCanvas and removeCanvas look up this
	 * stack.
	 */
	private Stack<GingaView> mStack = null;
	/**
	 * Static, so ids keep rising across all instances of this class.
	 */
	private static int nextId = 0;

	private SurfaceView mSurface = null;
	private RelativeLayout mRelativeLayout = null;
	private LuaTouchEventListener mListener = null;
	/**
	 * Views painted by flushCanvas, kept in ascending z-index order by addCanvasToMainFrame.
	 */
	private ArrayList<GingaView> mMainFrameArray = null; 
	private ArrayList<GingaAudioPlayer> mAudioPlayerArray = null;

	/**
	 * Highest z-index among Lua main-frame canvases; flushCanvas skips Lua canvases above it.
	 */
	private int mMaxzIndex = 0;
	/**
	 * Stays -1 until an NCL main frame is added, and startDrawing sets it back to -1; flushCanvas
	 * runs its NCL and GIF pass only when it is 0 or more.
	 */
	private int mNCLMaxzIndex = -1;
	/**
	 * Set before createHTMLBrowser posts to the UI thread and cleared by that runnable, so the
	 * caller can poll for completion.
	 */
	private boolean mHoldNativeThread = false;
	/**
	 * View id to remote key code; setKeyListener keeps each key code on at most one view.
	 */
	private HashMap<Integer, Integer> mKeyMap = new HashMap<Integer, Integer>();
	/**
	 * Non-null only between startDrawing and endDrawing, and only when the surface could be
	 * locked.
	 */
	private Canvas mMainCanvas = null;
	/**
	 * Moves from NONE to START_FIRST_DRAWING to FIRST_DRAW_IS_DONE.
	 */
	public int mFirstDrawState = GingaFirstDrawState.NONE;
	private GingaController.GingaEventListener mEventListener = null;
	private GingaWebView mWebView = null;

	public GingaUiBase(Activity context, SurfaceView sv, RelativeLayout rl)
	{
		mContext = context;
		mStack = new Stack<GingaView>();
		mSurface = sv;
		mRelativeLayout = rl;
		mMainFrameArray = new ArrayList<GingaView>();
		mAudioPlayerArray = new ArrayList<GingaAudioPlayer>();
	}
	
	//NCL canvas - create GingaCanvasView
	public GingaCanvasView addCanvasForNCL(int width, int height, int bMain, int x, int y, int zIndex) {
		if(mContext == null) {
			Log.e(TAG, "main context is null");
			return null;
		}
		
		GingaCanvasView canvas = new GingaCanvasView(mContext, width, height);
		mStack.push(canvas);
		
		canvas.setZIndex(zIndex);
		canvas.setViewType(GingaView.VIEW_TYPE_NCL_CANVAS);
		canvas.setId(GingaUiBase.nextId++);

		// Only main-frame canvases are painted; the others stay in the stack only.
		if(bMain != 0) {	//main frame
			canvas.setMainFrame(x, y, width, height);
			addCanvasToMainFrame(canvas, zIndex, false);

			if(zIndex > mNCLMaxzIndex) {
				mNCLMaxzIndex = zIndex;
			}
		}
		
		return canvas;
	}
	
	//LuaCanvas - create GingaCanvasView 
	public GingaCanvasView addCanvas(int width_c, int height_c, int bMain, int x, int y, int zIndex, int width, int height, int bScreen) {
		if(mContext == null) {
			Log.e(TAG, "main context is null");
			return null;
		}
		
		GingaCanvasView canvas = new GingaCanvasView(mContext, width_c, height_c);
		mStack.push(canvas);
		
		canvas.setZIndex(zIndex);
		canvas.setId(GingaUiBase.nextId++);
		
		// width_c and height_c size the canvas itself, while width and height size its frame on
		// screen.
		if(bMain != 0) {
			canvas.setMainFrame(x, y, width, height);
			addCanvasToMainFrame(canvas, zIndex, false);
			
			if(zIndex > mMaxzIndex) {
				mMaxzIndex = zIndex;
			}
		}
		
		return canvas;
	}

	//LuaCanvas - create GingaCanvasView 
	public GingaCanvasView addCanvas(String path) {
		if(mContext == null) {
			Log.e(TAG, "main context is null");
			return null;
		} else if(path == null) {
			return null;
		}
		
		// Copied into a mutable ARGB_8888 bitmap so the canvas can draw onto it. A file that is
		// missing or cannot be decoded gives no canvas.
		Bitmap image = BitmapFactory.decodeFile(path);
		if(image == null) {
			return null;
		}
		GingaCanvasView canvas = new GingaCanvasView(mContext, image.copy(Bitmap.Config.ARGB_8888, true));
		mStack.push(canvas);
		canvas.setId(GingaUiBase.nextId++);
		
		return canvas;
	}

	//LuaCanvas - create GingaCanvasView 
	public GingaCanvasView addCanvas(String file, int zIndex, int bMain, int x, int y, int w, int h) {
		if(mContext == null) {
			Log.e(TAG, "main context is null");
			return null;
		} else if(file == null) {
			return null;
		}
		
		Bitmap b = BitmapFactory.decodeFile(file);
		if(b == null) {
			return null;
		}
		// Decoded bitmaps may be immutable, so a mutable copy is made before scaling it to w by h.
		b = b.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, w, h, true);
		GingaCanvasView canvas = new GingaCanvasView(mContext, resizedBitmap, w, h);
		mStack.push(canvas);
		canvas.setId(GingaUiBase.nextId++);
		Log.w(TAG, "addCanvas: path = " + file + " zIndex = " + zIndex + " bMain = " + bMain);
		if(bMain != 0) {	//main frame
			canvas.setMainFrame(x, y, w, h);
			addCanvasToMainFrame(canvas, zIndex, false);

			if(zIndex > mNCLMaxzIndex) {
				mNCLMaxzIndex = zIndex;
			}
		}
		return canvas;
	}

	public void addCanvasForAnimatedGIF(final String file, final int x, final int y, final int w, final int h, final int zIndex) {
		if(!(file.contains("http://") || file.contains("https://")) || mEventListener.onTCPConnect()) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GingaWebView webView = new GingaWebView(mContext, file, x, y, w, h);
					mRelativeLayout.addView(webView);
					// Registered in the main frame so flushCanvas makes it visible once an NCL
					// main frame exists.
					addCanvasToMainFrame(webView, zIndex, false);
				}
			});
		}
	}

	/**
	 * Hides and detaches the web view on the UI thread, but leaves it in the main-frame list.
	 */
	public void removeCanvasForAnimatedGIF(final GingaView canvas) 
	{
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((GingaWebView) canvas).setVisibility(View.GONE);
				mRelativeLayout.removeView((GingaWebView) canvas);
			}
		});
	}
	
	/**
	 * Inserts before the first entry with a greater z-index, so equal z-indexes keep their order
	 * of arrival; with z-indexes 1, 3, 5, a new 3 goes to position 2, before 5.
	 */
	private void addCanvasToMainFrame(GingaView canvas, int zIndex, boolean bDuplicate) {
		int i=0;
		
		// Drops every entry already at this z-index; i-- keeps the loop from skipping the element
		// shifted into the removed slot.
		if(bDuplicate) {
			for(i=0; i<mMainFrameArray.size(); i++) {
				if(mMainFrameArray.get(i).getZIndex() == zIndex) {
					mMainFrameArray.remove(i);
					i--;
				}
			}
		}
		
		for(i=0; i<mMainFrameArray.size(); i++) {
			if(mMainFrameArray.get(i).getZIndex() > zIndex) {
				mMainFrameArray.add(i, canvas);
				break;
			}
		}
		
		// No entry has a greater z-index, so the canvas goes at the end.
		if(false == mMainFrameArray.contains(canvas)) {
			mMainFrameArray.add(canvas);
		}
	}
	
	//for network contents - html
	public Object createHTMLBrowser(final String url) {
		Log.e(TAG, "createHTMLBrowser");
		mWebView = null;
		int count = 0;
		
		// The web view has to be built on the UI thread, so this thread waits for it.
		mHoldNativeThread = true;
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView = new GingaWebView(mContext, url);
				mHoldNativeThread = false;
			}
		});
		
		// Polls every 50 ms, at most 20 times, which is about one second.
		while(mHoldNativeThread && (count++) < (20) ) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Null if the UI thread has not built the view within the wait.
		return mWebView;
	}
	
	public void playHTMLBrowser(final GingaWebView webview, final int x, final int y, final int w, final int h) {
		Log.e(TAG, "playHTMLBrowser");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.play(x, y, h, w);
				mRelativeLayout.addView(webview);
			}
		});
	}
	
	public void changeHTMLBrowser(final GingaWebView webview, final int x, final int y, final int w, final int h){
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mRelativeLayout.removeView(webview);
				webview.play(x, y, h, w);
				mRelativeLayout.addView(webview);
			}
		});
	}
	

	
	public void stopHTMLBrowser(final GingaWebView webView){
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mRelativeLayout.removeView(webView);
			}
		});
	}
	

	public void destroyHTMLBrowser(final GingaWebView webView) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mRelativeLayout.removeView(webView);
			}
		});
	}
	
	/**
	 * Only players created here are tracked, and the play, pause, resume, stop and destroy calls
	 * below ignore any others.
	 */
	public Object createAudioPlayer(String path) {
		GingaAudioPlayer player = new GingaAudioPlayer(path, mContext.getBaseContext());
		mAudioPlayerArray.add(player);
		
		return player;
	}
	
	public void playAudioPlayer(GingaAudioPlayer player) {
		if(mAudioPlayerArray.contains(player)) {
			player.play();
		}
	}
	
	public void pauseAudioPlayer(GingaAudioPlayer player) {
		if(mAudioPlayerArray.contains(player)) {
			player.pause();
		}
	}
	
	public void resumeAudioPlayer(GingaAudioPlayer player) {
		if(mAudioPlayerArray.contains(player)) {
			player.resume();
		}
	}
	
	public void stopAudioPlayer(GingaAudioPlayer player) {
		if(mAudioPlayerArray.contains(player)) {
			player.stop();
		}
	}
	
	public void destroyAudioPlayer(GingaAudioPlayer player) {
		if(mAudioPlayerArray.contains(player)) {
			// Dropped from the list before destroy, so closeEvent will not destroy it a second
			// time.
			mAudioPlayerArray.remove(player);
			player.destroy();
		}
	}
	
	//find model
	public GingaCanvasView findCanvas(GingaView key) {
		GingaView found = null;
		// Stack.search gives the 1-based distance from the top, or -1; with 4 entries and the key
		// on top, ret is 1 and index 4 - 1 = 3 is read.
		int ret = mStack.search(key);
		
		if ((ret >= 0) && !mStack.empty()) {
			found = mStack.get(mStack.size() - ret);
			// Only Lua canvases are returned; any other view type found gives null.
			if(found.getViewType() == GingaView.VIEW_TYPE_LUA_CANVAS) {
				found = (GingaCanvasView)found;
			} else {
				return null;
			}
		}
		
		return (GingaCanvasView)found;
	}
	
	//remove model
	public int removeCanvas(GingaView canvas) {
		// Returns 0 if the canvas was on the stack, -1 if not; the main-frame list is left
		// unchanged.
		return mStack.remove(canvas) ? 0 : -1;
	}
		
	//repaint view
	public void flushCanvas(GingaView drawCanvas, boolean bFlush) 
	{
		// Paints only when the canvas is on screen, or when bFlush forces it.
		if((mMainFrameArray.contains(drawCanvas)) || (bFlush)) {
			// First imagem drawing, Ginga-Presentation
			if((mFirstDrawState == GingaFirstDrawState.NONE) && ((mNCLMaxzIndex >= 0) || mMainFrameArray.size() > 0)) {
				// Set before the notice so that later flushes do not repeat it; the listener runs
				// on its own thread so this paint is not held up.
				mFirstDrawState = GingaFirstDrawState.START_FIRST_DRAWING;
				
				Thread notify = new Thread() {
					public void run() {
						mEventListener.onStarted(GingaFirstDrawState.START_FIRST_DRAWING);
					}
				};
				
				notify.start();
			}
			
			// Outside a startDrawing batch, so the surface is locked, cleared and posted within
			// this call.
			if(mMainCanvas == null) {
				Canvas c = mSurface.getHolder().lockCanvas();
				if(c != null) {
					int i = 0;
					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					
					// NCL canvases are drawn before Lua canvases, so Lua content ends up on top.
					if(mNCLMaxzIndex >= 0) {
						for(i=0; i<mMainFrameArray.size(); i++) {
							GingaView canvas = mMainFrameArray.get(i);
							if(canvas.getViewType() == GingaView.VIEW_TYPE_NCL_CANVAS) {
								((GingaCanvasView) canvas).reDraw(c);
							} else if (canvas.getViewType() == GingaView.VIEW_TYPE_WEB_VIEW && ((GingaWebView) canvas).isForAnimatedGIF() == true) {
								((GingaWebView) canvas).setVisibility(View.VISIBLE);
							}
						}
					}
					// Lua canvases whose z-index is above mMaxzIndex are left undrawn.
					for(i=0; i<mMainFrameArray.size(); i++) {
						GingaView canvas = mMainFrameArray.get(i);
						if((canvas.getViewType() == GingaView.VIEW_TYPE_LUA_CANVAS) && (canvas.getZIndex() <= mMaxzIndex)) { 
							((GingaCanvasView) canvas).reDraw(c);
						}
					}
					
					mSurface.getHolder().unlockCanvasAndPost(c);
					
				} else {
					Log.w(TAG, "main canvas is null");
				}
			} else {
				// Inside a batch; the locked canvas is posted by endDrawing.
				Log.d(TAG, "flushCanvas // mMainCanvas is not null");
				if(mMainCanvas != null) {
					int i = 0;
					
					if(mNCLMaxzIndex >= 0) {
						for(i=0; i<mMainFrameArray.size(); i++) {
							GingaView canvas = mMainFrameArray.get(i);
							if(canvas.getViewType() == GingaView.VIEW_TYPE_NCL_CANVAS) {
								((GingaCanvasView) canvas).reDraw(mMainCanvas);
							} else if (canvas.getViewType() == GingaView.VIEW_TYPE_WEB_VIEW && ((GingaWebView) canvas).isForAnimatedGIF() == true) {
								((GingaWebView) canvas).setVisibility(View.VISIBLE);
							}
						}
					}
					
					for(i=0; i<mMainFrameArray.size(); i++) {
						GingaView canvas = mMainFrameArray.get(i);
						if((canvas.getViewType() == GingaView.VIEW_TYPE_LUA_CANVAS) && (canvas.getZIndex() <= mMaxzIndex)) { 
							((GingaCanvasView) canvas).reDraw(mMainCanvas);
						}
					}
					
					mSurface.postInvalidate();
				} else {
					Log.w(TAG, "main canvas is null");
				}
			}
		}
	}

	//resize canvas
	public void resizeCanvas(int _x, int _y, int _width, int _height, int _zIndex, int _width_c, int _height_c, int _bScreen) 
	{
		int i=0;
		
		// Every Lua main-frame canvas at this z-index is resized.
		for(i=0; i<mMainFrameArray.size(); i++) {
			GingaView canvas = mMainFrameArray.get(i);
			if((canvas.getZIndex() == _zIndex) && (canvas.getViewType() == GingaView.VIEW_TYPE_LUA_CANVAS)) {
				((GingaCanvasView)canvas).resizeCanvas(_x, _y, _width, _height, _width_c, _height_c);
			}
		}
	}
	


	public void drawImage(String _file, int dest_x, int dest_y, int width, int height, int src_screen) {
		// Draws only into the open batch canvas, so calls made outside startDrawing and endDrawing
		// have no effect.
		if(mMainCanvas == null) {
			Log.w(TAG, "main canvas is null");
		} else {
			Bitmap b = BitmapFactory.decodeFile(_file);
			if(b != null) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, width, height, true);
				mMainCanvas.drawBitmap(resizedBitmap, dest_x, dest_y, null);
			}
		}
	}
	
	public void startDrawing() {
		Log.d(TAG, "startDrawing");
		
		if(mMainFrameArray != null) {
			// Clears the main frame for a fresh batch: each non-web view is dropped from the frame
			// and the stack, and animated-GIF web views are taken off the layout.
			for(int i=0 ;i<mMainFrameArray.size(); i++) {
				GingaView canvas = mMainFrameArray.get(i);
				
				if(canvas.getViewType() == GingaView.VIEW_TYPE_WEB_VIEW) {
					if(((GingaWebView) canvas).isForAnimatedGIF() == true) {
						removeCanvasForAnimatedGIF(canvas);
					}
				} else {
					removeCanvas(canvas);
					mMainFrameArray.remove(canvas);
					// Steps back so the element shifted into this slot is not skipped.
					i--;
				}
			}
			mNCLMaxzIndex = -1;
				
			// The lock is held until endDrawing posts the canvas.
			mMainCanvas = mSurface.getHolder().lockCanvas();
			// No surface yet, or no longer: nothing is drawn until it is there.
			if(mMainCanvas != null) mMainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);	
		}
	}
	
	public void endDrawing() {
		Log.d(TAG, "endDrawing");

		// The first endDrawing sends START_FIRST_DRAWING if no flush has sent it, then
		// FIRST_DRAW_IS_DONE; later calls send nothing.
		if(mFirstDrawState != GingaFirstDrawState.FIRST_DRAW_IS_DONE) {
			if(mFirstDrawState == GingaFirstDrawState.NONE) {
				mFirstDrawState = GingaFirstDrawState.START_FIRST_DRAWING;
				if(mMainCanvas != null) mMainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);	
				Thread notify10 = new Thread() {
					public void run() {
						mEventListener.onStarted(GingaFirstDrawState.START_FIRST_DRAWING);
					}
				};
				
				notify10.start();
			}
			
			mFirstDrawState = GingaFirstDrawState.FIRST_DRAW_IS_DONE;
			Thread notify20 = new Thread() {
				public void run() {
					mEventListener.onStarted(GingaFirstDrawState.FIRST_DRAW_IS_DONE);
				}
			};
			notify20.start();
		}
		// Posts what the batch drew, and the reset to null sends flushCanvas back to locking per
		// call.
		if(mMainCanvas != null) mSurface.getHolder().unlockCanvasAndPost(mMainCanvas);
		mMainCanvas = null;
	}
	
	public void setTouchListener(LuaTouchEventListener listener) {
		mListener = listener;
		
		if(mSurface != null) {
			mSurface.setOnTouchListener(mOnTouchListener);
		}
	}
	
	//set remote controller id
	public void setKeyListener(int id, int key) {
		// Another view already mapped to this key loses it, so only the newest view sends the key.
		if(mKeyMap.containsValue(key)) {
			// drop the previous view mapped to this key
			mKeyMap.values().remove(key);
		}
		mKeyMap.put(id, key);
		// Touches on that view arrive as key events through mOnRemoteKeyListener.
		mContext.findViewById(id).setOnTouchListener(mOnRemoteKeyListener);
	}
	
	public void setEventListener(GingaController.GingaEventListener listener) {
		mEventListener = listener;
	}
	
	//CloseEvent
	public void closeEvent() {
		// Blank screen
		if(mSurface != null) {
			// Blanks the surface at once if it can be locked.
			Canvas c = mSurface.getHolder().lockCanvas();
			if(c != null) {
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				mSurface.getHolder().unlockCanvasAndPost(c);
			}
			mSurface.postInvalidate();
		}
		
		if(mEventListener != null) {
			mEventListener.onCloseEvent();
		}
		
		if (mMainFrameArray != null && !mMainFrameArray.isEmpty()) {
			mMainFrameArray.clear();
		}
		
		if (mStack != null && !mStack.isEmpty()) {
			mStack.clear();
		}

		// Each child is hidden before all of them are removed from the layout.
		if(mRelativeLayout != null && mRelativeLayout.getChildCount() > 0){
			for (int i = 0; i < mRelativeLayout.getChildCount(); i++) {
				mRelativeLayout.getChildAt(i).setVisibility(View.GONE);
			}

			mRelativeLayout.removeAllViews();
		}
		
		// destroy audio players
		if (mAudioPlayerArray != null && !mAudioPlayerArray.isEmpty()) {
			// Every tracked player is destroyed before the list is emptied.
			for (int i = 0 ;i<mAudioPlayerArray.size(); i++) {
				mAudioPlayerArray.get(i).destroy();
			}
			mAudioPlayerArray.clear();
		}
	}
	
	// notify recommended orientation
	public void recommendOrientationCallback(int state) {
		if(mEventListener != null) {
			mEventListener.onRecommendOrientation(state);
		}
	}

	public void setVideoRegionEvent(int x, int y, int width, int height) {
		if(mEventListener != null) {
			mEventListener.onChangeVideoRegion(x, y, width, height);
		}
	}
	
	// SMS Service
	public void SMSSendEvent(final String number, final String sms) {
		if (mEventListener != null) {
			mEventListener.onSMSSend(number, sms);
		}
	}
	
	/**
	 * False when no event listener is set.
	 */
	public boolean TCPConnect() {
		boolean ret = false;
		
		if(mEventListener != null) {
			ret = mEventListener.onTCPConnect();
		}
		
		return ret;
	}
	
	//touch event listener - for Lua event
	public interface LuaTouchEventListener {
		public void onTouchEvent(int action, int x, int y);
		public void onKeyEvent(int action, int key);
	}

	//remote controller listener for lua activity
	private View.OnTouchListener mOnRemoteKeyListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event) {
			// Touches on views with no key mapped are consumed and ignored.
			if(mKeyMap.containsKey(v.getId()) == false) {
				return true;
			} else {
				// Without a Lua listener the touch is left to the view.
				if(mListener == null) {
					return false;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
				} else if ((event.getAction() == MotionEvent.ACTION_UP)|| (event.getAction() == MotionEvent.ACTION_CANCEL)){
					v.setPressed(false);
				}

				/* handle key down and key up events */
				if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) {
					// Only down and up are sent on; a cancel just clears the pressed state.
					GingaUiBase.this.mListener.onKeyEvent(event.getAction(), mKeyMap.get(v.getId()));
				}
			}

			return true;
		}
	};
	
	//listener
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(mListener == null) {
				return false;
			}

			// Coordinates are truncated to whole pixels.
			mListener.onTouchEvent(event.getAction(), (int) event.getX(), (int) event.getY());
			return true;
		}
	};
}
