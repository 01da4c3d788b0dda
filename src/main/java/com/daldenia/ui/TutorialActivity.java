package com.daldenia.ui;

/**
 * How to shoot a 3D photo; a tap closes it.
 */
public class TutorialActivity extends Warning {

	@Override
	protected CharSequence getText() {
		return "1. Take the left photo\n\n2. Step a little to the right\n\n3. Take the right photo";
	}
}
