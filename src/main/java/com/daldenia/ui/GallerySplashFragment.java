/*
 * Builds the home screen, which has take-photo, gallery and download buttons and a ViewFlipper of
 * slides. The take-photo button swaps in the camera fragment with a back-stack entry, and the
 * gallery button opens the image grid on the app's storage folder. On each start the gallery
 * button is hidden while that folder has no entries. The download button is hidden during a trial,
 * after the remove-ads purchase or in the full version. Touches on the flipper go to a
 * GestureDetector whose listener picks the direction and animations of a horizontal fling.
 */
package com.daldenia.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.daldenia.core.SettingsHelper;
import com.daldenia.utils.SystemHelper;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.wisesharksoftware.camera3d.R;
import com.wisesharksoftware.core.Utils;
import com.wisesharksoftware.localgallery.ui.ImageGridActivity;

import java.io.File;

public class GallerySplashFragment extends Fragment
{
	public static final String FRAGMENT_TAG = "GallerySplashFragment";
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	/**
	 * Event name sent with every Flurry event from this screen.
	 */
	private String eventId ="splash";
	
	private ViewFlipper mViewFlipper;
	/**
	 * Minimum horizontal travel in pixels and minimum horizontal speed in pixels per second that a
	 * fling needs to change slides.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
    private View rootView;
 
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryApiKey));
		
		// rootView is null until onCreateView. The check runs on every start, so the button's
		// visibility is updated each time the screen becomes visible again.
		if(rootView != null)
		{
			View btnOpenGallery = rootView.findViewById(R.id.btnOpenGallery);
			if(btnOpenGallery != null)
				btnOpenGallery.setVisibility(isGalleryEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.home_screen, container,
				false);

		ImageButton btnTakePhoto = (ImageButton) rootView
				.findViewById(R.id.btnTakePhoto);

		btnTakePhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.reportFlurryEvent(eventId, "onTakePhotoClick");
				
				// The tag must be "CameraPreviewFragment" because the host's onAttachFragment and
				// onBackPressed match that literal. addToBackStack lets back return to this
				// screen.
				Fragment f = new CameraPreviewActivity();
				
				FragmentTransaction t = getFragmentManager().beginTransaction();
				t.replace(R.id.containerAllFragment, f,	"CameraPreviewFragment");
				t.addToBackStack(null);
				t.commit();
			}
		});
		
		ImageButton btnOpenGallery = (ImageButton) rootView
				.findViewById(R.id.btnOpenGallery);
		
		btnOpenGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Utils.reportFlurryEvent(eventId, "onGalleryClick");
				
				Intent intent = new Intent(getActivity(), ImageGridActivity.class);
				// The gallery gets the same folder that isGalleryEmpty checks, and showAds is
				// false only in the full version.
				intent.putExtra("path", getPath());
				intent.putExtra("showAds", isShowingAds());
				startActivity(intent);
			}
		});
		
		// A failure anywhere in this block is printed and swallowed. The view is still returned
		// with the two buttons wired above.
		try
		{		
			ImageButton btnDownload = (ImageButton) rootView
					.findViewById(R.id.btnDownload);
			
			btnDownload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent browseIntent = new Intent(Intent.ACTION_VIEW);
					
					String link = getString(R.string.full_app_link);
					
					// When the link is empty nothing opens, but the click is still reported.
					if(link != null && link.length() > 0)
					{						
						browseIntent.setData(Uri.parse(link));						
						startActivity(browseIntent);
					}
					
					Utils.reportFlurryEvent(eventId, "onDownload");
				}
			});
			
			// isItemPurchased here reads the stored flag for "remove_ads" directly.
			if((MarketingHelper.isTrialPeriod(getActivity()) || isItemPurchased(getActivity(), "remove_ads")
					|| SystemHelper.isFullVersionApp(getActivity())) &&
					(btnDownload != null))
			{
				btnDownload.setVisibility(View.GONE);
			}
			
			mViewFlipper = (ViewFlipper) this.rootView.findViewById(R.id.viewflipper);
			mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            detector.onTouchEvent(event);
		            // Returning true claims the touch from its down event onward, so the detector
		            // gets the whole gesture it needs to report a fling.
		            return true;
		        }
		    });	
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return rootView;
	}
	
	public static boolean isItemPurchased(Context context, String productId)
	{
		// Reads the flag stored under the product id itself. A missing flag means not purchased.
		boolean isItemPurchased = SettingsHelper.getBoolean(context,
				productId, false);

		return isItemPurchased;
	}

	public String getPath()
	{
		// Example: with storage root R and app name N the result is R/N/, ending in a slash.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ getString(com.smsbackupandroid.lib.R.string.app_name) + "/";
	}
	
	public boolean isShowingAds() 
	{	
		// Trial and purchase state are not considered. Only the full-version check turns ads off.
		boolean isShowingAds = true;
		
		if(SystemHelper.isFullVersionApp(getActivity()))
		{
			isShowingAds= false;
		}
		
		return isShowingAds;
	}
	
	public boolean isGalleryEmpty()
	{
		boolean result = true;
		
		try
		{
			String path = getPath();
			
			File folder = new File(path);
			
			// A missing folder, an unreadable one (listFiles returns null) and an empty one all
			// count as empty. Any single entry, file or subfolder, makes the gallery non-empty. On
			// an exception the result stays true.
			if(folder.exists())
			{
				File[] listofFiles = folder.listFiles();
				
				if(listofFiles != null && listofFiles.length > 0)
				{
					result = false;
				}
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			new ExceptionHandler(ex,"isGalleryEmptyError");
		}
		
		return result;
	}
	
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
 
			// Example: a fling from x=400 to x=250 at 300 px/s passes both tests (150 > 120 and
			// 300 > 200) and shows the next slide. The mirrored fling shows the previous one.
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// Stops any automatic flipping so it does not run on after the manual change.
					mViewFlipper.stopFlipping();
					
					int rightInAnimId = getResources().getIdentifier("leftin", "anim", getActivity().getPackageName());
					int rightOutAnimId = getResources().getIdentifier("leftout", "anim", getActivity().getPackageName());
					
					
					// Animations are found by name. A missing resource gives 0, and the flipper
					// then keeps its current animation.
					if(rightInAnimId != 0)
						mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							getActivity(), rightInAnimId));

					
					if(rightOutAnimId != 0)
						mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							getActivity(), rightOutAnimId));

					mViewFlipper.showNext();
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					mViewFlipper.stopFlipping();
					
					int leftInAnimId = getResources().getIdentifier("rightin", "anim", getActivity().getPackageName());
					int leftOutAnimId = getResources().getIdentifier("rightout", "anim", getActivity().getPackageName());
					
					if(leftInAnimId != 0)
						mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							getActivity(), leftInAnimId));

					
					if(leftOutAnimId != 0)
						mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							getActivity(), leftOutAnimId));

					mViewFlipper.showPrevious();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
            // Short, slow or mainly vertical flings, and any exception above, return false so the
            // fling is not consumed.
            return false;
        }
    }

}
