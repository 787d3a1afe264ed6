/*
 * Stand-in for the Play Store's in-app billing service interface
 * (com.android.vending.billing.IInAppBillingService), which no registry serves: only the members
 * that IgoStore calls. Its Stub is the service as the store app would hand it in: it answers
 * unpaid, owning nothing and selling nothing, unless a test's own call sets a product or a
 * purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		private static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

		/** sku to its details in JSON */
		private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
		/** sku to its purchase data and signature */
		private final Map<String, String[]> mPurchases = new LinkedHashMap<String, String[]>();

		private final Context mContext;

		public Stub(Context context) {
			mContext = context;
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		/** a test's own call: the store sells this product */
		public synchronized void setProduct(String sku, String detailsJson) {
			mProducts.put(sku, detailsJson);
		}

		/** a test's own call: the user owns this product */
		public synchronized void setPurchase(String sku, String purchaseData, String signature) {
			mPurchases.put(sku, new String[] { purchaseData, signature });
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return OK;
		}

		public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mProducts.containsKey(sku))
					details.add(mProducts.get(sku));
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle result = new Bundle();
			if (!mProducts.containsKey(sku)) {
				result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
				return result;
			}
			Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			result.putInt("RESPONSE_CODE", OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			for (Map.Entry<String, String[]> purchase : mPurchases.entrySet()) {
				skus.add(purchase.getKey());
				data.add(purchase.getValue()[0]);
				signatures.add(purchase.getValue()[1]);
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		/** the purchase token is the purchase data's "purchaseToken" */
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			try {
				for (Map.Entry<String, String[]> purchase : mPurchases.entrySet()) {
					if (purchaseToken.equals(new JSONObject(purchase.getValue()[0]).optString("purchaseToken"))) {
						mPurchases.remove(purchase.getKey());
						return OK;
					}
				}
			} catch (JSONException e) {
				// purchase data that is no JSON holds no token
			}
			return ITEM_NOT_OWNED;
		}
	}
}
