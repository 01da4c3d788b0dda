// Stand-in for the maker's OpenCV loader: OpenCV is linked into the processing3D library itself,
// which the callers load, so there is nothing else to load.
package com.wisesharksoftware.core.opencv;

public class OpenCVLoader {
	public static boolean initDebug() {
		return true;
	}
}
