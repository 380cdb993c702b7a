/*
 * Writes Android log lines under the tag "MobileTV", each prefixed with the calling file name and
 * line, for example "[Foo.java 42] message". Each method builds an Exception only to read the
 * stack. Index 1 of that stack is the method that called the logger, so these must be called
 * directly: called from inside another helper, they would report the helper's location.
 */
package com.android.mobiletv.app.common;

import android.util.Log;

public class Trace {

	private static final String TAG = "MobileTV";

	public static void e(String message) {
        Exception e = new Exception();
        // Capturing a stack on every call adds cost even when the log level is filtered out.
        StackTraceElement[] trace = e.getStackTrace(); 
		Log.e(TAG, String.format("[%s %s] %s", trace[1].getFileName(), trace[1].getLineNumber(), message));
	}

	public static void w(String message) {
        Exception e = new Exception();
        StackTraceElement[] trace = e.getStackTrace(); 
		Log.w(TAG, String.format("[%s %s] %s", trace[1].getFileName(), trace[1].getLineNumber(), message));
	}

	public static void i(String message) {
        Exception e = new Exception();
        StackTraceElement[] trace = e.getStackTrace(); 
		Log.i(TAG, String.format("[%s %s] %s", trace[1].getFileName(), trace[1].getLineNumber(), message));
	}

	public static void d(String message) {
        Exception e = new Exception();
        StackTraceElement[] trace = e.getStackTrace(); 
		Log.d(TAG, String.format("[%s %s] %s", trace[1].getFileName(), trace[1].getLineNumber(), message));
	}

	public static void v(String message) {
        Exception e = new Exception();
        StackTraceElement[] trace = e.getStackTrace(); 
		Log.v(TAG, String.format("[%s %s] %s", trace[1].getFileName(), trace[1].getLineNumber(), message));
	}
}
