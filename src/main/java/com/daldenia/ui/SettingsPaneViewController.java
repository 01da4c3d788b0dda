/*
 * Shows the switch-camera button only when both a front and a back camera id are known. A click
 * flips the camera id stored in preferences, releases the preview's camera and asks the owner to
 * redraw through an optional callback. init must be called before the button can be clicked,
 * because the click handler uses the preview and ids passed to it.
 */
package com.daldenia.ui;

import android.app.Activity;
import android.view.View;

import com.daldenia.core.ActionCallback;
import com.daldenia.core.SettingsHelper;
import com.wisesharksoftware.camera3d.R;

/**
 * The camera screen's settings: a switch-camera button, shown only when the device has both a
 * front and a back camera.
 */
public class SettingsPaneViewController {
	/**
	 * Preference key holding the id of the camera currently chosen.
	 */
	private static final String CAMERA_VIEW = "camera_view";

	private final Activity activity_;
	private Preview preview_;
	/**
	 * -1 means no camera of that facing was found.
	 */
	private int frontCameraNum_ = -1;
	private int backCameraNum_ = -1;
	private ActionCallback<Void> redrawRequiredCallback_;

	public SettingsPaneViewController(Activity activity) {
		activity_ = activity;
	}

	public void setRedrawRequiredCallback(ActionCallback<Void> callback) {
		redrawRequiredCallback_ = callback;
	}

	public void init(Preview preview, int frontCameraNum, int backCameraNum) {
		preview_ = preview;
		frontCameraNum_ = frontCameraNum;
		backCameraNum_ = backCameraNum;
	}

	public void redraw() {
		View switchCamera = activity_.findViewById(R.id.btnSwitchCamera);
		if (switchCamera == null)
			return;
		switchCamera.setVisibility(frontCameraNum_ != -1 && backCameraNum_ != -1 ? View.VISIBLE : View.GONE);
		switchCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to the back camera when nothing is stored. With front 1 and back 0, a
				// stored 0 becomes 1 and a stored 1 becomes 0.
				int current = SettingsHelper.getInt(activity_, CAMERA_VIEW, backCameraNum_);
				SettingsHelper.setInt(activity_, CAMERA_VIEW, current == frontCameraNum_ ? backCameraNum_ : frontCameraNum_);
				// Releasing first frees the camera so it can be opened again with the newly stored
				// id.
				preview_.releaseCamera();
				if (redrawRequiredCallback_ != null)
					redrawRequiredCallback_.onAction(null);
			}
		});
	}
}
