/*
 * Exercises the static image methods of CameraPreviewActivity, EditingActivity and ResultActivity.
 * The first test checks that unreadable or missing input returns false and leaves no output file.
 * The second checks that a crop rectangle reaching past the picture is clipped to it. The third
 * checks that savePhoto turns the picture by the angle it is given. Every test reads and writes
 * only inside a fresh TemporaryFolder, reached through path().
 */
package com.daldenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldenia.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** The native library's rules on bad input and bounds. */
public class NativeProcessingTest extends AppHarness {
	/**
	 * The rule gives each test a new, empty folder, so an out.png left by another test can never
	 * satisfy or spoil the exists check.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@Test
	public void unreadableInputGivesFalseAndNoFile() throws Exception {
		String out = path("out.png");
		// Two inputs with zero sizes, an empty array and three bytes that form no picture, must
		// both fail.
		assertFalse(CameraPreviewActivity.savePhoto(out, new byte[0], 0, 0, false, 90));
		assertFalse(CameraPreviewActivity.savePhoto(out, new byte[] { 1, 2, 3 }, 0, 0, false, 90));
		// The last three calls write to the same out as savePhoto, so the exists check below
		// covers all five failures at once.
		assertFalse(EditingActivity.cropImage(path("missing.png"), out, 0, 0, 10, 10));
		assertFalse(ResultActivity.processAnaglyph(path("missing.png"), path("missing.png"), out));
		assertFalse(ResultActivity.processStereo(path("missing.png"), path("missing.png"), out));
		assertFalse(new File(out).exists());
	}

	@Test
	public void cropIsKeptInsideTheImage() throws Exception {
		png(picture(100, 80), path("in.png"));
		// The rectangle starts at 60,50 and asks for 100x100 on a 100x80 picture, so it is clipped
		// to 100-60=40 wide and 80-50=30 high.
		assertTrue(EditingActivity.cropImage(path("in.png"), path("out.png"), 60, 50, 100, 100));
		assertEquals(40, read(path("out.png")).getWidth());
		assertEquals(30, read(path("out.png")).getHeight());
		// This rectangle lies wholly inside and keeps its 20x15 size, and pixel 0,0 of the result
		// is source pixel 10,5, which is expected to be red.
		assertTrue(EditingActivity.cropImage(path("in.png"), path("out.png"), 10, 5, 20, 15));
		assertEquals(20, read(path("out.png")).getWidth());
		assertEquals(15, read(path("out.png")).getHeight());
		assertTrue(isRed(read(path("out.png")).getRGB(0, 0)));
	}

	@Test
	public void photoIsTurnedByTheGivenAngle() throws Exception {
		// With angle 0 the 80x60 picture keeps its 80-pixel width.
		assertTrue(CameraPreviewActivity.savePhoto(path("out.png"), jpeg(picture(80, 60)), 60, 80, false, 0));
		assertTrue(isRed(read(path("out.png")).getRGB(10, 10)));
		assertEquals(80, read(path("out.png")).getWidth());
		// A 270 turn swaps the sides, so the width becomes 60.
		assertTrue(CameraPreviewActivity.savePhoto(path("out.png"), jpeg(picture(80, 60)), 60, 80, false, 270));
		// a quarter turn anticlockwise brings the red top-left quarter to the bottom left
		assertTrue(isRed(read(path("out.png")).getRGB(10, 70)));
		assertEquals(60, read(path("out.png")).getWidth());
	}
}
