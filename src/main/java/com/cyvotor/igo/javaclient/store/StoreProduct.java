/*
 * Turns one SKU-details JSON string from the billing service into read-only fields, which IgoStore
 * uses to key products and read their prices.
 */
package com.cyvotor.igo.javaclient.store;

import org.json.JSONObject;

public class StoreProduct
{
	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;

	/**
	 * optString yields "" for absent keys; if the string is not valid JSON, every field stays
	 * null, so getSku returns null.
	 */
	public StoreProduct(String str)
	{
		try
		{
			JSONObject json;
			json = new JSONObject(str);
			mSku = json.optString("productId");
			mType = json.optString("type");
			mPrice = json.optString("price");
			mTitle = json.optString("title");
			mDescription = json.optString("description");
		}
		catch(Exception e)
		{
			Utils.myD1("Could not parse JSON", e);
			return;
		}
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}
	
	@Override
	public String toString()
	{
		return "StoreProduct:" + mSku;
	}
}
