/*
 * Tests for the camera screen on one or two registered shadow cameras. Robolectric calls no
 * surface callbacks, so surfaceReady calls surfaceCreated itself. shoot clicks the shot button and
 * fires the autofocus callback, and the shadow's takePicture answers with ShadowJpegCamera.frame.
 * The tests then check the saved left.png and right.png, what the screen shows and which
 * activities start.
 */
package com.daldenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daldenia.AppHarness;
import com.daldenia.ShadowJpegCamera;
import com.wisesharksoftware.camera3d.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraTest extends AppHarness {

	/**
	 * Registers a camera with the shadow under the given id and facing, so the app can find and
	 * open it.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private void openCamera() {
		start();
		click(R.id.btnTakePhoto);
		surfaceReady();
	}

	/** The host calls no surface callbacks: the test does, as the surface appears. */
	private Preview surfaceReady() {
		// The preview is the first child of its container.
		Preview preview = (Preview) ((ViewGroup) find(R.id.preview_container)).getChildAt(0);
		preview.surfaceCreated(preview.getHolder());
		idle();
		return preview;
	}

	private void shoot() {
		Preview preview = (Preview) ((ViewGroup) find(R.id.preview_container)).getChildAt(0);
		click(R.id.takeShot);
		// The shot only proceeds once autofocus reports, and the test triggers that report here
		// with success.
		shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);
	}

	@Test
	public void twoShotsSaveLeftAndRightAndOpenAlignment() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// An 800x600 landscape frame whose red quarter lies at x < 400, y < 300.
		ShadowJpegCamera.frame = jpeg(picture(800, 600));
		openCamera();
		// The first camera opening starts the tutorial screen.
		assertEquals(TutorialActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		View rightHint = find(R.id.tutorialRightPhoto);

		shoot();
		waitFor(this::leftShown);
		assertEquals(View.VISIBLE, rightHint.getVisibility());
		BufferedImage left = read(dir + "left.png");
		// turned 90 degrees clockwise: portrait, the red quarter now top right
		assertEquals(600, left.getWidth());
		assertEquals(800, left.getHeight());
		// Rotation moves the red quarter to x from 300 to 599 and y below 400, so (500, 100) is
		// red and (100, 100) is blue.
		assertTrue(isRed(left.getRGB(500, 100)));
		assertFalse(isRed(left.getRGB(100, 100)));

		shoot();
		// the right shot ends the tutorial, and the ads come back
		assertEquals(View.GONE, rightHint.getVisibility());
		assertFalse(GallerySplashActivity.isTutorialShowing);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EditingFragment") != null);
		assertTrue(new File(dir + "right.png").exists());
	}

	@Test
	public void leavingWhileTheRightShotIsSavedStartsOverOnReturn() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		ShadowJpegCamera.frame = jpeg(picture(800, 600));
		openCamera();
		shoot();
		waitFor(this::leftShown);

		List<Runnable> saves = new ArrayList<Runnable>();
		// The saves are queued instead of run, so the right shot's save finishes only after the
		// activity has stopped.
		ShadowPausedAsyncTask.overrideExecutor(saves::add);
		shoot();
		// The activity is paused and stopped with its state saved before the save ends, and the
		// alignment screen must then not open.
		controller.pause().saveInstanceState(new Bundle()).stop();
		saves.forEach(Runnable::run);
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("EditingFragment"));

		controller.start().resume();
		// On return the left shot is gone, so shooting starts over from the left photo.
		assertFalse(leftShown());
		// Restores normal task running for the new shot.
		ShadowPausedAsyncTask.overrideExecutor(null);
		surfaceReady();
		shoot();
		waitFor(this::leftShown);
	}

	@Test
	public void switchToFrontCameraMirrorsTheShot() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// With both a back and a front camera, the switch button is shown.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ShadowJpegCamera.frame = jpeg(picture(800, 600));
		openCamera();
		View switchCamera = find(R.id.btnSwitchCamera);
		assertEquals(View.VISIBLE, switchCamera.getVisibility());

		click(R.id.btnSwitchCamera);
		surfaceReady();
		// The switch stored the front camera's id, and the new surface opened that camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		shoot();
		waitFor(this::leftShown);
		BufferedImage left = read(dir + "left.png");
		// The front shot is mirrored as well as rotated, which brings the red quarter back to the
		// left: (100, 100) is red.
		assertTrue(isRed(left.getRGB(100, 100)));
		assertFalse(isRed(left.getRGB(500, 100)));
	}

	private boolean leftShown() {
		// A shot counts as shown once the left overlay holds a bitmap drawable with a bitmap.
		Drawable shown = ((ImageView) find(R.id.leftTransparent)).getDrawable();
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null;
	}

	@Test
	public void emptyFrameShowsPhotoNotAvailable() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// An empty frame cannot be decoded as a picture.
		ShadowJpegCamera.frame = new byte[0];
		openCamera();
		// Drops the tutorial intent so the next started activity is the warning.
		shadowOf(activity).getNextStartedActivity();
		shoot();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent warning = shadowOf(activity).getNextStartedActivity();
		assertEquals(Warning.class.getName(), warning.getComponent().getClassName());
		assertEquals("Photo is not available", warning.getStringExtra("text"));
		// Nothing is saved when the frame is unusable.
		assertFalse(new File(dir + "left.png").exists());
	}

	@Test
	public void noStorageShowsTheSdWarning() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		ShadowJpegCamera.frame = jpeg(picture(800, 600));
		openCamera();
		// Storage goes away only after the camera is open, so the failure happens at save time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shoot();
		idle();
		assertEquals(View.VISIBLE, find(R.id.warning_sdcard).getVisibility());
	}

	@Test
	public void infoButtonShowsTheTutorialAgain() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		openCamera();
		// Drops the tutorial intent from the first opening.
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		click(R.id.btnInfo);
		assertEquals(TutorialActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The info button also shows the left-photo hint again.
		assertEquals(View.VISIBLE, find(R.id.tutorialLeftPhoto).getVisibility());
	}
}
