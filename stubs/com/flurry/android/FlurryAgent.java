// Stand-in for the Flurry analytics SDK: events and sessions go to the log only.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void logEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session " + context);
	}
}
