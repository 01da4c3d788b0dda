package com.daldenia;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera with a picture: takePicture hands the jpeg callback the test's frame.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
	public static byte[] frame = new byte[0];

	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		jpeg.onPictureTaken(frame, camera);
	}
}
