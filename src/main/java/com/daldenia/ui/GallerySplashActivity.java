/*
 * Hosts the app's fragments in one container and manages ads, the rating prompt and the purchase
 * and share rewards around them. On a fresh start onCreate adds the home fragment. Outside the
 * full version it also places the ad panel, wires the remove-ads and share buttons and loads a
 * banner. The banner's first load shows ads only while there is no trial, no remove-ads purchase
 * and no share reward. onAttachFragment and onBackPressed keep currentFragmentTag in step with the
 * screen and move the panel up or down, and only the result screen allows the remove-ads buttons.
 * A share reward is stored in preferences and, like a successful purchase, hides ads through
 * hideAds.
 */
package com.daldenia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.daldenia.utils.SystemHelper;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.wisesharksoftware.ad.Banner;
import com.wisesharksoftware.billing.v3.BillingActivity;
import com.wisesharksoftware.camera3d.R;
import com.wisesharksoftware.core.Utils;

import java.util.ArrayList;
import java.util.List;

public class GallerySplashActivity extends BillingActivity
{   
	/**
	 * These fields are static, so one value is shared by every instance and outlives activity
	 * recreation for as long as the process lives.
	 */
	public static int cameraPosition = 0;
	
	public static int processingPosition = 0;
	
	public static List<String> originalFileNames = new ArrayList<String>();
	
	public static List<Uri> imgUris = new ArrayList<Uri>();
	
	public static List<Boolean> originalFileTypes = new ArrayList<Boolean>();
	/**
	 * Starts empty and is set in onAttachFragment and onBackPressed, which compare it with the
	 * literal fragment tags used there.
	 */
	private String currentFragmentTag = "";
	
	public static final String CURRENT_FRAGMENT_TAG = "CURRENT_FRAGMENT_TAG";
	/**
	 * Same value as REMOVE_ADS_ID. IsAdsHidden checks this one through getRemoveAdsPurchaseId
	 * while the other checks use REMOVE_ADS_ID, so both must stay equal.
	 */
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	
	private static final int[] splashResources = new int[] 
	{ R.drawable.splash1, R.drawable.splash2, R.drawable.splash3 };
		
	private AdView adView;
	private Banner banner;	
	private MarketingHelper marketingHelper;
	private ProgressDialog progressDialog;
	private boolean firstAdReceived = false;
	private Handler mHandler = new Handler();	
	private boolean isFirstRestoreTransaction = false;
	private String lastProductId = null;
	private boolean showProgressDialog = false;
	
	private String messageToPost = "Downloaded a new app. It's awesome!";
    /**
     * Store page opened by the rate dialog's positive button.
     */
    private String link = "https://play.google.com/store/apps/details?id=com.daldenia";   
    
    /**
     * Request code that onActivityResult matches to recognise the share screen's result.
     */
    private final int FACEBOOK_POST = 1;  
	
    private final static String OPEN_AFTER_INSTALL = "OPEN_AFTER_INSTALL";
    
	private final static String RATE_CONDITION_OPEN = "RATE_CONDITION_OPEN";
	private static final String BILLING_LOG_TAG = "WisesharkBilling";
    
	public static final String REMOVE_ADS_ID= "remove_ads";	
	public static final String PACK_CAMERAS_ID = "all_cameras";
    /**
     * True only while the result screen is attached, and showRemoveAdsButtons needs it together
     * with a visible ad view.
     */
    boolean show_remove_ads_buttons = false;
	/**
	 * Saved under "AdsPosition" and read back in onCreate, where a missing value means down.
	 */
	private boolean isAdsPositionDown = true;
	/**
	 * While true, showAds shows nothing. onBackPressed clears it before it calls showAds.
	 */
	public static boolean isTutorialShowing = false;
	private ImageView backgroundFragmentPanel;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}
	
	/**
	 * Saves the two keys onCreate reads back: the current fragment tag and the panel position.
	 */
	public void onSaveInstanceState(Bundle outState)
	{	
		super.onSaveInstanceState(outState);
		
		outState.putString(CURRENT_FRAGMENT_TAG, currentFragmentTag);
		outState.putBoolean("AdsPosition", isAdsPositionDown);
	}
	
	/**
	 * Only a fresh start (null id) adds the home screen. After recreation the fragment manager
	 * restores fragments itself. A failure is reported and rethrown, so the activity never runs
	 * without a fragment.
	 */
	private void createFragment(String id)
	{
		if(id == null)
		{
			try
		{
			commitTransaction(new GallerySplashFragment(), GallerySplashFragment.FRAGMENT_TAG);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			new ExceptionHandler(ex,"OnCreate_FragmentError");
			FlurryAgent.logEvent("OnCreate_FragmentError");
			throw new RuntimeException(ex);
		}
		}
	}
   
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("navigation","ACTIVITY CREATE");
		setContentView(R.layout.fragment);
		
		String fragmentTag = null;
		if (savedInstanceState != null) {
			fragmentTag = savedInstanceState.getString(CURRENT_FRAGMENT_TAG);
		}
		// onSaveInstanceState always writes the tag, at least the empty initial one, so any
		// recreation passes a non-null string and createFragment adds nothing.
		createFragment(fragmentTag);
		// Must be looked up before pullAdsDown or pullAdsUp below, which do nothing while the
		// panel is null.
		backgroundFragmentPanel = (ImageView)findViewById(R.id.backgroundFragmentPanel);
		

		if (savedInstanceState != null) {	
			isAdsPositionDown = savedInstanceState.getBoolean("AdsPosition", true);
		}
		
		// This block ends at the brace before the next try. The rating prompt after it runs for
		// every version.
		if(!SystemHelper.isFullVersionApp(this)){
			if (isAdsPositionDown){
				pullAdsDown();
				
				} else {
					pullAdsUp();
				}
		
		try
		{			
				
				View removeAdsButton = findViewById(R.id.imgRemoveAds);
				// Starts the purchase and hides the buttons at once, before any result.
				// onItemPurchased hides the ads only on success.
				removeAdsButton.setOnClickListener(new View.OnClickListener()
				{
	
					@Override
					public void onClick(View v)
					{
	
						makePurchase(REMOVE_ADS_ID);
	
						hideRemoveAdsButtons();
					}
				});
				

				View imgFacebookRemoveAds = findViewById(R.id.imgFacebookRemoveAds);
				imgFacebookRemoveAds.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showFacebookPost();
					}
				});
	
				// report whether the WebView database is available; ads are only wired up when it is
				WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);	
				if(webViewDB == null){
					Utils.reportFlurryEvent("WebViewDatabase", "null");
				} else{
					Utils.reportFlurryEvent("WebViewDatabase", "not_null");
				}			
				
				// The ad is requested whatever the reward state. Whether it becomes visible is
				// left to the listener below.
				adView = getAdView();	
						
				AdRequest adRequest = new AdRequest.Builder().build();
	
				adView.loadAd(adRequest);
			
				
			// Without this listener a loaded ad never reaches showAds from here. showAds repeats
			// the trial, purchase and share checks and adds the full-version and tutorial ones.
			if(!MarketingHelper.isTrialPeriod(this) && !isItemPurchased(this, REMOVE_ADS_ID) 
					&& !isFacebookPosted() && webViewDB != null)
			{
				
				adView.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						firstAdReceived = true;
						showAds();
					}
				});				
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
			new ExceptionHandler(ex,"OnCreate_AdsError");
			FlurryAgent.logEvent("OnCreate_AdsError");
			// Any failure while wiring ads is logged and rethrown, so creation stops instead of
			// going on with half-set ads.
			throw new RuntimeException(ex);
		}
	}
		try
		{
			// Created once per activity instance. updateRateCondition runs before showRate(5), and
			// a true result shows the dialog that onCreateDialog builds for Dialogs.RATE.
			if (marketingHelper == null)
				marketingHelper = new MarketingHelper(this, this,RATE_CONDITION_OPEN); 
			
			if(marketingHelper != null)
			{
				marketingHelper.updateRateCondition();
				
				if (marketingHelper.showRate(5))
				{
					showDialog(Dialogs.RATE);
				}

			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
			new ExceptionHandler(ex,"OnCreate_MarketingHelperError");
			FlurryAgent.logEvent("OnCreate_MarketingHelperError");
			throw new RuntimeException(ex);
		}
		
		// The interstitial is preloaded only when IsAdsHidden finds no full version, purchase,
		// trial or share reward.
		if(!IsAdsHidden())
		{				
			Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial), false);
		}
	}

	/**
	 * Ids for showDialog. onCreateDialog builds only RATE and passes any other id to super.
	 */
	private final class Dialogs
	{		
		private static final int RATE = 1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id != Dialogs.RATE)
			return super.onCreateDialog(id);
		// Rate now opens the app's store page; later just closes the prompt.
		return new AlertDialog.Builder(this)
				.setMessage("Do you like " + getString(R.string.app_name) + "? Please rate it.")
				.setPositiveButton("Rate now", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				})
				.setNegativeButton("Later", null)
				.create();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if(!SystemHelper.isFullVersionApp(this)){
			
		}
		
		// Each start opens a Flurry session that onStop closes, so the calls stay paired across
		// visibility changes.
		FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));
		MarketingHelper.reportRetantion(this, null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy()
	{
		// Errors during cleanup, including in super.onDestroy, are reported but not rethrown.
		try
		{
			if (adView != null)
				adView.destroy();

			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

			super.onDestroy();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			new ExceptionHandler(ex, "BillingServiceUnbind");
		}
	}

	@Override
	protected View getRemoveAdsButton()
	{
		return findViewById(R.id.imgRemoveAds);
	}

	/**
	 * Uses the same gating as the ad listener in onCreate, plus IsAdsHidden. When every check
	 * passes it shows the banner and starts the next interstitial load.
	 */
	public void showBanner()
	{
		// report whether the WebView database is available
		WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
		if (webViewDB == null)
		{
			Utils.reportFlurryEvent("WebViewDatabase", "null");
		} else
		{
			Utils.reportFlurryEvent("WebViewDatabase", "not_null");
		}
		if (!MarketingHelper.isTrialPeriod(this)
				&& !isItemPurchased(this, REMOVE_ADS_ID)
				&& !isFacebookPosted() && (webViewDB != null)
				&& !IsAdsHidden())
		{
			Banner.show(this);
			Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial), false);
		}
	}

	private void commitTransaction(Fragment fragment, String tag)
	{
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();

		// replace removes whatever fragment is in the container. No back stack entry is added, so
		// back from this first screen leaves the activity.
		t.replace(R.id.containerAllFragment, fragment, tag);

		t.commit();
	}

	private AdView getAdView()
	{
		return (AdView) findViewById(R.id.adView);
	}	
	
	@Override
	protected String getFlurryKey() 
	{
		return getString(R.string.flurryApiKey);
	}
	
	@Override
	protected int getRootLayout()
	{
		return 0;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.fragment;
	}

	@Override
	protected int getLandscapeLayout()
	{
		return R.layout.fragment;
	}
	

	@Override
	protected void onRestoreFinished()
	{
	}
	
	/**
	 * Counts only the remove-ads item, so the result is 0 or 1.
	 */
	public static int getPurchasesCount(Context ctx){
		int result = 0;
		
		if(isItemPurchased(ctx, REMOVE_ADS_ID))
			result++;
		
		return result;
	}
	
	public void showAds() 
	{
		if(!SystemHelper.isFullVersionApp(this)&& (!MarketingHelper.isTrialPeriod(this)) 
				&& !isItemPurchased(this, REMOVE_ADS_ID) 
				&& !isFacebookPosted()
				&& !isTutorialShowing)
				{
				FlurryAgent.logEvent("Show Ads");
				
				if(adView != null)
				{
					adView.setVisibility(View.VISIBLE);
				}				
				
				// Shows the buttons only when showRemoveAdsButtons' own flag and visibility checks
				// allow it.
				showRemoveAdsButtons();
				Utils.reportFlurryEvent("Ads", "show");		
			}
	}
	
	public void hideAds(){
		FlurryAgent.logEvent("Hide Ads");
		Log.d("ads", "hideAds");
		if(adView != null)
		{
			// INVISIBLE keeps the ad view's space in the layout. This method runs after a share
			// reward or a successful purchase.
			adView.setVisibility(View.INVISIBLE);
		}		
		hideRemoveAdsButtons();	
		
		Utils.reportFlurryEvent("Ads", "hide");
	}
	
	public boolean IsAdsHidden()
	{
		// Any one of these reasons hides ads. The full-version test here is the package-name check
		// in isFullVersion, not SystemHelper.
		if(isFullVersion() || isItemPurchased(this, getRemoveAdsPurchaseId()) 
				|| MarketingHelper.isTrialPeriod(this) || isFacebookPosted())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void showRemoveAdsButtons(){
		if (adView != null){
			// Both conditions are needed: the ad must already be visible and the result screen
			// must be attached.
			if (adView.getVisibility() == View.VISIBLE && show_remove_ads_buttons){
					showRemoveAdsButton();
			}
		}	
	}
	
	public void hideRemoveAdsButtons(){
			hideRemoveAdsButton();
	}
	
	@Override
	protected boolean isFullVersion()
	{
		// Decided by the package name alone: any name containing "full" is treated as the full
		// version.
		if (this.getPackageName().contains("full"))
		{
			return true;
		} else
			return false;
	}

	
	private void showFacebookPost(){
		
		Intent intent = new Intent(this, FacebookActivity.class);		
		// The request code must match the check in onActivityResult.
		startActivityForResult(intent, FACEBOOK_POST);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		 
		// Other request codes are left to super, and results other than RESULT_OK are ignored.
		if(requestCode == FACEBOOK_POST){
			if((resultCode == RESULT_OK)){		
					// With RESULT_OK, data and its "do" extra must be present, or this line
					// throws. "face" stores the post and hides ads; "buy" starts the remove-ads
					// purchase.
					if(data.getStringExtra("do").equals("face")){
				// A failure while storing the reward or hiding ads is reported and not rethrown.
				try{				
					 	
					Log.d("ads", "hideAds on ActivityResult");
					setFaceBookPosted();
					hideAds();
									
				}catch (Exception e) {
							Utils.reportFlurryEvent("facebook session exception", e.toString());
				    		e.printStackTrace();
					    }
				   }
					else if(data.getStringExtra("do").equals("buy")){
						
						makePurchase(REMOVE_ADS_ID);
					}
		}
	}
	}
	
	
	public boolean isFacebookPosted(){
		// Mode 0 is private mode. The flag reads false until setFaceBookPosted writes it.
		SharedPreferences sPref = getSharedPreferences("facebook", 0);
		boolean isfacebookPosted = sPref.getBoolean("facebook_posted", false);	
		
		Log.d("facebook", "facebook_posted = "+ isfacebookPosted);	
		
		return isfacebookPosted;
			}
	
	public void setFaceBookPosted(){
		Log.d("facebook","set facebook_posted to true");
		SharedPreferences sPref = getSharedPreferences("facebook", 0);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("facebook_posted", true);
		// commit writes synchronously, so a following isFacebookPosted sees true. Nothing in this
		// class clears the flag.
		ed.commit();
	}
	
	@Override
	public void onBackPressed()
	{
		// The checks run in this order so that one press moves back at most one step.
		// EditingFragment becomes CameraPreviewFragment after the CameraPreviewFragment check has
		// run, and ResultFragment becomes EditingFragment after the EditingFragment check.
		// Example: from ResultFragment only the last block runs, which leaves EditingFragment with
		// the panel up.
		if(currentFragmentTag.equals("CameraPreviewFragment"))
		{
			currentFragmentTag = "CameraPreviewFragment";
			show_remove_ads_buttons = false;
			hideRemoveAdsButtons();
			pullAdsDown();
		}
		
		if(currentFragmentTag.equals("EditingFragment"))
		{
			currentFragmentTag = "CameraPreviewFragment";
			show_remove_ads_buttons = false;
			hideRemoveAdsButtons();
			
			pullAdsUp();
		}
		
		if(currentFragmentTag.equals("ResultFragment"))
		{
			currentFragmentTag = "EditingFragment";
			show_remove_ads_buttons = false;
			hideRemoveAdsButtons();
			pullAdsUp();
		}
			
		// Cleared first so that showAds can pass its tutorial check.
		isTutorialShowing = false;
		
		showAds();
		
		Log.d("navigation","onBackPressed currentFragmentTag = "+currentFragmentTag);
		
		// Called last, after the tag and panel have already been moved back.
		super.onBackPressed();
	}
	
	@Override
	public void onAttachFragment(Fragment f)
	{
		super.onAttachFragment(f);
		String tag = f.getTag();
		// Fragments without a tag, or with any tag other than these three, such as the home
		// screen's, leave the state as it was.
		if(tag != null)
		{
			getRemoveAdsButton();
					
			if(tag.equals("CameraPreviewFragment"))
			{
				currentFragmentTag = "CameraPreviewFragment";
				show_remove_ads_buttons = false;
				hideRemoveAdsButtons();
				pullAdsUp();
			}
			
			if(tag.equals("EditingFragment"))
			{
				currentFragmentTag = "EditingFragment";
				show_remove_ads_buttons = false;
				hideRemoveAdsButtons();
				pullAdsUp();
			}
			
			if(tag.equals("ResultFragment"))
			{
				currentFragmentTag = "ResultFragment";
				// The only place the remove-ads buttons are enabled.
				show_remove_ads_buttons = true;
				showRemoveAdsButtons();
				pullAdsUp();
			}
			
			Log.d("navigation","onAttach currentFragmentTag = "+currentFragmentTag);
			
		}
		
	}
	
	private void pullAdsDown(){
		// The position flag changes only when the panel exists, so it always matches the image
		// shown.
		if (backgroundFragmentPanel != null){
			backgroundFragmentPanel.setImageResource(R.drawable.panel_hidden);
			
			isAdsPositionDown = true;
			Log.d("navigation","down");
				
		}
	}
	
	private void pullAdsUp(){
		if (backgroundFragmentPanel != null){
			backgroundFragmentPanel.setImageResource(R.drawable.panel_takephoto);
			isAdsPositionDown = false;
			Log.d("navigation","up");
				
		} 
	}
	
	@Override
	protected void onItemPurchased(String sku, boolean success)
	{
		// Either the remove-ads item or the camera pack hides ads. A failed purchase changes
		// nothing.
		if (success && (REMOVE_ADS_ID.equals(sku) || (PACK_CAMERAS_ID.equals(sku))))
		{
			Log.d("ads", "hideAds onItemPurchased");
			hideAds();
		}
	}

	@Override
	protected String getItemPurchasedNotification(String sku, boolean success)
	{
		if (REMOVE_ADS_ID.equals(sku))
		{
			return success ? getString(R.string.remove_ads_purchased_ok) : getString(R.string.remove_ads_purchased_error);
		}

		// Any other item gets an empty message.
		return "";
	}

	@Override
	protected String getRemoveAdsPurchaseId()
	{

		return REMOVE_ADS_PUCHASE_ID;
	}
	
}
