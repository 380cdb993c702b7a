/*
 * Bundles a programme id, MO id, name and creation time, kept as separate year-to-minute integers,
 * with no checks or derived values.
 */
package com.bellavia.mtv.isdbt;

/**
 * The program and creation-time fields of one file on the CPRM card. It is a plain public-field holder.
 */
public class CPRMFileAttribute {
	public int mProgramId;
	public int mMOId;
	public int mCreationYear;
	public int mCreationMonth;
	public int mCreationDay;
	public int mCreationHour;
	public int mCreationMinute;
	public String mProgramName;
}
