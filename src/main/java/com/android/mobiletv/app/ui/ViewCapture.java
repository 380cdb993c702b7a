/*
 * Manages a capture panel that collects up to four screen frames and saves the chosen ones as JPEG
 * files. setBitmap() receives each frame and asks Controller.captureScreen() for the next one. The
 * chain ends when four frames have arrived or mCaptureCancel is set, either by a touch on the
 * background or by onPause(); the panel then appears and OK is enabled. OK checks free space,
 * writes the ticked slots through saveImage() and then pops the view. onPause() saves every
 * captured slot instead. Three fields carry the shared state: mCaptureImageCount, mCaptureCancel,
 * and mCaptureSavedCount, which show() resets.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.dialog.DialogToast;
import com.android.mobiletv.app.manager.MediaManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewCapture implements IUIViewStub, View.OnClickListener, View.OnTouchListener {
    private static ViewCapture  sInstance = null;

    private static final String FILE_NAME	= "Capture";

    private Activity            mActivity = null;
    private View                mStub = null;
    private LinearLayout        mCapture = null;
    private Button              mButtonOk = null;
    private Button              mButtonCancel = null;
    private ImageView           mCapturedImage1 = null;
    private ImageView           mCapturedImage2 = null;
    private ImageView           mCapturedImage3 = null;
    private ImageView           mCapturedImage4 = null;
    private CheckBox            mCapturedCheckBox1 = null;
    private CheckBox            mCapturedCheckBox2 = null;
    private CheckBox            mCapturedCheckBox3 = null;
    private CheckBox            mCapturedCheckBox4 = null;
    private Bitmap              mCapturedBitmap1 = null;
    private Bitmap              mCapturedBitmap2 = null;
    private Bitmap              mCapturedBitmap3 = null;
    private Bitmap              mCapturedBitmap4 = null;
    private RelativeLayout      mCapturedImage1layout = null;
    private RelativeLayout      mCapturedImage2layout = null;
    private RelativeLayout      mCapturedImage3layout = null;
    private RelativeLayout      mCapturedImage4layout = null;
    /**
     * Index of the slot that the next setBitmap() call fills, from 0 to 3. It goes back to 0 when
     * a chain ends or hide() runs.
     */
    private int                 mCaptureImageCount = 0;
    /**
     * Number of files written since the last show(). It is reported in the toast after OK.
     */
    private int                 mCaptureSavedCount = 0;
    /**
     * When true, the next frame ends the chain early instead of requesting another capture.
     */
    private boolean             mCaptureCancel = false;
    private HorizontalScrollView mHorizontalScrollView = null;

    private ViewCapture() {
        mActivity = ScreenManager.getInstance().getActivity();

        // If there is no activity, or the activity is finishing, nothing is inflated and every
        // view field stays null.
        if (mActivity != null && mActivity.isFinishing() == false) {
            mStub = ((ViewStub) mActivity.findViewById(R.id.capture_bitmap_stub)).inflate();
            mStub.setVisibility(View.INVISIBLE);
            
            // onTouch() returns true for this background, so touches never reach the views
            // underneath.
            mActivity.findViewById(R.id.view_capture_bg).setOnTouchListener(this); // to intercept all touch events
            
            mCapture = (LinearLayout) mActivity.findViewById(R.id.view_capture);
            mButtonOk     = (Button) mActivity.findViewById(R.id.capture_btn_ok);
            mButtonCancel = (Button) mActivity.findViewById(R.id.capture_btn_cancel);
            
            mCapturedImage1 = (ImageView) mActivity.findViewById(R.id.capture_image1);
            mCapturedImage2 = (ImageView) mActivity.findViewById(R.id.capture_image2);
            mCapturedImage3 = (ImageView) mActivity.findViewById(R.id.capture_image3);
            mCapturedImage4 = (ImageView) mActivity.findViewById(R.id.capture_image4);

            mCapturedCheckBox1 = (CheckBox) mActivity.findViewById(R.id.capture_checkbox1);
            mCapturedCheckBox2 = (CheckBox) mActivity.findViewById(R.id.capture_checkbox2);
            mCapturedCheckBox3 = (CheckBox) mActivity.findViewById(R.id.capture_checkbox3);
            mCapturedCheckBox4 = (CheckBox) mActivity.findViewById(R.id.capture_checkbox4);

            mCapturedImage1layout = (RelativeLayout) mActivity.findViewById(R.id.capture_image1_Layout);
            mCapturedImage2layout = (RelativeLayout) mActivity.findViewById(R.id.capture_image2_Layout);
            mCapturedImage3layout = (RelativeLayout) mActivity.findViewById(R.id.capture_image3_Layout);
            mCapturedImage4layout = (RelativeLayout) mActivity.findViewById(R.id.capture_image4_Layout);

            mHorizontalScrollView = (HorizontalScrollView) mStub.findViewById(R.id.capture_scroll);
            
            mCapturedImage1.setOnClickListener(this);
            mCapturedImage2.setOnClickListener(this);
            mCapturedImage3.setOnClickListener(this);
            mCapturedImage4.setOnClickListener(this);
            mButtonOk.setOnClickListener(this);
            mButtonCancel.setOnClickListener(this);
            
            mCapture.setVisibility(View.INVISIBLE);
            
            // Only slot 1 starts visible. setBitmap() reveals slots 2 to 4 as their frames arrive.
            mCapturedImage1layout.setVisibility(View.VISIBLE);
            mCapturedImage2layout.setVisibility(View.GONE);
            mCapturedImage3layout.setVisibility(View.GONE);
            mCapturedImage4layout.setVisibility(View.GONE);

            /* Media Scan Connect */
			MediaManager.getInstance(mActivity).mediaScanConnect();
        }
    }
 
    public static ViewCapture getInstance() {
        if (sInstance == null) {
            sInstance = new ViewCapture();
        }
        
        return sInstance;
    }
    
    /**
     * The argument is ignored, and this never creates an instance. It returns null when none
     * exists.
     */
    public static ViewCapture getInstance(int terminate) {
        return sInstance;
    }

    /**
     * Only the static reference is cleared. Views and bitmaps stay on this object, and the next
     * getInstance() constructs a new one.
     */
    public void destroy() {
        Trace.i("destory()");
        
        if (sInstance != null) {
            sInstance = null;
        }
    }

    /**
     * Resets for the next capture: previews and ticks are cleared, slots 2 to 4 hidden, and OK
     * disabled until a chain completes. The bitmap fields are cleared too.
     */
    public void hide() {
        Trace.d("ViewCapture hide");

    	mStub.setVisibility(View.INVISIBLE);

        mCapturedImage1.setBackgroundDrawable(null);
        mCapturedImage2.setBackgroundDrawable(null);
        mCapturedImage3.setBackgroundDrawable(null);
        mCapturedImage4.setBackgroundDrawable(null);

        mCapturedCheckBox1.setChecked(false);
        mCapturedCheckBox2.setChecked(false);
        mCapturedCheckBox3.setChecked(false);
        mCapturedCheckBox4.setChecked(false);
  
        mCapturedImage1layout.setVisibility(View.VISIBLE);
        mCapturedImage2layout.setVisibility(View.GONE);
        mCapturedImage3layout.setVisibility(View.GONE);
        mCapturedImage4layout.setVisibility(View.GONE);
 
        mCapture.setVisibility(View.INVISIBLE);
        
        mCapturedBitmap1 = null;
        mCapturedBitmap2 = null;
        mCapturedBitmap3 = null;
        mCapturedBitmap4 = null;

        // The next frame chain will start again at slot 1.
        mCaptureImageCount = 0;
        mCaptureCancel = false;
        mButtonOk.setEnabled(false);
    }

    public boolean isShow()  {
        boolean bShow = false;

    	if (mStub == null) {
    		bShow = false;
    	}
    	else {
    		Trace.d(String.format("isShow() - %s", mStub.isShown() ? "true" : "false"));
    		bShow = mStub.isShown();
    	}

        return bShow;
    }
    
    public void show() {
        Trace.d("ViewCapture Show");
        // The saved count is per session, so the toast after OK counts only files written since
        // this show().
        mCaptureSavedCount = 0;
        // Scrolls the thumbnail strip back to its first slot.
        mHorizontalScrollView.setScrollX(0);    // initialize 
    	mStub.setVisibility(View.VISIBLE);
    }

    public View getStub() {
        return mStub;
    }

    public void setCaptureCancel(boolean arg) {
        mCaptureCancel = arg;
    }

    public boolean getCaptureCancel() {
        return mCaptureCancel;
    }

    public int getCaptureSavedCount() {
        return mCaptureSavedCount;
    }

    /**
     * The frame goes into the slot at mCaptureImageCount. Without a cancel, the count advances and
     * another capture is requested. For example, if cancel is set while the second frame is
     * awaited, that frame fills slot 2, the count returns to 0 and the panel opens with two
     * previews.
     */
    public void setBitmap(Bitmap obj) {
        BitmapDrawable tempImage = new BitmapDrawable(obj);
        
        if (mCaptureImageCount == 0) {
            mCapturedBitmap1 = obj;
            mCapturedImage1.setBackgroundDrawable(tempImage);
            mCapturedImage1layout.setVisibility(View.VISIBLE);
            if (mCaptureCancel) {
                mCaptureImageCount = 0; 
                mButtonOk.setEnabled(true);
                mCaptureCancel = false;
                mCapture.setVisibility(View.VISIBLE);                
            } else {
                mCaptureImageCount++;
                Controller.getController().captureScreen();
            }
        } else if (mCaptureImageCount == 1) {
            mCapturedBitmap2 = obj;
            mCapturedImage2.setBackgroundDrawable(tempImage);
            mCapturedImage2layout.setVisibility(View.VISIBLE);
            if (mCaptureCancel) {
                mCaptureImageCount = 0; 
                mButtonOk.setEnabled(true);
                mCaptureCancel = false;
                mCapture.setVisibility(View.VISIBLE);
            } else {
                mCaptureImageCount++;
                Controller.getController().captureScreen();
            }
        } else if (mCaptureImageCount == 2) {
            mCapturedBitmap3 = obj;
            mCapturedImage3.setBackgroundDrawable(tempImage);
            mCapturedImage3layout.setVisibility(View.VISIBLE);
            if (mCaptureCancel) {
                mCaptureImageCount = 0; 
                mButtonOk.setEnabled(true);
                mCaptureCancel = false;
                mCapture.setVisibility(View.VISIBLE);              
            } else {
                mCaptureImageCount++;
                Controller.getController().captureScreen();
            }
        } else if (mCaptureImageCount == 3) {
            mCapturedBitmap4 = obj;
            mCapturedImage4.setBackgroundDrawable(tempImage);
            mCapturedImage4layout.setVisibility(View.VISIBLE);
            // The fourth frame always ends the chain, whatever mCaptureCancel holds.
            mCaptureImageCount = 0; 
            mButtonOk.setEnabled(true);
            mCaptureCancel = false;
            mCapture.setVisibility(View.VISIBLE);    
        }
    }

    /**
     * Each ticked slot passes its own number, 1 to 4, as the index in the file name.
     */
    public void saveImage() {
        if (mCapturedCheckBox1.isChecked()) {
            saveImage(mCapturedBitmap1, 1);
            mCaptureSavedCount++;   // save total number of saved image files
        }

        if (mCapturedCheckBox2.isChecked()) {
            saveImage(mCapturedBitmap2, 2);
            mCaptureSavedCount++;
        }

        if (mCapturedCheckBox3.isChecked()) {
            saveImage(mCapturedBitmap3, 3);
            mCaptureSavedCount++;
        }

        if (mCapturedCheckBox4.isChecked()) {
            saveImage(mCapturedBitmap4, 4);
            mCaptureSavedCount++;
        }
    }

    /**
     * Saves every slot that holds a bitmap, ignoring the check boxes. onPause() uses this path.
     */
    public void saveAllImage() {
        if (mCapturedBitmap1 != null) {
            saveImage(mCapturedBitmap1, 1);
            mCaptureSavedCount++;   // save total number of saved image files
        }

        if (mCapturedBitmap2 != null) {
            saveImage(mCapturedBitmap2, 2);
            mCaptureSavedCount++;   // save total number of saved image files
        }

        if (mCapturedBitmap3 != null) {
            saveImage(mCapturedBitmap3, 3);
            mCaptureSavedCount++;   // save total number of saved image files
        }

        if (mCapturedBitmap4 != null) {
            saveImage(mCapturedBitmap4, 4);
            mCaptureSavedCount++;   // save total number of saved image files
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named prefix_yyMMdd_HHmmss_index.jpg into
     * MobileTV/MediaFiles/Capture. Storage 0 selects sdcard0 and any other value sdcard1. HH is
     * the 24-hour clock, so a morning and an evening time give different names.
     */
    public void saveImage(Bitmap bitmap, int index) {
        if (bitmap != null) { 
        	// Creates the capture folders on both storages before every write.
        	checkDirectory();

            FileOutputStream fos = null;
            Resources r = mActivity.getResources();
            String filename_prefix = r.getString(R.string.file_capture);
        
            File CaptureFile;
            
            /* Save Capture Frame into MobileTV/MediaFiles/Capture/ folder of the selected storage */
         	if(MTVPreferences.getInstance().getStorage() == 0 ){
				CaptureFile = new File("/storage/sdcard0/MobileTV/MediaFiles/"+FILE_NAME+"/", filename_prefix + "_" 
            			+ new SimpleDateFormat("yyMMdd_HHmmss").format(new Date())
            			+ "_" + index + ".jpg");		
			} else {
				CaptureFile = new File("/storage/sdcard1/MobileTV/MediaFiles/"+FILE_NAME+"/", filename_prefix + "_" 
		            		+ new SimpleDateFormat("yyMMdd_HHmmss").format(new Date())
		            		+ "_" + index + ".jpg");  
			}
           
            try {
                // A name clash retries with the next index and a fresh timestamp. For example, if
                // X_1.jpg already exists in the same second, slot 1 is written as X_2.jpg. Slot 2
                // then finds X_2.jpg and becomes X_3.jpg.
                if (CaptureFile.exists()) {
                	saveImage(bitmap, index + 1);
                	return;
                }

                CaptureFile.createNewFile();
                // Passing ownerOnly false grants read and write permission to all users, not just
                // the owner.
                CaptureFile.setReadable(true, false);
                CaptureFile.setWritable(true, false);
            } catch (IOException e) {
                // A failure here is only printed. The method still goes on to open the output
                // stream below.
                e.printStackTrace();
            }

            try {
                fos = new FileOutputStream(CaptureFile);
                
                // Quality 100 is the highest JPEG quality that Bitmap.compress accepts.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }

                    /* Start Media Scan */
                    MediaManager.getInstance(mActivity).startMediaScan(CaptureFile.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both sdcard0 and sdcard1 trees are created whatever storage is selected. The results of
     * mkdirs() are not checked.
     */
    private void checkDirectory(){
 
 		File extDir0 = new File("/storage/sdcard0/MobileTV/MediaFiles/");
   		if(!extDir0.exists())
   			extDir0.mkdirs();
   		
   	    File saveFolder0 = new File("/storage/sdcard0/MobileTV/MediaFiles/"+FILE_NAME+"/");

   	    if (!saveFolder0.exists()) {
   	    	saveFolder0.mkdirs();
   	    }   
   	      
   	     File extDir1 = new File("/storage/sdcard1/MobileTV/MediaFiles/"); 
   	     
   	     if(!extDir1.exists())
   	        extDir1.mkdirs();
   	      
   	     File saveFolder = new File("/storage/sdcard1/MobileTV/MediaFiles/"+FILE_NAME+"/");
   	     
   	     if (!saveFolder.exists())
   	     		saveFolder.mkdirs();        
   	}
    
    /**
     * Returns true only when the selected storage has at least 50 MB free. On a shortage it shows
     * a toast and pops the view, so an OK press closes the panel without saving.
     */
    private boolean CaptureMemCheck() {
    	boolean result = false;
    	long freemem = 0;
    	
        // check storage just before the images are saved
        switch (MTVPreferences.getInstance().getStorage()) {
        case 0:
            freemem = MemoryStatus.getAvailableInternalMemorySize();
            break;
        	// If no card is present, a toast is shown and false is returned before any size check.
        	case 1:	// SDCARD      
            	if (MemoryStatus.isExternalMemoryAvailable() == false) {
            		DialogToast.Show(R.string.memory_card_not_inserted);
            		return result;
            	}
            	freemem = MemoryStatus.getAvailableExternalMemorySize();
            	break;
        }

        // The threshold is 52428800 bytes, which is 50 × 1024 × 1024. A storage value other than 0
        // or 1 leaves freemem at 0, so it always fails here.
        if (freemem < 52428800L) {
            // minimum free space (50 MB) required to save the pictures
            DialogToast.Show(R.string.alert_not_enough_memory);
            ScreenManager.getInstance().popView();
        } 
        else {
        	result = true;
        }
      
        return result;
    }
    
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
        case R.id.view_capture_bg: {// to intercept all touch events
            if (event.getAction() == MotionEvent.ACTION_DOWN){
            	// A positive count means a frame chain is running, so a tap only flags it to stop
            	// at the next frame. With a count of 0, the tap returns the screen to the TV
            	// state.
            	if (mCaptureImageCount > 0) {
            		mCaptureCancel = true;
                } else {
                	sScrMgr.setState(ScreenManager.VIEW_STATE_TV_SCREEN);
                }
            }
        }break;
        }
 
        return true;
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.capture_image1:
            // Tapping a preview toggles its check box, which decides whether saveImage() writes
            // that slot.
            mCapturedCheckBox1.setChecked(!mCapturedCheckBox1.isChecked());
        break;
        case R.id.capture_image2:
            mCapturedCheckBox2.setChecked(!mCapturedCheckBox2.isChecked());
        break;
        case R.id.capture_image3:
            mCapturedCheckBox3.setChecked(!mCapturedCheckBox3.isChecked());
        break;
        case R.id.capture_image4:
            mCapturedCheckBox4.setChecked(!mCapturedCheckBox4.isChecked());
        break;
        // The toast reports mCaptureSavedCount, which counts the slots saved since show().
        case R.id.capture_btn_ok: {
        	// check storage just before the images are saved
        	if (CaptureMemCheck()) {
                saveImage(); 
                DialogToast.Show(R.string.images_saved, mCaptureSavedCount);
                sScrMgr.popView();
            }
        }break;
        // Leaves without writing any files.
        case R.id.capture_btn_cancel:
            sScrMgr.popView();
        break;
        }
    }

    @Override
    public void onResume() { /* Do nothing */ }

    @Override
    public void onPause() {
    	// Setting the flag stops a running chain at its next frame. Then every captured slot is
    	// saved if there is enough space.
    	mCaptureCancel = true;

    	if (CaptureMemCheck()) {
            saveAllImage(); 
    	}
    	sScrMgr.popView();
    }
}
