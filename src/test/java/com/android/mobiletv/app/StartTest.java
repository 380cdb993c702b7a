package com.android.mobiletv.app;

import static org.junit.Assert.assertTrue;

import com.android.mobiletv.app.manager.DBChannelManager;

import org.junit.Test;

public class StartTest extends TvTestCase {

	@Test
	public void firstRunScansStoresAndPlays() {
		launchAndScan();
		assertTrue(DBChannelManager.getCount(activity) > 0);
	}
}
