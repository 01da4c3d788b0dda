// Stand-in for the maker's error reporter: the error goes to the log.
package com.smsbackupandroid.lib;

import android.util.Log;

public class ExceptionHandler {
	public ExceptionHandler(Throwable error, String place) {
		Log.e("ExceptionHandler", place, error);
	}
}
