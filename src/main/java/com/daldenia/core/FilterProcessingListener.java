package com.daldenia.core;

/**
 * Told when a filter has written its result; filter is ResultActivity.RED_BLUE_FILTER for the
 * anaglyph and STEREO_FILTER for stereo.
 */
public interface FilterProcessingListener {
	void onProcessed(String fileName, int filter);
}
