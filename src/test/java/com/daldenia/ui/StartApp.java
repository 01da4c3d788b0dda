/*
 * Starts the app in a single Robolectric test with native graphics. It asks the package manager
 * for the launch intent, builds the activity that intent names and drains the main looper. It then
 * prints the visible controls and draws the window's decor view into target/screen.png.
 */
package com.daldenia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does: opens the manifest's launcher activity, prints the controls
 * that the screen shows and writes the window to target/screen.png. Run with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work that is still posted, such as the stub AdView's onAdLoaded, before the screen
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getName() + "; the screen shows:");
		printControls(root);

		// The view is measured at its current size so the draw uses those sizes.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		// createBitmap throws if either side is 0, so setup() must already have given the window a
		// size.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, which under Maven is the project folder
		// holding target.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/screen.png");
	}

	/**
	 * Walks the tree depth first. An invisible view returns before its children are visited, so
	 * its whole subtree is skipped. A view is printed if it is clickable or is a TextView,
	 * labelled with its text or its content description, and named by its id entry or by nothing
	 * when it has NO_ID.
	 */
	private static void printControls(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.isClickable() || view instanceof TextView) {
			CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + (label == null ? "" : " \"" + label + "\""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printControls(((ViewGroup) view).getChildAt(i));
		}
	}
}
