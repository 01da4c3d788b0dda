// Stand-in for the maker's interstitial ad: loadBanner marks one as ready, show puts a plain
// placeholder dialog up once per load. No ad network is reached.
package com.wisesharksoftware.ad;

import android.app.Activity;
import android.app.AlertDialog;

public class Banner {
	private static boolean loaded;

	public static void loadBanner(Activity activity, int count, String adUnitId, boolean showWhenLoaded) {
		loaded = true;
	}

	public static void show(Activity activity) {
		if (loaded) {
			loaded = false;
			new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton("Close", null).show();
		}
	}
}
