/*
 * Drives the engine's android.store functors against a stub billing service registered for the
 * vending bind intent, then checks the callbacks the engine receives. EngineHost.call returns a
 * functor's immediate result, while asynchronous results are read from the log by result(). The
 * stub starts with no products or purchases, and setProduct and setPurchase fill it as the test
 * goes on. A purchase is completed by calling the activity's onActivityResult directly with the
 * request code the purchase screen was started with.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** J29: the in-app store through the billing service, which answers unpaid */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Waits for the named store callback and returns its arguments; clearing the log afterward
	 * means a later wait for the same callback cannot match this one.
	 */
	private static Object[] result(String callback) {
		Object[] args = EngineHost.waitForCallIgo("android.store." + callback, true);
		ShadowLog.clear();
		return args;
	}

	/**
	 * onActivityResult is protected, hence the reflection; 19581 is the request code the purchase
	 * screen is shown below to use.
	 */
	private static void purchaseResult(MainActivity activity, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 19581),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
	}

	@Test
	public void storeFunctorsGoThroughTheBillingService() throws Exception {
		// The flag is static and nothing here resets it, so it stays true for later tests in the
		// same JVM.
		Config.inAppShopEnabled = true;
		// the store app's billing service, as the device hands it in
		IInAppBillingService.Stub billing = new IInAppBillingService.Stub(Application.anApplication);
		// Robolectric hands billing to any bindService with this intent, as the device's store app
		// would.
		shadowOf(Application.anApplication).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		MainActivity activity = EngineHost.startEngine().get();

		// not bound: billing unavailable
		EngineHost.call("android.store.set_bind_status", false);
		// While unbound, the request is refused at once with 51 and no callback follows.
		assertEquals(51, EngineHost.call("android.store.request_product_list", "sku.maps")[0]);
		EngineHost.call("android.store.set_bind_status", true);
		EngineHost.idle();

		assertEquals(0, EngineHost.call("android.store.request_product_list", "sku.maps;sku.voice")[0]);
		// Each sku yields its price followed by ';', so two unknown skus give ";;" and one known
		// price gives "9.99 EUR;;".
		assertArrayEquals(new Object[] { 0, ";;" }, result("on_product_list_result"));
		billing.setProduct("sku.maps", "{\"productId\":\"sku.maps\",\"price\":\"9.99 EUR\"}");
		EngineHost.call("android.store.request_product_list", "sku.maps;sku.voice");
		assertArrayEquals(new Object[] { 0, "9.99 EUR;;" }, result("on_product_list_result"));

		// nothing sold: a failure, and no purchase screen
		assertEquals(4, EngineHost.call("android.store.purchase_product", "sku.voice")[0]);
		assertEquals(0, EngineHost.call("android.store.purchase_product", "sku.maps")[0]);
		// The purchase screen is an IntentSender started for a result, which is how the request
		// code is read.
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(19581, screen.requestCode);
		purchaseResult(activity, Activity.RESULT_CANCELED, null);
		// A cancel gives result 1 with empty purchase data and signature.
		assertArrayEquals(new Object[] { 1, "", "" }, result("on_purchase_result"));
		String purchase = "{\"productId\":\"sku.maps\",\"purchaseToken\":\"tok1\"}";
		purchaseResult(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "sig"));
		assertArrayEquals(new Object[] { 0, purchase, "sig" }, result("on_purchase_result"));

		EngineHost.call("android.store.restore_purchases");
		Object[] restored = result("on_restore_result");
		assertEquals(0, restored[0]);
		// The restore result's buffer starts with a big-endian int, which is 0 while the stub
		// holds no purchases.
		assertEquals(0, new DataInputStream(new ByteArrayInputStream((byte[]) restored[1])).readInt());

		billing.setPurchase("sku.maps", purchase, "sig");
		EngineHost.call("android.store.consume_purchase", "tok1");
		// Consumption runs asynchronously, so the test polls the stub until no in-app purchase is
		// listed; 3 is the billing API version given to getPurchases.
		EngineHost.waitFor("consumed", () -> billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}
}
