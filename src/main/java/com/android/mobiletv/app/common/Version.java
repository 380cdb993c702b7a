/*
 * Holds the revision label in a public, non-final static field.
 */
package com.android.mobiletv.app.common;

public class Version {

	public static String VersionInfo = "Rev.@SVNVERSION@";

}
