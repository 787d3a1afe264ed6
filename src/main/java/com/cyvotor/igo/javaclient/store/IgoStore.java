/*
 * Wraps the in-app billing service in a single enum instance whose public methods the native
 * engine calls by name, with results sent back through callIgo callbacks. init binds to the
 * service, and the connection callback records whether payments are possible. requestProductList,
 * purchaseProduct, restorePurchases and consumePurchase then call the service, several of them on
 * fresh threads, so the engine's call returns at once with a status code. Owned purchases are
 * cached in mRestoreMap, which is filled page by page from the service and reused until a lookup
 * misses. A purchase in flight is tracked by mPurchaseInProgress, which is set when the buy screen
 * launches and cleared by the timeout functor.
 */
package com.cyvotor.igo.javaclient.store;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public enum IgoStore implements IFunctorCollection
{
	INSTANCE;

	/**
	 * Live binder to the billing service. It is null until onServiceConnected runs, and again
	 * after a disconnect or an unbind; bindToBillingService and setBindStatus use that null to
	 * decide whether to bind.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	Context mContext;
	/**
	 * True from a successful launch of the buy screen until pendingPurchaseTimeout runs; while it
	 * is set, purchaseProduct refuses a second purchase.
	 */
	boolean mPurchaseInProgress = false;
	/**
	 * Product ID of the last purchase whose buy screen launched; it is written only in
	 * purchaseProduct.
	 */
	String mLastPurchaseID = new String();
	/**
	 * Set once the service reports billing support. No code in this class sets it back to false,
	 * so it stays true after a later disconnect, which is why requestProductList also checks
	 * mService.
	 */
	boolean mCanMakePayments = false;
	/**
	 * Marks mRestoreMap as current, so fillRestoreMap skips the service; fillRestoreMapForItem
	 * clears it when a SKU is missing from the map.
	 */
	boolean mRestoreMapFilled = false;
	/**
	 * Maps each owned SKU to its purchase-data JSON and signature as returned by getPurchases.
	 * Entries are only added or overwritten, never removed, and the map is read and written from
	 * the restore, purchase and debug threads.
	 */
	HashMap<String, Pair<String, String> > mRestoreMap = new HashMap<String, Pair<String, String> >();
	PurchaseActivityHandler mPurchaseActivityHandler = new PurchaseActivityHandler();


	private IgoStore()
	{
		// Every service call below passes mContext.getPackageName(), so those calls rely on this
		// branch having run.
		if(Config.inAppShopEnabled)
		{
			mContext = Application.anApplication;
		}
	}
	
	/**
	 * Receives the binding result asynchronously. It turns the binder into the AIDL interface and
	 * asks whether API version 3 in-app items are supported. Only an OK answer enables payments;
	 * any other code or an exception leaves them disabled.
	 */
	class IgoServiceConnection implements ServiceConnection
	{
		public void onServiceDisconnected(ComponentName name)
		{
			Utils.myD3("Billing service disconnected.");
			// Clearing the binder lets a later setBindStatus(true) bind again.
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Utils.myD3("Billing service connected.");
			mService = IInAppBillingService.Stub.asInterface(service);
			String packageName = mContext.getPackageName();
			try
			{
				int response = mService.isBillingSupported(Utils.API_VERSION, packageName, "inapp");
				if (response != Utils.BILLING_RESPONSE_RESULT_OK)
				{
					Utils.myD2("Error checking for billing support, payments disabled");
				}
				else
				{
					Utils.myD3("In-app billing version 3 is supported for " + "package: " + packageName);
					mCanMakePayments = true;
				}
			}
			catch (Exception e)
			{
				Utils.myD1("Error checking for billing support, payments disabled", e);
			}
		}
	}

	/**
	 * Does nothing while a binder is held. Otherwise it creates a fresh connection and binds with
	 * BIND_AUTO_CREATE; the binder arrives later in IgoServiceConnection, so mService is still
	 * null when this method returns.
	 */
	private void bindToBillingService() {
		if(mService == null) {
			mServiceConn = new IgoServiceConnection();

			Utils.myD3("Initiated bind to billing service");
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Restricting the intent to the store package makes it explicit, which bindService
			// requires on newer Android versions.
			serviceIntent.setPackage("com.android.vending");
			mContext.bindService(
					serviceIntent,
					mServiceConn,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * @return false when a "webshop_mode" flag file exists, true otherwise
	 */
	private boolean shouldBindToBillingService() {
		File webshopModeFlag = new File("webshop_mode");
		return !webshopModeFlag.exists();
	}

	/*
	 * native functors
	*/
	public void init()
	{
		// The engine-stop callback unbinds again, so the service is released when the engine
		// stops. When the flag file exists, neither the bind nor the callback happens, and
		// mCanMakePayments stays false.
		if(shouldBindToBillingService()) {
			ServerRunner.addEngineStoppedCallback(new Runnable() {
				@Override
				public void run() {
					setBindStatus(false);
				}
			});
			setBindStatus(true);
		}
		else {
			Utils.myD3("IgoStore(): Bind to billing service skipped");
		}
	}

	
    /**
     * Sends the price string to the engine. Both callers pass OK; listStr is either empty or holds
     * one price per requested SKU, each followed by ';'.
     */
    static void onProductListResult(int result, String listStr)
    {
		AndroidGo.getInstance().callIgo("android.store.on_product_list_result", null, result, listStr);
    }

    /**
     * Sends a purchase or restore outcome to the engine with the raw purchase JSON and its
     * signature; restoreItem passes empty strings when the SKU is not owned.
     */
    static void onPurchaseResult(int result, String purchase, String signature)
    {
		AndroidGo.getInstance().callIgo("android.store.on_purchase_result", null, result, purchase, signature);
    }

    /**
     * Each third argument names a method of this class as a plain string, so renaming one of those
     * methods needs the matching string changed too. init runs last, after all functors are
     * registered.
     */
    @Override
	public void registerFunctors()
    {
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.store.request_product_list",   this, "requestProductList");
		androidGo.registerFunctor("android.store.purchase_product",       this, "purchaseProduct");
		androidGo.registerFunctor("android.store.pending_purchase_timeout", this, "pendingPurchaseTimeout");
		androidGo.registerFunctor("android.store.restore_purchases",      this, "restorePurchases");
		androidGo.registerFunctor("android.store.consume_purchase",       this, "consumePurchase");
		androidGo.registerFunctor("android.store.set_bind_status", this, "setBindStatus");
		androidGo.registerFunctor("android.store.debug_reset_with_consume_all",      this, "debug_ResetWithConsumeAll");
		init();
    }

    // Splits a ";"-separated SKU list into the naviextras, inapp and subs lists
	private static class SkuListsParser
	{
		ArrayList<String> naviextras = null;
		ArrayList<String> inapp = null;
		ArrayList<String> subs = null;

		SkuListsParser(String sku_list)
		{
			// String.split drops trailing empty parts, so "a;b;" gives [a, b]. inapp is a copy of
			// the same list and subs stays empty, so every SKU is queried as an in-app item.
			naviextras = new ArrayList<String>(Arrays.asList(sku_list.split(";")));
			inapp = new ArrayList<String>(naviextras);
			subs = new ArrayList<String>();
		}
	}

	/**
	 * Only the preconditions are checked on the caller's thread, and the method returns at once;
	 * the prices arrive later through onProductListResult from a new thread. A non-OK return means
	 * no callback will follow.
	 */
	public int requestProductList(final String products)
	{
		if(!mCanMakePayments)
		{
			Utils.myD2("requestProductList: inapp billing is not supported");
			return Utils.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		} else if(mService == null)
		{
			Utils.myD2("requestProductList: Billing service is disconnected");
			return Utils.BRR_BILLING_SERVICE_DISCONNECTED;
		}

		// Launch asynchronous thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				requestProductListAsynch(products);
			}
		}).start();

		return Utils.BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Builds the reply in the engine's order, not the service's: one price per requested SKU, each
	 * followed by ';', with an empty slot for SKUs the service did not describe. For "a;b;c" with
	 * prices $1 and $3 and b unknown, the reply is "$1;;$3;".
	 */
	void requestProductListAsynch(final String products)
	{
		Utils.myD3("requestProductList started for: " + products);
		SkuListsParser parser = new SkuListsParser(products);

		if (parser.naviextras.size() == 0)
		{
			Utils.myD3("requestProductList: nothing to do");
			onProductListResult(Utils.BILLING_RESPONSE_RESULT_OK, "");
			return;
		}

		HashMap<String, StoreProduct> details = listSkuDetails(parser.inapp, Utils.ITEM_TYPE_INAPP);

		String prices = new String();

		for (String sku : parser.naviextras)
		{
			StoreProduct details_item = details.get(sku);

			if (details_item != null)
			{
				prices += details_item.getPrice() + ";";
			}
			else
			{
				prices += ";";
			}
		}

		Utils.myD3("received prices: " + prices);
		onProductListResult(Utils.BILLING_RESPONSE_RESULT_OK, prices);
	}

	/**
	 * An empty list returns an empty map without calling the service. Otherwise one batch request
	 * is tried first; because that yields null on any failure, including an empty reply, the
	 * one-by-one path is the fallback.
	 */
	HashMap<String, StoreProduct> listSkuDetails(ArrayList<String> products, String type)
	{
		HashMap<String, StoreProduct> details = null;
		if(products.isEmpty())
			details = new HashMap<String, StoreProduct>();
		else {
			details = listSkuDetailsAllAtOnce(products, type);
			if(details == null) {
				// Retry the list of products one-by-one
				details = listSkuDetailsOneByOne(products, type);
			}
		}
		return details;
	}

	/**
	 * Returns null rather than a partial map on an exception, a non-OK code, or a missing or empty
	 * details list, and that null is what makes listSkuDetails fall back. Results are keyed by the
	 * productId inside each returned JSON, not by the requested strings.
	 */
	HashMap<String, StoreProduct> listSkuDetailsAllAtOnce(ArrayList<String> products, String type)
	{
		// Prepare parameters for API call
		Bundle request_data = new Bundle();
		request_data.putStringArrayList(Utils.GET_SKU_DETAILS_ITEM_LIST, products);

		// API - get sku details
		Bundle details = null;
		try
		{
			Utils.myD3("calling getSkuDetails for all product, size=" + String.valueOf(products.size()));
			details = mService.getSkuDetails(Utils.API_VERSION, mContext.getPackageName(), type, request_data);
		}
		catch(Exception e)
		{
			Utils.myD1("getSkuDetails failed", e);
			return null;
		}

		// process response
		int response = Utils.pickResponseCode(details);
		if (response != Utils.BILLING_RESPONSE_RESULT_OK)
		{
			Utils.myD2("getSkuDetails failed, error=" + String.valueOf(response));
			return null;
		}

		// check delivered data
		if (!details.containsKey(Utils.RESPONSE_GET_SKU_DETAILS_LIST))
		{
			Utils.myD2("getSkuDetails didn't return details list");
			Utils.myD2("dump: " + details.toString());
			return null;
		}

		HashMap<String, StoreProduct> storeProducts = new HashMap<String, StoreProduct>();

		// add details to result array
		ArrayList<String> response_list = details.getStringArrayList(Utils.RESPONSE_GET_SKU_DETAILS_LIST);
		if (response_list.isEmpty())
		{
			Utils.myD2("getSkuDetails returned empty details list");
			Utils.myD2("dump: " + details.toString());
			return null;
		}

		for (String data : response_list)
		{
			StoreProduct product = new StoreProduct(data);
			storeProducts.put(product.getSku(), product);
		}

		return storeProducts;
	}

	// if listing all at once fails for any reason, the list is requested one-by-one
	// each id that has a problem is ignored...
	HashMap<String, StoreProduct> listSkuDetailsOneByOne(ArrayList<String> products, String type)
	{
		Utils.myD3("listSkuDetails one-by-one");

		HashMap<String, StoreProduct> detailsByID = new HashMap<String, StoreProduct>();

		// One request is sent per SKU, so a bad ID costs only its own entry; the map can end up
		// empty if every request fails.
		for(String productID : products)
		{
			// Prepare parameters for API call
			Bundle request_data = new Bundle();
			ArrayList<String> tmpProducts = new ArrayList<String>();
			tmpProducts.add(productID);
			request_data.putStringArrayList(Utils.GET_SKU_DETAILS_ITEM_LIST, tmpProducts);

			// API - get sku details
			Bundle details = null;
			try {
				details = mService.getSkuDetails(Utils.API_VERSION, mContext.getPackageName(), type, request_data);
			} catch (Exception e)
			{
				Utils.myD1("getSkuDetails failed", e);
				continue;
			}

			// process response
			int response = Utils.pickResponseCode(details);
			if (response != Utils.BILLING_RESPONSE_RESULT_OK)
			{
				Utils.myD2("getSkuDetails failed, product=" + productID + ", error=" + String.valueOf(response));
				continue;
			}

			// check delivered data
			if (!details.containsKey(Utils.RESPONSE_GET_SKU_DETAILS_LIST))
			{
				Utils.myD2("getSkuDetails doesn't contain details list, product=" + productID);
				continue;
			}

			// add details to result array
			ArrayList<String> response_list = details.getStringArrayList(Utils.RESPONSE_GET_SKU_DETAILS_LIST);
			// A one-item request must yield exactly one detail entry; zero entries or several are
			// treated as a failure for that SKU.
			if (response_list.size() != 1)
			{
				Utils.myD2("getSkuDetails returned incorrect details list, product=" + productID +
						" size=" + String.valueOf(response_list.size()));
				continue;
			}

			StoreProduct receivedProduct = new StoreProduct(response_list.get(0));
			Utils.myD3("getSkuDetails was successful, product=" + productID + " price=" + receivedProduct.getPrice());
			detailsByID.put(receivedProduct.getSku(), receivedProduct);
		}

		return detailsByID;
	}

	/**
	 * Engine functor that clears the in-progress flag unconditionally, logging when none was set,
	 * so purchaseProduct accepts a new purchase afterwards.
	 */
	public void pendingPurchaseTimeout()
	{
		if (mPurchaseInProgress == false)
		{
			Utils.myD2("ERROR: Purchase timeout occured, but there is no pending purchase ");
		}
		mPurchaseInProgress = false;
	}

	/**
	 * Returns a billing response code at once. IDs that start with "subs." are bought as
	 * subscriptions, so "subs.year" maps to subs and "map.eu" to inapp. An item already owned is
	 * not treated as an error: its stored purchase is restored on a new thread and reported
	 * through onPurchaseResult, and OK is returned.
	 */
	public int purchaseProduct(final String productID)
	{
		if (mPurchaseInProgress)
		{
			Utils.myD1("Cannot start purchase (pending purchase is in progress)");
			return Utils.BILLING_RESPONSE_RESULT_ERROR;
		}

		String product_type = productID.startsWith(Utils.SUBS_PREFIX) ? Utils.ITEM_TYPE_SUBS : Utils.ITEM_TYPE_INAPP;

		Bundle buy_response = null;
		try {
			Utils.myD3("getBuyIntent for: " + productID);
			buy_response = mService.getBuyIntent(Utils.API_VERSION, mContext.getPackageName(), productID, product_type, "");
		} catch (Exception e) {
			Utils.myD1("getBuyIntent failed", e);
			return Utils.BILLING_RESPONSE_RESULT_ERROR;
		}

		int responseCode = Utils.pickResponseCode(buy_response);

		if (responseCode != Utils.BILLING_RESPONSE_RESULT_OK)
		{
			if (responseCode == Utils.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
			{
				Utils.myD3("Item already owned, starting restore for " + productID);
				
				// Restore runs in its own thread so the purchase call is not blocked
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						restoreItem(productID);
					}
				}).start();
				
				responseCode = Utils.BILLING_RESPONSE_RESULT_OK; // We need to return OK
			}
			else
			{
				Utils.myD1("getBuyIntent failed, error=" + String.valueOf(responseCode));
			}
		}
		else
		{
			PendingIntent intent = buy_response.getParcelable(Utils.RESPONSE_BUY_INTENT);

			Utils.myD3("Starting intent sender for " + productID);
			// The buy screen's result goes to the activity with request code 19581. The
			// in-progress flag is set only after the launch succeeds, so a failed launch leaves
			// purchases unblocked.
			try
			{ Application.getIgoActivity().startIntentSenderForResult(intent.getIntentSender(),
					19581, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));

			} catch (Exception e)
			{
				Utils.myD1("Starting intent sender failed", e);
				return Utils.BILLING_RESPONSE_RESULT_ERROR;
			}
			mLastPurchaseID = productID;
			mPurchaseInProgress = true;
		}

		return responseCode;
	}

	/**
	 * Refreshes the restore map if productID is not yet in it, then reports that SKU's stored
	 * purchase. If the SKU is still missing after the refresh, the result is forced to ERROR with
	 * empty purchase and signature strings, even when the refresh itself succeeded.
	 */
	public void restoreItem(String productID)
	{
		int result = fillRestoreMapForItem(productID);

		Utils.myD3("RestoreMap size=" + String.valueOf(mRestoreMap.size()));
		Pair<String, String> mapEntry = mRestoreMap.get(productID);
		String purchase = (mapEntry == null) ? "" : mapEntry.first;
		String signature = (mapEntry == null) ? "" : mapEntry.second;
		if (mapEntry == null)
		{
			result = Utils.BILLING_RESPONSE_RESULT_ERROR;
		}
		Utils.myD3("Restore for " + productID + " result=" + String.valueOf(result));
		onPurchaseResult(result, purchase, signature);
	}

	/**
	 * Runs on a new thread and reports both the fill result and the serialized map. After a failed
	 * fill, the buffer still holds whatever entries were cached earlier.
	 */
	public void restorePurchases()
	{
		// Launch asynchronous thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int result = fillRestoreMap();
				byte[] buffer = SerializeRestoreMap();
				Utils.myD3("bufsize:" + String.valueOf(buffer.length));
				AndroidGo.getInstance().callIgo("android.store.on_restore_result", null, result, buffer);
			}
		}).start();
	}

	/**
	 * A cache miss for productID forces a full refetch. A hit returns the cached map without
	 * contacting the service, provided the previous fill succeeded.
	 */
	public int fillRestoreMapForItem(String productID)
	{
		if (!mRestoreMap.containsKey(productID))
		{
			Utils.myD3("RestoreMap does not contain " + productID);
			mRestoreMapFilled = false;
		}
		return fillRestoreMap();
	}

	/**
	 * Only in-app purchases are fetched. The map is marked filled only on success, so a failed
	 * fill is retried on the next call, while entries added during the failed attempt stay in the
	 * map.
	 */
	public int fillRestoreMap()
	{
		if (mRestoreMapFilled)
		{
			Utils.myD3("mRestoreMap is already filled");
			return Utils.BILLING_RESPONSE_RESULT_OK;
		}
		Utils.myD3("Starting fillRestoreMap");
		boolean success = true;
		success &= getPurchasesForType(Utils.ITEM_TYPE_INAPP) == Utils.BILLING_RESPONSE_RESULT_OK;

		if (success)
			mRestoreMapFilled = true;

		Utils.myD3("fillRestoreMap finished with: " + (success ? "success" : "failure"));
		return (success ? Utils.BILLING_RESPONSE_RESULT_OK : Utils.BILLING_RESPONSE_RESULT_ERROR);
	}

	/**
	 * Pages through owned purchases: each call returns one page plus a continuation token, and the
	 * loop repeats with that token until it is null or empty. The SKU, purchase-data and signature
	 * lists are matched by position. Any failure returns at once and keeps the entries from
	 * earlier pages.
	 */
	private int getPurchasesForType(String type)
	{
		Utils.myD3("fillRestoreMap started for type: " + type);
		String continuationToken = null;

		do
		{
			Utils.myD3("Calling getPurchases(" + type + ") with continue token: " + continuationToken);
			Bundle inAppProducts;

			try {
				inAppProducts = mService.getPurchases(Utils.API_VERSION, mContext.getPackageName(), type, continuationToken);
			} catch(Exception e) {
				Utils.myD1("getPurchases(" + type + ") failed", e);
				return Utils.BILLING_RESPONSE_RESULT_ERROR;
			}

			// check response code
			int responseCode = Utils.pickResponseCode(inAppProducts);
			if (responseCode != Utils.BILLING_RESPONSE_RESULT_OK)
			{
				Utils.myD1("getPurchases(" + type + ") failed: " + String.valueOf(responseCode));
				return responseCode;
			}

			// check bundle returned from service
			if (!inAppProducts.containsKey(Utils.RESPONSE_INAPP_ITEM_LIST)
					|| !inAppProducts.containsKey(Utils.RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !inAppProducts.containsKey(Utils.RESPONSE_INAPP_SIGNATURE_LIST))
			{
				Utils.myD1("Bundle from getPurchases(" + type + ") doesn't contain required fields");
				return Utils.BILLING_RESPONSE_RESULT_ERROR;
			}

			// response bundle returned from server is OK (may be still empty)
			ArrayList<String> ownedSkus = inAppProducts.getStringArrayList(Utils.RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> purchaseDataList = inAppProducts.getStringArrayList(Utils.RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = inAppProducts.getStringArrayList(Utils.RESPONSE_INAPP_SIGNATURE_LIST);
			Iterator<String> purchaseDataIterator = purchaseDataList.iterator();
			Iterator<String> signatureIterator = signatureList.iterator();

			for(String sku : ownedSkus)
			{
				Utils.myD3(type + "ProductID is owned: " + sku);

				Pair<String, String> pair = new Pair<String, String>(
						purchaseDataIterator.next(),
						signatureIterator.next());

				mRestoreMap.put(sku, pair);
			}

			continuationToken = inAppProducts.getString(Utils.INAPP_CONTINUATION_TOKEN);
		}
		while(!TextUtils.isEmpty(continuationToken));

		return Utils.BILLING_RESPONSE_RESULT_OK;
	}
	
    /**
     * Layout: a 4-byte big-endian entry count, then for each entry the purchase data and the
     * signature as modified-UTF-8 strings with 2-byte length prefixes; the SKU keys are not
     * written. One entry ("ab", "c") gives 00 00 00 01 00 02 61 62 00 01 63. Entries follow
     * HashMap order, and a write error yields an empty array.
     */
    private byte[] SerializeRestoreMap() {

    	ByteArrayOutputStreamDirect bytearray = new ByteArrayOutputStreamDirect();
    	DataOutputStream stream = new DataOutputStream(bytearray);

    	try {
			stream.writeInt(mRestoreMap.size());

			for (Pair<String, String> entries : mRestoreMap.values()) {
				stream.writeUTF(entries.first);
				stream.writeUTF(entries.second);
			}
		} catch (Exception e) {
			Utils.myD1("Serializing restore map failed",e);
			return new byte[0];
		}
    	return bytearray.getBuffer().buffer;	
    }


	/**
	 * Returns at once and consumes on a new thread; the outcome is only logged and nothing is
	 * reported back to the engine.
	 */
	public void consumePurchase(final String purchaseToken)
	{
		try {
			Utils.myD3("consuming purchase: token=" + purchaseToken);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						int response = mService.consumePurchase(Utils.API_VERSION, mContext.getPackageName(), purchaseToken);
						if (response == Utils.BILLING_RESPONSE_RESULT_OK)
						{
							Utils.myD3("consumePurchase was successful");
						}
					}
					catch(Exception e)
					{
						Utils.myD1("consumePurchase: " + e);
					}
				}
			}).start();
		}
		catch(Exception e)
		{
			Utils.myD1("consumePurchase: JSON parse error: " + e);
		}
	}

	/**
	 * Binds only when no binder is held and unbinds only when one is, so repeating the same value
	 * does nothing. Unbinding clears mService here because an explicit unbind does not trigger
	 * onServiceDisconnected, and a null mService is what allows the next bind.
	 */
	public void setBindStatus(boolean shouldBeBound)
	{
		if (shouldBeBound && mService == null)
		{
			bindToBillingService();
		}
		else if (!shouldBeBound && mService != null)
		{
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
			mService = null; // mService is now outdated
		}
	}

	/**
	 * Fills the restore map if needed, then consumes every cached purchase using the purchaseToken
	 * field of its JSON. The map and its filled flag are left unchanged, so later restores keep
	 * reporting the consumed items until the cache is refetched.
	 */
	public void debug_ResetWithConsumeAll() {

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Utils.myD3("GOOGLE STORE RESET started");

				// RestoreMap will contain elements that should be consumed
				fillRestoreMap();
				Utils.myD3("RestoreMap size" + String.valueOf(mRestoreMap.size()));
				for(Map.Entry<String, Pair<String, String> > entry : mRestoreMap.entrySet())
				{
					try {
						final String purchaseToken = new JSONObject(entry.getValue().first).optString("purchaseToken");
						int response = mService.consumePurchase(Utils.API_VERSION, mContext.getPackageName(), purchaseToken);

						Utils.myD3("consumePurchase " +  (response == Utils.BILLING_RESPONSE_RESULT_OK ? "was successful" : "failed")  + ", id=" + entry.getKey());
					}
					catch(Exception e) {
						Utils.myD1("consumePurchase: " + e);
					}
				}

				Utils.myD3("GOOGLE STORE RESET finished");
			}
		}).start();

	}
	public PurchaseActivityHandler getPurchaseActivityHandler() {
		return mPurchaseActivityHandler;
	}
}
