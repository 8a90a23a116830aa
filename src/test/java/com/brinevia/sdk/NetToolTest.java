/*
 * Checks that NetTool's passport and payment calls and the ChannelStatistics pings are signed by
 * the rule signature recomputes. answers collects each callback's raw reply under its call name.
 * The first test waits for all seven replies, then compares codes, signatures, consumer keys and
 * ids with what the server received. The second test passes spaces, '*' and '~' in values and in a
 * secret to pin down which characters the encoding escapes.
 */
package com.brinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brinevia.SdkTestCase;
import com.brinevia.channelstatistics.ChannelStatistics;
import com.brinevia.sdk.pojo.Token;
import com.brinevia.util.json.JsonUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

public class NetToolTest extends SdkTestCase {

	/** OAuth rule: md5(enc(secret)&POST&enc(url)&enc(params sorted by key)), enc = RFC 3986 percent-encoding. */
	public static String signature(String secret, StubServer.Req r) throws Exception {
		// Works on the body exactly as posted, so values keep the encoded form the client sent.
		List<String> pairs = new ArrayList<String>(Arrays.asList(r.body.split("&")));
		// The signature pair is dropped because it is computed over the remaining pairs.
		pairs.removeIf(p -> p.startsWith("oauth_signature="));
		// Sorts by key only. Pairs with equal keys keep their posted order because List.sort is
		// stable.
		pairs.sort((a, b) -> a.substring(0, a.indexOf('=')).compareTo(b.substring(0, b.indexOf('='))));
		// The joined pairs are encoded again, so their '&' and '=' become %26 and %3D and any %XX
		// becomes %25XX.
		String base = enc(secret) + "&POST&" + enc("https://" + r.host + r.path) + "&" + enc(String.join("&", pairs));
		// %032x pads to 32 hex digits, keeping the leading zeros a BigInteger drops.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(base.getBytes("UTF-8"))));
	}

	private static String enc(String s) throws Exception {
		StringBuilder out = new StringBuilder();
		for (byte b : s.getBytes("UTF-8")) {
			// Masking makes the byte unsigned, so non-ASCII bytes are not treated as negative
			// numbers.
			char c = (char) (b & 0xff);
			// Only ASCII letters, digits and -._~ pass through. A space becomes %20, '*' becomes
			// %2A and '~' stays; "é" becomes %C3%A9, one escape per UTF-8 byte.
			boolean plain = c < 128 && (Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0);
			out.append(plain ? String.valueOf(c) : String.format("%%%02X", b & 0xff));
		}
		return out.toString();
	}

	/**
	 * Keys double as the path fragments server.last looks up.
	 */
	private final Map<String, String> answers = new HashMap<String, String>();

	private NetTool.Callback answer(final String call) {
		return result -> answers.put(call, result);
	}

	private Map<String, String> params(String key, String value) {
		// The client's base product parameters plus one call-specific field.
		Map<String, String> p = NetTool.getInstance().productParams();
		p.put(key, value);
		return p;
	}

	@Test
	public void passportAndPayCallsArePostedSignedAndAnswered() throws Exception {
		startGame();
		NetTool net = NetTool.getInstance();
		net.bridging("peldelia", params("openid", "op-1"), answer("bridging/peldelia"));
		net.quicklog("peldelia", params("u", "guest-1"), answer("quicklog/peldelia"));
		net.auth("peldelia", params("u", "player-1"), answer("auth/peldelia"));
		net.register("peldelia", params("u", "newbie-1"), answer("register/peldelia"));
		net.bindplatment("peldelia", params("openid", "op-1"), answer("bindplatment"));
		server.failNext("/notify", 2);   // one failure the client sees: retried 3 s later
		net.notify("peldelia", params("order_sn", "SN-1"), answer("payment/notify"));
		waitFor("bridging answer", () -> answers.containsKey("bridging/peldelia"));
		Token token = new JsonUtil().parserJson(new JSONObject(answers.get("bridging/peldelia")).getString("data"), Token.class);
		net.recharge(token.getToken(), "peldelia", token.getUserId(), "6", "1", "google", "pack1", "Gems 60", "1", "x", "",
				"USD", "0", "1", answer("payment/recharge"));
		// Seven replies: the five passport calls, notify and recharge.
		waitFor("every answer", () -> answers.size() == 7);

		for (String call : answers.keySet()) {
			JSONObject answer = new JSONObject(answers.get(call));
			assertEquals(call + " " + answer, 0, answer.getInt("code"));
			StubServer.Req r = server.last(call);
			// Recharge is signed with the pay secret and every other call with the passport
			// secret.
			String secret = call.equals("payment/recharge") ? "dragon_pay_secret" : "dragon_passport_secret";
			assertEquals(call, signature(secret, r), r.params.get("oauth_signature"));
		}
		assertNotNull(new JSONObject(answers.get("payment/recharge")).getJSONObject("data").getString("order_sn"));
		assertEquals("dragon_pay_key " + token.getUserId() + " Gems 60", server.last("/recharge").params.get("oauth_consumer_key")
				+ " " + server.last("/recharge").params.get("pu") + " " + server.last("/recharge").params.get("tl"));
		assertEquals("dragon_passport_key 10001 1001", server.last("/quicklog").params.get("oauth_consumer_key") + " "
				+ server.last("/quicklog").params.get("pj") + " " + server.last("/quicklog").params.get("ch"));
	}

	@Test
	public void signatureBaseStringPercentEncodesReservedCharacters() throws Exception {
		startGame();
		// Reserved characters in the product name and server fields must be encoded the same way
		// in the body and in the signature.
		NetTool.getInstance().recharge("t", "peldelia", "1", "6", "1", "google", "pack 1*~", "Gems", "s 1*~", "x", "",
				"USD", "0", "1", answer("recharge"));
		// Re-initialising with a secret that contains a space, '*' and '~' checks that the secret
		// itself is encoded in the base string.
		ChannelStatistics.getInstance().init(RuntimeEnvironment.getApplication(), "s3 cr*t~", "dog", "peldelia", "1001");
		ChannelStatistics.getInstance().createRole("1", "s 1*~", "r 1*~", "Knight");
		StubServer.Req recharge = server.await("/payment/recharge", 5000), role = server.await("/service/ping/addrole", 5000);
		assertEquals("pack 1*~", recharge.params.get("pn"));
		assertEquals(signature("dragon_pay_secret", recharge), recharge.params.get("oauth_signature"));
		assertEquals("r 1*~", role.params.get("roleid"));
		assertEquals(signature("s3 cr*t~", role), role.params.get("oauth_signature"));
	}
}
