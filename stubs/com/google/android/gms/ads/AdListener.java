// Stand-in for the Google Mobile Ads listener: told when the placeholder ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
