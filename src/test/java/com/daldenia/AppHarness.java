/*
 * Test base that launches the launcher activity under Robolectric and records the photo folder. It
 * drives the main looper by hand: idle runs what is already queued, and waitFor polls a condition
 * while background tasks finish. The remaining helpers build red-and-blue pictures and read or
 * write them as JPEG or PNG. Tests call start first, because find, click and dir depend on the
 * activity it sets.
 */
package com.daldenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.daldenia.ui.GallerySplashActivity;
import com.daldenia.utils.Utils2;
import com.wisesharksoftware.camera3d.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Starts the app from its launcher activity with storage mounted, and waits for its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ActivityController<GallerySplashActivity> controller;
	protected GallerySplashActivity activity;
	protected String dir;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The flag is static and so outlives each test; it is reset so the tutorial state of one
		// test cannot leak into the next.
		GallerySplashActivity.isTutorialShowing = false;
	}

	/** Ends the activity, and with it the result screen's animation loop. */
	@After
	public void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	protected GallerySplashActivity start() {
		// setup runs create, start and resume, so the activity is fully shown when it returns.
		controller = Robolectric.buildActivity(GallerySplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		activity = controller.get();
		// Not null only because mountStorage marked external storage as mounted before this runs.
		dir = Utils2.getExtDirectory(activity.getString(R.string.app_name));
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms each, about ten seconds, and the main looper is run after
		// every sleep so posted results are delivered.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Checks once more, so a condition that never holds fails the test instead of passing
		// quietly.
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected View find(int id) {
		return activity.findViewById(id);
	}

	protected void click(int id) {
		// performClick returns true only when a click listener ran, so an unwired button fails
		// here.
		assertTrue(find(id).performClick());
		idle();
	}

	/** A w x h picture, red in the top-left quarter and blue elsewhere. */
	protected static BufferedImage picture(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, x < w / 2 && y < h / 2 ? 0xFF0000 : 0x0000FF);
		return image;
	}

	protected static byte[] jpeg(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	protected static void png(BufferedImage image, String file) throws Exception {
		ImageIO.write(image, "png", new File(file));
	}

	protected static BufferedImage read(String file) throws Exception {
		return ImageIO.read(new File(file));
	}

	protected static boolean isRed(int rgb) {
		// Loose bounds allow for JPEG colour loss. Pure red 0xFF0000 has red 255 and blue 0, so it
		// passes, while blue 0x0000FF fails.
		return (rgb >> 16 & 0xFF) > 200 && (rgb & 0xFF) < 60;
	}
}
