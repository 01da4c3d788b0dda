package com.daldenia.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Utils2 {

	/**
	 * The app's photo folder on external storage, ending in "/", created when missing; null when
	 * the storage is not mounted.
	 */
	public static String getExtDirectory(String name) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name + "/";
		new File(path).mkdirs();
		return path;
	}

	public static void memoryLog(String tag) {
		Runtime runtime = Runtime.getRuntime();
		Log.d(tag, "memory max=" + runtime.maxMemory() / 1024 + "K total=" + runtime.totalMemory() / 1024
				+ "K free=" + runtime.freeMemory() / 1024 + "K");
	}
}
