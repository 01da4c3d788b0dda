/*
 * Drives the result screen under Robolectric on top of AppHarness. openResult writes a solid red
 * left picture and a solid blue right picture of W x H under the alignment names in dir. It then
 * stacks EditingActivity and ResultActivity as fragments, so the result screen sits above the
 * editing one on the back stack. The tests cover the two-frame animation and its GIF share, the
 * anaglyph when locked and when unlocked, the side-by-side stereo picture, and panel hiding
 * together with the way back. Shares are checked through the next started ACTION_SEND intent, and
 * saved files through their pixels and the media-scan broadcasts.
 */
package com.daldenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.daldenia.AppHarness;
import com.daldenia.core.GlobalSettings;
import com.daldenia.core.SettingsHelper;
import com.wisesharksoftware.camera3d.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ResultTest extends AppHarness {
	/**
	 * W and H differ, so a result that is turned or doubled side by side can be told apart by its
	 * size alone.
	 */
	private static final int W = 120;
	private static final int H = 90;

	/** The aligned pair in the photo folder (left red, right blue), and the result screen opened as alignment opens it. */
	private void openResult(boolean purchased) throws Exception {
		start();
		// The purchase flag is stored before either fragment is added, so the result screen opens
		// with that state already in place.
		SettingsHelper.setBoolean(activity, "remove_ads", purchased);
		// Pure red and pure blue make each source recognisable inside mixed output such as the
		// anaglyph.
		BufferedImage left = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		BufferedImage right = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				left.setRGB(x, y, 0xFF0000);
				right.setRGB(x, y, 0x0000FF);
			}
		png(left, dir + GlobalSettings.ALIGN_LEFT);
		png(right, dir + GlobalSettings.ALIGN_RIGHT);
		// The "EditingFragment" tag is looked up later to confirm that Align returns to it, and
		// addToBackStack makes that return possible.
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.containerAllFragment, new EditingActivity(), "EditingFragment").addToBackStack(null).commit();
		// commit() is asynchronous, so the queue is drained before the next replace and again
		// before any test reads the views.
		idle();
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.containerAllFragment, new ResultActivity(), "ResultFragment").addToBackStack(null).commit();
		idle();
	}

	/**
	 * Returns the bitmap now shown in imgEditPhoto, or null while the view has no drawable.
	 */
	private Bitmap shown() {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) find(R.id.imgEditPhoto)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/**
	 * peek leaves the recorded intent in place until waitFor sees it, and get then consumes it, so
	 * each call yields the next started activity once.
	 */
	private Intent nextStarted() throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void animationAlternatesAndShareSendsALoopingTwoFrameGif() throws Exception {
		openResult(false);
		// Collects the bitmaps shown over time, and the wait ends when two different ones have
		// been seen, which proves that the frames alternate.
		Set<Bitmap> frames = new HashSet<Bitmap>();
		waitFor(() -> {
			if (shown() != null)
				frames.add(shown());
			return frames.size() == 2;
		});

		click(R.id.imgBtnSharing);
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/gif", share.getType());
		File gif = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(gif.getName().endsWith(".gif"));
		// getNumImages(true) scans the whole file, which must hold exactly two frames.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif));
		assertEquals(2, reader.getNumImages(true));
		assertEquals(W, reader.read(1).getWidth());
		assertEquals(H, reader.read(1).getHeight());
		// ISO-8859-1 maps each byte to one char, so the binary bytes survive into the string.
		// Under the GIF standard, the NETSCAPE2.0 block with sub-block 3,1 and a loop count of 0,0
		// means the animation loops forever.
		assertTrue(new String(java.nio.file.Files.readAllBytes(gif.toPath()), "ISO-8859-1").contains("NETSCAPE2.0\3\1\0\0"));
	}

	@Test
	public void lockedRedBlueOffersThePurchaseWhichTheStoreAnswersUnpaid() throws Exception {
		openResult(false);
		// The locked toggle must stay unchecked and must start FacebookActivity with the extra
		// do=buy.
		click(R.id.imgBtnAnaglyph);
		assertFalse(((ToggleButton) find(R.id.imgBtnAnaglyph)).isChecked());
		Intent offer = nextStarted();
		assertEquals(FacebookActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals("buy", offer.getStringExtra("do"));

		// The offer is built from the very intent that was started, and its buy button is pressed.
		// The result that activity sets is then handed back to the main activity as if it had
		// returned from startActivityForResult.
		Activity facebook = Robolectric.buildActivity(FacebookActivity.class, offer).setup().get();
		facebook.findViewById(R.id.imgBuy).performClick();
		assertTrue(facebook.isFinishing());
		shadowOf(activity).receiveResult(offer, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		idle();
		assertEquals(activity.getString(R.string.remove_ads_purchased_error), ShadowToast.getTextOfLatestToast());
		// No .jpg in dir means no anaglyph was made after the unpaid answer.
		assertEquals(0, new File(dir).list((folder, name) -> name.endsWith(".jpg")).length);
	}

	@Test
	public void unlockedRedBlueMakesShowsAndSharesTheAnaglyph() throws Exception {
		openResult(true);
		click(R.id.imgBtnAnaglyph);
		// Waits for any broadcast, and the first one must be the media scan of the saved anaglyph.
		waitFor(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
		String anaglyph = dir + GlobalSettings.getRedBlueName();
		assertTrue(anaglyph.endsWith(".jpg"));
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(new File(anaglyph).getAbsolutePath(), scan.getData().getPath());
		// The 200 threshold leaves room for JPEG loss in the saved .jpg.
		int rgb = read(anaglyph).getRGB(W / 2, H / 2);
		assertTrue((rgb >> 16 & 0xFF) > 200); // red from the left picture
		assertTrue((rgb & 0xFF) > 200); // blue from the right one
		assertNotNull(shown());

		click(R.id.imgBtnSharing);
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Comparing absolute paths lets different path forms still match.
		assertEquals(new File(anaglyph).getAbsolutePath(), new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getAbsolutePath());

		// a second click shows the saved result instead of making another
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The counts are taken before the click, so a new processing dialog or a second save would
		// change them.
		click(R.id.imgBtnAnaglyph);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
		assertNotNull(shown());
	}

	@Test
	public void stereoIsSideBySideShownTurnedAndShared() throws Exception {
		openResult(false);
		// Stereo is used with purchased=false, so it is not locked behind the purchase.
		click(R.id.imgBtnStereo);
		waitFor(() -> find(R.id.imgTutorial).getVisibility() == View.VISIBLE && shown() != null);
		String stereo = dir + GlobalSettings.getStereoName();
		BufferedImage picture = read(stereo);
		// The picture is 2*120=240 by 90, and the centre of its left half, 60,45, is red while the
		// centre of its right half, 180,45, is not.
		assertEquals(2 * W, picture.getWidth());
		assertEquals(H, picture.getHeight());
		assertTrue(isRed(picture.getRGB(W / 2, H / 2)));
		assertFalse(isRed(picture.getRGB(W + W / 2, H / 2)));
		// The shown bitmap is taller than wide although the file is 240x90, so the screen shows
		// the picture turned.
		assertTrue(shown().getHeight() > shown().getWidth());
		assertEquals(R.drawable.tip_stereo, shadowOf(((ImageView) find(R.id.imgTutorial)).getDrawable()).getCreatedFromResId());
		// Showing the stereo tip records "tutorial stereo" as seen.
		assertTrue(SettingsHelper.getBoolean(activity, "tutorial stereo", false));

		click(R.id.imgBtnSharing);
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(GlobalSettings.getStereoName()));
	}

	@Test
	public void photoTapHidesAndShowsThePanelsAndAlignGoesBack() throws Exception {
		openResult(false);
		assertEquals(View.VISIBLE, find(R.id.imgTutorial).getVisibility());
		assertEquals(R.drawable.tip_animation, shadowOf(((ImageView) find(R.id.imgTutorial)).getDrawable()).getCreatedFromResId());

		View title = find(R.id.layTitle);
		click(R.id.imgEditPhoto);
		// Idling one second lets the hide finish, after which the title's top margin is minus its
		// height, placing it just above the top. The second tap is checked at once with no idling,
		// and the margin must be back at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-title.getMeasuredHeight(), ((RelativeLayout.LayoutParams) title.getLayoutParams()).topMargin);
		click(R.id.imgEditPhoto);
		assertEquals(0, ((RelativeLayout.LayoutParams) title.getLayoutParams()).topMargin);

		click(R.id.imgBtnAlign);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("EditingFragment").isVisible());
	}
}
