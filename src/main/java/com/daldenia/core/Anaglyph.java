/*
 * Builds the left, right and output image paths under the app's external directory and hands them
 * to a background AsyncTask. That task runs ResultActivity.processAnaglyph on those paths, then
 * reports the output path to the listener on the UI thread. Choosing the output name also stores
 * it in GlobalSettings, so getRedBlueName returns the name from the latest call.
 */
package com.daldenia.core;

import android.content.Context;
import android.os.AsyncTask;

import com.daldenia.ui.ResultActivity;
import com.daldenia.utils.Utils2;
import com.smsbackupandroid.lib.R;

public class Anaglyph {
	
	private static final String LOG_TAG = "AnaglyphFilter";
	private Context context;
	private FilterProcessingListener processingListener;
	
	public Anaglyph(Context ctx, FilterProcessingListener listener){
		this.context = ctx;
		this.processingListener = listener;
	}
	
	public void setProcessingListener(FilterProcessingListener listener){
		this.processingListener = listener;
	}
	
	/**
	 * isTemp picks a fixed temporary output name instead of a timestamped one. A new task is
	 * created on each call because an AsyncTask instance can be executed only once.
	 */
	public void processing(boolean isTemp){
		AnaglyphTask task = new AnaglyphTask();
		
		String path = Utils2.getExtDirectory(context.getString(R.string.app_name));
		String leftFileName = path + GlobalSettings.ALIGN_LEFT;
		String rightFileName = path + GlobalSettings.ALIGN_RIGHT;
		String anaglyphFileName = path + GlobalSettings.setRedBlueName(isTemp);
		
		// Order matters here, because the task reads the left, right and output paths by index 1,
		// 2 and 3.
		String[] params = new String[] {path,leftFileName,rightFileName,anaglyphFileName};
		
		task.execute(params);
	}

	private class AnaglyphTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPostExecute(String fileName) {
			
			// Runs on the UI thread once the background step returns. Stereo passes STEREO_FILTER
			// here, so the listener can tell the two results apart.
			processingListener.onProcessed(fileName, ResultActivity.RED_BLUE_FILTER);
			
            super.onPostExecute(fileName);
        }

		@Override
		protected String doInBackground(String... params) {
			
			ResultActivity.processAnaglyph(params[1], params[2], params[3]);
			
			// Returning the output path is what delivers it to onPostExecute.
			return params[3];
		}
		
	}
}
