/*
 * A fragment that takes a stereo pair as two shots in a row, left then right, saving each through
 * the native savePhoto routine. onStart builds a Preview through createPreview, and the shutter
 * asks that Preview to focus and shoot. The Preview hands the captured bytes to jpegCallback_,
 * which starts a SaveTask. Its onPostExecute either retakes the shot, moves to the right shot with
 * the saved left photo shown half transparent, or opens the editing fragment. isRightPhoto selects
 * the side and file, and readyTakeShot blocks the shutter until the shot in progress is handled.
 */
package com.daldenia.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.daldenia.core.ActionCallback;
import com.daldenia.core.SettingsHelper;
import com.daldenia.utils.Utils2;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.smsbackupandroid.lib.R;
import com.wisesharksoftware.core.Utils;
import com.wisesharksoftware.core.opencv.OpenCVLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * View with preview of live-action image
 */
@SuppressWarnings("deprecation")
public class CameraPreviewActivity extends Fragment {
	/**
	 * Bundle keys FIRST_CREATE and ALLOW_TUTORIAL are read in onCreateView. TUTORIAL_STEPS and
	 * CAMERA_VIEW are keys in SettingsHelper storage: whether the tutorial was already shown, and
	 * the chosen camera index.
	 */
	private static final String SCREEN = "screen";
	private static final String LOG_TAG = "CameraPreviewActivity";
	private static final String FIRST_CREATE = "first create";
	private static final String ALLOW_TUTORIAL = "allow tutorial";
	private static final String TUTORIAL_STEPS = "tutorial steps";
	private static final String NATURAL_ORIENTATION_LANDSCAPE = "natural orientation landscape";
	private static final String CAMERA_VIEW = "camera_view";
	/**
	 * Passed as the mirror flag of each Photo, so shots from the front camera are saved mirrored.
	 */
	private boolean isFaceCamera;
	/**
	 * Camera indices found by initCameras, with -1 meaning none found for that side. If several
	 * cameras face the same way, the last index wins.
	 */
	private int backCameraNum_ = -1;
	private int frontCameraNum_ = -1;
	/**
	 * Fallback camera index used when settings hold no choice; it stays 0 if initCameras finds no
	 * back or front camera.
	 */
	private int defCamera = 0;
	protected static final String PREVIEW_SCREEN = "preview screen";

	static {
		//OpenCV-based camera results processing library initialization
		if (!OpenCVLoader.initDebug()) {
			Utils.reportFlurryEvent("OpenCVLoader", "ERROR");
		} else {
			Utils.reportFlurryEvent("OpenCVLoader", "OK");
		}
		try {
			//stereo image processing native library loading
			System.loadLibrary("processing3D");
		} catch (Error e) {
			e.printStackTrace();
			new ExceptionHandler(e, "LoadLibrary");
		}
	}

	/**
	 * leftTutorial and rightTutorial mark which tutorial overlay is still pending. allowTutorial
	 * lets the tutorial open by itself, and it is set only on the first creation.
	 */
	private boolean leftTutorial = false;
	private boolean rightTutorial = false;
	private boolean allowTutorial = false;
	private Preview mPreview;
	private SettingsPaneViewController settingsPaneViewController_;
	private ImageView leftTransparent;
	private ImageView titlePhoto;
	private Bitmap leftBitmap;
	private Bitmap rotatedTitle;
	/**
	 * The most recent save, kept so onStop can cancel it.
	 */
	private SaveTask task;
	/**
	 * Cleared when the shutter fires and set again once the shot is handled or no storage is
	 * found, so extra taps during a capture are ignored.
	 */
	private boolean readyTakeShot = true;
	private ImageView tutorialLeftPhoto;
	private ImageView tutorialRightPhoto;
	private ImageView imgleftOrRightPhoto;
	private boolean showTutorial = false;
	private boolean isFirstCreate = true;
	private View rootView;

	public static final String FRAGMENT_TAG = "CameraPreviewFragment";

	/**
	 * Function to create camera-oriented resizable camera view component
	 */
	private void createPreview() {
		Log.d("navigation", "camera preview createPreview");
		Utils.reportFlurryEvent("ChooseProcessing", "Effect");
		// Removes the old preview view first, so repeated calls replace the camera view instead of
		// stacking them.
		if (mPreview != null) {
			((ViewGroup) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.preview_container)).removeView(mPreview);
		}
		initCameras();
		final int cameraChosen = SettingsHelper.getInt(this.getActivity(), CAMERA_VIEW, defCamera);
		
		// Example: back camera at index 0, front at 1, and a stored choice of 1 make this true, so
		// the saved photos are mirrored.
		isFaceCamera = cameraChosen == frontCameraNum_;
		
		Log.d(LOG_TAG, "cameraChosen" + cameraChosen);
		mPreview = new Preview(this, jpegCallback_, cameraChosen, false);

		// The settings pane needs a working Preview, so it is set up only once the Preview reports
		// it is ready.
		mPreview.setOnReadyCallback(new ActionCallback<Void>() {

			@Override
			public void onAction(Void ignored) {
				Utils.reportFlurryEvent("ProcessPhoto", "From Camera");
				initControls();
			}
		});
		mPreview.setOnPreviewChanged(new ActionCallback<Void>() {

			@Override
			public void onAction(Void t) {
			}
		});
		((ViewGroup) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.preview_container)).addView(mPreview, 0);
	}

	/**
	 * Draw visual controls for taking photo action
	 */
	private void drawControls() {
		// Shows the left tutorial overlay again if it is still pending, then resets the shutter
		// and info button images.
		ImageButton takeShot = (ImageButton) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.takeShot);
		ImageButton btnInfo = (ImageButton) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.btnInfo);
		if (leftTutorial)
			showTutorialLeftPhoto();
		takeShot.setImageResource(com.wisesharksoftware.camera3d.R.drawable.btn_shutter_land);
		btnInfo.setImageResource(com.wisesharksoftware.camera3d.R.drawable.btn_info_selector);
	}

	/**
	 * View left photo before shooting right photo 
	 */
	private void drawLeftPhoto() {
		
		Utils.reportFlurryEvent("ProcessPhoto", "Draw left photo");
		
		// Width and height are taken crosswise from previewSize_, so the target is the preview
		// size turned a quarter turn.
		float previewWidth = mPreview.previewSize_.height;
		float previewHeight = mPreview.previewSize_.width;
		String dir = Utils2.getExtDirectory(getString(R.string.app_name));
		if (dir != null) {
			Log.d(LOG_TAG, "dir=" + dir);
			Bitmap bitmap = Utils.getThumbnailFromPath(dir + "left.png", (int) previewWidth, (int) previewHeight);
			if (bitmap == null) {
				Intent intent = new Intent(getActivity(), Warning.class);
				intent.putExtra("text", "Photo is not available");
				startActivity(intent);
			} else {
				Matrix matrix = new Matrix();

				// The matrix is the identity, so createBitmap can return the source itself. The
				// identity check keeps the bitmap still in use from being recycled.
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (bitmap != rotated) {
					bitmap.recycle();
					System.gc();
				}
				float bitmapWidth = rotated.getWidth();
				float bitmapHeight = rotated.getHeight();

				// The axis with the larger scale is cut. Example: bitmap 1200x1600, preview
				// 480x800 gives scaleY 2 and scaleX 2.5, so cutX = 1200 - 2*480 = 240, leaving
				// 960x1600, the same 0.6 ratio as the preview.
				float scaleY = bitmapHeight / previewHeight;
				float scaleX = bitmapWidth / previewWidth;
				float cutX = 0;
				float cutY = 0;
				if (scaleY < scaleX) {
					cutX = bitmapWidth - (scaleY * previewWidth);
					Log.d("CameraPreviewActivity", " cutX = " + cutX + " " + bitmapWidth + " " + scaleY + " " + previewWidth);
				} else {
					if (scaleX < scaleY)
						cutY = Math.abs(bitmapHeight - (scaleX * previewHeight));
				}
				if (cutX < 0)
					cutX = 0;
				if (cutY < 0)
					cutY = 0;
				Log.d("CameraPreviewActivity", "bitmap width = " + bitmapWidth + " bitmap height " + bitmapHeight + " preview width " + previewWidth + " preview height " + previewHeight);
				Log.d("CameraPreviewActivity", "scaleY = " + scaleY + "scaleX = " + scaleX + " cutX = " + cutX + " cutY = " + cutY);
				// Half the cut comes off each side to center the crop. In the example the crop
				// starts at x=120 with width 960.
				leftBitmap = Bitmap.createBitmap(rotated, (int) cutX / 2, (int) cutY / 2, (int) bitmapWidth - (int) cutX, (int) bitmapHeight - (int) cutY);
				if (leftBitmap != rotated) {
					rotated.recycle();
					System.gc();
				}
				leftTransparent.setImageBitmap(leftBitmap);
				// Alpha 127 of 255 shows the left photo about half transparent over the live
				// preview.
				leftTransparent.setAlpha(127);
				leftTransparent.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("navigation", "camera preview onCreateView");
		rootView = inflater.inflate(com.wisesharksoftware.camera3d.R.layout.camera_preview, container, false);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.d(LOG_TAG, "onCreate");
		Utils2.memoryLog("CameraPreview"); 
		DisplayMetrics dm = new DisplayMetrics();//get screen width, height in pixels
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wPix = dm.widthPixels;
		int hPix = dm.heightPixels;
		Log.d(LOG_TAG, "wPix = " + wPix + " hPix= " + hPix);

		imgleftOrRightPhoto = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.imgleftOrRightPhoto);

		// Example: with no saved state, isFirstCreate keeps its initial true, so allowTutorial
		// becomes true. With saved state and no stored key, both read false and the tutorial stays
		// closed.
		if (savedInstanceState != null) {			
			isFirstCreate = savedInstanceState.getBoolean(FIRST_CREATE, false);
			allowTutorial = savedInstanceState.getBoolean(ALLOW_TUTORIAL, false);
		}

		if(isFirstCreate){
			isFirstCreate = false;
			allowTutorial = true;
		}

		// This stays false until showTutorialSteps stores true, which ends the automatic tutorial
		// for later starts.
		showTutorial = SettingsHelper.getBoolean(getActivity(), TUTORIAL_STEPS, false);
		Log.d(LOG_TAG, "showTutorial "+showTutorial);
		tutorialLeftPhoto = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.tutorialLeftPhoto);
		tutorialRightPhoto = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.tutorialRightPhoto);
		if (!showTutorial && allowTutorial)
			showTutorialSteps();
		ImageButton takeShot = (ImageButton) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.takeShot);
		ImageButton btnInfo = (ImageButton) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.btnInfo);
		leftTransparent = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.leftTransparent);
		titlePhoto = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.titlePhoto);
		settingsPaneViewController_ = new SettingsPaneViewController(getActivity());
		// A settings change rebuilds the whole preview, not just the controls.
		settingsPaneViewController_.setRedrawRequiredCallback(new ActionCallback<Void>() {

			@Override
			public void onAction(Void t) {
				createPreview();
			}
		});

		takeShot.setOnClickListener(new View.OnClickListener() { // click takeShot button
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "onClickreadyTakeShot=" + readyTakeShot);
				if (readyTakeShot) {
					// While the right tutorial is pending and the left shot is next, the left
					// overlay is hidden. Otherwise the right overlay is hidden, which also clears
					// the tutorial flag and calls showAds.
					if (rightTutorial && !isRightPhoto) {
						hideTutorialLeftPhoto();
					} else {
						hideTutorialRightPhoto();
					}
					mPreview.autoFocusAndShot();
					readyTakeShot = false;
				}
			}
		});

		btnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTutorialSteps();
			}
		});

		final ImageView warningSD = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.warning_sdcard);
		warningSD.setImageResource(com.wisesharksoftware.camera3d.R.drawable.warning_sd_prt);
		warningSD.setClickable(true);
		warningSD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningSD.setVisibility(View.INVISIBLE);
			}
		});

		// Tapping an overlay dismisses it. drawControls does not bring it back because the hide
		// call has already cleared its flag.
		tutorialLeftPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideTutorialLeftPhoto();
				drawControls();
			}
		});

		tutorialRightPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideTutorialRightPhoto();
				drawControls();
			}
		});
		Log.d(LOG_TAG, "test");

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("navigation", "camera preview onStart");
		FlurryAgent.onStartSession(getActivity(), getString(com.wisesharksoftware.camera3d.R.string.flurryApiKey));

		int M = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int F = (int) (Runtime.getRuntime().freeMemory() / 1024);
		int T = (int) (Runtime.getRuntime().totalMemory() / 1024);

		Log.d("MEMORY", "M:" + M + " T:" + T + " F:" + F);

		createPreview();

		isRightPhoto = false;
		readyTakeShot = true;
		BitmapDrawable bd = (BitmapDrawable) (leftTransparent.getDrawable());
		if (bd != null) {
			Bitmap bitmap = bd.getBitmap();
			if (bitmap != null)
				bitmap.recycle();
		}

		// Clears the overlay so it no longer refers to the recycled bitmap, then switches the
		// indicator back to the left shot.
		leftTransparent.setImageDrawable(null);
		leftTransparent.setImageBitmap(null);
		imgleftOrRightPhoto.setImageDrawable(getResources().getDrawable(com.wisesharksoftware.camera3d.R.drawable.left_photo_land));
		MarketingHelper.reportRetantion(getActivity(), null);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("navigation", "camera preview onStop");
		if (mPreview != null) {
			mPreview.releaseCamera();
		}
		// A save still running finishes without its step; onStart starts the shots over.
		if (task != null)
			task.cancel(false);
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onDestroy() {
		Log.d("navigation", "camera preview onDestroy");
		if (leftBitmap != null) {
			leftTransparent.setImageResource(0);
			leftBitmap.recycle();
			leftBitmap = null;
		}
		if (mPreview != null) {
			mPreview.releaseCamera();
		}
		if (titlePhoto != null) {
			titlePhoto.setImageResource(0);
		}
		if (imgleftOrRightPhoto != null) {
			imgleftOrRightPhoto.setImageDrawable(null);
		}
		if (rotatedTitle != null) {
			rotatedTitle.recycle();
			rotatedTitle = null;
		}
		if (rootView != null) {
			ImageView title = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.titlePhoto);
			ImageButton takeShot = (ImageButton) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.takeShot);
			ImageButton btnInfo = (ImageButton) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.btnInfo);
			if (takeShot != null) {
				takeShot.setImageResource(0);
			}
			if (btnInfo != null) {
				btnInfo.setImageResource(0);
			}
			if (title != null) {
				title.setImageResource(0);
			}
		}
		super.onDestroy();
	}

	/**
	 * Callback called on ready for photo processing
	 */
	ActionCallback<byte[]> jpegCallback_ = new ActionCallback<byte[]>() {

		@SuppressLint("NewApi")
		@Override
		public void onAction(byte[] data) {
			
			// A fixed 90 degrees is passed to the native save. The Photo's height and width stay
			// 0, because SaveTask reads the size from the preview's picture size instead.
			int previewAngle = 90;

			String filePath = Utils2.getExtDirectory(getString(R.string.app_name));
			int height = 0, width = 0;

			// With no external directory, nothing is saved. The SD warning is shown, the camera is
			// set up again and the shutter is enabled, so the user can retry.
			if (filePath == null) {
				ImageView warningSD = (ImageView) rootView.findViewById(com.wisesharksoftware.camera3d.R.id.warning_sdcard);
				warningSD.setVisibility(View.VISIBLE);
				mPreview.initializeCamera(mPreview.mCamera);
				readyTakeShot = true;
				System.gc();
			} else {
						
				// isRightPhoto picks the file: left.png for the first shot, right.png for the
				// second.
				Photo image = new Photo(isRightPhoto ? filePath +"right.png" : filePath + "left.png", previewAngle, isFaceCamera, data, height, width);
				task = new SaveTask();
							
				// executeOnExecutor is available since API 11
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// THREAD_POOL_EXECUTOR runs the save on the shared pool instead of the serial
					// default executor of newer API levels.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
				} else {
					task.execute(image);
				}
			}
		}
	};


	/**
	 * Initialize variables for available cameras at device
	 */
	private void initCameras() {
		try {
			Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			Field faceCameraField = cameraInfoClass.getField("facing");
			Class<Camera> cameraClass = Camera.class;

			Class<?>[] partypes = new Class[0];
			Object[] arglist = new Object[0];
			Method getNumCamerasMethod = cameraClass.getMethod("getNumberOfCameras", partypes);
			int numCameras = (Integer) getNumCamerasMethod.invoke(null, arglist);

			Class<?>[] camInfoParams = new Class[] { int.class, cameraInfoClass };
			Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo", camInfoParams);

			for (int i = 0; i < numCameras; ++i) {
				Object cameraInfo = cameraInfoClass.newInstance();
				getCameraInfoMethod.invoke(null, new Object[] { Integer.valueOf(i), cameraInfo });

				int cameraFacing = faceCameraField.getInt(cameraInfo);
				if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					backCameraNum_ = i;
				} else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCameraNum_ = i;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (backCameraNum_ != -1)
			defCamera = backCameraNum_;
		else if (frontCameraNum_ != -1){
			isFaceCamera = true;
			defCamera = frontCameraNum_;

			Log.d(LOG_TAG, "face camera is default");
		}
	}

	/**
	 * Initialize control buttons
	 */
	private void initControls() {
		settingsPaneViewController_.init(mPreview, frontCameraNum_, backCameraNum_);
		settingsPaneViewController_.redraw();
	}

	/**
	 * Show tutorial before photo shooting
	 */
	public void showTutorialSteps() {
		showTutorial = true;
		SettingsHelper.setBoolean(getActivity(), TUTORIAL_STEPS, showTutorial); // dont show tutorial steps on the next start
		rightTutorial = true;
		showTutorialLeftPhoto();

		Intent intent = new Intent(getActivity(), TutorialActivity.class);
		startActivity(intent);
	}

	/**
	 * Show tutorial before left photo shooting
	 */
	private void showTutorialLeftPhoto() {
		Log.d("tutorial", "showTutorialLeftPhoto");
		leftTutorial = true;
		tutorialLeftPhoto.setVisibility(View.VISIBLE);
		GallerySplashActivity.isTutorialShowing = true;
		((GallerySplashActivity)getActivity()).hideAds();
	}

	/**
	 * Does not restore ads. They come back only when the right overlay is hidden.
	 */
	private void hideTutorialLeftPhoto() {
		leftTutorial = false;
		tutorialLeftPhoto.setVisibility(View.GONE);
	}

	/**
	 * Show tutorial before right photo shooting
	 */
	private void showTutorialRightPhoto() {
		rightTutorial = true;
		tutorialRightPhoto.setVisibility(View.VISIBLE);
	}

	/**
	 * Ends the tutorial: clears the shared flag and shows ads again, on the same host-activity
	 * cast as showTutorialLeftPhoto.
	 */
	private void hideTutorialRightPhoto() {
		Log.d("tutorial", "hideTutorialRightPhoto");
		rightTutorial = false;
		tutorialRightPhoto.setVisibility(View.GONE);
		GallerySplashActivity.isTutorialShowing = false;
		((GallerySplashActivity)getActivity()).showAds();
	}

	/**
	 * False while the left shot is next. SaveTask sets it true after a saved left photo, and
	 * onStart sets it back to false.
	 */
	private boolean isRightPhoto;	

	/**
	 * Photo object wrapping source data to be processed by the stereo image processing native function
	 */
	public class Photo {
		/**
		 * @param file Source file name
		 * @param angle Rotation angle
		 * @param mirror True, if mirroring should be applied
		 * @param data Image data in byte array representation
		 * @param height Image height
		 * @param width Image width
		 */
		public Photo(String file, int angle, boolean mirror, byte[] data, int height, int width) {
			super();
			this.file = file;
			this.angle = angle;
			this.mirror = mirror;
			this.data = data;
			this.height = height;
			this.width = width;
		}
		private String file;
		private int angle;
		private boolean mirror;
		private byte[] data;
		private int height;
		private int width;
		/**
		 * Gets the image file name
		 * @return file name
		 */
		public String getFile() {
			return file;
		}
		public void setFile(String file) {
			this.file = file;
		}
		public int getAngle() {
			return angle;
		}
		public void setAngle(int angle) {
			this.angle = angle;
		}
		public boolean isMirror() {
			return mirror;
		}
		public void setMirror(boolean mirror) {
			this.mirror = mirror;
		}
		public byte[] getData() {
			return data;
		}
		public void setData(byte[] data) {
			this.data = data;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}    	    	
	}

	/**
	 * Background operation for saving results
	 */
	private class SaveTask extends AsyncTask<Photo, Void, Photo> {

		@Override
		protected Photo doInBackground(Photo... arg) {						
			// The native call takes height before width, matching the savePhoto signature. A photo
			// that was not saved gives null.
			boolean saved = savePhoto(arg[0].getFile(), arg[0].getData(), mPreview.getPictureSize().height, mPreview.getPictureSize().width, arg[0].isMirror(), arg[0].getAngle());
			return saved ? arg[0] : null;
		}

		@Override
		protected void onPostExecute(Photo result) {
			super.onPostExecute(result);					
			System.gc();
			// After the left shot: switch to the right-photo state, set the camera up again for
			// the second shot, and show the left photo as an overlay. After the right shot:
			// release the camera and open the editing fragment. A photo that was not saved is taken
			// again.
			if (result == null) {
				mPreview.initializeCamera(mPreview.mCamera);
				Intent intent = new Intent(getActivity(), Warning.class);
				intent.putExtra("text", "Photo is not available");
				startActivity(intent);
			} else if (!isRightPhoto) {
				isRightPhoto = true;
				mPreview.initializeCamera(mPreview.mCamera);
				drawLeftPhoto();
				imgleftOrRightPhoto.setImageDrawable(getResources().getDrawable(com.wisesharksoftware.camera3d.R.drawable.right_photo_land));
				if (rightTutorial)
					showTutorialRightPhoto();
				drawControls();
			} else {
				// The camera is released before the editing fragment replaces this one. The back
				// stack entry lets Back return here, and onStart then starts a new pair.
				mPreview.releaseCamera();
				
				EditingActivity newFragment = new EditingActivity();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(com.wisesharksoftware.camera3d.R.id.containerAllFragment, newFragment, "EditingFragment");
				transaction.addToBackStack(null);
				transaction.commit();
			}
			// Set on every outcome, so the shutter works again after a retry, after the left shot,
			// or when returning from editing.
			readyTakeShot = true;
			Log.d("navigation", "onPostExecute");
						
		}
	}

	/**
	 * Native module routine to perform photo data saving operations
	 */
	public static native boolean savePhoto(String file, byte[] buffer, int height, int width, boolean mirror, int angle);

}
