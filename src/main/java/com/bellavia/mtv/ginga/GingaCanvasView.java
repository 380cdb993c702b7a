/*
 * An off-screen drawing surface kept inside a View. Line, oval, rectangle, text and colour-fill
 * calls paint into a bitmap through mUiCanvas, using the local paint. Scale, flip and rotate calls
 * only set a matrix. That matrix is applied when the bitmap is composed or cropped onto another
 * GingaCanvasView. A view becomes a main frame through setMainFrame, and only then does reDraw
 * draw its bitmap, scaled by the ratio of the NCL size to the bitmap size, into a canvas supplied
 * by the caller.
 */
package com.bellavia.mtv.ginga;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

class GingaCanvasView extends View implements GingaView{
	private static final String TAG = "GingaCanvasView";
	private Canvas mUiCanvas = null;
	private Bitmap mBitmap = null;
	private int mWidth, mHeight;
	private boolean bDraw = false;
	private boolean bClipped = false;
	private Matrix mMatrix = new Matrix();
	private Paint mLocalPaint;
	private Paint mGlobalPaint;
	private float mHeightRatio;
	private float mWidthRatio;
	private boolean mIsMainFrame = false;
	private boolean mIsTransform = false;
	private int mStartX = 0, mStartY = 0;
	private int mNclWidth, mNclHeight;
	private int mViewType = VIEW_TYPE_NONE;
	/**
	 * mId is kept here and not passed to View, so getId reports only the value given to this
	 * class's setId.
	 */
	private int mId, mZIndex = 0;

	/**
	 * Allocates its own ARGB_8888 bitmap of the given size and clears it to transparent, so
	 * drawing starts on an empty layer.
	 */
	public GingaCanvasView(Context context, int width, int height){
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mUiCanvas = new Canvas(mBitmap);
		mUiCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mWidth = width;
		mHeight = height;
		mLocalPaint = new Paint();
		mGlobalPaint = new Paint();
		bDraw = false;
		mLocalPaint.setColor(Color.BLACK);
		mViewType = VIEW_TYPE_LUA_CANVAS;
	}

	/**
	 * Draws straight into the given bitmap and takes its width and height from it.
	 */
	public GingaCanvasView(Context context, Bitmap image){
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		mBitmap = image;
		mUiCanvas = new Canvas(mBitmap);
		mWidth = image.getWidth();
		mHeight = image.getHeight();
		mLocalPaint = new Paint();
		mGlobalPaint = new Paint();
		bDraw = false;
		mLocalPaint.setColor(Color.BLACK);
		mViewType = VIEW_TYPE_LUA_CANVAS;
	}

  /**
   * The width and height come from the arguments, not the bitmap, and they set the bounds that
   * cropBitmap, composeBitmap and rotateImage use.
   */
  public GingaCanvasView(Context context, Bitmap image, int width, int height){
    super(context);
    setBackgroundColor(Color.TRANSPARENT);
    mBitmap = image;
    mUiCanvas = new Canvas(mBitmap);
    mWidth = width;
    mHeight = height;
    mLocalPaint = new Paint();
    mGlobalPaint = new Paint();
    bDraw = false;
    mLocalPaint.setColor(Color.BLACK);
    mViewType = VIEW_TYPE_NCL_CANVAS;
  }

	@Override
	public void setId(int id){
		this.mId = id;
	}

	@Override
	public int getId(){
		return this.mId;
	}

	/**
	 * The ratios map bitmap pixels to NCL pixels. For example, a 1920x1080 bitmap with a 960x540
	 * frame gives 0.5 on both axes.
	 */
	public void setMainFrame(int _x, int _y, int _width, int _height){
		mIsMainFrame = true;
		mNclHeight = _height;
		mNclWidth = _width;
		mStartX = _x;
		mStartY = _y;
		mHeightRatio = (float)mNclHeight / mHeight;
		mWidthRatio = (float)mNclWidth / mWidth;
	}
	/**
	 * The ratios come from _ncr_width and _ncr_height, and the main-frame flag is left as it was.
	 */
	public void resizeCanvas(int _x, int _y, int _width, int _height, int _ncr_width, int _ncr_height){
		mNclHeight = _ncr_height;
		mNclWidth = _ncr_width;
		mStartX = _x;
		mStartY = _y;
		mHeightRatio = (float)mNclHeight / mHeight;
		mWidthRatio = (float)mNclWidth / mWidth;
	}
	@Override
	public void onDraw(Canvas canvas) {
		if(bDraw && mIsMainFrame){
			super.onDraw(canvas);			
		}
	}
	public Canvas getCanvas(){
		return mUiCanvas;
	}
	/**
	 * After the canvas is scaled, the start offsets are divided by the ratio so that they land on
	 * the unscaled position. With a ratio of 0.5 and mStartX 100, the bitmap is drawn at 200,
	 * which shows at 100. The second scale undoes the first for whatever the caller draws next.
	 */
	public void reDraw(Canvas canvas){
		if(mIsMainFrame){
			bDraw = true;
			canvas.scale(mWidthRatio, mHeightRatio);
			canvas.drawBitmap(mBitmap, (int)(mStartX/mWidthRatio), (int)(mStartY/mHeightRatio), mGlobalPaint);
			canvas.scale(1 / mWidthRatio, 1 / mHeightRatio);
		}
	}
	/**
	 * An all-zero rectangle means the whole bitmap. A paint alpha of 0 selects CLEAR, which erases
	 * pixels to transparent, and any other alpha selects SRC, which writes the colour over the
	 * pixels without blending.
	 */
	public void drawColor(int x, int y, int w, int h){

		if(x == 0 && y == 0 && w == 0 && h == 0){
			if (bClipped) {
				Rect oldClip = mUiCanvas.getClipBounds();
				mUiCanvas.clipRect(0, 0, mUiCanvas.getWidth(), mUiCanvas.getHeight());
				if(mLocalPaint.getAlpha() == 0)
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
				else
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);
				mUiCanvas.clipRect(oldClip);
			} else{
				if(mLocalPaint.getAlpha() == 0)
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
				else
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);
			}
		} else{
			if (bClipped) {
				// The fill stays inside the clip set by clipBitmap; restore gives that clip back.
				mUiCanvas.save();
				mUiCanvas.clipRect(x, y, x + w, y + h);
				if(mLocalPaint.getAlpha() == 0)
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
				else
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);
				mUiCanvas.restore();
			}else{
				// save and restore keep the rectangle clip to this one fill.
				mUiCanvas.save();
				mUiCanvas.clipRect(x, y, x + w, y + h);
				if(mLocalPaint.getAlpha() == 0)
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
				else
					mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);
				mUiCanvas.restore();
			}
		}
	}

	public int getCanvasWidth(){
		return mWidth;
	}
	public int getCanvasHeight(){
		return mHeight;
	}

	/**
	 * A transformed copy of the bitmap is made only when a matrix was set. If the destination is
	 * clipped, no save/restore is done, so the clip from its clipBitmap stays in force.
	 */
	public void composeBitmap(GingaCanvasView dest, int x, int y) {
		dest.getGlobalPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		if(dest.isClipped()){
			dest.getCanvas().translate(0,0); 	
			if(mIsTransform){
				Bitmap new_bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight, mMatrix, true);
				dest.getCanvas().drawBitmap(new_bitmap, x, y, mGlobalPaint);
			}else
				dest.getCanvas().drawBitmap(mBitmap, x, y, mGlobalPaint);
		}else{
			dest.getCanvas().save();
			dest.getCanvas().translate(0,0); 	
			if(mIsTransform){
				Bitmap new_bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight, mMatrix, true);
				dest.getCanvas().drawBitmap(new_bitmap, x, y, mGlobalPaint);
			}else
				dest.getCanvas().drawBitmap(mBitmap, x, y, mGlobalPaint);
			dest.getCanvas().restore();
		}
		dest.getGlobalPaint().setXfermode(null);
	}

	/**
	 * A width or height of 0 extends the crop to the right or bottom edge. A negative origin
	 * shifts the destination by the same amount and shortens the crop. For example, x = -10 with
	 * width 50 and dest_x 5 becomes x 0, width 40, dest_x 15.
	 */
	public void cropBitmap(GingaCanvasView dest, int _x, int _y, int _width, int _height, int dest_x, int dest_y){
		if(mBitmap != null){
			int x = _x;
			int y = _y;
			int width = _width;
			int height = _height;
			
			if(width == 0){
				width = mWidth - x;
				if(width == 0)
					return;				
			}
			if(height == 0){
				height = mHeight - y;
				if(height == 0)
					return;				
			}
			if (x < 0) {
				dest_x -= x;
				width += x;
				x = 0;
				if(width <= 0)
					return;
			}
			if (y < 0) {
				dest_y -= y;
				height += y;
				y = 0;
				if(height <= 0)
					return;
			}
			// Clamps the crop so it does not run past the bitmap, and the current matrix is
			// applied to the cropped piece.
			if (y + height > mHeight) height = mHeight - y; 
			if (x + width > mWidth) width = mWidth - x;
			// An origin at or beyond the right or bottom edge leaves nothing to crop.
			if (width <= 0 || height <= 0)
				return;

			dest.getGlobalPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			if(dest.isClipped()){
				dest.getCanvas().translate(0,0); 	
				Bitmap new_bitmap = Bitmap.createBitmap(mBitmap, x, y, width, height, mMatrix, true);
				dest.getCanvas().drawBitmap(new_bitmap, dest_x, dest_y, mGlobalPaint);
			}else{
				dest.getCanvas().save();
				dest.getCanvas().translate(0,0); 	
				Bitmap new_bitmap = Bitmap.createBitmap(mBitmap, x, y, width, height, mMatrix, true);
				dest.getCanvas().drawBitmap(new_bitmap, dest_x, dest_y, mGlobalPaint);
				dest.getCanvas().restore();
			}
			dest.getGlobalPaint().setXfermode(null);
		}

	}
	/**
	 * REPLACE discards any earlier clip. The saved state is left on the stack and bClipped stays
	 * true until setClipped changes it.
	 */
	public void clipBitmap(int x, int y, int width, int height)
	{
		mUiCanvas.save();
		mUiCanvas.translate(0, 0);
		mUiCanvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
		bClipped = true;
	}		

	public void drawLine(int x1, int y1, int x2, int y2){
		mUiCanvas.drawLine(x1, y1, x2, y2, mLocalPaint);
	}
	public void drawCircle(int x, int y, int width, int height){			
		mUiCanvas.drawOval(new RectF(x, y, x + width, y + height), mLocalPaint);
	}
	/**
	 * fill 0 draws only the outline and any other value fills. The paint's previous style is put
	 * back afterwards so later shapes keep it.
	 */
	public void drawRect(int fill, int left, int top, int width, int height){
		Paint.Style old_style;
		old_style = mLocalPaint.getStyle();
		if(fill == 0){
			mLocalPaint.setStyle(Paint.Style.STROKE);
		} else{
			mLocalPaint.setStyle(Paint.Style.FILL);
		}
		mUiCanvas.drawRect(new Rect(left, top, left + width, top + height), mLocalPaint);
		mLocalPaint.setStyle(old_style);
	}
	/**
	 * Font ascent is negative, so subtracting it moves the baseline down and top becomes the top
	 * of the text. With an ascent of -12 and top 10, the baseline is at 22.
	 */
	public void drawText(int left, int top, String text){
		Paint.FontMetricsInt f = mLocalPaint.getFontMetricsInt();
	
		mUiCanvas.drawText(text, left, top - f.ascent, mLocalPaint);
	}
	/**
	 * A zero on one side keeps the aspect ratio from the other. For example, new_height 100 on a
	 * 200-pixel-high bitmap gives 0.5 on both axes.
	 */
	public void resizeImage(double new_width, double new_height){
		float sx,sy;

		if(new_width == 0){
			sx = sy = (float)new_height / mHeight;
		} else if(new_height == 0){
			sx = sy = (float)new_width / mWidth;
		} else{
			sx = (float)new_width / mWidth;
			sy = (float)new_height / mHeight;
		}
		// setScale and setRotate replace the whole matrix, so resize, flip and rotate do not
		// combine, and the latest call wins.
		mMatrix.setScale(sx, sy);
		mIsTransform = true;
	}
	/**
	 * With both flags false the matrix is unchanged, yet the transform flag is still set.
	 */
	public void flipImage(boolean flipHorizontal, boolean flipVertical){
		if(flipHorizontal && flipVertical){
			mMatrix.setScale(-1, -1);
		} else if(flipVertical){
			mMatrix.setScale(1, -1);
		} else if(flipHorizontal){
			mMatrix.setScale(-1, 1);
		}
		mIsTransform = true;
	}
	public void rotateImage(int angle){
		// Rotates about the centre of the bitmap's stated size.
		mMatrix.setRotate(angle, mWidth / 2.0f, mHeight / 2.0f);
		mIsTransform = true;
	}
	public void setLocalPaint(Paint p){
		this.mLocalPaint = p;
	}
	public Paint getLocalPaint(){
		return this.mLocalPaint;
	}
	public void setGlobalPaint(Paint p){
		this.mGlobalPaint = p;
	}
	public Paint getGlobalPaint(){
		return this.mGlobalPaint;
	}
	public boolean isClipped(){
		return bClipped;
	}
	public void setClipped(boolean clip){
		bClipped = clip;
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
