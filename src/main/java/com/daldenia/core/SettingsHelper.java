/*
 * Reads and writes single boolean and int values in the app's default SharedPreferences, fetching
 * those preferences from the given context on each call. The setters commit every write at once,
 * so a getter called later with the same key returns the stored value rather than its default.
 */
package com.daldenia.core;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags and numbers kept in the app's default SharedPreferences.
 */
public class SettingsHelper {

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		// commit writes synchronously on the calling thread before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
	}

	public static void setInt(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}
}
