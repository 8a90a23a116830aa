/*
 * Tests the pay web page. The first test reports an expired certificate to the page's
 * WebViewClient and expects only cancel. The second logs in as a guest with pay type mycard and
 * opens the pay page from the game's button. It fetches the order HTML the way the WebView would,
 * passes the page's jscall payload to its JavaScript interface and pays on the stub server. It
 * then closes the page and checks the pay callback, the order-info request, the game's log line
 * and a single Wappier purchase event. recordPayCallbacks must run after login and before paying
 * so that the PAY message is captured.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.brinevia.SdkTestCase;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.PeldeLiaCallbackListener;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.PeldeLiaSDKDo;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sdk.wappier.com.Wappier;

public class OtherPayTest extends SdkTestCase {

	/**
	 * Messages of PAY callbacks, in the order they arrive; the test reads the first.
	 */
	private final List<String> payCallbacks = new ArrayList<String>();

	/** Records the PeldeLia pay callbacks on their way to the game's listener. */
	private void recordPayCallbacks() throws Exception {
		// Swaps the SDK singleton's private listener for a wrapper. Every action is still passed
		// on to the game's listener, so the game's own log lines still appear.
		Field field = PeldeLiaSDKDo.class.getDeclaredField("callbackListener");
		field.setAccessible(true);
		final PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener game =
				(PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener) field.get(PeldeLiaSDK.getInstance());
		field.set(PeldeLiaSDK.getInstance(), (PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener) (action, msg) -> {
			if (action == PeldeLiaSDK.PAY) {
				payCallbacks.add(msg);
			}
			game.callback(action, msg);
		});
	}

	/** What the page load does on a device: the WebView's post of the request data to pay/createOrderView. */
	private String loadOrderPage(PaidActivity page, String requestData) throws Exception {
		// The url comes from the same Request method the page uses. setDoOutput(true) makes
		// HttpURLConnection send a POST with the encoded request data as its body.
		URL url = new URL(Request.getInstance().getCreateOrderViewUrl(page, requestData));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(Util.encode(requestData).getBytes("UTF-8"));
		}
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			for (int b; (b = in.read()) != -1; ) {
				html.write(b);
			}
		}
		return html.toString("UTF-8");
	}

	/** Gives the page an expired certificate, taps the dialog's continue (if any) and cancel, and returns what the page answered. */
	static String expiredCertificateAnswers(WebView page) {
		final StringBuilder answers = new StringBuilder();
		// Records which handler methods the page calls; a result of just "cancel" means proceed
		// was never called.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { answers.append("proceed "); }
			@Override public void cancel() { answers.append("cancel"); }
		};
		SslCertificate expired = new SslCertificate("sdk.games.example", "Stand-in CA", new Date(0), new Date(1000));
		// Calls the page's own WebViewClient the way a WebView reports an expired certificate.
		shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, new SslError(SslError.SSL_EXPIRED, expired, "https://sdk.games.example/"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Both dialog buttons are clicked, positive first, so continuing from the dialog must not
		// lead to proceed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs any work the clicks posted to the main looper before the answers are read.
		shadowOf(Looper.getMainLooper()).idle();
		return answers.toString();
	}

	@Test
	public void payPageWithAnExpiredCertificateIsNotLoaded() throws Exception {
		tap(button(startGame(), "登录")); // GLInit
		// The page is built directly with an empty JSON object as requestData; the earlier tap
		// runs init first.
		PaidActivity page = Robolectric.buildActivity(PaidActivity.class, new Intent().putExtra("requestData", "{}")).setup().get();
		assertEquals("cancel", expiredCertificateAnswers((WebView) view(page, "peldelia_webview")));
	}

	@Test
	public void otherPayPageReportsTheOrderAndOnCloseAPaidOrderIsCalledBackAndTracked() throws Exception {
		server.setPayType("mycard");
		final MainActivity game = startGame();
		tap(view(openLogin(game), "peldelia_btn_login_device"));
		waitFor("token stored", () -> SharedPrefUtil.getUserToken(game) != null);
		recordPayCallbacks();
		tap(button(game, "充值"));
		waitFor("pay page opened", () -> shadowOf(game).peekNextStartedActivity() != null);

		Intent intent = shadowOf(game).getNextStartedActivity();
		ActivityController<PaidActivity> controller = Robolectric.buildActivity(PaidActivity.class, intent).setup();
		PaidActivity page = controller.get();
		String requestData = intent.getStringExtra("requestData");
		// The pay type set on the server comes back in the intent's request data.
		assertEquals("mycard", new JSONObject(requestData).getString("payType"));
		String html = loadOrderPage(page, requestData);
		// +15 is the length of "control.jscall(", so the cut starts at the argument and ends
		// before ");</script>". Parsing it inside brackets as a JSON array turns the string
		// literal back into the raw JSON the page passes.
		String literal = html.substring(html.indexOf("control.jscall(") + 15, html.indexOf(");</script>"));
		String call = new JSONArray("[" + literal + "]").getString(0);
		WebView webView = (WebView) view(page, "peldelia_webview");
		((PaidActivity.JsInteration) shadowOf(webView).getJavascriptInterface("control")).jscall(call);
		// The order id comes from the call's data object, and the server holds that order for the
		// pack1 item.
		String orderId = new JSONObject(call).getJSONObject("data").getString("orderId");
		assertEquals("com.peldelia.dog.android.pack1", server.order(orderId).getString("itemId"));

		// Pays the order on the server the way the user would on the page.
		assertTrue(server.payOrder(orderId));   // the user pays on the page
		tap(view(page, "peldelia_imgbtn_close"));
		assertTrue(page.isFinishing());
		// The callback is awaited only after the activity has gone through pause, stop and
		// destroy.
		controller.pause().stop().destroy();
		waitFor("pay callback", () -> !payCallbacks.isEmpty());

		JSONObject paid = new JSONObject(payCallbacks.get(0));
		assertEquals(orderId, paid.getString("orderId"));
		assertEquals("com.peldelia.dog.android.pack1", paid.getString("productId"));
		assertEquals("mycard", paid.getString("payType"));
		// Before calling back, the SDK asked the server for this order's info.
		assertEquals(orderId, server.last("/pay/getOrderInfo").data.getString("orderId"));
		assertTrue("the game's pay callback logs the order id", logged("Passport", orderId));
		int tracked = 0;
		// Counts the PURCHASE events stored for this order. Payload and currency are joined, so
		// "mycard CNY" checks both at once.
		for (JSONObject event : Wappier.mDatabaseLayer.readEvents().values()) {
			if ("PURCHASE".equals(event.optString("type")) && orderId.equals(event.optString("orderId"))) {
				tracked++;
				assertEquals("mycard CNY", event.optString("payload") + " " + event.optString("currency"));
			}
		}
		assertEquals("purchase reported to Wappier once", 1, tracked);
	}
}
