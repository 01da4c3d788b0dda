/*
 * Fills the screen with one centred, large line of text and finishes on any tap. Subclasses
 * override getText to supply fixed text instead of the "text" extra.
 */
package com.daldenia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the "text" extra; a tap closes it.
 */
public class Warning extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(20);
		text.setText(getText());
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(text);
	}

	/**
	 * Null when the intent has no "text" extra, and the TextView then shows nothing.
	 */
	protected CharSequence getText() {
		return getIntent().getStringExtra("text");
	}
}
