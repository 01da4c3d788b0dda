package com.daldenia.core;

/**
 * Told when a filter has written its result; filter is 1 for the anaglyph and 2 for stereo.
 */
public interface FilterProcessingListener {
	void onProcessed(String fileName, int filter);
}
