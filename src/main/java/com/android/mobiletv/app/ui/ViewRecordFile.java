/*
 * Lists saved snapshots and recordings in two tabs, Image and Video. getFileList() collects .jpg
 * files from the Capture folders and .mp4 files from the Record folders under both fixed storage
 * roots. It merges the phone and card results and builds a new adapter for each tab; refreshList()
 * then attaches the adapter for the current tab. show() and every tab click reload from disk.
 * Tapping a row opens an image in the in-app viewer or hands a video to an external player, and a
 * long press opens the saved-files menu dialog for that file.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.MemoryStatus;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogSavedFilesMenu;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.util.Sort;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class ViewRecordFile implements IUIViewStub, AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Codes returned by getFileType(), which decides them from the file-name suffix alone.
	 */
	public static final int MP4_FILE = 0;
	public static final int JPEG_FILE = 1;
	public static final int UNKNOWN_FILE = 2;
	
    /**
     * Values for mCurrentTab. init() always starts on the image tab.
     */
    private static final int TAB_VIDEO_FILES =	0;
    private static final int TAB_IMAGE_FILES = 	1;
	
	private static ViewRecordFile sInstance = null;
	/**
	 * Static and replaced on each construction; the inner adapter uses it to format the row
	 * strings.
	 */
	private static Activity mActivity = null;
	
	private View mStub = null;
	
	private ListView	mMyListView = null;
	private MyFileListAdapter mImageAdapter = null;
	private MyFileListAdapter mVideoAdapter = null;
	
	/**
	 * Holds the sorted image list that imageview() hands to the image viewer.
	 */
	private File[] mImageFiles;
    private Button 	mTabImageFiles = null;
    private ImageView 	mBarImageFiles = null;
    private Button 	mTabVideoFiles = null;
    private ImageView 	mBarVideoFiles = null;
    private int mCurrentTab = TAB_IMAGE_FILES;
	
	/**
	 * If the activity is missing or finishing, nothing is inflated and the system indicator is not
	 * shown.
	 */
	protected ViewRecordFile() {
		Trace.d("ViewRecordFile ViewRecordFile()");
		mActivity = ScreenManager.getInstance().getActivity();
		
        if (mActivity != null && !mActivity.isFinishing()) {
        	mStub = ((ViewStub)mActivity.findViewById(R.id.recordfiles_stub)).inflate();        	
        	init();
        	mStub.setVisibility(View.INVISIBLE);
        	ViewSystemIndicator.getInstance().show();
        }
	}
	
	public static ViewRecordFile getInstance() {
		Trace.d("ViewRecordFile getInstance()");
		if (sInstance == null) {
			sInstance = new ViewRecordFile();
		}
		return sInstance;
	}
	
	/**
	 * Rebuilds both adapters from disk on every call, but attaches only the adapter for the
	 * current tab.
	 */
	public void refreshList() {
		Trace.d("ViewRecordFile - refreshList()");
		getFileList();
		
        switch(mCurrentTab) {
	        case TAB_VIDEO_FILES:
	            mMyListView.setAdapter(mVideoAdapter);
	            break;
	        case TAB_IMAGE_FILES:
	            mMyListView.setAdapter(mImageAdapter);
	            break;
        }
	}
	
	/**
	 * Runs on the calling thread. listFiles() returns null when a folder is missing or can't be
	 * read, which is why each pair of results is checked for null before merging.
	 */
	private void getFileList() {
		Trace.d("ViewRecordFile - getFileList()");
		File[] ImageFiles;
        File[] VideoFiles;
		
        File phone_Capture_folder = new File("/storage/sdcard0/MobileTV/MediaFiles/Capture/");
        File phone_Record_folder = new File("/storage/sdcard0/MobileTV/MediaFiles/Record/");
        File external_Capture_folder = new File("/storage/sdcard1/MobileTV/MediaFiles/Capture/");
        File external_Record_folder = new File("/storage/sdcard1/MobileTV/MediaFiles/Record/");
        
		FilenameFilter imageFilter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Only all-lowercase or all-uppercase suffixes match, so a name ending in ".Jpg"
				// is left out.
				return ( filename.endsWith(".jpg") || filename.endsWith(".JPG") );
			}
		};
		
		FilenameFilter videoFilter = new FilenameFilter() {
		    public boolean accept(File dir, String filename) {
		    	return ( filename.endsWith(".mp4") || filename.endsWith(".MP4") );
		    }
		};
		
		//--MERGE List Array--
        File[] listImagePhone = phone_Capture_folder.listFiles(imageFilter);
        File[] listImageExternal = external_Capture_folder.listFiles(imageFilter);
        
        // Phone entries come first and card entries follow. For example, 3 phone files and 2 card
        // files give a 5-slot array, with the card files at indices 3 and 4. When both listings
        // are null, an empty array leaves the list with no rows.
        if(listImagePhone != null && listImageExternal != null) {
            ImageFiles = new File[listImagePhone.length + listImageExternal.length];
            for(int i =0;i< listImagePhone.length;i++){
                ImageFiles[i] = listImagePhone[i];
            }
            for(int i =0;i< listImageExternal.length ;i++){
                ImageFiles[listImagePhone.length + i] = listImageExternal[i];
            }
        } else if(listImagePhone != null) {
            ImageFiles = new File[listImagePhone.length];
            for(int i =0;i< listImagePhone.length;i++){
                ImageFiles[i] = listImagePhone[i];
            }
        } else if(listImageExternal != null) {
            ImageFiles = new File[listImageExternal.length];
            for(int i =0;i< listImageExternal.length ;i++){
                ImageFiles[i] = listImageExternal[i];
            }
        } else {
            ImageFiles = new File[0];
        }
        
        // The sort result is kept in mImageFiles for the viewer. The adapter on the next line is
        // built from the ImageFiles array.
        mImageFiles = Sort.sortFile(ImageFiles, Sort.FILE_ORDER_BY_FILE_LAST_MODIFIED_TIME, Sort.DESCENDING, false );
		mImageAdapter = new MyFileListAdapter(mActivity,R.layout.view_record_file_item, ImageFiles);
		

        File[] listVideoPhone = phone_Record_folder.listFiles(videoFilter);
        File[] listVideoExternal = external_Record_folder.listFiles(videoFilter);
        
        if(listVideoPhone != null && listVideoExternal != null) {
            VideoFiles = new File[listVideoPhone.length + listVideoExternal.length];
            for(int i =0;i< listVideoPhone.length;i++){
                VideoFiles[i] = listVideoPhone[i];
            }
            for(int i =0;i< listVideoExternal.length ;i++){
                VideoFiles[listVideoPhone.length + i] = listVideoExternal[i];
            }
        } else if(listVideoPhone != null) {
            VideoFiles = new File[listVideoPhone.length];
            for(int i =0;i< listVideoPhone.length;i++){
                VideoFiles[i] = listVideoPhone[i];
            }
        } else if(listVideoExternal != null) {
            VideoFiles = new File[listVideoExternal.length];
            for(int i =0;i< listVideoExternal.length ;i++){
                VideoFiles[i] = listVideoExternal[i];
            }
        } else {
            VideoFiles = new File[0];
        }
		// The video list has no sort step and keeps the merged listing order.
		mVideoAdapter = new MyFileListAdapter(mActivity, R.layout.view_record_file_item, VideoFiles);
	}
	
	/**
	 * Wires the list and tab listeners and sets the starting state: the image tab has white text
	 * and its bar shown, and the video tab is dimmed with its bar hidden.
	 */
	private void init()
	{
		Trace.d("ViewRecordFile - init()");
    	mMyListView = (ListView)mStub.findViewById(R.id.my_file_list);
    	mMyListView.setOnItemClickListener(this);
    	mMyListView.setOnItemLongClickListener(this);
    	
        mTabImageFiles = (Button)mStub.findViewById(R.id.image_tab);
        mBarImageFiles = (ImageView)mStub.findViewById(R.id.image_tab_bar);
        mTabVideoFiles = (Button)mStub.findViewById(R.id.recorded_tab);
        mBarVideoFiles = (ImageView)mStub.findViewById(R.id.recorded_tab_bar);
        
        mTabImageFiles.setOnClickListener(this);
        mTabVideoFiles.setOnClickListener(this);

        mBarImageFiles.setVisibility(View.VISIBLE);
        mBarVideoFiles.setVisibility(View.INVISIBLE);
        
        mCurrentTab = TAB_IMAGE_FILES;
        mTabImageFiles.setTextColor(Color.WHITE);
        mTabVideoFiles.setTextColor(mActivity.getResources().getColor(R.color.tab_disable));
	}

	/**
	 * An ArrayAdapter over File objects. Each row shows name, date, size and a preview image.
	 */
	public class MyFileListAdapter extends ArrayAdapter<File> {
		public MyFileListAdapter(Context context, int rsrcID) {
			super(context, rsrcID);
		}

		public MyFileListAdapter(Context context, int rsrcID, File[] objects) {
			super(context, rsrcID, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			System.runFinalization();
			
			View tvFileView = convertView;

			// Reuses the recycled row when one is given; otherwise it inflates a new row with no
			// parent.
			if(tvFileView == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tvFileView = vi.inflate(R.layout.view_record_file_item, null);
			}

			File file = getItem(position);
			if(file != null) {
				
	        	TextView file_name = (TextView)tvFileView.findViewById(R.id.files_name);
	        	TextView file_date = (TextView)tvFileView.findViewById(R.id.files_date);
	        	TextView file_size = (TextView)tvFileView.findViewById(R.id.files_size);
	        	ImageView file_preview = (ImageView)tvFileView.findViewById(R.id.files_preview);
	        	
	            file_name.setText(file.getName());
	            // The date is formatted as day.month.four-digit year, and the size comes from
	            // MemoryStatus.formatSize_k().
	            file_date.setText(mActivity.getString(R.string.saved_files_date, toDate(file.lastModified())));
	            file_size.setText(mActivity.getString(R.string.saved_files_size,  MemoryStatus.formatSize_k(file.length()) ));
				
	            // MP4 rows get a platform-generated MINI_KIND video thumbnail. Every other file is
	            // decoded as a full bitmap from its path.
	            if(ViewRecordFile.this.getFileType(file) == MP4_FILE){
	            	// MP4
	            	file_preview.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
	            } else {
	            	// JPEG
	            	file_preview.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	            }
	            // Stores the row's File as the view tag.
	            tvFileView.setTag(file);	
			}
			return tvFileView;
		}
		
		/**
		 * Uses java.sql.Date, a subclass of java.util.Date, so SimpleDateFormat formats it from
		 * the milliseconds as usual.
		 */
		private String toDate(final long timeMs) {
		    return new SimpleDateFormat("dd.MM.yyyy").format(new Date(timeMs));
		}
	}
	

	public void onClick(View v) {
		// Runs before the tab switch, so the reload and the adapter it attaches use the old
		// mCurrentTab. The switch below then attaches the new tab's freshly built adapter. A click
		// on any other view id only refreshes.
		refreshList();
		
		switch(v.getId()){
	    	case R.id.image_tab:
	    		mCurrentTab = TAB_IMAGE_FILES;
	    		mBarImageFiles.setVisibility(View.VISIBLE);
	    		mBarVideoFiles.setVisibility(View.INVISIBLE);
	    		mTabImageFiles.setTextColor(Color.WHITE);
	    		mTabVideoFiles.setTextColor(mActivity.getResources().getColor(R.color.tab_disable));
	    		mMyListView.setAdapter(mImageAdapter);
	    		break;
	    	case R.id.recorded_tab:
	    		mCurrentTab = TAB_VIDEO_FILES;
	    		mTabImageFiles.setTextColor(mActivity.getResources().getColor(R.color.tab_disable));
	    		mBarImageFiles.setVisibility(View.INVISIBLE);
	    		mBarVideoFiles.setVisibility(View.VISIBLE);
	    		mTabVideoFiles.setTextColor(Color.WHITE);
	    		mMyListView.setAdapter(mVideoAdapter);
	    		break;
	    	default:
	            break;
	    }
        ViewSystemIndicator.getInstance().show();
	}


	/**
	 * Opens the file by its suffix: JPEG goes to the image viewer, MP4 to the video player, and an
	 * unknown type is only logged.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		File path = (File)l.getItemAtPosition(position);
		
		if(getFileType(path) == JPEG_FILE) {
			imageview(path);
		} else if( getFileType(path) == UNKNOWN_FILE ) {
			Trace.d("ViewRecordFile - onItemClick() - UNKNOWN_FILE!!");		}
		else {
			videoview(path);
		}
	}
	
	/**
	 * Passes the sorted image array plus the tapped path, then switches the screen state to the
	 * image view.
	 */
	public void imageview(File path) {
		ViewImageViewer.getInstance(mActivity).setCurrentFile(mImageFiles, path.getPath());
		ScreenManager.getInstance().setState(ScreenManager.VIEW_STATE_IMAGE_VIEW);
	}
	
	public void videoview(File path) {
		Intent playVideo = new Intent();
		playVideo.setAction(android.content.Intent.ACTION_VIEW);
		playVideo.setDataAndType(Uri.fromFile(path), "video/*");
		mActivity.startActivity(playVideo);
	}

	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		File path = (File)l.getItemAtPosition(position);
		DialogSavedFilesMenu.DialogBuilder(mActivity, path).show();

		// Returns true, so the long press is consumed and no item click follows.
		return true;
	}

	/**
	 * Only the static reference is cleared.
	 */
	public void destroy() {
		if (sInstance != null) {
			sInstance = null;
		}
	}
	
	/**
	 * Hides the list but keeps its adapters, so the next show() reloads everything.
	 */
	public void hide() {
	    mStub.setVisibility(View.INVISIBLE);
	}

	public boolean isShow() {
		return mStub.isShown();
	}

	public void onPause() {
		
	}

	public void onResume() {
		
	}

	/**
	 * Makes the list visible before reloading, so each time it is shown it matches what is on
	 * disk.
	 */
	public void show() {
		mStub.setVisibility(View.VISIBLE);
		refreshList();
		ViewSystemIndicator.getInstance().show();
	}
	
	/**
	 * Returns UNKNOWN_FILE for null. The non-short-circuit | runs both suffix tests but gives the
	 * same result as ||.
	 */
	private int getFileType(File f){
		int type = UNKNOWN_FILE;
        if (f != null) {
            if (f.getName().endsWith(".jpg") | f.getName().endsWith(".JPG")) {
                type = JPEG_FILE;
            }else if(f.getName().endsWith(".mp4") | f.getName().endsWith(".MP4")) {
            	type = MP4_FILE;
            }
        }
        
        return type;
	}
}
