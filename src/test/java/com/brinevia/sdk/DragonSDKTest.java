/*
 * Drives DragonSDK through the demo game. Lifecycle hooks must reach AppsFlyer and Wappier, logout
 * must clear the stored token and fire both callbacks, and createRole must report to AppsFlyer,
 * the stats server and Wappier. guestLogin taps device login and waits until a token is stored.
 */
package com.brinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.appsflyer.AppsFlyerLib;
import com.brinevia.SdkTestCase;
import com.brinevia.sdk.pojo.Token;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import sdk.wappier.com.Wappier;
import stub.StubServer;

public class DragonSDKTest extends SdkTestCase {

	private MainActivity guestLogin() throws Exception {
		final MainActivity game = startGame();
		tap(view(openLogin(game), "peldelia_btn_login_device"));
		waitFor("token stored", () -> SharedPrefUtil.getUserToken(game) != null);
		return game;
	}

	@Test
	public void lifecycleHooksReachAppsFlyerPeldeLiaAndWappier() throws Exception {
		AppsFlyerLib.tracked.clear();
		AppsFlyerLib.appsFlyerKey = null;
		MainActivity game = startGame();   // initTrueOnCreate
		assertEquals("appsflyer_dev_key CNY [launch]",
				AppsFlyerLib.appsFlyerKey + " " + AppsFlyerLib.currencyCode + " " + AppsFlyerLib.tracked);

		// The login button runs PeldeLia's GLInit, which starts the Wappier session the later
		// hooks need.
		tap(button(game, "登录"));   // PeldeLia GLInit starts Wappier
		DragonSDK.getInstance().initTrueOnResume(game);
		// Resume records the current elapsed time as Wappier's resume moment.
		assertEquals(SystemClock.elapsedRealtime(), Wappier.sOnResumeTime);
		// Advancing 20 s puts the pause past Wappier's 15 s threshold, so a TIME_SPENT event is
		// stored and then sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		DragonSDK.getInstance().initTrueOnPause(game);   // over Wappier's 15 s: TIME_SPENT stored, then flushed
		JSONArray events = server.await("/sdk/events", 5000).data.getJSONArray("events");
		assertEquals("OPEN", events.getJSONObject(1).getString("type"));
		assertEquals("TIME_SPENT", events.getJSONObject(events.length() - 1).getString("type"));
		Wappier.getInstance().trackAction("quit");
		DragonSDK.getInstance().initTrueOnDestroy(game);   // PeldeLia onDestroy flushes Wappier
		// The first action of the last batch being "quit" shows that the destroy flush sent the
		// action queued just before it.
		waitFor("destroy flush", () -> "quit".equals(server.last("/sdk/events").data.getJSONArray("events").getJSONObject(0).optString("action")));
	}

	@Test
	public void logoutClearsTheTokenAndCallsBothCallbacks() throws Exception {
		MainActivity game = guestLogin();
		final boolean[] called = {false};
		DragonSDK.getInstance().logout(new SDKCallbackListener.ImpLogoutCallback() {
			@Override public void onLogout() { called[0] = true; }
			@Override public void onError(Throwable ex) { }
		});
		assertNull(SharedPrefUtil.getUserToken(game));
		assertTrue(called[0]);
		// The game's own user-center callback logs this under the Passport tag.
		assertTrue(logged("Passport", "has logout"));   // the game's user-center callback
	}

	@Test
	public void createRoleReachesAppsFlyerTheStatsServerAndPeldeLia() throws Exception {
		MainActivity game = guestLogin();
		Token token = SharedPrefUtil.getUserToken(game);
		AppsFlyerLib.tracked.clear();
		DragonSDK.getInstance().createRole("s7", token.getUserId(), "r42", "Knight", "Server 7");

		// Role creation records exactly one AppsFlyer event.
		assertEquals(Arrays.asList("registration:"), AppsFlyerLib.tracked);
		StubServer.Req ping = server.await("/service/ping/addrole", 5000);
		assertEquals(token.getUserId() + " s7 r42 Knight", ping.params.get("sourceuserid") + " " + ping.params.get("server")
				+ " " + ping.params.get("roleid") + " " + ping.params.get("rolename"));
		String last = null;
		for (JSONObject e : Wappier.mDatabaseLayer.readEvents().values()) last = e.optString("action");
		// Built by eventMonitorForGuide as guide:serverId:roleId:extra, with server "1", role
		// "r42" and extra "Knight".
		assertEquals("guide:1:r42:Knight", last);
	}
}
