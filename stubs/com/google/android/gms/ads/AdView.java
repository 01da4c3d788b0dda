// Stand-in for the Google Mobile Ads banner: a plain placeholder box that "loads" at once,
// reporting onAdLoaded on the main thread. No ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 214, 0));
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
