// Stand-in for the maker's shared helpers: analytics events to FlurryAgent, scaled-down decoding
// of a picture file, and the media scan that adds a picture to the gallery.
package com.wisesharksoftware.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import java.io.File;

public class Utils {

	public static void reportFlurryEvent(String event, String value) {
		FlurryAgent.logEvent(event + ": " + value);
	}

	/**
	 * Decodes the picture at path, halved as often as it still covers width x height (0 keeps the
	 * full size); null when it cannot be read.
	 */
	public static Bitmap getThumbnailFromPath(String path, int width, int height) {
		if (!new File(path).canRead()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width
				&& options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	public static void addPhotoToGallery(Context context, String path) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}
}
