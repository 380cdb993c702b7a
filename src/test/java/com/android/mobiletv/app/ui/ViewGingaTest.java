/*
 * Runs interactive broadcast applications on native graphics, so drawing produces real pixels. The
 * DrawableSurface shadow backs the application's SurfaceView with one 480 × 320 bitmap that the
 * tests read. onAir writes an NCL application and a broadcast description into a temporary folder
 * and points ShadowJelly at it through a system property, which must happen before launchAndScan.
 * openApplication then starts the downloaded application and fires surfaceCreated. callback
 * reaches the player by reflection to make the calls its native side would, and drawn and started
 * read the log to see what was drawn.
 */
package com.android.mobiletv.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.TvTestCase;
import com.android.mobiletv.app.activity.GingaSmsSender;
import com.android.mobiletv.app.manager.ScreenManager;
import com.bellavia.mtv.isdbt.ShadowJelly;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewGingaTest.DrawableSurface.class)
public class ViewGingaTest extends TvTestCase {

	/** The window system's part: a created surface can be drawn on, as on the phone. */
	@Implements(SurfaceView.class)
	public static class DrawableSurface extends ShadowSurfaceView {
		/**
		 * Every canvas the app locks draws into this one bitmap, so the tests read pixels straight
		 * from it.
		 */
		final Bitmap screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		/**
		 * A test sets this to make lockCanvas return null, as it does once a surface is gone.
		 */
		boolean gone;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return gone ? null : new Canvas(screen);
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			// The same holder is always returned, so the callbacks the app adds are the ones
			// openApplication calls.
			return holder;
		}
	}

	private static final File DSMCC = new File("/storage/sdcard0/MobileTV/DSMCC");
	/**
	 * This name is both the carousel file on the air and the file written into DSMCC, which
	 * cleanUp deletes.
	 */
	private static final String APPLICATION = "ginga-test.ncl";

	@Rule
	public TemporaryFolder air = new TemporaryFolder();

	@After
	public void cleanUp() {
		// Cleared so that the next test gets the default broadcast rather than this test's file.
		System.clearProperty(ShadowJelly.BROADCAST_PROPERTY);
		for (String file : new String[] { "main.ncl", "info.txt", APPLICATION }) {
			new File(DSMCC, file).delete();
		}
	}

	/** Puts on the air one service whose carousel is an application with one medium in a region. */
	private void onAir(String src, String value) throws Exception {
		// The region is 10%, 10%, 50% and 25% of the 480 × 320 surface, so the medium sits at x
		// 48, y 32 and is 240 × 80. pageOpensInWebView asserts exactly these numbers.
		Files.write(air.newFile(APPLICATION).toPath(), ("<ncl><head><regionBase>"
				+ "<region id='r' left='10%' top='10%' width='50%' height='25%'/></regionBase><descriptorBase>"
				+ "<descriptor id='d' region='r'><descriptorParam name='background' value='#206020'/>"
				+ "<descriptorParam name='fontColor' value='#FFFFFF'/><descriptorParam name='fontSize' value='16'/></descriptor></descriptorBase></head>"
				+ "<body><port id='p' component='m'/><media id='m' src='" + src + "' descriptor='d'>"
				+ "<property name='value' value='" + value + "'/></media></body></ncl>").getBytes(StandardCharsets.UTF_8));
		File broadcast = air.newFile("air.txt");
		// One service line and one carousel line. The carousel names the same id as the service's
		// fifth field, which ties the application to TV Aurora.
		Files.write(broadcast.toPath(), ("service | 27 | 0x0640 | 0x0640 | 0xE3C8 | 5 | 9 | TV Aurora\n"
				+ "carousel | 0xE3C8 | 1 | " + APPLICATION + " | " + APPLICATION + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty(ShadowJelly.BROADCAST_PROPERTY, broadcast.getPath());
	}

	/** Opens the downloaded application from the shortcut bar and lets its surface be created. */
	private DrawableSurface openApplication() {
		activity.findViewById(R.id.dsmcc_start).performClick();
		DrawableSurface surface = Shadow.extract(activity.findViewById(R.id.gingaSurface));
		// Callbacks are called on a copy of the list, so a callback that adds or removes callbacks
		// does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(surface.holder.getCallbacks())) {
			callback.surfaceCreated(surface.holder);
		}
		idle(1);
		return surface;
	}

	private static void touch(View view, int x, int y) {
		// DOWN and UP at the same point, with the event times left at 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle(1);
	}

	private static boolean drawn(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GingaNcl")) {
			// The GingaNcl log has one line per drawn string, starting with "str = " followed by
			// the text and a comma.
			if (item.msg.startsWith("str = " + text + ",")) {
				return true;
			}
		}
		return false;
	}

	/** How many times the player reported this first-draw state. */
	private static int started(int state) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileTV")) {
			// Counts the MobileTV log lines that end with the first-draw state.
			count += item.msg.endsWith("onStarted firstDrawState = " + state) ? 1 : 0;
		}
		return count;
	}

	/** Calls one of the player's callbacks, as the native player does. */
	private static Object callback(String method, Object... args) {
		Object player = ReflectionHelpers.getField(ViewGinga.getInstance().mGingaController, "mPlayer");
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			// Integer arguments become int and null or String arguments become String; anything
			// else is passed as Object. So a null can only stand for a String parameter.
			params[i] = ClassParameter.from(args[i] instanceof Integer ? int.class
					: (args[i] == null || args[i] instanceof String) ? String.class : Object.class, args[i]);
		}
		return ReflectionHelpers.callInstanceMethod(player, method, params);
	}

	private void wifi(boolean connected) {
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		// Replaces the Wi-Fi entry with one that is connected or disconnected, which is what the
		// application's network check sees.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** A server on this machine that answers one line with another. */
	private static CompletableFuture<String> serve(ServerSocket server, String reply) {
		// Accepts one connection, reads one line, replies, and then blocks on one more read until
		// the client closes. It returns the line it read, or null on any failure, including an
		// accept timeout.
		return CompletableFuture.supplyAsync(() -> {
			try (Socket client = server.accept()) {
				String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				new PrintWriter(client.getOutputStream(), true).println(reply);
				client.getInputStream().read();
				return line;
			} catch (Exception e) {
				return null;
			}
		});
	}

	/** Runs the main looper while the player's and the TCP client's threads work. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Real sleeps let the player's and client's threads run, while idleFor moves the looper.
		// After 100 rounds, about 10 s, it returns without failing and leaves that to the asserts.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void downloadedApplicationDrawsItsTextAndExitsToTv() throws Exception {
		launchAndScan();
		DrawableSurface surface = openApplication();

		// State 22 is the Ginga screen in these asserts.
		assertEquals(22, ScreenManager.getInstance().getState());
		// rgInfo: 5% 70% 90% 25% of 480 x 320, filled with its background
		assertEquals(0xFF, surface.screen.getPixel(26, 226) >>> 24);
		// The region's corner is at x 24, y 224, so (26,226) is inside and opaque while (20,220)
		// is outside and still transparent.
		assertEquals(0, surface.screen.getPixel(20, 220));
		assertTrue(drawn("Tonight: vote for the best player of the match."));
		// Both first-draw states are reported, each exactly once.
		waitFor(() -> started(1) + started(2) >= 2);
		assertEquals(1, started(1));
		assertEquals(1, started(2));

		touch(activity.findViewById(R.id.ginga_dir_btn_off), 1, 1);
		assertEquals(1, ScreenManager.getInstance().getState());
		assertFalse(activity.findViewById(R.id.gingaSurface).isShown());
		// The off button returns to TV on state 1, still tuned to channel 27.
		assertEquals(27, ShadowJelly.getTunedChannel());
	}

	@Test
	public void pageOpensInWebView() throws Exception {
		onAir("http://127.0.0.1:8080/vote.html", "");
		launchAndScan();
		openApplication();

		ViewGroup layer = activity.findViewById(R.id.gingaRelativeLayout);
		// The http medium is shown in a WebView placed over the region computed in onAir.
		WebView page = find(layer, WebView.class);
		assertEquals("http://127.0.0.1:8080/vote.html", shadowOf(page).getLastLoadedUrl());
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) page.getLayoutParams();
		assertEquals(48, box.leftMargin);
		assertEquals(32, box.topMargin);
		assertEquals(240, box.width);
		assertEquals(80, box.height);

		// An https address passed straight to the browser callback is loaded as well.
		WebView secure = (WebView) callback("CreateHtmlBrowser", "https://127.0.0.1:8443/vote.html");
		assertEquals("https://127.0.0.1:8443/vote.html", shadowOf(secure).getLastLoadedUrl());
	}

	@Test
	public void playerCallbacksDrawPlayAndRefuseWhatIsMissing() throws Exception {
		launchAndScan();
		DrawableSurface surface = openApplication();
		// a shown canvas: a fill within its clip leaves the clip whole
		Object lua = callback("CreateSurfaceBySize", 100, 100, 1, 0, 0, 9, 100, 100, 0);
		callback("setColor", lua, 255, 0, 0, 255);
		callback("SetClip", lua, 0, 0, 50, 50);
		callback("Clear", lua, 0, 0, 10, 10);
		callback("DrawRect", lua, 1, 20, 20, 20, 20);
		callback("Flush", lua);
		// setColor's red must show at (30,30) once Flush has run.
		assertEquals(0xFFFF0000, surface.screen.getPixel(30, 30));
		// a crop from the right edge, a freed canvas, an image that is not there, no surface
		assertEquals(0, callback("Compose_Crop", lua, callback("CreateSurfaceBySize", 10, 10, 0, 0, 0, 0, 0, 0, 0), 0, 0, 10, 0, 5, 5));
		callback("freeSurface", lua);
		// The freed canvas makes setOpacity return -2.
		assertEquals(-2, callback("setOpacity", lua, 128));
		assertEquals(null, callback("CreateSurfaceByPath", "/none.png"));
		callback("drawImagePNG", "/none.png", 0, 0, 10, 10, 0, 1);
		// With the surface gone, lockCanvas gives null, and startDrawing and endDrawing are called
		// again to show they run without a canvas.
		surface.gone = true;
		callback("startDrawing");
		callback("endDrawing");

		// a sound pauses, and plays again after a stop
		File clip = air.newFile("jingle.mp3");
		// Registers a 60 s clip for the file's path so that the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Object sound = callback("createAudioPlayer", clip.getPath());
		MediaPlayer player = ReflectionHelpers.getField(sound, "mAudioPlayer");
		// Calls made in a wrong state then act as on a device instead of failing the test.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		callback("playAudioPlayer", sound);
		callback("pauseAudioPlayer", sound);
		assertFalse(player.isPlaying());
		callback("resumeAudioPlayer", sound);
		callback("stopAudioPlayer", sound);
		// Playing after a stop must start again, so the player has to be prepared anew after a
		// stop.
		callback("playAudioPlayer", sound);
		assertTrue(player.isPlaying());
	}

	@Test
	public void touchedButtonExchangesWithTheServerItNames() throws Exception {
		// A loopback server on a free port with a backlog of 1. Its port goes into the medium's
		// tcp address.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			onAir("tcp://127.0.0.1:" + server.getLocalPort(), "VOTE 10");
			launchAndScan();
			wifi(true);
			DrawableSurface surface = openApplication();
			assertTrue(drawn("VOTE 10"));
			// The server is listening before anything in the application can connect.
			CompletableFuture<String> received = serve(server, "THANKS");
			// a data request without a timeout
			callback("tcpData", "data", "1", "HELLO", null);
			// The test only waits for the TCP client to log something, which shows that its thread
			// has run.
			waitFor(() -> !ShadowLog.getLogsForTag("GingaTCPClient").isEmpty());

			// (100,60) lies inside the region, which spans x 48 to 288 and y 32 to 112.
			touch(activity.findViewById(R.id.gingaSurface), 100, 60);
			waitFor(() -> drawn("THANKS"));

			assertEquals("VOTE 10", received.get(5, TimeUnit.SECONDS));
			assertTrue(drawn("THANKS"));
			// (50,34) is inside the region, so it shows the descriptor's background colour.
			assertEquals(0xFF206020, surface.screen.getPixel(50, 34));
		}
	}

	@Test
	public void withoutWifiRefusedExchangeConnectsNowhere() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			onAir("tcp://127.0.0.1:" + server.getLocalPort(), "VOTE 10");
			launchAndScan();
			wifi(false);
			openApplication();

			touch(activity.findViewById(R.id.gingaSurface), 100, 60);
			// Without Wi-Fi the touch brings up an alert instead of connecting, and its negative
			// button refuses.
			waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
			((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

			// A 2.5 s accept timeout makes serve return null when nothing connects.
			server.setSoTimeout(2500);
			assertEquals(null, serve(server, "THANKS").get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void smsOfTheApplicationGoesThroughTheChosenSim() throws Exception {
		onAir("sms:+5511999990000", "VOTE 10");
		launchAndScan();
		// Two active SIMs, so sending asks which SIM to use.
		shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
						.setDisplayName("SIM A").buildSubscriptionInfo(),
				ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1)
						.setDisplayName("SIM B").buildSubscriptionInfo());
		openApplication();

		touch(activity.findViewById(R.id.ginga_dir_btn_ok), 1, 1);
		Dialog choice = latestDialog();
		assertEquals("SIM A", ((Button) choice.findViewById(R.id.button3_popup_neutral)).getText());
		// The positive button picks subscription 2, and the asserts below show that nothing went
		// through subscription 1.
		choice.findViewById(R.id.button3_popup_positive).performClick();

		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2))
				.getLastSentMultipartTextMessageParams();
		assertEquals("+5511999990000", sent.getDestinationAddress());
		assertEquals("VOTE 10", sent.getParts().get(0));
		assertEquals(null, shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams());

		// Sending the sent intent with RESULT_OK delivers the sent report. Afterwards no
		// GingaSmsSender may still be registered as a receiver.
		sent.getSentIntents().get(0).send(activity, Activity.RESULT_OK, null);
		idle(1);
		for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			assertFalse(wrapper.getBroadcastReceiver() instanceof GingaSmsSender);
		}
	}
}
