/*
 * Tests the status-bar indicator that the full-screen activity shows, through Robolectric. Each
 * test launches the activity with launchAndScan from TvTestCase, then drives it with system
 * broadcasts or changes to the TelephonyManager shadow. It then checks the drawable resource,
 * drawable level or visibility that the indicator's views end up with. send, drawn and background
 * are shared by all tests: send delivers a broadcast and then calls idle(1), while drawn and
 * background turn a view's drawable back into the resource id it was built from, so the assertions
 * compare ids and not drawable objects.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.activity.FullScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

public class ViewSystemIndicatorTest extends TvTestCase {

	/**
	 * The intent goes to the whole application, so every receiver the activity registered gets it.
	 * idle(1) comes after it, so the assertions that follow read the views after the broadcast
	 * step.
	 */
	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle(1);
	}

	/** The resource a view's background or image was made from. */
	private static int drawn(android.graphics.drawable.Drawable drawable) {
		// Robolectric's shadow records which resource each drawable was loaded from; comparing
		// that id is the only way these tests tell one icon from another.
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * This reads the view's background, not an ImageView's image: the signal, data and wifi icons
	 * are set as backgrounds, while the battery is read through getDrawable.
	 */
	private int background(int id) {
		return drawn(activity.findViewById(id).getBackground());
	}

	@Test
	public void batteryShowsLevelAndCharging() {
		launchAndScan();
		// Level 57 while plugged into AC gives the charge icon, and the level is passed on to the
		// drawable, so getLevel returns 57.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		ImageView battery = (ImageView) activity.findViewById(R.id.batteryStatus);
		assertEquals(R.drawable.stat_sys_battery_charge, drawn(battery.getDrawable()));
		assertEquals(57, battery.getDrawable().getLevel());
		// At level 100 the plain battery icon comes back even though the charger is still plugged.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		assertEquals(R.drawable.stat_sys_battery, drawn(battery.getDrawable()));
		// an overheated battery never shows the charge icon again
		send(new Intent("mediatek.intent.action.BATTER_OVER_TEMPERATURE"));
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		assertEquals(R.drawable.stat_sys_battery, drawn(battery.getDrawable()));
	}

	@Test
	public void phoneSignalAndNetworkTypeFollowTheTelephony() {
		launchAndScan();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Every telephony change below goes through this shadow, which passes it on to the
		// listener the activity registered.
		ShadowTelephonyManager host = shadowOf(phone);
		host.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE).build());
		// An RSSI of -60 with BER 0 is what yields the four-bar "fully" icon asserted next; the 3g
		// variant appears while no network type has been set on the shadow.
		SignalStrength strong = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).setBer(0).build())).build();
		host.setSignalStrength(strong);
		assertEquals(R.drawable.stat_sys_signal_3g_4_fully, background(R.id.signalStatus1));
		host.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		host.setIsNetworkRoaming(true);
		// The same strength is sent again after the type and roaming change, and only then are the
		// EDGE (2g) icon and the roaming mark checked.
		host.setSignalStrength(strong);
		assertEquals(R.drawable.stat_sys_signal_2g_4_fully, background(R.id.signalStatus1));
		assertEquals(R.drawable.stat_sys_signal_r, background(R.id.No_signalStatus1));
		// the host's registry tells of a data connection
		host.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sim1_data_layout).getVisibility());
		// DATA_CONNECTED over LTE makes the SIM1 data layout visible with the 4g data-type icon.
		assertEquals(R.drawable.stat_sys_data_fully_connected_4g, background(R.id.sim1_data_type));
		// Losing voice service hides the data layout again, although no new data-state event was
		// sent.
		host.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_OUT_OF_SERVICE).build());
		assertEquals(View.GONE, activity.findViewById(R.id.sim1_data_layout).getVisibility());
		// once the app has ended, the phone's news no longer reach it
		activity.finish();
		try {
			// ProcessExit comes from pausing the finished activity. It is caught so the test can
			// go on to show that a later telephony change no longer reaches the views.
			controller.pause();
		} catch (ProcessExit exit) {
		}
		host.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE).build());
		// The phone is back in service, yet the layout stays GONE because the ended app no longer
		// hears about it.
		assertEquals(View.GONE, activity.findViewById(R.id.sim1_data_layout).getVisibility());
	}

	@Test
	public void wifiIconsFollowTheWifiBroadcasts() {
		launchAndScan();
		// With wifi enabled but not yet connected, the layout shows and carries the "null" signal
		// icon.
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_ENABLED));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_layout).getVisibility());
		assertEquals(R.drawable.stat_sys_wifi_signal_null, background(R.id.wifiSignal));
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The network must first be reported CONNECTED; the RSSI of -50 that follows then gives
		// the four-bar icon.
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
		assertEquals(R.drawable.stat_sys_wifi_signal_4, background(R.id.wifiSignal));
		// An inet condition of 100 switches to the "fully" variant of the same four-bar icon.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_INET_CONDITION, 100));
		assertEquals(R.drawable.stat_sys_wifi_signal_4_fully, background(R.id.wifiSignal));
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_DISABLED));
		// This network broadcast carries no NetworkInfo extra; the layout is checked as gone only
		// after both the disabled state and this broadcast.
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertEquals(View.GONE, activity.findViewById(R.id.wifi_layout).getVisibility());
	}

	@Test
	@Config(qualifiers = "+pt-rBR")
	public void clockAndAirplaneMode() {
		// Airplane mode is written before launch so that the activity finds it on at start: the
		// airplane icon then shows and the signal layout is gone.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		launchAndScan();
		send(new Intent(Intent.ACTION_TIME_TICK));
		assertTrue(((TextView) activity.findViewById(R.id.timeText)).getText().toString().matches("\\d{1,2}h\\d\\d"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.airplanemodeStatus).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.signal_layout).getVisibility());
	}

	@Test
	public void messagesShowTheIconAndTappingExpandsTheStatusBar() {
		launchAndScan();
		View icon = activity.findViewById(R.id.tvMessage);
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		// idle(10) rather than idle(1), as the message icon is checked only after more looper
		// steps than the other broadcasts.
		idle(10);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Tapping the icon expands the status bar: the singleton's flag becomes true, the icon
		// hides, and the window gets FLAG_FORCE_NOT_FULLSCREEN.
		icon.performClick();
		assertTrue(ViewSystemIndicator.getInstance().mExpandedStatusBar);
		assertEquals(View.GONE, icon.getVisibility());
		int forced = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		assertEquals(forced, activity.getWindow().getAttributes().flags & forced);
		// Getting window focus back clears that flag, so the masked bits read 0.
		activity.onWindowFocusChanged(true);
		assertEquals(0, activity.getWindow().getAttributes().flags & forced);
		// MMS and Bluetooth show it too, unless the reminder is off
		send(new Intent(FullScreen.MMSACTION).setType("application/vnd.wap.mms-message"));
		idle(10);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Opening the settings shortcut and tapping the reminder setting turns the reminder off,
		// which hides the icon at once; a Bluetooth intent that arrives afterwards leaves it
		// hidden.
		activity.findViewById(R.id.shortcut_setting).performClick();
		activity.findViewById(R.id.setting_notireminder).performClick();
		assertEquals(View.GONE, icon.getVisibility());
		send(new Intent(FullScreen.BT_INCOMING_ACTION));
		idle(10);
		assertEquals(View.GONE, icon.getVisibility());
	}
}
