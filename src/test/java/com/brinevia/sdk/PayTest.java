/*
 * Runs the demo game's pay button end to end. With PlayBilling unpaid, the Google flow reaches
 * recharge, checkPayType and createOrder, then stops at the pay-failed toast. With it paid,
 * completePayment settles the order, Wappier stores a purchase and the game's pay callback logs
 * the paySn. A third test sends invalid PayParams and expects only toasts. PlayBilling's paid flag
 * is static, so the @After hook resets it before the next test.
 */
package com.brinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayBilling;
import com.brinevia.SdkTestCase;
import com.brinevia.dragonlib.common.DragonSDKWrapper;
import com.brinevia.sdk.pojo.PayParams;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import sdk.wappier.com.Wappier;
import stub.StubServer;

public class PayTest extends SdkTestCase {

	@After
	public void unpaid() {
		PlayBilling.setPaid(false);
	}

	/** The demo game, logged in as a guest through its login button. */
	private MainActivity loggedInGame() throws Exception {
		final MainActivity game = startGame();
		tap(view(openLogin(game), "peldelia_btn_login_device"));
		waitFor("token stored", () -> SharedPrefUtil.getUserToken(game) != null);
		return game;
	}

	/** The Wappier PURCHASE stored for that order id, or null. */
	private JSONObject storedPurchase(String orderId) {
		for (JSONObject event : Wappier.mDatabaseLayer.readEvents().values()) {
			if ("PURCHASE".equals(event.optString("type")) && orderId.equals(event.optString("orderId"))) {
				return event;
			}
		}
		return null;
	}

	@Test
	public void unpaidGooglePurchaseFromThePayButtonEndsInThePayFailedToast() throws Exception {
		MainActivity game = loggedInGame();
		tap(button(game, "充值"));
		// This is the toast payFailed shows once handleActivityResult rejects the unpaid result.
		waitFor("billing answered", () -> string("peldelia_pay_fail").equals(lastToast()));

		StubServer.Req recharge = server.last("/payment/recharge");
		assertEquals(SharedPrefUtil.getUserToken(game).getUserId(), recharge.params.get("pu"));
		assertEquals("com.peldelia.dog.android.pack1", recharge.params.get("pn"));
		assertNotNull(server.last("/pay/checkPayType"));
		JSONObject order = server.last("/pay/createOrder").data;
		assertEquals("com.peldelia.dog.android.pack1", order.getString("itemId"));
		// createOrder receives recharge's order number inside extra, linking the two servers'
		// orders.
		assertTrue(order.getJSONObject("extra").getString("order_sn").startsWith("SN"));   // recharge's order_sn
		// A rejected billing result returns before completePayment is ever sent.
		assertNull(server.last("/pay/completePayment"));
	}

	@Test
	public void paidGooglePurchaseIsCompletedStoredAsAWappierPurchaseAndCalledBackToTheGame() throws Exception {
		PlayBilling.setPaid(true);
		MainActivity game = loggedInGame();
		tap(button(game, "充值"));
		// Waits for the server to be sent completePayment, then reads the order id and Play
		// purchase JSON the client posted.
		waitFor("completePayment answered", () -> server.last("/pay/completePayment") != null);
		String orderId = server.last("/pay/completePayment").data.getString("orderId");
		JSONObject purchaseData = new JSONObject(server.last("/pay/completePayment").data.getString("signData"));
		waitFor("purchase stored", () -> storedPurchase(purchaseData.getString("orderId")) != null);

		// Status 1 marks the server's order as completed.
		assertEquals(1, server.order(orderId).getInt("status"));
		// Found by Play's purchase orderId, which handleActivityResult passes to the game as
		// paySn.
		JSONObject purchase = storedPurchase(purchaseData.getString("orderId"));   // the callback's paySn
		// Revenue 1.0 and currency CNY come from the server order's amount and currency.
		assertEquals(1.0, purchase.getDouble("revenue"), 0);
		assertEquals("CNY", purchase.getString("currency"));
		assertEquals("com.peldelia.dog.android.pack1", purchase.getJSONObject("extra").getString("productId"));
		assertEquals(purchaseData.getString("purchaseToken"), purchase.getJSONObject("extra").getString("purchaseToken"));
		assertEquals("PurchaseType.PremiumCurrency", purchase.getString("payload"));
		assertTrue("the game's pay callback logs the paySn", logged("Passport", purchaseData.getString("orderId")));
	}

	private PayParams params(String amount, String quantity, String serverId) {
		PayParams params = new PayParams();
		params.setAmount(amount);
		params.setRealQuantity(quantity);
		params.setProductId("com.peldelia.dog.android.pack2");
		params.setProductName("diamonds");
		params.setServerId(serverId);
		params.setCurrency("rmb");
		return params;
	}

	@Test
	public void badPayParamsShowTheToastAndSendNothing() throws Exception {
		startGame();
		int toasts = ShadowToast.shownToastCount();
		// Four invalid requests: null, a zero amount, a non-numeric quantity, and an empty server
		// id through the wrapper. Each must show one toast.
		DragonSDK.getInstance().pay(null);
		DragonSDK.getInstance().pay(params("0", "1", "1"));
		DragonSDK.getInstance().pay(params("6", "many", "1"));
		DragonSDKWrapper.pay(params("6", "1", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 4, ShadowToast.shownToastCount());
		assertEquals("支付参数有误!无法支付!", lastToast());
		// None of them got as far as the recharge request.
		assertNull(server.last("/payment/recharge"));
	}
}
