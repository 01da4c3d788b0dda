/*
 * Displays the aligned photo pair in one of three modes: a flicker preview that alternates
 * align_left.png and align_right.png, a red-blue anaglyph, and a stereo image that is shown
 * rotated. The toggle buttons set filter and current and call processing(). For the preview,
 * processing() loads thumbnails and starts AnimationTask; for the other two modes it shows a
 * dialog while Anaglyph or Stereo work with this fragment as their listener. onProcessed then
 * displays the resulting file through setImage, which caches its path so a later selection skips
 * the work. GIF sharing clears anim, and the task chain continues through onStopTask.
 */
package com.daldenia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.daldenia.core.Anaglyph;
import com.daldenia.core.FilterProcessingListener;
import com.daldenia.core.GlobalSettings;
import com.daldenia.core.SettingsHelper;
import com.daldenia.core.Stereo;
import com.daldenia.core.TaskStatus;
import com.daldenia.utils.AnimatedGifEncoder;
import com.daldenia.utils.SystemHelper;
import com.daldenia.utils.Utils2;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.wisesharksoftware.camera3d.R;
import com.wisesharksoftware.core.Utils;
import com.wisesharksoftware.core.opencv.OpenCVLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Implements both callback interfaces itself, so the processors and the background tasks all call
 * back into this one fragment on the UI thread.
 */
public class ResultActivity extends Fragment implements FilterProcessingListener, TaskStatus {
	private static final String LOG_TAG = "ResultActivity";
	private static final String RESULT_ACTIVITY = "lastscreen";
	private static final String SCREEN = "screen";
	private static final String RESULT_SCREEN = "result screen";
	/**
	 * These ids are also the values stored in current and in the saved state. GIF_FILTER is 0,
	 * which is the same id the animation task passes to onStopTask.
	 */
	public static final int GIF_FILTER = 0;
	public static final int RED_BLUE_FILTER = 1;
	public static final int STEREO_FILTER = 2;
	
	private static final int AD_ID = 100;	

	/**
	 * filter is the mode being built or shown. current is the mode used by sharing and by
	 * onSaveInstanceState.
	 */
	private int filter;
	private View rootView;
	/**
	 * Tasks report completion through status rather than calling this directly, so replacing it
	 * reroutes every onStopTask call.
	 */
	public TaskStatus status = this;
	/**
	 * Non-null only between a GIF share click and the end of the encoding. onStopTask(0) uses it
	 * to tell a share request apart from a plain switch away from the preview.
	 */
	private AsyncTask gifSharingTask;
	/**
	 * One field is shared by the processing dialogs and the GIF dialog. A new dialog overwrites
	 * the reference to the previous one.
	 */
	private ProgressDialog progressBar_;
	private ImageView image;
	private int recycledFilter;
	private boolean destroy;

	/**
	 * Holds the thumbnail last decoded by setImage. setProcessFinished recycles it.
	 */
	private Bitmap bitmap;	
	private boolean isFirstAnima;
	private boolean isFirstRedBlue;
	private boolean isFirstStereo;
	private boolean purchased = false;
	public final static String FRAGMENT_TAG = "ResultFragment"; 
	private boolean isFirstFocusChanged = true;
	private boolean isFirstStart = false;
	private ImageView tutorial;

	private boolean isProcessFinished = true;
	private String TUTORIAL_STEREO = "tutorial stereo";
	private String TUTORIAL_RED_BLUE = "tutorial redblue";
	private String FIRST_ANIMA = "tutorial gif";
	/**
	 * True while the title and button panels are on screen. Hiding flips it only when the
	 * slide-out ends, while showing flips it at once.
	 */
	private boolean panelVisible = true;

	private boolean isReceivedAd;

	private int current = 0;
	/**
	 * The background loop in AnimationTask reads this on every pass. Clearing it on the UI thread
	 * ends the preview within about one 150 ms step.
	 */
	private boolean anim = true;

	/**
	 * Thumbnails of the aligned pair, sized to the image view. When the preview stops they are
	 * recycled but not nulled, so reuse is guarded by isRecycled().
	 */
	private Bitmap left;
	private Bitmap right;

	private ImageView background;

	private String path;
	/**
	 * Paths of results that have already been computed. When one is non-null, selecting that mode
	 * again shows the file through setImage instead of running the processor.
	 */
	private String savedStereo;
	private boolean firstAdReceived = false;
	private String savedAnaglyph;
	
	
	private boolean isFirstTime=true;

	/**
	 * Request code passed with the purchase screen and with the GIF share intent.
	 */
	private final int FACEBOOK_POST = 1;

	


	static {
		// Runs once when the class loads. OpenCV initialisation only reports OK or ERROR as an
		// analytics event. If processing3D fails to load, the error is logged through
		// ExceptionHandler rather than thrown, so any later call to the native methods below fails
		// instead.
		if (!OpenCVLoader.initDebug()) {
			Utils.reportFlurryEvent("OpenCVLoader", "ERROR");
		} else {
			Utils.reportFlurryEvent("OpenCVLoader", "OK");
		}
		try {
			System.loadLibrary("processing3D");
		} catch (Error e) {
			e.printStackTrace();
			new ExceptionHandler(e, "LoadLibrary");
		}
	}

	// uncheck the buttons of the filters that are not selected
	public void lightOffButtons() {
		// Looks the buttons up on every call, so rootView must already be inflated.
		ToggleButton btnAnima = (ToggleButton) rootView
				.findViewById(R.id.imgBtnAnima);
		ToggleButton btnAnaglyph = (ToggleButton) rootView
				.findViewById(R.id.imgBtnAnaglyph);
		ToggleButton btnStereo = (ToggleButton) rootView
				.findViewById(R.id.imgBtnStereo);
		// The selected filter's own button is not touched; its click checks it.
		switch (filter) {
		case GIF_FILTER:			
			btnAnaglyph.setChecked(false);			
			btnStereo.setChecked(false);
			break;
		case RED_BLUE_FILTER:
			btnAnima.setChecked(false);
			btnStereo.setChecked(false);
			break;
		case STEREO_FILTER:		
			btnAnaglyph.setChecked(false);
			btnAnima.setChecked(false);			
			break;
		default:
			break;
		}
	}

 	public void backToAlign() {
 		// Leaves this screen through the host activity's back handling, which returns to the
 		// alignment step.
 		Utils.reportFlurryEvent("back", "backToAlign");
		getActivity().onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session spans exactly the visible lifetime of the fragment: it starts here
		// and ends in onStop.
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryApiKey));

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Only the mode is saved. onCreateView rebuilds everything else by replaying a click on
		// that mode's button.
		outState.putInt("current_filter", current);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.result_activity, container, false);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ImageButton btnAlign = (ImageButton) rootView
				.findViewById(R.id.imgBtnAlign);
		btnAlign.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backToAlign();
			}
		});

		ToggleButton btnAnima = (ToggleButton) rootView
				.findViewById(R.id.imgBtnAnima);
		// Starts checked because filter defaults to GIF_FILTER and the preview begins once the
		// image view is laid out.
		btnAnima.setChecked(true);
		btnAnima.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils2.memoryLog(LOG_TAG);
				Utils.reportFlurryEvent("SelectFilter", "anima");
				// Clicking the active preview button again unchecks the toggle, so the click only
				// re-checks it and nothing is restarted.
				if(filter == GIF_FILTER) {
					current = filter;
					((ToggleButton) v).setChecked(true);
				} else {
					// lightOffButtons needs filter already set to the new mode, because it clears
					// the other two buttons based on that value.
					filter = GIF_FILTER;
					lightOffButtons();
					current = filter;
					processing();
				}
			}
		});

		ToggleButton btnAnaglyph = (ToggleButton) rootView
				.findViewById(R.id.imgBtnAnaglyph);
		btnAnaglyph.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When there is no full version, trial, purchase or Facebook post, the toggle is
				// reverted and the purchase screen opens. Because it is started through the
				// activity, its result goes to the activity, not to this fragment.
				if (!checkPurchase(false)) {
					((ToggleButton)rootView.findViewById(R.id.imgBtnAnaglyph)).setChecked(false);
					Intent intent = new Intent(getActivity(), FacebookActivity.class);
					intent.putExtra("do", "buy");
					getActivity().startActivityForResult(intent , FACEBOOK_POST);
					
				} else {
				
				((ToggleButton) v).setChecked(true);
				Utils2.memoryLog(LOG_TAG);
				Utils.reportFlurryEvent("SelectFilter", "anaglyph");
				// The tip flag is re-read on every selection. onProcessed shows the tip and stores
				// the flag, so the tip appears once per install.
				isFirstRedBlue = !SettingsHelper.getBoolean(getActivity(),
						TUTORIAL_RED_BLUE, false);
				// Leaving the preview clears anim. The loop then exits, and
				// AnimationTask.onPostExecute recycles both frames and calls onStopTask(0).
				if (filter == GIF_FILTER) {
					anim = false;
				}
				filter = RED_BLUE_FILTER;
				current = filter;
				lightOffButtons();
				// Example: the first anaglyph selection finds savedAnaglyph null, so it shows the
				// dialog and starts the processor. onProcessed then stores the path, and a second
				// selection goes straight to setImage(null, false).
				if (savedAnaglyph == null) {
					processing();
					if(SystemHelper.isFullVersionApp(getActivity())){
						new Anaglyph(getActivity(), ResultActivity.this).processing(false);
					}else{
						if(checkPurchase(false)){
							new Anaglyph(getActivity(), ResultActivity.this).processing(false);
						}else{
							new Anaglyph(getActivity(), ResultActivity.this).processing(true);
						}
					}
				} else {
					setImage(null, false);
				}
				}
			}
		});

		ToggleButton btnStereo = (ToggleButton) rootView
				.findViewById(R.id.imgBtnStereo);
		btnStereo.setOnClickListener(new OnClickListener() {

			@Override
			public
			void onClick(View v) {
				Utils2.memoryLog(LOG_TAG);
				Utils.reportFlurryEvent("SelectFilter", "stereo");
				((ToggleButton) v).setChecked(true);
				// Stereo has no purchase check, unlike the anaglyph button.
				isFirstStereo = !SettingsHelper.getBoolean(getActivity(),
						TUTORIAL_STEREO, false);
				if(filter == GIF_FILTER) {
					anim = false;
				}
				filter = STEREO_FILTER;
				current = filter;
				lightOffButtons();
				if(savedStereo == null){
					processing();
					new Stereo(getActivity(), ResultActivity.this).processing();
				} else {
					// true makes setImage rotate the cached stereo result by 90 degrees, matching
					// how onProcessed first showed it.
					setImage(null, true);
				}
				
			}
		});

		tutorial = (ImageView) rootView.findViewById(R.id.imgTutorial);
		tutorial.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideTutorial();
			}
		});
		
		
		image = (ImageView) rootView.findViewById(R.id.imgEditPhoto);
		image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the photo toggles both panels: the title slides up and the buttons slide
				// down, or both are put back.
				final FrameLayout title  =(FrameLayout) rootView.findViewById(R.id.layTitle);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				int header = title.getMeasuredHeight();
				
				// Hiding gives the title a negative top margin equal to its measured height, which
				// moves it fully off screen. Showing resets the margin to 0.
				lp.setMargins(0, panelVisible?-header:0, 0, 0);
				
				TranslateAnimation animation =  new  TranslateAnimation( 0 , 0,0,  panelVisible? -header:0);
				animation.setDuration(300);
				
				final FrameLayout ivButtons  =(FrameLayout) rootView.findViewById(R.id.layPanelButtons);
				
				int heightButtons = ivButtons.getMeasuredHeight();
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)ivButtons.getLayoutParams();
				lp2.bottomMargin = panelVisible?-heightButtons:0;
				
				// The button panel slides down by its bottom coordinate plus its own height, which
				// carries it past the bottom edge.
				TranslateAnimation animation2 = new  TranslateAnimation( 0,0, 0, panelVisible?ivButtons.getBottom()+heightButtons:0 );
				animation2.setDuration(300);
				// Showing applies the layouts at once with no animation. Hiding animates first and
				// applies the margins in the end listeners, so the views are not moved twice.
				if(!panelVisible){
					title.setLayoutParams(lp);
					ivButtons.setLayoutParams(lp2);
					panelVisible = !panelVisible;
				}else{
					title.startAnimation(animation);
					ivButtons.startAnimation(animation2);

				}
				
				
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
	
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						Log.d(LOG_TAG, "onAnimationEnd");						
						// Only the button animation's listener flips panelVisible, so a hide flips
						// it exactly once even though two animations run.
						title.setLayoutParams(lp);
					}
				});
				
				animation2.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
	
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {						
						ivButtons.setLayoutParams(lp2);
						panelVisible = !panelVisible;
					}
				});
			}
		});

	 
		// All image names are appended directly to this directory. If it is missing, the fragment
		// gets no view, and sharing, the tutorial and the layout listener are never set up.
		path = Utils2.getExtDirectory(getString(com.smsbackupandroid.lib.R.string.app_name));
		if (path == null) {
			return  null;
		}
		
		
		 
		ImageButton btnSharing = (ImageButton) rootView
				.findViewById(R.id.imgBtnSharing);
		btnSharing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches on current rather than filter, so it shares the mode last chosen
				// through a button.
				switch (current) {
				case GIF_FILTER:
					Log.d(LOG_TAG, "Gif filter");
					Utils.reportFlurryEvent("Sharing", "gif");
					// The dialog stays up through both the preview shutdown and the encoding. It
					// is dismissed in GIFencoding.onPostExecute.
					progressBar_ = ProgressDialog.show(getActivity(), "", "please wait while making GIF..", true,
							false);
					// Stopping the preview frees the thumbnails before GIFencoding decodes both
					// full-size images.
					anim = false;
					// executed from onStopTask once the animation task has finished
					gifSharingTask = new GIFencoding();
					
					break;
				case RED_BLUE_FILTER:
					Utils.reportFlurryEvent("Sharing", "anaglyph");
					final Intent shareAnaglyph = new Intent(
							Intent.ACTION_SEND);
					shareAnaglyph.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareAnaglyph.setType("image/png");
					shareAnaglyph.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path + GlobalSettings.getRedBlueName()));
					startActivity(shareAnaglyph);
					break;
				case STEREO_FILTER:
					Utils.reportFlurryEvent("Sharing", "stereo");
					final Intent shareStereo = new Intent(
							Intent.ACTION_SEND);
					shareStereo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareStereo.setType("image/png");
					shareStereo.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path + GlobalSettings.getStereoName()));
					startActivity(shareStereo);
					break;
				}

			}
		});

		// The lookup is only reported as an analytics event; the instance is not used.
		WebViewDatabase webViewDB = WebViewDatabase.getInstance(getActivity());
		if (webViewDB == null) {
			Utils.reportFlurryEvent("WebViewDatabase", "null");
		} else {
			Utils.reportFlurryEvent("WebViewDatabase", "not_null");
		}

		// The flag is stored as soon as the tip is shown, so the tip appears only on the first
		// launch.
		isFirstAnima = !SettingsHelper.getBoolean(getActivity(), FIRST_ANIMA,
				false);
		if (isFirstAnima) {
			showTutorial();
			SettingsHelper.setBoolean(getActivity(), FIRST_ANIMA, true);
		}
		// Fires on every layout pass and is never removed. It acts only once the image view has a
		// nonzero width, so the thumbnails get real dimensions. windowFocusChanged keeps the
		// one-time work from repeating.
		image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int fragmentWidth = ((ImageView) rootView.findViewById(R.id.imgEditPhoto)).getWidth();
				if (fragmentWidth != 0) {
					windowFocusChanged();
				}				
			}
		});
		
		if(!SystemHelper.isFullVersionApp(getActivity())){
			((GallerySplashActivity)getActivity()).showBanner();
		}

		// performClick runs the same handlers as a tap. Restoring the anaglyph therefore repeats
		// the purchase check, and restoring the preview while filter is 0 only re-checks the
		// button.
		if(savedInstanceState != null){
			int saved = savedInstanceState.getInt("current_filter", 0);
			switch (saved) {
			case GIF_FILTER:
				btnAnima.performClick();
				break;
			case RED_BLUE_FILTER:
				btnAnaglyph.performClick();
				break;
			case STEREO_FILTER:
				btnStereo.performClick();
				break;
			default:
				break;
			}
			
		}
		
		return rootView;
	}

	private void inRecycleList(int filter) {
		recycledFilter = filter;
	}

	private void windowFocusChanged() {
		// The first call after layout loads both frames at the view's measured size and starts the
		// preview. Later calls skip this block.
		if (isFirstFocusChanged) {
			isFirstFocusChanged = false;
			int width = image.getMeasuredWidth();
			int height = image.getMeasuredHeight();
			if(left == null){
				left = Utils.getThumbnailFromPath(path + "align_left.png",
						width, height);
			}
			
			if(right == null){
				right = Utils.getThumbnailFromPath(path + "align_right.png",
						width, height);
			}
			
			runAnima();
		}
		if (isProcessFinished) {
			isProcessFinished = false;

		}
	}

	public void setProcessFinished(boolean finish) {
		// The view is cleared before recycle() so it never draws a recycled bitmap.
		image.setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}

		isProcessFinished = finish;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void runAnima() {
		AnimationTask task = new AnimationTask();
		// From Honeycomb on, execute() uses a serial executor, where this endless loop would hold
		// up other AsyncTasks. The thread pool avoids that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isFirstStart) {
			SettingsHelper.setBoolean(getActivity(), "tutorial", true);
		}
		// Clearing anim lets a running AnimationTask exit its loop after this fragment is gone.
		destroy = true;
		anim = false;
		if (left != null) {
			left.recycle();
			left = null;
		}
		if (right != null) {
			right.recycle();
			right = null;
		}
		System.gc();
	}

	public void shareGIF() {
		// Shares the file whose name GlobalSettings.getGifName returns. onStopTask calls this only
		// if that file exists.
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("image/gif");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path + GlobalSettings.getGifName()));
		startActivityForResult(share, FACEBOOK_POST);
		
	}

	// alternates the left and right frames until anim is cleared
	private class AnimationTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MarketingHelper.isTrialPeriod(getActivity());

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// Reads the Boolean that doInBackground publishes: true shows the left frame, false
			// the right.
			boolean b = (Boolean) values[0];
			if(b){
				image.setImageBitmap(left);
			} else {
				image.setImageBitmap(right);
			}
			
		}

		
		@Override
		protected void onPostExecute(Object result) {
			// Clears the view before recycling the frames. The frames keep their references while
			// recycled, which is why processing() checks isRecycled().
			image.setImageBitmap(null);
			if(left != null) {
				left.recycle();
				Log.d(LOG_TAG, "left recycle");
			}
			if(right != null) {
				right.recycle();
				Log.d(LOG_TAG, "right recycle");
			}
			System.gc();
			// Reports id 0. With a GIF share pending, onStopTask starts the encoding; without one,
			// it re-shows any cached result.
			status.onStopTask(0);
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean b = false;
			// Each pass sleeps 150 ms, flips b and publishes it, so frames change about 6.7 times
			// a second, starting with the left frame. anim is checked once per pass, so after it
			// is cleared at most one more frame is published.
			while(anim) {
				try {
					Thread.sleep(150);
					if(!b) {
						b = true;
					} else {
						b = false;
					}
				} catch (InterruptedException e) {
					// An interruption is only logged. The flip is skipped that pass, but the frame
					// is still published.
					e.printStackTrace();
				}
				publishProgress(b);
			}
			return null;
		}
		
	}
	

	private class GIFencoding extends AsyncTask {
		private String name;

		public GIFencoding() {
			// The output name is fixed when the share is requested, before the preview has
			// stopped.
			name = GlobalSettings.setGifName();
		}

		@Override
		protected void onPostExecute(Object result) {
			System.gc();
			if (progressBar_ != null) {
				progressBar_.dismiss();
				progressBar_ = null;
			}
			// Reports id 1, so onStopTask shares the file and restarts the preview.
			status.onStopTask(1);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
		}

		@SuppressLint("NewApi")
		@Override
		protected Object doInBackground(Object... params) {
			Utils2.memoryLog(LOG_TAG);
			Log.d(LOG_TAG, "start processing");
			Log.d(LOG_TAG, "Start sharing gif");

			// The whole GIF is built in memory. The 150 ms delay matches the preview speed, and a
			// repeat count of 0 makes it loop forever.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			AnimatedGifEncoder encoder = new AnimatedGifEncoder();
			encoder.start(bos);
			encoder.setDelay(150);
			encoder.setQuality(10);
			encoder.setRepeat(0);

			// Decodes at full size in ARGB_8888 with no density scaling. Each frame is recycled
			// right after addFrame, so at most one full image is held at a time.
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			options.inScaled = false;

			Bitmap image = BitmapFactory.decodeFile(path + "align_left.png",
					options);
			encoder.addFrame(image);
			image.recycle();
			System.gc();
			image = BitmapFactory.decodeFile(path + "align_right.png", options);
			encoder.addFrame(image);
			image.recycle();
			System.gc();
			encoder.finish();
			// The bytes are taken only after finish(), so the file is written complete in a single
			// write.
			byte[] data = bos.toByteArray();
			// A GIF that could not be written is removed, so onStopTask shares nothing.
			try (FileOutputStream fos = new FileOutputStream(path + name)) {
				fos.write(data);
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				new File(path + name).delete();
			}

			return params;
		}
	}

	public void processing() {
		// A visible tip is hidden first, which also brings the ads back.
		if (tutorial.getVisibility() == View.VISIBLE) {
			hideTutorial();
		}
		current = filter;
		switch (filter) {
		case GIF_FILTER:
			// anim must be true before the new task starts, or its loop would exit at once.
			anim = true;
			int width = image.getMeasuredWidth();
			int height = image.getMeasuredHeight();
			if (left == null || left.isRecycled()) {
				left = Utils.getThumbnailFromPath(path + "align_left.png",
						width, height);
			}
			if (right == null || right.isRecycled()) {
				right = Utils.getThumbnailFromPath(path + "align_right.png",
						width, height);
				// A new task starts only when right had to be reloaded. After any preview has
				// ended, right is recycled, so each return to the preview restarts the loop.
				runAnima();
			}
			break;
		case RED_BLUE_FILTER:
			// This dialog is dismissed in onProcessed when the result arrives.
			progressBar_ = ProgressDialog.show(getActivity(), "", "please wait..", true, false);
			break;
		case STEREO_FILTER:
			progressBar_ = ProgressDialog.show(getActivity(), "", "please wait..", true, false);
			break;
		}
	}

	public void showTutorial() {
		// A Russian default locale selects the _ru versions of the tip images.
		boolean ru = Locale.getDefault().getLanguage().equals("ru");
		
		
		int resource = 0;
		// Any other filter leaves resource at 0, so no tip image is set.
		switch (filter) {
		case GIF_FILTER:
			if(ru) {
				resource = R.drawable.tip_animation_ru;
			} else {
				resource =  R.drawable.tip_animation;
			}
			break;
		case RED_BLUE_FILTER:
			if(ru) {
				resource = R.drawable.tip_anaglyph_ru;
			} else {
				resource = R.drawable.tip_anaglyph;
			}
			break;
		case STEREO_FILTER:
			if(ru) {
				resource = R.drawable.tip_stereo_ru;
			} else {
				resource = R.drawable.tip_stereo;
			}
			break;
		default:
			break;
		}
		tutorial.setImageResource(resource);
		tutorial.setVisibility(View.VISIBLE);
		Log.d("tutorial", "showTutorial ResultActivity");
		// The static flag and the hidden ads keep the host activity in step while the tip covers
		// the screen.
		GallerySplashActivity.isTutorialShowing = true;
		((GallerySplashActivity)getActivity()).hideAds();
		
	}

	public void hideTutorial() {
		Log.d("tutorial", "hideTutorial ResultActivity");
		GallerySplashActivity.isTutorialShowing = false;
		((GallerySplashActivity)getActivity()).showAds();
		
		tutorial.setVisibility(View.GONE);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onStopTask(int id) {
		// 0: animation task finished, 1: GIF encoding finished
		if(id == GIF_FILTER){
			if(gifSharingTask != null){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					gifSharingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					gifSharingTask.execute();
				}
			} else {
				// The ended preview cleared the image view in onPostExecute. This shows the cached
				// result again, which would otherwise be blanked right after the button click
				// displayed it.
				if(filter == STEREO_FILTER && savedStereo != null){
					setImage(null, true);
				}
				if(filter == RED_BLUE_FILTER && savedAnaglyph != null){
					setImage(null, false);
				}
			}
			
		}
		// Once encoding is done the file, if written, is shared and the preview restarts.
		// processing() reloads the frames that were recycled when the preview stopped.
		if (id == 1) {
			Log.d(LOG_TAG, "on stop task");
			gifSharingTask = null;
			if (new File(path + GlobalSettings.getGifName()).exists())
				shareGIF();
			filter = GIF_FILTER;
			processing();
		}
	}

	public void setImage(String filename, boolean rotate) {
		// Uses the view's current size, so the view must already be laid out or the thumbnail size
		// will be 0.
		final int width = image.getWidth();
		final int height = image.getHeight();
		
		// A cached path for the current mode overrides the filename argument. Without a cached
		// path, the argument becomes the cache. Example: onProcessed("x.png", RED_BLUE_FILTER)
		// stores x.png, and a later setImage(null, false) reads x.png back.
		final boolean isAnaglyphSavedExist = filter == RED_BLUE_FILTER && savedAnaglyph != null;
		final boolean isStereoSavedExist = filter == STEREO_FILTER && savedStereo != null;
		
		if(isAnaglyphSavedExist) {
			filename = savedAnaglyph;			
		}
		
		if(isStereoSavedExist){
			filename = savedStereo;
		}
		
				
		if(!isAnaglyphSavedExist && !isStereoSavedExist) {
			if(filter == RED_BLUE_FILTER){
				savedAnaglyph = filename;
			}
			if(filter == STEREO_FILTER){
				savedStereo = filename;
			}
		}
		
		bitmap = Utils.getThumbnailFromPath(filename, width, height);
		if (rotate) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// createBitmap may return the source bitmap itself. The original is recycled only when
			// it is a different object, so the displayed image stays valid.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			image.setImageBitmap(rotated);
			if(bitmap != rotated) {
				bitmap.recycle();
				System.gc();
			}
			
		} else {
			image.setImageBitmap(bitmap);
		}
	}

	

	/**
	 * Both are implemented in the processing3D library loaded by the static block. Each takes two
	 * input paths and an output path and returns a boolean.
	 */
	public static native boolean processAnaglyph(String leftInputFile,
			String rightInputFile, String outputFile);

	public static native boolean processStereo(String leftInputFile,
			String rightInputFile, String outputFile);

	@Override
	public void onProcessed(String fileName, int filter) {
		Log.d(LOG_TAG, "processed " + filter);
		Log.d(LOG_TAG, "pre show tutorial isFirstRedBlue " + isFirstRedBlue +
				" isFirstAnima "
				+ " isFirstStereo" + isFirstStereo);
		
		boolean rotate = false;
		if(filter== STEREO_FILTER){
			rotate = true;
		}
		// The result is added to the gallery only for full-version, trial, purchase or
		// Facebook-post users, and only while the fragment is attached.
		if(checkPurchase(false)&& fileName != null && getActivity()!= null ){
			Utils.addPhotoToGallery(getActivity() , fileName);
		}
		setImage(fileName, rotate);
		
		// The dialog is dismissed but the field is not cleared. A later processing() replaces it.
		if (progressBar_ != null) {
			progressBar_.dismiss();
		}

		// Shows the tip once per mode. Only the anaglyph and stereo flags are stored here, because
		// the preview flag was already stored in onCreateView.
		if ((isFirstRedBlue && filter == ResultActivity.RED_BLUE_FILTER) ||
				(isFirstStereo && filter == ResultActivity.STEREO_FILTER) ||
				(isFirstAnima && filter == ResultActivity.GIF_FILTER)) {
			Log.d(LOG_TAG, "show tutorial isFirstRedBlue " + isFirstRedBlue +
					" isFirstAnima "
					+ " isFirstStereo" + isFirstStereo);
			if (isFirstRedBlue) {
				SettingsHelper.setBoolean(getActivity(), TUTORIAL_RED_BLUE, true);
			}
			
			if (isFirstStereo) {
				SettingsHelper.setBoolean(getActivity(), TUTORIAL_STEREO, true);
			}

			showTutorial();

		}
	}
	
	private void showPromo(){
		// Opens the promo only on this object's first call, and only when the helper reports
		// exactly two displays and the promo was never clicked. Later calls just clear
		// isFirstTime.
		if(!SystemHelper.isFullVersionApp(getActivity())){
			boolean isPromoClicked = SettingsHelper.getBoolean(getActivity(),
					PromoActivity.getClickedPropertyName(),
					false);
			int displays = MarketingHelper.getPromoDisplaysNumber(getActivity(), isFirstTime);
			if(isFirstTime  && 
					displays == 2 &&
					!isPromoClicked){
				
				Intent intent = new Intent(getActivity(), PromoActivity.class);
				startActivity(intent);
				
			}
			isFirstTime = false;
		}
	}

	private boolean checkPurchase(boolean withMakePurchase){
		// Checks in order: full version or trial, then the "remove_ads" purchase or a Facebook
		// post. Any match returns true. Otherwise it returns false and, only when withMakePurchase
		// is set, starts the purchase flow; every call in this class passes false.
		boolean isFullVersion = SystemHelper.isFullVersionApp(getActivity())
				|| MarketingHelper.isTrialPeriod(getActivity());
		
		if(!isFullVersion) {

			
			isFullVersion = GallerySplashActivity.isItemPurchased(getActivity(), "remove_ads") || ((GallerySplashActivity)getActivity()).isFacebookPosted();
			if(!isFullVersion){
				if(withMakePurchase){
					((GallerySplashActivity)getActivity()).makePurchase("remove_ads");
				}
				return false;
			}
		}
		
		return true;
	}

	
	

}
