/*
 * Shows two saved photos, left.png and right.png from the external data directory, stacked in one
 * frame with the right one half transparent, then crops both natively to matching regions. Once
 * layout gives the left view a width, the layout listener loads thumbnails once per created view,
 * records the source size and preview scale, and fits both photos into the frame with matrices.
 * Touch handling on the right view gets the shared static matrix. Pressing OK shows a progress
 * dialog and passes both view matrices to a background task, which writes align_left.png and
 * align_right.png and then replaces this fragment with the result screen.
 */
package com.daldenia.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.daldenia.core.SettingsHelper;
import com.daldenia.utils.Utils2;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.wisesharksoftware.camera3d.R;
import com.wisesharksoftware.core.Utils;
import com.wisesharksoftware.core.opencv.OpenCVLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditingActivity extends Fragment
{
	private static final String LOG_TAG = "EditingActivity";

	private static final int REQ_CODE_RESULT_ACTIVITY = 1;
	private static final String SCREEN = "screen";
	protected static final String PREVIEW_SCREEN = "preview screen";
	private static final String RESULT_SCREEN = "result screen";

	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	/**
	 * Preview pixels per source pixel, set in windowFocusChanged and used by CropTask to turn view
	 * offsets into source offsets.
	 */
	private float scale;
	/**
	 * Source size read from the bounds of left.png only; both crops use these values.
	 */
	private int inputWidth, inputHeight;
	private ImageView tutorial;
	private boolean isFirstStart;
	private View rootView;
	private Bitmap croppedLeft;
	private Bitmap croppedRight;
	/**
	 * Reset to true in each onCreateView so windowFocusChanged loads the photos once per view, not
	 * on every layout pass.
	 */
	private boolean isStarted = true;
	private boolean lastscreen = false;
	private ProgressDialog progressBar_;
	/**
	 * Static, so it outlives any one fragment instance; it holds the right photo's transform that
	 * the touch handler works on.
	 */
	static Matrix matrix = new Matrix();
	boolean isEditMatrix = true;
	private String TUTORIAL_ALIGN = "tutorial align";
	
	public static final String FRAGMENT_TAG ="EditingFragment"; 

	/**
	 * Runs when the class loads, before any instance exists. A failed native load is caught and
	 * reported, so the class still loads, but cropImage then has no implementation.
	 */
	static
	{
		if (!OpenCVLoader.initDebug())
		{
			// Handle initialization error
			Utils.reportFlurryEvent("OpenCVLoader", "ERROR");
		}
		else
		{
			Utils.reportFlurryEvent("OpenCVLoader", "OK");
		}

		try
		{
			System.loadLibrary("processing3D");
		}
		catch (Error er)
		{
			er.printStackTrace();
			new ExceptionHandler(er, "LoadLibrary");
		}

	}

	/**
	 * Implemented in the processing3D library; takes a source path, a destination path and a crop
	 * rectangle in source pixels. Callers ignore the returned flag.
	 */
	public static native boolean cropImage(String rightCameraFile, String resultFile, int x, int y, int w, int h);

	protected boolean isItemPurchased(String itemKey) 
	{
	    return SettingsHelper.getBoolean(getActivity(), itemKey, false);
	}	
	@Override
	public void onStart()
	{
		super.onStart();
		// Flurry
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryApiKey));

		Utils.reportFlurryEvent("AlignPhoto", "Start align");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
		Utils.reportFlurryEvent("AlignPhoto", "Stop align");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		rootView = inflater.inflate(R.layout.activity_editing, container, false);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Log.d(LOG_TAG, "onCreate");
		// The flag is stored at once, so the tutorial overlay appears only on the very first entry
		// to this screen.
		isFirstStart = !SettingsHelper.getBoolean(getActivity(), TUTORIAL_ALIGN, false);

		if (isFirstStart)
			SettingsHelper.setBoolean(getActivity(), TUTORIAL_ALIGN, true);
		
		tutorial = (ImageView) rootView.findViewById(R.id.tutotial_align2);
		tutorial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				hideTutorial();
				
			}
		});		
		// The photo views have no width yet because layout hasn't run, so the preview is loaded
		// from the global layout listener.
		isStarted = true;		
		// The listener is never removed; every later layout pass with a nonzero width calls
		// windowFocusChanged, and the isStarted flag keeps the work to one run.
		final ViewTreeObserver vto = rootView.findViewById(R.id.left_photo).getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				ImageView left = (ImageView) rootView.findViewById(R.id.left_photo);
				int lwidth = left.getWidth();
				if (lwidth != 0)
					windowFocusChanged();

			}

		});
		rootView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener()
		{

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v)
			{
				Utils.reportFlurryEvent("AlignPhoto", "Click OK");
				ImageView left = (ImageView) rootView.findViewById(R.id.left_photo);
				ImageView right = (ImageView) rootView.findViewById(R.id.right_photo);

				progressBar_ = ProgressDialog.show(getActivity(), "", "please wait..", true, false);

				CropTask cropTask = new CropTask();
				// The right matrix carries whatever translation the touch handler applied, and the
				// left one the fitted placement; CropTask compares the two.
				Image leftImage = new Image(leftBitmap, left.getImageMatrix());
				Image rightImage = new Image(rightBitmap, right.getImageMatrix());

				// The thread pool executor exists only from Honeycomb on; older systems fall back
				// to execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Image[] { leftImage, rightImage });
				}
				else
				{
					cropTask.execute(new Image[] { leftImage, rightImage });
				}
			}
		});

		return rootView;

	}
	
	/**
	 * The offset is computed and both files are cropped on a worker thread; navigation happens
	 * afterwards on the UI thread in onPostExecute.
	 */
	private class CropTask extends AsyncTask<Image, Void, Void>
	{

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// A fragment destroyed meanwhile, as by a rotation, has no manager; its new instance
			// shows the alignment again.
			if (!isAdded())
				return;

			Fragment newFragment = new ResultActivity();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the back stack
			transaction.replace(R.id.containerAllFragment, newFragment, "ResultFragment");
			// Back returns to this screen, where onCreateView runs again and reloads the photos.
			transaction.addToBackStack(null);

			// Commit the transaction
			transaction.commitAllowingStateLoss();

			if (progressBar_ != null)
			{
				progressBar_.dismiss();
				progressBar_ = null;

			}
			Log.d(LOG_TAG, "onPostExecute");
		}

		@Override
		protected Void doInBackground(Image... params)
		{
			Image leftImage = params[0];
			Image rightImage = params[1];

			Matrix leftMatrix = leftImage.getMatrix();
			Matrix rightMatrix = rightImage.getMatrix();

			float[] leftValues = new float[9];
			leftMatrix.getValues(leftValues);

			// Indices 2 and 5 of a 3x3 Matrix are the X and Y translation, in view pixels.
			float leftX = leftValues[2];
			float leftY = leftValues[5];

			float[] rightValues = new float[9];
			rightMatrix.getValues(rightValues);

			float rightX = rightValues[2];
			float rightY = rightValues[5];

			// Example: scale 0.25 and the right photo placed 20 view pixels further right gives dX
			// = 80 source pixels.
			float dX = (rightX - leftX) / scale;
			float dY = (rightY - leftY) / scale;

			int lX = 0;
			int lY = 0;
			int rX = 0;
			int rY = 0;
			int width = inputWidth;
			int height = inputHeight;

			Log.d(LOG_TAG, "dX=" + dX + "scale=" + scale);
			// An offset wider than the image leaves no overlap, so both offsets drop to zero and
			// the full frame is kept.
			if (Math.abs(dX) <= width)
			{
				width -= Math.abs((int) dX);

			}
			else
			{
				dX = 0;
				dY = 0;
			}

			// The (int) cast truncates toward zero. Example: inputWidth 1000, dX = -80 gives width
			// 920, rX = 80, lX = 0, so the right crop starts 80 pixels in.
			if (dX < 0)
			{
				rX = Math.abs((int) dX);
			}
			if (dX > 0)
			{
				lX = Math.abs((int) dX);
			}

			// A vertical overflow also undoes the horizontal result, restoring the full width and
			// zero X origins.
			if (Math.abs(dY) <= height)
			{
				height -= Math.abs((int) dY);

			}
			else
			{
				dX = 0;
				dY = 0;
				width = inputWidth;
				lX = 0;
				rX = 0;
			}

			if (dY < 0)
			{
				rY = Math.abs((int) dY);
			}
			if (dY > 0)
			{
				lY = Math.abs((int) dY);
			}

			Log.d(LOG_TAG, "doInBackground");
			String dataDirPath = Utils2.getExtDirectory(getString(com.smsbackupandroid.lib.R.string.app_name));

			// With no data directory nothing is cropped, but onPostExecute still opens the result
			// screen.
			if (dataDirPath != null)
			{
				if (dX == 0 && dY == 0)
				{
					Log.d(LOG_TAG, "no align");
				}

				Log.d(LOG_TAG, "width=" + width + " height=" + height);

				// Fall back to the full images when the crop would leave less than 10 pixels
				if ((inputWidth - lX < 10) || (inputHeight - lY < 10) || (inputHeight - rY < 10) || (inputWidth - rX < 10))
				{
					lX = 0;
					lY = 0;
					rX = 0;
					rY = 0;

					width = inputWidth;
					height = inputHeight;
				}

				String left = dataDirPath + "left.png";
				String right = dataDirPath + "right.png";
				String align_left = dataDirPath + "align_left.png";
				String align_right = dataDirPath + "align_right.png";
				Log.d(LOG_TAG, left + " " + align_right);
				Log.d(LOG_TAG, align_left + " " + right);

				Log.d(LOG_TAG, "lX=" + lX + " lY=" + lY + " width=" + width + " height=" + height);

				// Both crops share width and height, so the two outputs have equal size and differ
				// only in origin.
				cropImage(left, align_left, lX, lY, width, height);
				cropImage(right, align_right, rX, rY, width, height);

			}

			return null;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");

		// The views drop their bitmaps before recycling, so they never draw a recycled bitmap.
		ImageView left = (ImageView) rootView.findViewById(R.id.left_photo);
		ImageView right = (ImageView) rootView.findViewById(R.id.right_photo);

		left.setImageBitmap(null);
		right.setImageBitmap(null);

		if (leftBitmap != null)
		{
			leftBitmap.recycle();
			leftBitmap = null;
		}
		if (rightBitmap != null)
		{
			rightBitmap.recycle();
			rightBitmap = null;
		}
		if (croppedLeft != null)
		{
			croppedLeft.recycle();
			croppedLeft = null;

		}
		if (croppedRight != null)
		{
			croppedRight.recycle();
			croppedRight = null;
		}

		if (progressBar_ != null)
		{
			progressBar_.dismiss();
			progressBar_ = null;
		}
		System.gc();
		Runtime.getRuntime().gc();

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void windowFocusChanged()
	{
		if (isStarted)
		{
			isStarted = false;
			if (isFirstStart)
				tutorialShow();
			Log.d(LOG_TAG, "onWindowFocusChanged");

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			options.inScaled = false;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			options.inInputShareable = true;

			String dataDirPath = Utils2.getExtDirectory(getString(com.smsbackupandroid.lib.R.string.app_name));

			if (dataDirPath != null)
			{
				ImageView left = (ImageView) rootView.findViewById(R.id.left_photo);
				ImageView right = (ImageView) rootView.findViewById(R.id.right_photo);
				int lwidth = left.getWidth();
				int lheight = left.getHeight();
				Log.d(LOG_TAG, "preview: " + lwidth + " : " + lheight);

				// Thumbnails are decoded to fit the view; the bounds-only decode below reads the
				// full source size without loading pixels.
				leftBitmap = Utils.getThumbnailFromPath(dataDirPath + "left.png", lwidth, lheight);
				rightBitmap = Utils.getThumbnailFromPath(dataDirPath + "right.png", lwidth, lheight);

				if (leftBitmap != null && rightBitmap != null)
				{

					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(dataDirPath + "left.png", bounds);
					bounds.inJustDecodeBounds = false;

					inputHeight = bounds.outHeight;
					inputWidth = bounds.outWidth;

					Log.d(LOG_TAG, "bitmap width = " + inputWidth + " bitmap height = " + inputHeight);

					// Example: a 500x400 view and a 2000x1000 source give min(0.25, 0.4) = 0.25.
					scale = Math.min(((float) lwidth / (float) inputWidth), ((float) lheight / (float) inputHeight));
					Log.d(LOG_TAG, "scale = " + scale);

					Utils2.memoryLog(LOG_TAG);

					leftBitmap.setHasAlpha(true);
					rightBitmap.setHasAlpha(true);

					left.setImageBitmap(leftBitmap);
					right.setImageBitmap(rightBitmap);

					// The left photo shows through the half-transparent right one.
					right.setAlpha(127);

					FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.editing_layout);

					float displayWidth = layout.getWidth();
					float displayHeight = layout.getHeight();
					Log.d(LOG_TAG, "displayWidth=" + displayWidth + "displayHeight=" + displayHeight);

					float imageWidth = rightBitmap.getWidth();
					float imageHeight = rightBitmap.getHeight();
					Log.d(LOG_TAG, "imageWidth" + imageWidth + "imageHeight" + imageHeight);

					Matrix m = new Matrix();
					// Fits the thumbnail inside the frame keeping its aspect ratio, then centres
					// it. Example: an 800x600 frame and a 400x400 image give scale 1.5, size
					// 600x600, and a shift of (100, 0).
					float wScale = Math.min(displayHeight / imageHeight, displayWidth / imageWidth);
					m.setScale(wScale, wScale);

					float postWidth = imageWidth * wScale;
					float postHeight = imageHeight * wScale;

					Log.d(LOG_TAG, "postWidth=" + postWidth + "postHeight=" + postHeight + "scale = " + wScale);

					float translateX = (displayWidth - postWidth) / 2;
					float translateY = (displayHeight - postHeight) / 2;

					m.postTranslate(translateX, translateY);

					// On the first load of this instance the static matrix is reset to the fitted
					// placement. When the view is rebuilt in the same instance, as after returning
					// from the back stack, the right photo keeps its earlier transform.
					if (isEditMatrix)
					{
						matrix.setScale(wScale, wScale);
						matrix.postTranslate(translateX, translateY);
						right.setImageMatrix(m);
						isEditMatrix = false;

					}
					else
						right.setImageMatrix(matrix);

					left.setImageMatrix(m);

					right.setOnTouchListener(new Touch(matrix));
				}
			}
		}

	}

	/**
	 * Compresses the bitmap to PNG in memory and writes the bytes to path; errors are only
	 * printed.
	 */
	private void save(String path, Bitmap bitmap)
	{
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
		byte[] byteArray = outstr.toByteArray();
		FileOutputStream stream = null;

		try
		{
			stream = new FileOutputStream(path);
			stream.write(byteArray);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			outstr.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The host activity must be a GallerySplashActivity; the cast fails otherwise. The static flag
	 * lets other screens see whether the overlay is up.
	 */
	public void hideTutorial() {
		Log.d(LOG_TAG, "close");
		Log.d("tutorial", "hideTutorial EditingActivity");
		GallerySplashActivity.isTutorialShowing = false;
	    tutorial.setVisibility(View.INVISIBLE);
	    ((GallerySplashActivity)getActivity()).showAds();
	}
	public void tutorialShow(){
		
		Log.d("tutorial", "showTutorial EditingActivity");
		GallerySplashActivity.isTutorialShowing = true;
		tutorial.setVisibility(View.VISIBLE);
		((GallerySplashActivity)getActivity()).hideAds();
	}

}
