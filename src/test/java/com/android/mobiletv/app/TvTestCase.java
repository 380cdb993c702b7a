/*
 * Starts FullScreen under Robolectric as the launcher does, then does what the window system
 * would. It fires the TV surface's creation callbacks, makes the window visible and focused, and
 * runs the main looper. Before each test it registers a camera, deletes what earlier tests left
 * under both storage roots, and installs a security manager that turns System.exit into
 * ProcessExit; after each test it removes that manager. Helpers advance the looper in whole
 * seconds, set up storage volumes, find views and answer dialogs, and a custom runner gives every
 * test a fresh sandbox.
 */
package com.android.mobiletv.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobiletv.app.activity.FullScreen;
import com.android.mobiletv.app.ui.ViewTVSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.security.Permission;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs FullScreen as the launcher starts it, on the simulated tuner. The app ends its process with
 * System.exit: here that call throws {@link ProcessExit}. Each test runs in a new process, as the
 * app's singletons expect: a sandbox of its own.
 */
@RunWith(TvTestCase.ProcessRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class TvTestCase {

	/** Gives each test a sandbox of its own, with new static state. */
	public static class ProcessRunner extends RobolectricTestRunner {
		/**
		 * Static, so it keeps counting across all test classes in the JVM.
		 */
		private static int sProcess = 0;

		public ProcessRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Each call excludes a different made-up class name ("process0", "process1", ...).
			// That makes every test's instrumentation configuration unequal, so Robolectric never
			// reuses a cached sandbox and the app's static state starts empty.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquireClass("process" + sProcess++).build();
		}
	}

	/** Thrown where the app calls System.exit. */
	public static class ProcessExit extends SecurityException {
	}

	protected ActivityController<FullScreen> controller;
	protected FullScreen activity;

	@Before
	public void startHost() throws IOException {
		// Registers a camera with id 0 so the app finds one to open for its preview.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// a phone on which the app has left no files yet
		for (String card : new String[] { "/storage/sdcard0/MobileTV", "/storage/sdcard1/MobileTV" }) {
			if (new File(card).exists()) {
				try (Stream<Path> files = Files.walk(Paths.get(card))) {
					// Reverse order puts every path before its parent directory, so files are
					// deleted before the directories that hold them, which File.delete needs
					// empty.
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// The exit never happens: the exception goes up through the app's call into the
				// test instead.
				throw new ProcessExit();
			}
		});
	}

	@After
	public void endProcess() {
		// Removed after every test, so @Before always installs a fresh one and nothing outside a
		// test is blocked.
		System.setSecurityManager(null);
	}

	/** Starts FullScreen from the launcher, gives it its surface and runs the main looper for a second. */
	protected FullScreen launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	protected FullScreen launch(Intent intent) {
		// Runs the lifecycle through resume before the surface exists; making it visible waits
		// until the surface has been created below.
		controller = Robolectric.buildActivity(FullScreen.class, intent).create().start().postCreate(null).resume();
		activity = controller.get();
		// as the window is shown, the window system gives the TV picture its surface
		SurfaceView surface = ViewTVSurface.getInstance().getSurfaceView();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes callbacks during surfaceCreated
		// does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		controller.visible().windowFocusChanged(true);
		idle(1);
		return activity;
	}

	/** The phone's storage volumes: its own memory, mounted, and a memory card in the given state (null: no card slot). */
	protected static void storage(String cardState) {
		ShadowStorageManager storage = shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class));
		// The phone volume is always present and mounted; the card is added in any non-null state,
		// so MEDIA_REMOVED still gives a removed card volume.
		storage.resetStorageVolumeList();
		storage.addStorageVolume(new StorageVolumeBuilder("phone", new File("/storage/sdcard0"), "phone",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		if (cardState != null) {
			storage.addStorageVolume(new StorageVolumeBuilder("card", new File("/storage/sdcard1"), "card",
					Process.myUserHandle(), cardState).build());
		}
	}

	protected static void idle(int seconds) {
		// Moves the main looper's clock forward by the given seconds and runs every task that
		// falls due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Picks a row of the list dialog on screen. */
	protected static void pickRow(int row) {
		ListView list = (ListView) latestDialog().findViewById(R.id.popup_list);
		// Clicks with a view made freshly by the adapter, not the row on screen; the row number
		// serves as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(1);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static Dialog latestDialog() {
		// Robolectric's latest dialog, which may already be dismissed; callers check isShowing
		// where it matters.
		return ShadowDialog.getLatestDialog();
	}

	/** Answers the first-run antenna reminder with OK, ticking "don't show again" as asked. */
	protected static void confirmAntenna(boolean dontShowAgain) {
		AlertDialog antenna = (AlertDialog) latestDialog();
		// Takes the first CheckBox in the dialog's view tree.
		find(antenna.getWindow().getDecorView(), CheckBox.class).setChecked(dontShowAgain);
		antenna.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
	}

	/** Scans from the first run and waits for the scan to end. */
	protected FullScreen launchAndScan() {
		launch();
		confirmAntenna(true);
		// Thirty seconds of looper time; nothing checks that the scan has in fact ended.
		idle(30);
		return activity;
	}

	protected static <T extends View> T find(View root, Class<T> type) {
		// Searches depth first with the root first and returns null when no view of the type
		// exists.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
