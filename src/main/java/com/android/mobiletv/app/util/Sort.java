/*
 * Sorts an array of files in place by name or by last-modified time, ascending or descending, and
 * returns the same array. For CPRM lists the sort keys come from companion files whose paths are
 * each entry's path plus ".SB1", while the original entries are what get moved.
 */
package com.android.mobiletv.app.util;

import java.io.File;

public class Sort {

    public static final int ASCENDING = 0;
    public static final int DESCENDING = 1;
    
    public static final int FILE_ORDER_BY_FILE_NAME = 0;
    public static final int FILE_ORDER_BY_FILE_LAST_MODIFIED_TIME = 1;
    
    public static File[] sortFile(
    		File[] dirlist, int order, int asc, boolean isCPRMList) {
    	int i = 0, j = 0;
    	int tempIndex;
    	File ret_File;
    	File tmpFile;
    	// Holds the files whose names or times are compared; it is swapped in step with dirlist so
    	// index i in both arrays always refers to the same entry.
    	File[] temp_flist = new File[dirlist.length];

    	if(isCPRMList) {
	    	for(i=0; i<dirlist.length; i++) {
	    		tmpFile = new File(dirlist[i].getPath()+".SB1");
	    		temp_flist[i] = tmpFile;
	    	}
    	} else {
	    	for(i=0; i<dirlist.length; i++) {
	    		temp_flist[i] = dirlist[i];
	    	}
    	}
    	
    	// Selection sort: each pass finds the extreme key from i onward and swaps it into place,
    	// e.g. names [b, a, c] ascending pick index 1 first and give [a, b, c]. Any asc other than
    	// ASCENDING sorts descending, and any order other than the time constant sorts by name.
    	if(asc == ASCENDING) {
    		for(i=0; i<temp_flist.length; i++) {
    			tempIndex=i;
    			for(j=i; j<temp_flist.length; j++) {
    				if(order == FILE_ORDER_BY_FILE_LAST_MODIFIED_TIME) {
	    				if(temp_flist[tempIndex].lastModified() 
	    						> temp_flist[j].lastModified()) {
	    					tempIndex = j;
	    				}
    				} else {
	    				if(temp_flist[tempIndex].getName().compareTo(
	    						temp_flist[j].getName()) > 0) {
	    					tempIndex = j;
	    				}
    				}
    			}
    			ret_File =dirlist[i];
    			dirlist[i] = dirlist[tempIndex];
    			dirlist[tempIndex] = ret_File;
    			
    			tmpFile = temp_flist[i];
    			temp_flist[i] = temp_flist[tempIndex];
    			temp_flist[tempIndex] = tmpFile;
    		}
    	} else {
    		for(i=0; i<temp_flist.length; i++) {
    			tempIndex=i;
    			for(j=i; j<temp_flist.length; j++) {
    				if(order == FILE_ORDER_BY_FILE_LAST_MODIFIED_TIME) {
	    				if(temp_flist[tempIndex].lastModified() 
	    						< temp_flist[j].lastModified()) {
	    					tempIndex = j;
	    				}
    				} else {
	    				if(temp_flist[tempIndex].getName().compareTo(
	    						temp_flist[j].getName()) < 0) {
	    					tempIndex = j;
	    				}
    				}
    			}
    			ret_File =dirlist[i];
    			dirlist[i] = dirlist[tempIndex];
    			dirlist[tempIndex] = ret_File;
    			
    			tmpFile = temp_flist[i];
    			temp_flist[i] = temp_flist[tempIndex];
    			temp_flist[tempIndex] = tmpFile;
    			}
    	}
    	
    	return dirlist;
	}
}
