package sdk.wappier.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brinevia.SdkTestCase;
import com.peldelia.gamelunesdk.PeldeLiaSDK;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sdk.wappier.com.util.CurrencyValidator;

public class WappierTest extends SdkTestCase {

	@Test
	public void sessionEventsAreStoredThenFlushedToTheEventsServer() throws Exception {
		tap(button(startGame(), "登录"));   // GLInit starts Wappier (peldelia_wappier_state = 1)
		Wappier.getInstance().trackAction("tutorial_done");
		Wappier.getInstance().trackPurchase(4.99, "USD", "GPA.1", "pack1", "tok1", "gems");
		// Advancing the looper clock by 16 s is what lets the TIME_SPENT value reach the 16000
		// checked below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		// This is set before the pause so that the flush's answer carries registered false, which
		// the preference checks at the end then see.
		server.setDeviceRegistered(false);
		PeldeLiaSDK.getInstance().onPause();   // time spent (> 15 s), then flush
		waitFor("flush completed", () -> logged("Wappier", "Flushed events"));

		JSONArray events = server.last("/sdk/events").data.getJSONArray("events");
		String types = "";
		for (int i = 0; i < events.length(); i++) {
			types += events.getJSONObject(i).getString("type") + " ";
		}
		// The checks below rely on this order: index 2 is the action, 3 the purchase and 4 the
		// time spent.
		assertEquals("FIRST_RUN OPEN INAPP_ACTION PURCHASE TIME_SPENT ", types);
		assertEquals("tutorial_done", events.getJSONObject(2).getString("action"));
		JSONObject purchase = events.getJSONObject(3);
		assertEquals("GPA.1", purchase.getString("orderId"));
		assertEquals("pack1", purchase.getJSONObject("extra").getString("productId"));
		assertTrue(Long.parseLong(events.getJSONObject(4).getString("timeSpent")) >= 16000);
		// Events that the server accepted are removed from the local database.
		assertTrue("sent events deleted", Wappier.mDatabaseLayer.readEvents().isEmpty());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("is device registered", true));
		assertTrue(prefs.getLong("sent timestamp", 0) > 0);
		assertTrue(prefs.getBoolean("store_not_reged", false));
	}

	@Test
	public void unregisteredDeviceStoresOnlyWhatTheResendRulesAllow() throws Exception {
		tap(button(startGame(), "登录"));
		Wappier w = Wappier.getInstance();
		SessionStore store = Wappier.sSessionStore;
		// store_not_reged (default): first run and purchases always, actions and time never, open once a day
		assertTrue(w.timeElapsed("FIRST_RUN") && w.timeElapsed("PURCHASE"));
		assertFalse(w.timeElapsed("INAPP_ACTION") || w.timeElapsed("TIME_SPENT"));
		assertFalse("no stored day counts as today", w.timeElapsed("OPEN"));
		// An old stored date makes OPEN due once; that call stores today, so the next call is
		// false again.
		store.putString("last_date", "2000-01-01");
		assertTrue(w.timeElapsed("OPEN"));
		assertFalse("today was stored", w.timeElapsed("OPEN"));
		// not storing for unregistered devices: nothing until the resend period after the last send is over
		store.putBoolean("store_not_reged", false);
		// Trace: the period is 60000 ms; a send just now leaves 0 ms elapsed, so false; a send
		// 61000 ms ago exceeds the period, so true.
		store.putLong("resend after period", 60000);
		store.putLong("sent timestamp", System.currentTimeMillis());
		assertFalse(w.timeElapsed("PURCHASE"));
		store.putLong("sent timestamp", System.currentTimeMillis() - 61000);
		assertTrue(w.timeElapsed("PURCHASE"));
		// purchases need an ISO 4217 currency
		assertTrue(CurrencyValidator.isValid("USD"));
		assertFalse(CurrencyValidator.isValid("usd") || CurrencyValidator.isValid("ABC") || CurrencyValidator.isValid(null));
	}

	@Test
	public void sessionStartsInAnAppWithNoMetaData() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Nulling the bundle checks that startSession still records its events when the app has no
		// meta-data at all.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		Wappier.getInstance().startSession(app);
		assertEquals(2, Wappier.mDatabaseLayer.readEvents().size());   // first run and open
	}
}
