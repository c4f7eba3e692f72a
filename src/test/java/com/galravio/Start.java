package com.galravio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does: the tracking-server stand-in, then the manifest's launcher
 * activity, whose settings page is given the stand-in's address and saved as a user does; the
 * login screen it turns back to is printed, and its picture is saved to target/start.png. Not a
 * test: run it with `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The first server() call starts the tracking server and points the version check at it,
		// before any screen launches.
		System.out.println("tracking server stand-in: tcp " + TestEnv.server().tcpAddress() + ", http "
				+ TestEnv.server().httpAddress());
		Activity a = TestEnv.openLogin();
		View root = a.getWindow().getDecorView();
		System.out.println("screen " + a.getClass().getName() + " shows:");
		print(root);
		// createBitmap refuses a zero width or height. The decor view has a size only because
		// launch() runs setup(), which lays it out.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/start.png");
	}

	/** The texts of the views on screen (a pager's other page is off screen). */
	private static void print(View v) {
		// Hidden views and views without a visible rectangle are skipped, with all their children,
		// so the pager's off-screen page prints nothing.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof TextView && ((TextView) v).getHint() != null) {
			System.out.println("  [" + ((TextView) v).getHint() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
