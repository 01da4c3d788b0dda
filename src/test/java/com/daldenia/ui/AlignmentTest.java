/*
 * Tests for the alignment screen. Each test writes two gradient shots into the photo folder and
 * opens EditingActivity. It then drags the right photo, presses OK and checks the cropped
 * align_left.png and align_right.png. Because the red channel of each gradient pixel equals its
 * column, the first pixel of a crop shows how many columns were cut.
 */
package com.daldenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.daldenia.AppHarness;
import com.wisesharksoftware.camera3d.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class AlignmentTest extends AppHarness {
	/**
	 * Kept under 256 so that every column fits in the red channel.
	 */
	private static final int W = 240;
	private static final int H = 180;

	/** Both shots in the photo folder, and the alignment screen opened as the camera opens it. */
	private void openAlignment() throws Exception {
		start();
		BufferedImage gradient = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				gradient.setRGB(x, y, x << 16 | y);
		png(gradient, dir + "left.png");
		png(gradient, dir + "right.png");
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.containerAllFragment, new EditingActivity(), "EditingFragment")
				.addToBackStack(null).commit();
		idle();
	}

	private void drag(float dx) {
		View right = find(R.id.right_photo);
		long now = SystemClock.uptimeMillis();
		// Down, move and up on the right photo shift its picture horizontally by dx.
		right.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		right.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
		right.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
	}

	private void ok() throws Exception {
		click(R.id.btnOk);
		// Cropping runs in the background, so the test polls until the result fragment is added.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ResultFragment") != null);
	}

	@Test
	public void dragAndOkCropBothToTheSharedPartAndOpenTheResult() throws Exception {
		openAlignment();
		assertEquals(View.VISIBLE, find(R.id.tutotial_align2).getVisibility());
		drag(30);
		ok();
		BufferedImage left = read(dir + "align_left.png");
		BufferedImage right = read(dir + "align_right.png");
		assertEquals(left.getWidth(), right.getWidth());
		assertEquals(H, left.getHeight());
		assertEquals(H, right.getHeight());
		// Columns removed by the crop. Both images keep the full height of H.
		int cut = W - left.getWidth();
		assertTrue(cut > 0);
		// the right photo moved right, so the left one loses its first columns
		assertEquals(cut, left.getRGB(0, 0) >> 16 & 0xFF);
		// The right photo keeps its own first column.
		assertEquals(0, right.getRGB(0, 0) >> 16 & 0xFF);
	}

	@Test
	public void dragToTheLeftCropsTheRightPhoto() throws Exception {
		openAlignment();
		drag(-30);
		ok();
		BufferedImage left = read(dir + "align_left.png");
		BufferedImage right = read(dir + "align_right.png");
		assertEquals(0, left.getRGB(0, 0) >> 16 & 0xFF);
		// Here the right photo loses columns at its start: its first pixel's red value equals the
		// number of columns cut.
		assertEquals(W - right.getWidth(), right.getRGB(0, 0) >> 16 & 0xFF);
	}

	@Test
	public void turningTheDeviceWhileCroppingKeepsTheAlignmentScreen() throws Exception {
		openAlignment();
		List<Runnable> crops = new ArrayList<Runnable>();
		// Crop tasks are collected instead of run, so they can finish just before the activity is
		// recreated.
		ShadowPausedAsyncTask.overrideExecutor(crops::add);
		click(R.id.btnOk);
		crops.forEach(Runnable::run);
		controller.recreate();
		activity = controller.get();
		idle();
		// A crop that ends across a recreation does not open the result screen; the alignment
		// screen stays.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("ResultFragment"));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EditingFragment"));
	}

	@Test
	public void noDragOrADragPastThePictureKeepsFullImages() throws Exception {
		openAlignment();
		ok();
		assertEquals(W, read(dir + "align_left.png").getWidth());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ResultFragment"));

		// Back returns to the alignment screen for a second try in the same test.
		activity.onBackPressed();
		idle();
		// A drag far wider than the picture must leave both images uncropped, not empty or
		// negative.
		drag(5000);
		ok();
		assertEquals(W, read(dir + "align_right.png").getWidth());
		assertEquals(H, read(dir + "align_right.png").getHeight());
	}
}
