/*
 * The host's part of the start command (README): Robolectric starts FullScreen as the launcher
 * would, on the simulated tuner, gives it its surface, lets the main looper run, prints the texts
 * that the windows show and saves the screen, each shown window at its place, as
 * target/fullscreen.png. It clicks nothing.
 */
package com.android.mobiletv.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart extends TvTestCase {

	@Test
	public void start() throws Exception {
		launch();
		idle(4);

		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown()) {
				System.out.println("== window " + root.getClass().getSimpleName());
				printTexts(root);
			}
		}
		// the window system's part: each shown window at its place, those of higher type on top
		View decor = activity.getWindow().getDecorView();
		Rect display = new Rect(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(display.width(), display.height(), Bitmap.Config.ARGB_8888);
		Canvas screen = new Canvas(bitmap);
		List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
		windows.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
		for (View root : windows) {
			if (root.isShown()) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
				Rect frame = new Rect();
				Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), display, params.x, params.y, frame);
				screen.save();
				screen.translate(frame.left, frame.top);
				root.draw(screen);
				screen.restore();
			}
		}
		try (FileOutputStream out = new FileOutputStream("target/fullscreen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/fullscreen.png");
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
