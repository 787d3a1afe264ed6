package com.cyvotor.igo.javaclient.store;

import android.content.Intent;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;

/**
 * Takes the result of the purchase screen that IgoStore.purchaseProduct opens, and ends the
 * purchase in progress.
 */
public class PurchaseActivityHandler implements IActivityResultHandler {
	public static final int REQUEST_CODE = 19581;

	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	/**
	 * Without data the purchase counts as canceled.
	 */
	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		IgoStore.INSTANCE.mPurchaseInProgress = false;
		if (data == null) {
			IgoStore.onPurchaseResult(Utils.BILLING_RESPONSE_RESULT_USER_CANCELED, "", "");
			return;
		}
		String purchase = data.getStringExtra(Utils.RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(Utils.RESPONSE_INAPP_SIGNATURE);
		IgoStore.onPurchaseResult(Utils.pickResponseCode(data), purchase == null ? "" : purchase,
				signature == null ? "" : signature);
	}
}
