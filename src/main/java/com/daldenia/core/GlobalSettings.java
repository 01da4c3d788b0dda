/*
 * Holds process-wide static settings: the fixed names of the aligned and temporary images, the
 * most recently generated output names, and the target image size, which depends on a
 * high-resolution flag. Each set*Name method creates a name, stores it and returns it. The
 * matching get*Name returns null until its setter has run once.
 */
package com.daldenia.core;

import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class GlobalSettings {

	private static final String LOG_TAG = "GlobalSettings";
		
	/**
	 * Defaults to off, so sizes stay at 800x600 until setHighResolution(true) is called.
	 */
	private static boolean highResolutionEnabled = false;
		
	private static String fileStereo;
	private static String fileRedBlue;
	private static String fileGif;
		
	public static final String ALIGN_LEFT = "align_left.png";
	public static final String ALIGN_RIGHT = "align_right.png";
	
	public static final String TEMP_FILE_LEFT = "left.png";
	public static final String TEMP_FILE_RIGHT = "right.png";
	
	public static String getRedBlueName(){
		return fileRedBlue;
	}
	
	public static String getStereoName(){
		return fileStereo;
	}
	public static String getGifName(){
		return fileGif;
	}
	
	/**
	 * Temp mode reuses one fixed name, so repeated temporary results share a file name; otherwise
	 * the name is timestamped.
	 */
	public static String setRedBlueName(boolean isTemp){
		if(isTemp){
			fileRedBlue = "anaglyphtemp.jpg";
		}else{
			fileRedBlue = dateName() + ".jpg";
		}
		return fileRedBlue;
	}
	
	public static String setStereoName(){
		fileStereo = dateName() + ".jpg";
		
		return fileStereo;
	}
	public static String setGifName(){
		fileGif = dateName() + ".gif";
		
		return fileGif;
	}
	
	/**
	 * The pattern has a resolution of one second, so two calls within the same second return the
	 * same name. The result begins with a slash.
	 */
	public static String dateName(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		 
		Date date = new Date(System.currentTimeMillis());
		 
		String name = "/" + sdf.format(date);
		
		Log.d(LOG_TAG, "name = " + name);
		
		return name;
	}
		
	/**
	 * A squared image uses the height as its width. For example, high resolution on, a single
	 * picture and not squared gives 1600x1200. Multiple pictures or low resolution gives 800x600,
	 * and squared gives 600x600.
	 */
	public static int getImageWidth(boolean squared, boolean multiPictures){
		return squared ? getImageHeight(squared, multiPictures) 
				: !isHighResolution() || multiPictures ? 800 : 1600;
	}

	public static int getImageHeight(boolean squared, boolean multiPictures){
		return !isHighResolution() || multiPictures ? 600 : 1200;
	}
	
	public static boolean isHighResolution() {
		return highResolutionEnabled;
	}
	
	public static void setHighResolution(boolean isHighResolutionEnabled) {
		GlobalSettings.highResolutionEnabled = isHighResolutionEnabled;
	}
}
