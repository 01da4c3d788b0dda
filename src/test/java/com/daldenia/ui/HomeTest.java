/*
 * Tests for the home activity and its navigation. Each test starts the app and opens screens by
 * clicking or by pushing fragments onto the back stack. It then checks which fragment is visible,
 * which background panel is drawn and how the ad views and ad-removal options respond. Other
 * activities started by the app are read from Robolectric's started-activity queue.
 * FacebookActivity is run separately and its result fed back by hand.
 */
package com.daldenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.daldenia.AppHarness;
import com.daldenia.core.SettingsHelper;
import com.wisesharksoftware.camera3d.R;
import com.wisesharksoftware.localgallery.ui.ImageGridActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class HomeTest extends AppHarness {

	/**
	 * Resource id the background panel's drawable was created from, which tells which panel is
	 * drawn.
	 */
	private int panel() {
		return shadowOf(((ImageView) find(R.id.backgroundFragmentPanel)).getDrawable()).getCreatedFromResId();
	}

	private Fragment shownFragment() {
		// Returns the first visible fragment among the four screen tags, or null if none is
		// visible.
		for (String tag : new String[] { GallerySplashFragment.FRAGMENT_TAG, "CameraPreviewFragment", "EditingFragment", "ResultFragment" }) {
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.isVisible())
				return f;
		}
		return null;
	}

	/**
	 * Pushes the fragment onto the back stack as the app's own navigation does, so onBackPressed
	 * can pop it.
	 */
	private void open(Fragment fragment, String tag) {
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.containerAllFragment, fragment, tag).addToBackStack(null).commit();
		idle();
	}

	@Test
	public void startShowsTheHomeScreenWithTheAdPanelDownAndTheAd() {
		start();
		assertTrue(shownFragment() instanceof GallerySplashFragment);
		assertEquals(R.drawable.panel_hidden, panel());
		assertEquals(View.VISIBLE, find(R.id.adView).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.btnTakePhoto).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.btnDownload).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void galleryShowsOnlyWithPhotosAndOpensTheFolder() throws Exception {
		start();
		assertEquals(View.GONE, find(R.id.btnOpenGallery).getVisibility());
		// An empty file in the photo folder is enough to show the gallery button.
		new File(dir + "left.png").createNewFile();
		// Restarting the activity makes it check the folder again.
		controller.pause().stop().start().resume();
		idle();
		assertEquals(View.VISIBLE, find(R.id.btnOpenGallery).getVisibility());
		click(R.id.btnOpenGallery);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageGridActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(dir, gallery.getStringExtra("path"));
	}

	@Test
	public void downloadOpensTheFullAppLink() {
		start();
		click(R.id.btnDownload);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.full_app_link)), download.getData());
	}

	@Test
	public void downloadIsHiddenAfterTheRemoveAdsPurchase() {
		start();
		// The flag is set directly and the app restarted, as if the purchase had completed.
		SettingsHelper.setBoolean(activity, "remove_ads", true);
		controller.pause().stop().destroy();
		start();
		assertEquals(View.GONE, find(R.id.btnDownload).getVisibility());
		assertEquals(View.INVISIBLE, find(R.id.adView).getVisibility());
	}

	private void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void flingsPageTheSplashPictures() {
		start();
		ViewFlipper flipper = (ViewFlipper) find(R.id.viewflipper);
		// The flipper holds three pictures and starts on the first.
		assertEquals(3, flipper.getChildCount());
		// A 200-pixel swipe to the left moves forward, a swipe to the right moves back, and a
		// 50-pixel swipe changes nothing.
		fling(flipper, 300, 100);
		assertEquals(1, flipper.getDisplayedChild());
		fling(flipper, 100, 300);
		assertEquals(0, flipper.getDisplayedChild());
		fling(flipper, 300, 250);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void backGoesResultAlignmentCameraHome() {
		start();
		click(R.id.btnTakePhoto);
		// The camera screen switches the panel to the take-photo drawable.
		assertEquals(R.drawable.panel_takephoto, panel());
		open(new EditingActivity(), "EditingFragment");
		open(new ResultActivity(), "ResultFragment");

		activity.onBackPressed();
		idle();
		assertTrue(shownFragment() instanceof EditingActivity);
		// The alignment screen keeps the take-photo panel; only the home screen brings back the
		// hidden one.
		assertEquals(R.drawable.panel_takephoto, panel());
		activity.onBackPressed();
		idle();
		assertTrue(shownFragment() instanceof CameraPreviewActivity);
		activity.onBackPressed();
		idle();
		assertTrue(shownFragment() instanceof GallerySplashFragment);
		assertEquals(R.drawable.panel_hidden, panel());
	}

	@Test
	public void resultScreenShowsTheInterstitialAndRemoveAdsWhichTheStoreAnswersUnpaid() {
		start();
		open(new ResultActivity(), "ResultFragment");
		// Opening the result screen shows an alert dialog.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		click(R.id.imgTutorial);
		assertEquals(View.VISIBLE, find(R.id.imgRemoveAds).getVisibility());
		click(R.id.imgRemoveAds);
		// The store answers that nothing was bought: a toast reports it, the button hides and the
		// ads stay.
		assertEquals(activity.getString(R.string.remove_ads_purchased_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, find(R.id.imgRemoveAds).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.adView).getVisibility());
	}

	@Test
	public void tutorialHidesTheAds() {
		start();
		open(new ResultActivity(), "ResultFragment");
		assertEquals(View.VISIBLE, find(R.id.imgTutorial).getVisibility());
		assertEquals(View.INVISIBLE, find(R.id.adView).getVisibility());
		activity.showAds();
		// While the tutorial is shown, showAds leaves the ad view invisible.
		assertEquals(View.INVISIBLE, find(R.id.adView).getVisibility());
	}

	private Activity facebook() {
		click(R.id.imgFacebookRemoveAds);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
		// Runs FacebookActivity from the very intent the app started.
		return Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
	}

	private void returnFrom(Activity facebook) {
		assertTrue(facebook.isFinishing());
		// Feeds the finished activity's result code and intent back to the home activity, as the
		// system would.
		shadowOf(activity).receiveResult(facebook.getIntent(), shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		idle();
	}

	@Test
	public void facebookPostHidesTheAdsAndCancelChangesNothing() {
		start();
		Activity cancelled = facebook();
		cancelled.findViewById(R.id.imgPostToFacebookCancel).performClick();
		returnFrom(cancelled);
		// After cancelling, the ads stay visible and the posted flag stays false.
		assertEquals(View.VISIBLE, find(R.id.adView).getVisibility());
		assertFalse(activity.isFacebookPosted());

		Activity posted = facebook();
		posted.findViewById(R.id.imgPostToFacebook).performClick();
		returnFrom(posted);
		assertEquals(View.INVISIBLE, find(R.id.adView).getVisibility());
		assertTrue(activity.isFacebookPosted());
	}

	@Test
	public void theFifthStartAsksForARating() {
		// Four starts, each destroyed again, show no dialog.
		for (int i = 1; i < 5; i++) {
			start();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			controller.pause().stop().destroy();
		}
		start();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		// The fifth start shows the rating dialog.
		assertTrue(rate.isShowing());
		// Its positive button opens the app's store page.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
	}
}
