/*
 * Checks that PeldeLiaSDK's event-monitor calls, made after the game's 登录 button has run the SDK
 * init, land in Wappier's local event database. The six in-app calls become INAPP_ACTION events,
 * each with an action string built from the call's arguments. The completed-payment call becomes a
 * PURCHASE event carrying order, currency, payment channel, product and revenue.
 */
package com.peldelia.gamelunesdk;

import static org.junit.Assert.assertEquals;

import com.brinevia.SdkTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import sdk.wappier.com.Wappier;

public class EventMonitorTest extends SdkTestCase {

	@Test
	public void eachEventMonitorReachesTheTrackerGLInitStarted() throws Exception {
		tap(button(startGame(), "登录"));   // GLInit starts Wappier
		PeldeLiaSDK sdk = PeldeLiaSDK.getInstance();
		sdk.GLEventMonitorForGuide("r1", "s1", "hero");
		sdk.GLEventMonitorForOpenProductList();
		sdk.eventMonitorForAccountUpgrade();
		sdk.eventMonitorForStartPay("o1", "mol");
		sdk.GLEventMonitorForLevel("10");
		sdk.GLEventMonitorAchievement();
		sdk.eventMonitorForOtherCompletePay("o1", "pack1", "USD", "4.99", "mol", false);

		List<String> actions = new ArrayList<String>();
		JSONObject purchase = null;
		// The actions are compared in call order, so this relies on readEvents() returning events
		// in the order they were stored. The guide arguments appear reordered: r1, s1, hero give
		// guide:s1:r1:hero.
		for (JSONObject e : Wappier.mDatabaseLayer.readEvents().values()) {
			if (e.getString("type").equals("INAPP_ACTION")) actions.add(e.getString("action"));
			if (e.getString("type").equals("PURCHASE")) purchase = e;
		}
		assertEquals(Arrays.asList("guide:s1:r1:hero", "open_product_list", "account_upgrade", "start_pay:mol:o1",
				"level:10", "achievement"), actions);
		// revenue comes from the string 4.99 and must match exactly, with zero tolerance.
		assertEquals(4.99, purchase.getDouble("revenue"), 0);
		assertEquals("o1 USD mol pack1", purchase.getString("orderId") + " " + purchase.getString("currency") + " "
				+ purchase.getString("payload") + " " + purchase.getJSONObject("extra").getString("productId"));
	}
}
