/*
 * A File whose path also carries a program id, an MO id, a creation time split into fields and a
 * program name, all public.
 */
package com.bellavia.mtv.isdbt;

import java.io.File;

public class CPRMFile extends File {
	
	private static final long serialVersionUID = 1L;
	
	public CPRMFile(String path) {
		super(path);
	}
	
	public int mProgramId = 0;
	public int mMOId = 0;
	public int mCreationYear = 1980;
	public int mCreationMonth = 1;
	public int mCreationDay = 1;
	public int mCreationHour = 0;
	public int mCreationMinute = 0;
	public int mCreationSecond = 0;
	public String mProgramName = new String("");

}
