/*
 * Asks the platform media scanner to index one saved .mp4 or .jpg file through a shared
 * MediaScannerConnection. startMediaScan records the path in mPath and either scans at once or
 * connects first, leaving onMediaScannerConnected to scan the recorded path. mPath is cleared once
 * the scan is handed off and again when onScanCompleted reports back. Only one pending path is
 * held, so a second call before the connection arrives replaces the first.
 */
package com.android.mobiletv.app.manager;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.android.mobiletv.app.common.Trace;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MediaManager implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String MIME_IMAGE = "image/jpg";
	private static final String MIME_VIDEO = "video/mp4";
	private static MediaManager sInstance  = null;
	
	private MediaScannerConnection mScanner = null;
	private String mPath	= null;

	public  MediaManager( Context context )
	{
		mScanner = new MediaScannerConnection( context, this );
	}
	
	/**
	 * Only the first caller's context builds the connection; later contexts are ignored.
	 */
	public static MediaManager getInstance(Context context)
	{
		if( sInstance == null )
		{
			sInstance = new MediaManager( context );
		}
		
		return sInstance;
	}
	
	/**
	 * Disconnects but leaves sInstance set, so getInstance keeps returning this object.
	 */
	public void Destroy()
	{
		Log.i( "WRG", "Destroy(" +mPath +")" );
		if( mScanner.isConnected() )
		{
			mScanner.disconnect();
		}
	}
	
	public void mediaScanConnect()
	{
		if( !mScanner.isConnected() )
		{
			mScanner.connect();
		}
	}
	public void startMediaScan(String path) throws IOException
	{
		mPath = path;
		
		Log.i( "WRG", "startMediaScan(" +mPath +")" );
		if(!checkFileExist(mPath)){
			Trace.e("File is not exist");		
		}
		else if( !mScanner.isConnected() )
		{
			// the scan is started from onMediaScannerConnected once connected
			mScanner.connect();
		}
		else
		{
			mScanner.scanFile( path, getMimeType(path) );
		}
	}
	/**
	 * Only the exact suffixes .mp4/.MP4 and .jpg/.JPG are recognised; any other name, such as
	 * clip.Mp4, gets a null MIME type.
	 */
	private String getMimeType(String path)
	{
		return (path.endsWith(".mp4") | path.endsWith(".MP4"))?MIME_VIDEO:
				(path.endsWith(".jpg") | path.endsWith(".JPG"))?MIME_IMAGE:null;			
	}
	@Override
	public void onMediaScannerConnected() {
		Log.i( "WRG", "onMediaScannerConnected(" +mPath +")" );
		try{
			// With mPath null this check returns false, so a connection with no pending path only
			// logs an error.
			if(!checkFileExist(mPath)){
				Trace.e("File is not exist");		
			}
			else{
				if( mPath != null )
				{
					mScanner.scanFile(mPath, getMimeType(mPath));	
				}		
				mPath = null;
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.i( "WRG", "onScanCompleted(" +path +", " +uri+")" );
		
		mPath = null;
	}
	
	/**
	 * Tests existence by opening the file for reading. A null path, or a FileNotFoundException
	 * from FileReader (also thrown for directories and unreadable files), gives false. An
	 * IOException from close goes to the caller.
	 */
	public boolean checkFileExist(String pathName) throws IOException{  
		boolean bReturn = false;   
        if(pathName != null ){   
            BufferedReader br = null;   
            try {   
                br = new BufferedReader(new FileReader(pathName));   
            } catch (FileNotFoundException e) {   
                bReturn = false;   
               return bReturn;   
            }   
            br.close();   
            bReturn = true;   
        }   
        return bReturn;   
    }  
}
