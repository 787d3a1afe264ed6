/*
 * Holds the billing constants and logging helpers shared by the store classes, plus decoding of
 * the response code from service bundles. The BILLING_RESPONSE_RESULT values are compared with
 * codes that come from the service, while the BRR values are returned by this package itself, for
 * example 51 from requestProductList when the service is disconnected.
 */
package com.cyvotor.igo.javaclient.store;

import android.content.Intent;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;

class Utils
{
	static final int
		BRR_PURCHASEFLOW_TIMEOUT                  = 50,
		BRR_BILLING_SERVICE_DISCONNECTED          = 51;


	public final static String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	public final static String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	static final int
		BILLING_RESPONSE_RESULT_OK               = 0,
		BILLING_RESPONSE_RESULT_USER_CANCELED    = 1,
		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3,
		BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4,
		BILLING_RESPONSE_RESULT_DEVELOPER_ERROR  = 5,
		BILLING_RESPONSE_RESULT_ERROR            = 6,
		BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7,
		BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED     = 8;

	static final String
		// Bundle Keys
		RESPONSE_CODE                           = "RESPONSE_CODE",
		RESPONSE_BUY_INTENT                     = "BUY_INTENT",
		RESPONSE_INAPP_PURCHASE_DATA            = "INAPP_PURCHASE_DATA",
		RESPONSE_INAPP_SIGNATURE                = "INAPP_DATA_SIGNATURE",
		RESPONSE_INAPP_ITEM_LIST                = "INAPP_PURCHASE_ITEM_LIST",
		RESPONSE_INAPP_PURCHASE_DATA_LIST       = "INAPP_PURCHASE_DATA_LIST",
		RESPONSE_INAPP_SIGNATURE_LIST           = "INAPP_DATA_SIGNATURE_LIST",
		INAPP_CONTINUATION_TOKEN                = "INAPP_CONTINUATION_TOKEN",
		RESPONSE_GET_SKU_DETAILS_LIST           = "DETAILS_LIST",
		// Item types
		ITEM_TYPE_INAPP                         = "inapp",
		ITEM_TYPE_SUBS                          = "subs";

	static final String
		SUBS_PREFIX                             = "subs.",
		CONSUMABLE_PREFIX                       = "cns.";


	static final int API_VERSION = 3;
	private static final String subSystem = "shop"; // subsystem

	/**
	 * Each helper writes to the application log and to the debug logger at the level in its name,
	 * tagged with the "shop" subsystem.
	 */
	static void myD3(String str)
	{
		Application.D3(subSystem, str);
		Application.DebugLoggerMsg(3, subSystem, str);
	}

	static void myD2(String str)
	{
		Application.D2(subSystem, str);
		Application.DebugLoggerMsg(2, subSystem, str);
	}

	static void myD1(String str)
	{
		Application.D2(subSystem, str);
		Application.DebugLoggerMsg(1, subSystem, str);
	}

	/**
	 * The debug-logger message gets only the exception's class name; the exception object itself
	 * goes to Application.D1.
	 */
	static void myD1(String str, Exception e)
	{
		Application.D1(subSystem, str, e);
		Application.DebugLoggerMsg(1, subSystem,
				str + " (" + e.getClass().getName() + ")");
	}

	// picks response code from bundle
	public static int pickResponseCode(Bundle bundle)
	{
		Object code = bundle.get(RESPONSE_CODE);

		// A bundle without the key counts as success. Both Integer and Long are accepted, so a
		// Long 7 becomes 7 (ITEM_ALREADY_OWNED); any other type is logged and yields ERROR (6).
		if (code == null)
		{
			return BILLING_RESPONSE_RESULT_OK; // when null, OK is processed
		}
		else if (code instanceof Integer)
		{
			return ((Integer) code).intValue();
		}
		else if (code instanceof Long)
		{
			return (int)((Long) code).longValue();
		}
		else
		{
			myD1("Unexpected type for bundle response code" +
					code.getClass().getName());
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	/**
	 * Applies the same decoding to the intent's extras bundle.
	 */
	public static int pickResponseCode(Intent intent)
	{
		return pickResponseCode(intent.getExtras());
	}
}
