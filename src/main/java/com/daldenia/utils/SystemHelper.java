package com.daldenia.utils;

import android.content.Context;

public class SystemHelper {

	/**
	 * Any package name containing "full" is the full version, as in GallerySplashActivity.
	 */
	public static boolean isFullVersionApp(Context context) {
		return context.getPackageName().contains("full");
	}
}
