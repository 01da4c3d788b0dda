/*
 * Asks the user for one choice and returns it to the calling activity. With the extra "do" set to
 * "buy" it shows a purchase screen whose button returns OK with do=buy. Otherwise it shows a post
 * screen whose confirm button returns OK with do=face and whose cancel button only finishes.
 */
package com.daldenia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wisesharksoftware.camera3d.R;

public class FacebookActivity extends Activity {

	public static final String RESULT_KEY = "do";
	public static final String BUY = "buy";
	public static final String FACEBOOK = "face";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else, so leaving by back or cancel reports RESULT_CANCELED with no
		// data.
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);

		// A missing extra selects the post screen, the same as any value other than "buy".
		if (getIntent().getStringExtra(RESULT_KEY) != null && getIntent().getStringExtra(RESULT_KEY).equals(BUY)) {
			setContentView(R.layout.anaglyph);

			View btn = findViewById(R.id.imgBuy);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra(RESULT_KEY, BUY);					
					setResult(RESULT_OK, i);
	
					finish();
				}
			});
		} else {	
			setContentView(R.layout.facebook);

			findViewById(R.id.imgPostToFacebook).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent();
							i.putExtra(RESULT_KEY, FACEBOOK);
							setResult(RESULT_OK, i);				
							finish();
						}
					});
			findViewById(R.id.imgPostToFacebookCancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}
	}
}
