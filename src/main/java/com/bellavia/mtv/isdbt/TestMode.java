/*
 * Loads a native library when the class is initialized and exposes native analog-TV calls on an
 * instance that also registers itself in a static slot. Constructing an object makes it the one
 * getInstance returns, and destroy clears that slot.
 */
package com.bellavia.mtv.isdbt;

public class TestMode
{
	static {
		// If the library can't be loaded, this throws UnsatisfiedLinkError and the class fails to
		// initialize, so no instance can be created.
		System.loadLibrary("MobileTVTestMode");
	}
	
	private static TestMode sInstance = null;
	
	private Jelly.DeviceListener mDeviceListener = null;
	
	/**
	 * Each new object replaces the previous one in sInstance. getInstance therefore returns the
	 * last one built, or null before any construction and after destroy.
	 */
	public TestMode() {
		sInstance = this;
	}

	public static TestMode getInstance() { return sInstance; }
	
	/**
	 * Clears the shared slot whichever instance it is called on, even if a newer object has
	 * already replaced this one.
	 */
	public void destroy() {
		sInstance = null;
	}
	
	public void setDeviceListener(Jelly.DeviceListener listener) { mDeviceListener = listener; }
	
	/******************************************************
	/* Begin from here, Analog TV functions 
	/
	*******************************************************/
	
	public native int native_initializeDeviceAnalog();

	public native int native_terminateDeviceAnalog();
	
	public native int native_setFrequencyAnalog(final int ch, final int scanMode);
	
	public native int native_startServiceAnalog(final int outputMode, final int audioMode);
	
	public native int native_stopServiceAnalog();
	
	public native int native_getSignalInfoAnalog(final int status);

	public native double native_getSignalQualityAnalog(final int status);
	
	private void firstVideoFrameReceivedCallback(final int width) {}
}
