/*
 * Follows the same flow as Anaglyph, but for stereo output. It builds paths under the app's
 * external directory and asks GlobalSettings for a new timestamped .jpg name. It then runs
 * ResultActivity.processStereo on a background AsyncTask and passes the output path to the
 * listener on the UI thread.
 */
package com.daldenia.core;

import android.content.Context;
import android.os.AsyncTask;

import com.daldenia.ui.ResultActivity;
import com.daldenia.utils.Utils2;
import com.smsbackupandroid.lib.R;

public class Stereo {
	
	private static final String LOG_TAG = "StereoFilter";
	private Context context;
	private FilterProcessingListener processingListener;
	
	public Stereo(Context ctx, FilterProcessingListener listener){
		this.context = ctx;
		this.processingListener = listener;
	}
	
	public void setProcessingListener(FilterProcessingListener listener){
		this.processingListener = listener;
	}
	
	/**
	 * Unlike Anaglyph, there is no temp mode. Each call creates a new timestamped name and
	 * replaces the value that getStereoName returns.
	 */
	public void processing(){
		StereoTask task = new StereoTask();
		
		String path = Utils2.getExtDirectory(context.getString(R.string.app_name));
		String leftFileName = path + GlobalSettings.ALIGN_LEFT;
		String rightFileName = path + GlobalSettings.ALIGN_RIGHT;
		String stereoFileName = path + GlobalSettings.setStereoName();
		
		String[] params = new String[] {path,leftFileName,rightFileName,stereoFileName};
		
		task.execute(params);
	}

	private class StereoTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPostExecute(String fileName) {
			
			// Runs on the UI thread. STEREO_FILTER marks a stereo result; Anaglyph passes
			// RED_BLUE_FILTER.
			processingListener.onProcessed(fileName, ResultActivity.STEREO_FILTER);
			
            super.onPostExecute(fileName);
        }

		@Override
		protected String doInBackground(String... params) {
			
			ResultActivity.processStereo(params[1], params[2], params[3]);
			
			// The returned output path becomes the argument of onPostExecute.
			return params[3];
		}
		
	}
}
