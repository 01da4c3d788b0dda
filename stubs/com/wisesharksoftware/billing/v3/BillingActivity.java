// Stand-in for the maker's in-app billing activity. No store is reached: a purchase is a boolean
// stored by product id, and makePurchase always answers unpaid.
package com.wisesharksoftware.billing.v3;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.daldenia.core.SettingsHelper;

public abstract class BillingActivity extends FragmentActivity {

	public static boolean isItemPurchased(Context context, String productId) {
		return SettingsHelper.getBoolean(context, productId, false);
	}

	public void makePurchase(String productId) {
		onItemPurchased(productId, false);
		String notification = getItemPurchasedNotification(productId, false);
		if (notification != null && notification.length() > 0) {
			Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
		}
	}

	protected void showRemoveAdsButton() {
		View button = getRemoveAdsButton();
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		}
	}

	protected void hideRemoveAdsButton() {
		View button = getRemoveAdsButton();
		if (button != null) {
			button.setVisibility(View.GONE);
		}
	}

	protected abstract View getRemoveAdsButton();

	protected abstract String getFlurryKey();

	protected abstract int getRootLayout();

	protected abstract int getPortraitLayout();

	protected abstract int getLandscapeLayout();

	protected abstract void onRestoreFinished();

	protected abstract void onItemPurchased(String sku, boolean success);

	protected abstract String getItemPurchasedNotification(String sku, boolean success);

	protected abstract String getRemoveAdsPurchaseId();

	protected abstract boolean isFullVersion();
}
