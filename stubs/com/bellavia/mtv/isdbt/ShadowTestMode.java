/*
 * Stand-in for the native MobileTVTestMode library (the analog tuner's factory test functions)
 * behind com.bellavia.mtv.isdbt.TestMode, as a Robolectric shadow. For now it only lets the class
 * load: its natives are left unshadowed and answer 0.
 */
package com.bellavia.mtv.isdbt;

import org.robolectric.annotation.Implements;

@Implements(TestMode.class)
public class ShadowTestMode {
}
