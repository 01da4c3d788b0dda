package com.daldenia.core;

/**
 * Told when a background task stops; id 0 is the animation loop and 1 the GIF encoding.
 */
public interface TaskStatus {
	void onStopTask(int id);
}
