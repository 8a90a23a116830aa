/*
 * Sends an INSTALL_REFERRER broadcast and checks that Kochava's ReferralCapture holds the referrer
 * once the main looper has run the receiver. Later, after the SDK has started Wappier and onPause
 * has flushed, every event posted to /sdk/events must carry that same referrer. The first event
 * must be FIRST_RUN, with a positive download timestamp no later than its first-run timestamp.
 */
package com.peldelia.gamelunesdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brinevia.SdkTestCase;
import com.kochava.android.tracker.ReferralCapture;
import com.peldelia.gamelunesdk.PeldeLiaSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PeldeliaSDKReceiverTest extends SdkTestCase {

	@Test
	public void installReferrerGoesToKochavaAndIntoWappiersEvents() throws Exception {
		String referrer = "utm_source=ads&utm_campaign=spring";
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// sendBroadcast only queues delivery, so the main looper is idled to run the receiver
		// before lastReferrer is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(referrer, ReferralCapture.lastReferrer);

		tap(button(startGame(), "登录"));   // Wappier starts, reads what WappierConvert stored
		PeldeLiaSDK.getInstance().onPause();   // flush
		waitFor("events sent", () -> server.last("/sdk/events") != null);
		JSONArray events = server.last("/sdk/events").data.getJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			assertEquals(referrer, events.getJSONObject(i).getString("referrer"));
		}
		JSONObject firstRun = events.getJSONObject(0);
		assertEquals("FIRST_RUN", firstRun.getString("type"));
		long downloaded = Long.parseLong(firstRun.getString("downloadTimestamp"));
		// Both timestamps arrive as strings and are compared as longs. A download time after the
		// first-run time fails the check.
		assertTrue(downloaded > 0 && downloaded <= Long.parseLong(firstRun.getString("firstRunTimestamp")));
	}
}
