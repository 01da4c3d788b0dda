/*
 * Opens the camera whose id it was given once its surface is created. It picks the largest
 * supported preview size and the supported picture size nearest the configured image size, then
 * starts the preview on this surface. The owner hears of readiness and of surface changes through
 * two optional callbacks. autoFocusAndShot focuses, takes a picture and passes the JPEG bytes to
 * the callback given at construction. mCamera is null before the surface exists and after
 * releaseCamera, and the methods that use it check for that first.
 */
package com.daldenia.ui;

import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daldenia.core.ActionCallback;
import com.daldenia.core.GlobalSettings;
import com.smsbackupandroid.lib.ExceptionHandler;

import java.util.List;

/**
 * Live camera preview: opens the chosen camera once the surface exists, shows its preview there
 * and takes pictures after focusing, handing the JPEG bytes to the jpeg callback.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String LOG_TAG = "Preview";

	/**
	 * Null until surfaceCreated opens the camera, and again after releaseCamera or after a failed
	 * open.
	 */
	public Camera mCamera;
	public Camera.Size previewSize_;
	private Camera.Size pictureSize_;
	private final ActionCallback<byte[]> jpegCallback_;
	private final int cameraId_;
	private final boolean squared_;
	/**
	 * Optional; called only after a camera was opened and its preview started.
	 */
	private ActionCallback<Void> onReadyCallback_;
	private ActionCallback<Void> onPreviewChanged_;

	public Preview(Fragment fragment, ActionCallback<byte[]> jpegCallback, int cameraId, boolean squared) {
		super(fragment.getActivity());
		jpegCallback_ = jpegCallback;
		cameraId_ = cameraId;
		squared_ = squared;
		getHolder().addCallback(this);
	}

	public void setOnReadyCallback(ActionCallback<Void> callback) {
		onReadyCallback_ = callback;
	}

	public void setOnPreviewChanged(ActionCallback<Void> callback) {
		onPreviewChanged_ = callback;
	}

	public Camera.Size getPictureSize() {
		return pictureSize_;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open(cameraId_);
			Camera.Parameters parameters = mCamera.getParameters();
			// With both targets at Integer.MAX_VALUE the nearest size is the largest one, as
			// traced in nearest.
			previewSize_ = nearest(parameters.getSupportedPreviewSizes(), Integer.MAX_VALUE, Integer.MAX_VALUE);
			// The picture size follows the app's configured image size for square or non-square
			// shots, not the preview size.
			pictureSize_ = nearest(parameters.getSupportedPictureSizes(),
					GlobalSettings.getImageWidth(squared_, false), GlobalSettings.getImageHeight(squared_, false));
			parameters.setPreviewSize(previewSize_.width, previewSize_.height);
			parameters.setPictureSize(pictureSize_.width, pictureSize_.height);
			mCamera.setParameters(parameters);
			// the screen is portrait, the camera sensor landscape
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			initializeCamera(mCamera);
		} catch (Exception e) {
			Log.e(LOG_TAG, "camera " + cameraId_ + " is not available", e);
			new ExceptionHandler(e, "OpenCamera");
			releaseCamera();
			return;
		}
		if (onReadyCallback_ != null)
			onReadyCallback_.onAction(null);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			// The preview is stopped before it is restarted, so a surface change restarts it
			// rather than starting it twice.
			mCamera.stopPreview();
			initializeCamera(mCamera);
			if (onPreviewChanged_ != null)
				onPreviewChanged_.onAction(null);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Starts the preview again, as after a picture was taken.
	 */
	public void initializeCamera(Camera camera) {
		if (camera != null)
			camera.startPreview();
	}

	public void autoFocusAndShot() {
		if (mCamera == null)
			return;
		// The focus result is ignored: a picture is taken even when focusing fails.
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						jpegCallback_.onAction(data);
					}
				});
			}
		});
	}

	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Clearing the field makes a second release a no-op and lets surfaceCreated open a
			// fresh camera.
			mCamera = null;
		}
	}

	/**
	 * The size whose sides are nearest width x height; MAX_VALUE picks the largest.
	 */
	private static Camera.Size nearest(List<Camera.Size> sizes, int width, int height) {
		// Starts from the first entry, so sizes must not be empty. On a tie the strict comparison
		// keeps the earlier size.
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes) {
			// The distance is the sum of the two side differences, computed in long so two
			// near-MAX_VALUE terms cannot overflow int. For a target of MAX_VALUE x MAX_VALUE,
			// 1920x1080 scores lower than 1280x720 and wins.
			if (Math.abs((long) size.width - width) + Math.abs((long) size.height - height)
					< Math.abs((long) best.width - width) + Math.abs((long) best.height - height))
				best = size;
		}
		return best;
	}
}
