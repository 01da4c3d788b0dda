package com.daldenia.ui;

import android.app.Activity;

/**
 * The promo screen that ResultActivity.showPromo opens; getClickedPropertyName() names the flag
 * that marks it clicked.
 */
public class PromoActivity extends Activity {

	public static String getClickedPropertyName() {
		return "promo clicked";
	}
}
