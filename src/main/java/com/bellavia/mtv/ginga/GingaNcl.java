/*
 * Connects a native document player to the Android UI. The constructor loads a document through
 * NclInit, startPlayer starts native playback and hooks up touch, key and TCP handling, and
 * terminatePlayer tears everything down. While playback runs, native code calls back into the
 * private methods below. Those methods create, draw on, compose and free canvas surfaces held by
 * the GingaUiBase, place images, audio players and HTML views, and open TCP connections through a
 * GingaTCPClient thread. The static luaRunning flag gates input forwarding. Input and deferred
 * termination both run through one shared Handler.
 */
package com.bellavia.mtv.ginga;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;

import com.bellavia.mtv.ginga.GingaController.GingaStateType;

/**
 * Most int-returning drawing callbacks follow one pattern. They return 0 on success and
 * ERR_ARGUMENT when an argument fails its checks. They return ERR_CANNOT_FOUND_CANVAS when
 * mBase.findCanvas yields null, and ERR_CANNOT_INITIALIZE_UI when no UI base is attached.
 */
class GingaNcl {
    private static final String        TAG = "GingaNcl";
    private static GingaNcl            mInstance = null;
    /**
     * Static, so every instance shares it. A successful startPlayer is the only place that sets
     * LUA_STATE_RUN. A failed init, a failed start, terminatePlayer or a native termination report
     * each set it back to LUA_STATE_STOP.
     */
    private static int luaRunning = GingaStateType.LUA_STATE_STOP;
    /**
     * Created once in the static initializer, so it is bound to the looper of whichever thread
     * first loads this class. All forwarded input and the deferred teardown run on that thread.
     */
    private static Handler             mHandler;

    /**
     * Host that owns every canvas, audio player and web view. While it is null, most callbacks do
     * nothing, or return null or ERR_CANNOT_INITIALIZE_UI.
     */
    private GingaUiBase mBase = null;
    /**
     * Created by the first successful startPlayer and set to null again by terminatePlayer when
     * its thread is still alive. tcpData and tcpDisconnect skip it while it is null.
     */
    private GingaTCPClient mGingaTCPClient = null;

    /**
     * Posted with a 100 ms delay by nclPlayerTerminateCallback, so the full teardown, including
     * NclTerminate, runs later on the handler thread rather than inside the native callback
     * itself.
     */
    private Runnable mTerminateNclPlayer = new Runnable() {
        public void run() {
            terminatePlayer();
        }
    };

    /**
     * Installed on mBase by startPlayer. Each touch or key event is moved onto mHandler, and the
     * luaRunning check happens when the posted task runs, not when the event arrives. Events
     * queued just before a stop are therefore dropped.
     */
    private GingaUiBase.LuaTouchEventListener mOnListener = new GingaUiBase.LuaTouchEventListener() {
        public void onTouchEvent(final int action, final int x, final int y) {
            final Runnable run = new Runnable() {
                public void run() {
                    if (luaRunning == GingaStateType.LUA_STATE_RUN) mouseEvent(action, x, y);
                }
            };
            
            mHandler.removeCallbacks(run);
            mHandler.post(run);
        }

        // Last key code and action actually forwarded; -1 means nothing has been sent yet. They
        // are listener fields, so they persist across events and across a stop and restart of the
        // same instance. For example, (down, 23) then (down, 23) forwards only the first event,
        // while (down, 23), (up, 23), (down, 23) forwards all three.
        private int mPreviousKeyCode = -1;
        private int mPreviousAction  = -1;

        public void onKeyEvent(final int action, final int keycode) {
            final Runnable run = new Runnable() {
                public void run() {
                    if (luaRunning == GingaStateType.LUA_STATE_RUN) {
                        // Skip a key event identical to the last one sent
                        if (mPreviousKeyCode != keycode || mPreviousAction != action) {
                            keyEvent(action, keycode);
                            // Updated only after a send, so a dropped duplicate leaves the
                            // recorded pair unchanged.
                            mPreviousKeyCode = keycode;
                            mPreviousAction  = action;
                        }
                    }
                }
            };
            mHandler.removeCallbacks(run);
            mHandler.post(run);
        }
    };

    static {
        // The native library must be loaded before any native method here can run. If it cannot be
        // found, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("GingaPlayer");
        mHandler = new Handler();
    }

    /**
     * A negative NclInit result forces the shared luaRunning to LUA_STATE_STOP, even if another
     * instance was running. Nothing else records the failure, and the object is still built.
     */
    public GingaNcl(GingaUiBase base, String filePath) {
        Log.e(TAG, "start");
        mBase = base;
        if (NclInit(filePath) < 0) {
            luaRunning = GingaStateType.LUA_STATE_STOP;
        }
    }

    /**
     * The argument order changes: Start takes width and height first and orientation last. A
     * non-negative result marks the player running, attaches the input listener and starts the TCP
     * client thread. The client is started only once; later successful calls reuse it.
     */
    public void startPlayer( int orientation, int w, int h) {
        if(Start( w, h, orientation) >= 0) {
            luaRunning = GingaStateType.LUA_STATE_RUN;
            mBase.setTouchListener(mOnListener);
            if (mGingaTCPClient == null) {
                mGingaTCPClient= new GingaTCPClient(this);
                mGingaTCPClient.start();
            }
        } else {   
            luaRunning = GingaStateType.LUA_STATE_STOP;
        }
    }

    /**
     * luaRunning is set to stop first, so any input tasks already queued on mHandler are discarded
     * when they run. After that, the TCP thread is interrupted, mBase is told to close, and native
     * state is released last with NclTerminate.
     */
    public void terminatePlayer() {
        luaRunning = GingaStateType.LUA_STATE_STOP;
        
        if (mGingaTCPClient != null && mGingaTCPClient.isAlive()) {
            // Thread.interrupt only signals the thread; it does not wait for it to finish.
            mGingaTCPClient.interrupt();
            mGingaTCPClient = null;
        }
        mBase.closeEvent();
        NclTerminate();
    }
    
    /**
     * Returns true, meaning invalid, when the first value is 10000 or more. The second argument is
     * not examined and negative values pass, so (12000, 5) fails while (5, 12000) and (-3, 0)
     * pass.
     */
    private boolean CheckPosition(int _w, int _h) {
        if (_w >= 10000) return true;

        return false;
    }

    /**
     * Returns true, meaning invalid, for null or empty text; callers treat true as an argument
     * error.
     */
    private boolean CheckString(String str) {
        if (str == null || str.length() <= 0) return true;

        return false;
    }
    
    /**
     * Reads the shared static flag, so it reflects the latest start, stop or native termination of
     * any instance.
     */
    public int getState() {
        return luaRunning;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Native methods
    //
    //////////////////////////////////////////////////////////////////////////////////////
    private native int  NclInit(String filePath);
    private native void NclTerminate();
    private native int  Start( int w, int h, int orientation);
    /**
     * Negative result codes handed back to native code by the callbacks below; 0 means success.
     */
    private static final int    ERR_CANNOT_INITIALIZE_UI    = -1;
    private static final int    ERR_CANNOT_FOUND_CANVAS     = -2;
    private static final int    ERR_ARGUMENT                = -3;
    private native void    keyEvent(int action, int keycode);
    private native void    mouseEvent(int action, int x, int y);
    private native void    tcpEvent(int event, int id);
    /**
     * Called only from tcp_response to hand a TCP client result back to native code.
     */
    private native void tcpEventRsp(String type,String host,String port,String connection,String value,String error,String timeout);
    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Callbacks invoked from native code
    //
    //////////////////////////////////////////////////////////////////////////////////////
    private        Object            CreateSurfaceByPath(String path) {
        // Returned to native code as null when the path is null or empty or no UI base is
        // attached. Otherwise it holds whatever mBase.addCanvas creates, and native code later
        // passes that object back as sfc.
        Object    sfc    = null;

        if(CheckString(path)) {
            Log.e(TAG, "jni_CreateSurfaceByPath: Argument error!!");
        }
        else {
            if(mBase != null) sfc = mBase.addCanvas(path);
        }

        return sfc;        
    }
    
    /**
     * Only w is limited to below 10000, because CheckPosition ignores h. bMain, placement,
     * z-order, NCL size and orientation are passed to mBase.addCanvas unchanged. Any failure
     * returns null.
     */
    private    Object            CreateSurfaceBySize(int w, int h, int bMain, int x, int y,int zIndex, int nclWidth, int nclHeight, int orientation) {
        Object    sfc    = null;

        if(CheckPosition(w, h)) {
            Log.e(TAG, "jni_CreateSurfaceByRGB: Argument error!!");
        }
        else {
            if(mBase != null) sfc = mBase.addCanvas( w, h, bMain, x, y, zIndex, nclWidth, nclHeight, orientation);
        }

        return sfc;
    }

    /**
     * Only a null surface is rejected; the clip rectangle reaches the canvas without range checks.
     */
    private    int                SetClip(Object sfc, int x, int y, int w, int h) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_SetClip: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                // The cast throws ClassCastException if native code passes back anything other
                // than a GingaCanvasView. A null lookup result becomes ERR_CANNOT_FOUND_CANVAS.
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else
                    canvas.clipBitmap(x, y, w, h);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Both endpoints go through CheckPosition, which limits only x1 and x2 to below 10000; y
     * values are not checked.
     */
    private    int                DrawLine(Object sfc, int x1, int y1, int x2, int y2) {
        int        rc    = 0;

        if((sfc == null) || CheckPosition(x1, y1) || CheckPosition(x2, y2)) {
            Log.e(TAG, "jni_DrawLine: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else    
                    canvas.drawLine(x1, y1, x2, y2);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }
    
    /**
     * fill is passed to the canvas unchanged. CheckPosition limits x and w, but not y or h.
     */
    private    int                DrawRect(Object sfc, int fill, int x, int y, int w, int h) {
        int        rc    = 0;

        if(sfc == null || CheckPosition(x, y) || CheckPosition(w, h)) {
            Log.e(TAG, "jni_DrawRect: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else
                    canvas.drawRect(fill, x, y, w, h);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }
    
    /**
     * Null or empty text counts as an argument error, so ERR_ARGUMENT comes back and nothing is
     * drawn.
     */
    private    int                DrawText(Object sfc, String text, int x, int y) {
        int        rc    = 0;

        if((sfc == null)  || CheckPosition(x, y) || CheckString(text)) {
            Log.e(TAG, "jni_DrawText: Argument error!!");
            rc   = ERR_ARGUMENT;        
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else
                    canvas.drawText(x, y, text);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Returns nothing, so native code cannot tell a null surface, a missing UI base or an unknown
     * canvas from success. It flushes one canvas with false, whereas endDrawing flushes with null
     * and true.
     */
    private    void            Flush(Object sfc) {
        if(sfc == null) 
            Log.e(TAG, "jni_Flush: Argument error!!");
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas != null) {
                    mBase.flushCanvas(canvas, false);
                }
            }
        }
    }

    /**
     * Clearing is done by calling drawColor on the canvas for the given region, which is not
     * range-checked.
     */
    private    int                Clear(Object sfc, int x, int y, int w, int h) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_Clear: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else    
                    canvas.drawColor(x, y, w, h);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Only the source surface is looked up; the destination is cast and passed to cropBitmap
     * without a findCanvas check. The arguments are reordered so the crop rectangle comes first
     * and the target point x, y comes last.
     */
    private    int                Compose_Crop(Object dest_sfc, Object source_sfc, int x, int y, int crop_x, int crop_y, int crop_w, int crop_h) {
        int        rc    = 0;

        if((dest_sfc == null) || (source_sfc == null) || CheckPosition(x, y) || CheckPosition(crop_x, crop_y) || CheckPosition(crop_w, crop_h)) {
            Log.e(TAG, "jni_Compose_Crop: Argument error!!");
            rc   = ERR_ARGUMENT;        
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)source_sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else {
                    canvas.cropBitmap((GingaCanvasView)dest_sfc, crop_x, crop_y, crop_w, crop_h, x, y);
                }
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
        return rc;
    }

    /**
     * Same lookup rule as Compose_Crop, with no position checks at all: the whole source is handed
     * to composeBitmap with the destination and x, y.
     */
    private    int                Compose(Object dest_sfc, Object source_sfc, int x, int y) {
        int        rc    = 0;

        if((dest_sfc == null) || (source_sfc == null)) {
            Log.e(TAG, "jni_Compose: Argument error!!");
            rc   = ERR_ARGUMENT;        
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)source_sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else {
                   canvas.composeBitmap((GingaCanvasView)dest_sfc, x, y);
                }
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }

        return rc;
    }

    /**
     * Native code sends r, g, b, a, while Paint.setARGB takes alpha first, so the order is
     * rearranged in the call below.
     */
    private    int                setColor(Object sfc, int r, int g, int b, int a) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_setColor: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else    
                    canvas.getLocalPaint().setARGB(a, r, g, b);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Changes the surface's local paint in place: text size, antialiasing, and a typeface built
     * from the face name and a style. fontStyle is compared ignoring case. Any value other than
     * bold, italic or bold-italic, such as oblique, gives NORMAL.
     */
    private    int                setFont(Object sfc, String face, int size, String fontStyle) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_Compose: Argument error!!");
            rc   = ERR_ARGUMENT;        
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else    {
                    Paint paint = canvas.getLocalPaint();
                    paint.setTextSize(size);
                    paint.setAntiAlias(true);

                    int    style    = Typeface.NORMAL;
                    if(fontStyle.equalsIgnoreCase("bold")) style = Typeface.BOLD;
                    else if(fontStyle.equalsIgnoreCase("italic")) style = Typeface.ITALIC;
                    else if(fontStyle.equalsIgnoreCase("bold-italic")) style = Typeface.BOLD_ITALIC;

                    Typeface    type = Typeface.create(face, style);
                    paint.setTypeface(type);

                    canvas.setLocalPaint(paint);
                }
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }

        return rc;
    }

    /**
     * Always returns a two-element array: text width first, then font spacing, both taken from the
     * local paint and truncated to int. A width of 57.8 becomes 57. On any failure both stay 0, so
     * native code receives {0, 0} instead of an error code.
     */
    private    int[]            measureText(Object sfc, String text) {
        int[]    result=new int [2];

        if((sfc == null) || CheckString(text)) {
            Log.e(TAG, "jni_measureText: Argument error!!");
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas != null) {
                    Paint    paint = canvas.getLocalPaint();
                    result[0]    = (int)paint.measureText(text, 0, text.length());
                    result[1]    = (int)paint.getFontSpacing();
                }
            }
        }

        return result;
    }

    
    /**
     * Returns whatever mBase.removeCanvas returns, with no findCanvas lookup first.
     */
    private    int                freeSurface(Object sfc) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_freeSurface: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) 
                rc = mBase.removeCanvas((GingaCanvasView) sfc);
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Opacity goes to the canvas's global paint, while setColor and setFont change the local
     * paint. The value reaches setAlpha unchecked.
     */
    private    int                setOpacity(Object sfc, int opa) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_setOpacity: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView    canvas    = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null)
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else {
                    Paint            paint    = canvas.getGlobalPaint();
                    paint.setAlpha(opa);
                }
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Unlike the integer callbacks, both dimensions are range-checked: each must be at least 0 and
     * below 10000. So 0.5 passes, while -1 or 10000.0 is rejected.
     */
    private    int                setScale(Object sfc, double width, double height) {
        int        rc    = 0;

        if(sfc == null || width < 0 || width >= 10000 || height < 0 || height >= 10000) {
            Log.e(TAG, "jni_setScale: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else
                    canvas.resizeImage(width, height);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Any nonzero integer counts as true, so 2 or -1 flips just as 1 does.
     */
    private    int                setFlip(Object sfc, int horizontal, int vertical) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_setFlip: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else {
                    boolean h = horizontal != 0;
                    boolean v = vertical != 0;
                    canvas.flipImage( h, v);
                }
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }

        return rc;
    }
    
    /**
     * degrees reaches rotateImage unchecked.
     */
    private    int                setRotation(Object sfc, int degrees) {
        int        rc    = 0;

        if(sfc == null) {
            Log.e(TAG, "jni_setRotation: Argument error!!");
            rc   = ERR_ARGUMENT;
        }
        else {
            if(mBase != null) {
                GingaCanvasView canvas = mBase.findCanvas((GingaCanvasView)sfc);
                if(canvas == null) 
                    rc    = ERR_CANNOT_FOUND_CANVAS;
                else
                    canvas.rotateImage(degrees);
            }
            else
                rc    = ERR_CANNOT_INITIALIZE_UI;
        }
    
        return rc;
    }

    /**
     * Decodes the whole file just to read its width, so getting both dimensions decodes the file
     * twice. A decode failure returns ERR_CANNOT_INITIALIZE_UI, which is -1 and so cannot match a
     * decoded width.
     */
    private    int                getBitmapWidth(String pathName) {
        int                rc    = 0;
        Bitmap            imgBitmap = BitmapFactory.decodeFile(pathName);
        if(imgBitmap == null) {
            rc    = ERR_CANNOT_INITIALIZE_UI;
            Log.w(TAG, "file load error");
        }
        else {
            rc = imgBitmap.getWidth();
        }

        return rc;
    }

    private    int                getBitmapHeight(String pathName) {
        int                rc    = 0;
        Bitmap            imgBitmap = BitmapFactory.decodeFile(pathName);
        if(imgBitmap == null) {
            rc    = ERR_CANNOT_INITIALIZE_UI;
            Log.w(TAG, "file load error");
        }
        else {
            rc = imgBitmap.getHeight();
        }

        return rc;
    }

    private    void                changeCanvasPosition(int _x, int _y, int orgWidth, int orgHeight, int _zIndex, int orientation, int _width, int _height ) {
    }
    
    private    int[]            setDrawedCanvas() {
        int[]    result = {1};
        return result;
    }

    private    void            freeAllSurface() {
    }

    private    void            setMediaPosition(Object _sfc, int _first, int _last) {
    }

    /**
     * Forwards the region to mBase.resizeCanvas and reports 0 whether or not a UI base is
     * attached.
     */
    private    int             setRegionCallback(int _x, int _y, int _width, int _height, int _zIndex, int nclWidth, int nclHeight, int orientation) {
        if( mBase != null ) mBase.resizeCanvas(_x, _y, _width, _height, _zIndex, nclWidth, nclHeight, orientation );
        return 0;
    }

    private    void            drawRectForNCL(int x, int y, int w, int h, int thickness, int fill, int a, int r, int g, int b, int zIndex) {
        Log.i(TAG, "drawRectForNCL. fill = "+ fill + ", x = " + x + ", y = " + y+", width = "+ w + ", height = " + h + ", zIndex = " + zIndex);
        // Worked example: x=100, y=50, w=200, h=80 and thickness=2 give a 204x84 canvas placed at
        // (98, 48) with a stroke width of 4.
        int        imageWidth  = w + thickness * 2;        // thickness를 고려
        int        imageHeight = h + thickness * 2;        // thickness를 고려
        int        strokeWidth = thickness * 2;            // drawRect하는 함수가 1/2 씩 Stroke하므로 thickness의 2배!
        x = x - thickness;                                // thickness가 1인 경우 좌측 바깥쪽 가장 끝라인에서 그려야 함
        y = y - thickness;                                // thickness가 1인 경우 상단 바깥쪽 가장 끝라인에서 그려야 함

        // The canvas has exactly the enlarged size, and the rectangle is drawn from its origin
        // over its full extent. A null canvas means nothing is drawn and no error is reported.
        GingaCanvasView    sfc    = mBase.addCanvasForNCL(imageWidth, imageHeight, 1, x, y, zIndex );
        if(sfc != null) {
            Paint paint = sfc.getLocalPaint();
            paint.setARGB(a, r, g, b);
            paint.setStrokeWidth(strokeWidth);
            sfc.drawRect(fill, 0, 0, imageWidth, imageHeight);
        }
    }

    /**
     * Builds one canvas the size of the text region, fills it with the background colour, then
     * draws str inside it at a position chosen from alignment. The colour strings are read by
     * character position.
     */
    private    void            drawTextForNCL(int _x, int _y, int _width, int _height, String str, String alignment, String background, String fontColor, String fontFamily, String fontStyle, String fontSize, String fontVariant, String fontWeight, int zIndex) {
        Log.i(TAG, "str = " + str + ", alignment = " + alignment + ", background = " + background );
        Log.i(TAG, "fontColor = " + fontColor + ", fontFamily = " + fontFamily + ", fontStyle = " + fontStyle );
        Log.i(TAG, "fontSize = " + fontSize + ", fontVariant = " + fontVariant + ", fontWeight = " + fontWeight);
        Log.i(TAG, "x = " + _x+", y = " + _y+", width = "+ _width + ", height = " + _height + ", zIndex = " + zIndex);
        GingaCanvasView sfc = mBase.addCanvasForNCL(_width, _height, 1, _x, _y, zIndex);

        Paint paint = sfc.getLocalPaint();
        int rc; int gc; int bc; int ac;
        try {
            // The first character is skipped and hex pairs are read by position. Longer than 8
            // characters means RRGGBBAA; anything else means RRGGBB with alpha 255. "#FF000080"
            // gives r=255, g=0, b=0, a=128. A null, too short or non-hex value throws and falls
            // back to opaque white.
            if(background.length() > 8) {
                rc = Integer.parseInt(background.substring(1, 3), 16);
                gc = Integer.parseInt(background.substring(3, 5), 16);
                bc = Integer.parseInt(background.substring(5, 7), 16);
                ac = Integer.parseInt(background.substring(7, 9), 16);
            } else {
                rc = Integer.parseInt(background.substring(1, 3), 16);
                gc = Integer.parseInt(background.substring(3, 5), 16);
                bc = Integer.parseInt(background.substring(5, 7), 16);
                ac = 255;
            }
        }catch (Exception e) {
            e.printStackTrace();
            rc = 255; gc = 255; bc = 255; ac = 255;
        }
        Log.v(TAG, "colorA = " + ac + ", colorR = " + rc + ", colorG = " + gc + ", colorB = "+ bc);

        // 배경 칠하기
        paint.setARGB(ac, rc, gc, bc);
        // Drawn before the text colour is set, because background and text share the same paint
        // object.
        sfc.drawRect(1, 0, 0, _width, _height);

        // font color 설정
        try {
            // Same layout rules as the background, but a parse failure falls back to opaque black
            // instead of white.
            if(fontColor.length() > 8) {
                rc = Integer.parseInt(fontColor.substring(1, 3), 16);
                gc = Integer.parseInt(fontColor.substring(3, 5), 16);
                bc = Integer.parseInt(fontColor.substring(5, 7), 16);
                ac = Integer.parseInt(fontColor.substring(7, 9), 16);
            } else {
                rc = Integer.parseInt(fontColor.substring(1, 3), 16);
                gc = Integer.parseInt(fontColor.substring(3, 5), 16);
                bc = Integer.parseInt(fontColor.substring(5, 7), 16);
                ac = 255;
            }
        }catch (Exception e) {
            e.printStackTrace();
            rc = 0; gc = 0; bc = 0; ac = 255;
        }
        Log.v(TAG, "colorA = " + ac + ", colorR = " + rc + ", colorG = " + gc + ", colorB = "+ bc);
        paint.setARGB(ac, rc, gc, bc);

        // font size 설정
        try {
            // fontSize must be a plain integer string. A value such as 16px fails to parse, and
            // the paint keeps its previous text size.
            paint.setTextSize(Integer.parseInt(fontSize));   
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Anti-alias 설정
        paint.setAntiAlias(true);

        // Style 준비
        int    style = Typeface.NORMAL;
        // Matching uses contains and is case-sensitive. italic in fontStyle and bold in fontWeight
        // combine to BOLD_ITALIC, while Italic or BOLD are not recognised.
        if ((fontStyle != null) && (fontStyle.contains("italic")))  style = Typeface.ITALIC;
        if ((fontWeight != null) && (fontWeight.contains("bold"))) {
            if(style == Typeface.ITALIC) style = Typeface.BOLD_ITALIC;
            else                         style = Typeface.BOLD;
        }
        Typeface font = Typeface.create(fontFamily, style);
        paint.setTypeface(font);

        // 텍스트 길이 구하기
        int    text_width = (int)paint.measureText(str, 0, str.length());
        int    text_height = (int)paint.getFontSpacing();

        // display 중앙 좌표값 구하기
        int text_x = (_width - text_width) / 2;
        // Centred by default. A 300x60 region with text 120 wide and 20 high gives (90, 20). Text
        // wider than the region gives a negative x.
        int text_y = (_height - text_height) / 2;

        // 정렬별 좌표 변경!
        if(alignment != null ) {
            // left wins over right, and top over bottom, when both words appear. In the example
            // above, right moves x to 180 and bottom moves y to 40.
            if( alignment.contains("left")) text_x = 0;
            else if( alignment.contains("right")) text_x = (_width - text_width);

            if( alignment.contains("top")) text_y = 0 ;
            else if( alignment.contains("bottom")) text_y = (_height - text_height);
        }

        // 그림 그리기
        sfc.setLocalPaint(paint);
        sfc.drawText(text_x, text_y, str);
    }
    
    /**
     * The option argument is ignored. PNG and JPEG go through the same mBase.addCanvas call with
     * placement and z-order, while GIF goes to addCanvasForAnimatedGIF.
     */
    private    void            drawImagePNG(String _file, int _x, int _y, int _width, int _height, int option, int _zIndex) {
        if(CheckString(_file)) {
            Log.e(TAG, "drawImagePNG: Argument error!!");
        }
        else {
            if(mBase != null) mBase.addCanvas(_file, _zIndex, 1, _x, _y, _width, _height);
        }
    }

    private    void            drawImageJPEG(String _file, int _x, int _y, int _width, int _height, int option, int _zIndex) {
        if(CheckString(_file)) {
            Log.e(TAG, "drawImageJPEG: Argument error!!");
        }
        else {
            if(mBase != null) mBase.addCanvas(_file, _zIndex, 1, _x, _y, _width, _height);
        }
    }

    private    void            drawImageGIF(String _file, int _x, int _y, int _width, int _height, int option, int _zIndex) {
        if(CheckString(_file)) {
            Log.e(TAG, "drawImageGIF: Argument error!!");
        }
        else {
            if(mBase != null) mBase.addCanvasForAnimatedGIF(_file, _x, _y, _width, _height, _zIndex);
        }
    }
    
    /**
     * The returned object is opaque to native code. It comes back as _player in the play, pause,
     * resume, stop and destroy callbacks, which cast it to GingaAudioPlayer. null is returned for
     * an empty path or a missing UI base.
     */
    private    Object            createAudioPlayer(String _file) {
        Object    player = null;

        if(CheckString(_file)) {
            Log.e(TAG, "createAudioPlayer: Argument error!!");
        }
        else {
            if(mBase != null) player = mBase.createAudioPlayer(_file);
        }

        return player;
    }

    private    void            playAudioPlayer(Object _player) {
        if(_player == null) {
            Log.e(TAG, "playAudioPlayer: Argument error!!");
        }
        else {
            if(mBase != null) mBase.playAudioPlayer((GingaAudioPlayer)_player);
        }
    }

    private    void            pauseAudioPlayer(Object _player) {
        if(_player == null) {
            Log.e(TAG, "pauseAudioPlayer: Argument error!!");
        }
        else {
            if(mBase != null) mBase.pauseAudioPlayer((GingaAudioPlayer)_player);
        }
    }

    private    void            resumeAudioPlayer(Object _player) {
        if(_player == null) {
            Log.e(TAG, "resumeAudioPlayer: Argument error!!");
        }
        else {
            if(mBase != null) mBase.resumeAudioPlayer((GingaAudioPlayer)_player);
        }
    }

    private    void            stopAudioPlayer(Object _player) {
        if(_player == null) {
            Log.e(TAG, "stopAudioPlayer: Argument error!!");
        }
        else {
            if(mBase != null) mBase.stopAudioPlayer((GingaAudioPlayer)_player);
        }
    }

    private    void            destroyAudioPlayer(Object _player) {
        if(_player == null) {
            Log.e(TAG, "destroyAudioPlayer: Argument error!!");
        }
        else {
            if(mBase != null) mBase.destroyAudioPlayer((GingaAudioPlayer)_player);
        }
    }
    
    /**
     * The returned web view comes back from native code to PlayHtmlBrowser, which casts it to
     * GingaWebView and places it at the given rectangle.
     */
    private    Object            CreateHtmlBrowser(String _file) {
        Object    browser = null;

        if(CheckString(_file)) {
            Log.e(TAG, "CreateHtmlBrowser: Argument error!!");
        }
        else {
            if(mBase != null) browser    = mBase.createHTMLBrowser(_file);
        }

        return browser;
    }

    private    void            PlayHtmlBrowser(Object _browser, int _x, int _y, int _width, int _height) {
        if(_browser == null) {
            Log.e(TAG, "PlayHtmlBrowser: Argument error!!");
        }
        else {
            if(mBase != null) mBase.playHTMLBrowser((GingaWebView)_browser, _x, _y, _width, _height);
        }
    }
    
    private void            ChangeHtmlBrowser(Object _browser, int _x, int _y, int _width, int _height) {
        if(_browser == null) {
            Log.e(TAG, "PlayHtmlBrowser: Argument error!!");
        }
    }

    private    void            startDrawing() {
        if(mBase != null) 
            mBase.startDrawing();
    }

    /**
     * Closes a drawing pass begun by startDrawing, then calls flushCanvas with null and true,
     * where Flush passes one canvas and false.
     */
    private    void            endDrawing() {
        if(mBase != null) {
            mBase.endDrawing();
            mBase.flushCanvas(null, true);
        }    
    }

    /**
     * Native playback has ended. Input forwarding stops at once, and terminatePlayer is deferred
     * by 100 ms on mHandler. Removing any pending copy first means repeated reports within that
     * window lead to a single teardown.
     */
    private    void            nclPlayerTerminateCallback(int _state) {
        Log.d(TAG, "ncl terminated.");
        luaRunning = GingaStateType.LUA_STATE_STOP;
        mHandler.removeCallbacks(mTerminateNclPlayer);
        mHandler.postDelayed(mTerminateNclPlayer, 100);
    }
    
    private    void            recommendOrientationCallback(int orientation) {
        Log.d(TAG, "recommendOrientationCallback.");
        // Orientation이 바뀌어야 하면 	
        if(mBase != null) mBase.recommendOrientationCallback(orientation);
    }

    private   int             setVideoRegion(int left, int top, int right, int bottom) {
        int rc = 0;
        if( mBase != null ) mBase.setVideoRegionEvent(left, top, right, bottom); 
        return rc;
    }

    /**
     * Returns 1 only when mBase exists and its TCPConnect check succeeds, after passing the
     * request to mGingaTCPClient.tcpclient. Otherwise it returns 0 and makes no request. The
     * client exists only after a successful startPlayer.
     */
    private int tcpConnect(String type, String host,String port,String timeout) 
    {
        Log.d(TAG,"tcpConnect");
        int result = 0;
        //성공하는 경우 1 리턴 
        if( mBase != null && mBase.TCPConnect()) {
            mGingaTCPClient.tcpclient(type, host, port, timeout);
            Log.d(TAG,"tcpConnect return 1");   
            result = 1;
        } else {
            Log.d(TAG,"tcpConnect return 0");           
        }
        
        return result;
    }

    /**
     * Always reports 1, even when no TCP client exists and the data goes nowhere. connection and
     * value take the positions that host and port hold in tcpConnect's call.
     */
    private int tcpData(String type, String connection, String value, String timeout){
        Log.d(TAG,"tcpData");
        if(mGingaTCPClient!=null)
            mGingaTCPClient.tcpclient(type, connection, value, timeout);
        Log.d(TAG,"tcpData return 1");  
        return 1;
    }

    /**
     * Passes null for value and timeout and, like tcpData, always returns 1.
     */
    private int tcpDisconnect(String type, String connection)
    {
        Log.d(TAG,"tcpDisconnect");
        if(mGingaTCPClient!=null)
            mGingaTCPClient.tcpclient(type, connection, null,null);
        Log.d(TAG,"tcpDisconnect return 1");  
        return 1;
    }
    
    /**
     * The only public route from Java back into native TCP handling. All seven fields go to
     * tcpEventRsp unchanged.
     */
    public void tcp_response(String type, String host, String port, String connection, String value,String error,String timeout) 
    {
        tcpEventRsp(type, host, port, connection, value,error,timeout);
    }
    
    private void    sendSMS(String to,String msg) 
    {
        Log.d(TAG,"sendSMS :" +to+":::"+msg);
        // Hands recipient and message to mBase.SMSSendEvent; native code gets no result back.
        if( mBase != null ) mBase.SMSSendEvent(to,msg);
    }
}
