// Stand-in for the maker's marketing helper: counts the app's starts for the rate prompt and the
// promo displays in the default SharedPreferences. There is no trial: isTrialPeriod is false.
package com.smsbackupandroid.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.daldenia.core.SettingsHelper;

public class MarketingHelper {
	private static final String PROMO_DISPLAYS = "promo displays";
	private final Context context;
	private final String conditionKey;

	public MarketingHelper(Context context, Activity activity, String conditionKey) {
		this.context = context;
		this.conditionKey = conditionKey;
	}

	/** Counts one more start. */
	public void updateRateCondition() {
		increment(context, conditionKey);
	}

	/** True on the given start only. */
	public boolean showRate(int starts) {
		return SettingsHelper.getInt(context, conditionKey, 0) == starts;
	}

	public static boolean isTrialPeriod(Context context) {
		return false;
	}

	public static void reportRetantion(Context context, String event) {
		Log.d("MarketingHelper", "retention " + event);
	}

	/** Counts a display when isNewDisplay is set, and gives the count. */
	public static int getPromoDisplaysNumber(Context context, boolean isNewDisplay) {
		return isNewDisplay ? increment(context, PROMO_DISPLAYS) : SettingsHelper.getInt(context, PROMO_DISPLAYS, 0);
	}

	private static int increment(Context context, String key) {
		int count = SettingsHelper.getInt(context, key, 0) + 1;
		SettingsHelper.setInt(context, key, count);
		return count;
	}
}
