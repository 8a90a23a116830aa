/*
 * Robolectric tests of the static NetConnectService calls against the test server (StubServer).
 * Each account call gets a Handler on the main looper. The test waits for the message the library
 * posts to that handler and checks the message's what code and obj. Before each test, init keeps a
 * copy of every posted message and sets the app key, private key and channel. Account tests also
 * read the remembered password from the library's SQLite table. The stat and pay tests recompute
 * the MD5 tokens that the requests carry.
 */
package com.mirevo.gamecenter.netconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.brinevia.SdkTestCase;
import com.mirevo.gamecenter.netconnect.bean.GameInfo;
import com.mirevo.gamecenter.netconnect.bean.UserInfo;
import com.mirevo.gamecenter.netconnect.db.GameDBHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

public class NetConnectServiceTest extends SdkTestCase {

	/**
	 * Passed to initParams and hashed again by the token checks, so both uses must see the same
	 * value.
	 */
	private static final String KEY = "hub-private-key";

	/**
	 * Appended to on the main looper by the handler. next() reads it by position, and nothing in
	 * this class removes entries.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private Handler handler;
	private Context context;

	@Before
	public void init() {
		context = RuntimeEnvironment.getApplication();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the original once handleMessage
				// returns, so storing msg itself could leave a reused object in the list.
				messages.add(Message.obtain(msg));
			}
		};
		NetConnectService.initParams("game77", KEY, "ch9");
	}

	/** The next message the library posts to the game's handler. */
	private Message next() throws Exception {
		// The size is taken before waiting, so the returned message is the first one posted after
		// the call, not an older one still in the list.
		final int seen = messages.size();
		waitFor("handler message", () -> messages.size() > seen);
		return messages.get(seen);
	}

	private static String md5(String s) throws Exception {
		// %032x gives 32 lowercase hex digits and keeps the leading zeros that BigInteger would
		// drop. For example, a digest beginning with byte 0x0a still gives a string starting "0a"
		// and 32 characters long.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/**
	 * Returns the password stored for the username in login_user, or null when no row matches.
	 */
	private String rememberedPassword(String username) {
		Cursor c = GameDBHelper.getInstance(context).getReadableDatabase()
				.rawQuery("SELECT password FROM login_user WHERE username = ?", new String[] {username});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void registerThenLoginPostsTheUserAndRemembersIt() throws Exception {
		NetConnectService.doRegisterAccount(context, handler, "hero1", "pw1");
		Message registered = next();
		assertEquals(NetConfig.TAG_CALLBACK_SUCCESS_REG, registered.what);
		assertEquals("hero1", ((UserInfo) registered.obj).getUsername());

		NetConnectService.doLoginAccount(context, handler, "hero1", "pw1");
		Message login = next();
		assertEquals(NetConfig.TAG_CALLBACK_SUCCESS, login.what);
		UserInfo user = (UserInfo) login.obj;
		assertEquals("hero1", user.getUsername());
		// The login must return the user id the registration produced, so both calls reached the
		// same server account.
		assertEquals(((UserInfo) registered.obj).getUserId(), user.getUserId());
		assertNotNull(user.getSign());
		assertEquals("pw1", rememberedPassword("hero1"));
		StubServer.Req req = server.last("/2/user/login");
		assertEquals("game77", req.params.get("appkey"));
		assertEquals("ch9", req.params.get("chid"));
		assertEquals("https", req.scheme);
	}

	@Test
	public void loginWithAWrongPasswordPosts17AndOtherFailures16() throws Exception {
		NetConnectService.doRegisterAccount(context, handler, "hero2", "pw2");
		next();
		NetConnectService.doLoginAccount(context, handler, "hero2", "nope");
		assertEquals(NetConfig.TAG_CALLBACK_FAILED_PWD, next().what);
		NetConnectService.doLoginAccount(context, handler, "nobody", "pw2");
		assertEquals(NetConfig.TAG_CALLBACK_FAILED, next().what);
		server.failNext("/2/user/login", 3);   // no answer to any of its three tries
		// After every try has gone unanswered, the result is the same generic failure as for an
		// unknown user, not the wrong-password code.
		NetConnectService.doLoginAccount(context, handler, "hero2", "pw2");
		assertEquals(NetConfig.TAG_CALLBACK_FAILED, next().what);
	}

	@Test
	public void registeringAnExistingAccountPosts19() throws Exception {
		NetConnectService.doRegisterAccount(context, handler, "hero3", "pw3");
		next();
		NetConnectService.doRegisterAccount(context, handler, "hero3", "other");
		assertEquals(NetConfig.TAG_CALLBACK_FAILED_REGEXIST, next().what);
		// The refused second registration must leave the first password stored.
		assertEquals("pw3", rememberedPassword("hero3"));
	}

	@Test
	public void changePasswordPosts15WithTheNewPasswordOr16WithTheServersMessage() throws Exception {
		NetConnectService.doRegisterAccount(context, handler, "hero4", "old4");
		next();
		NetConnectService.callChangePwd(context, handler, "old4", "new4", "hero4");
		Message changed = next();
		assertEquals(NetConfig.TAG_CALLBACK_SUCCESS, changed.what);
		assertEquals("new4", changed.obj);
		// On success obj is the new password. Once it has changed, reusing the old password is
		// refused, and obj carries the server's message text.
		NetConnectService.callChangePwd(context, handler, "old4", "new5", "hero4");
		Message refused = next();
		assertEquals(NetConfig.TAG_CALLBACK_FAILED, refused.what);
		assertEquals("wrong password", refused.obj);
	}

	@Test
	public void gameInfoPosts15WithTheGame() throws Exception {
		NetConnectService.doGameInfo(context, handler);
		Message info = next();
		assertEquals(NetConfig.TAG_CALLBACK_SUCCESS, info.what);
		GameInfo game = (GameInfo) info.obj;
		assertEquals("game77", game.getGid());
		assertEquals("Game game77", game.getGame_name());
		assertEquals("game_game77", game.getGame_ename());
	}

	@Test
	public void analyticsAndOnlinePingsReachTheGameCenterWithTheAuthToken() throws Exception {
		DisplayMetrics dm = new DisplayMetrics();
		dm.widthPixels = 720;
		dm.heightPixels = 1280;
		NetConnectService.callGameAnalytics(context, "2.1", dm);
		NetConnectService.doOnlinePNum(context, "10001", "3", "mage", "12", "1", "sess-1");
		// Neither call takes a handler, so the server's request log is the only place to observe
		// them. await waits up to 5000 ms per path.
		StubServer.Req active = server.await("/2/stat/active", 5000);
		StubServer.Req online = server.await("/2/stat/online", 5000);
		assertNotNull(active);
		assertNotNull(online);
		// Resolution is sent as width*height from the DisplayMetrics, here 720*1280.
		assertEquals("720*1280", active.params.get("resolution"));
		assertEquals("2.1", active.params.get("sdkversion"));
		assertEquals("12", online.params.get("level"));
		assertEquals("sess-1", online.params.get("sessid"));
		// AuthToken = md5( md5(time + private key).substring(5, 21) )
		for (Map<String, String> p : new Map[] {active.params, online.params}) {
			assertEquals("game77", p.get("appkey"));
			// The expected token is rebuilt from the time each request actually sent, so the check
			// does not depend on the clock. substring(5, 21) keeps 16 of the 32 hex characters
			// before the outer hash.
			assertEquals(md5(md5(p.get("time") + KEY).substring(5, 21)), p.get("token"));
		}
	}

	@Test
	public void payWebViewUrlCarriesItsFieldsAndTheirMd5Token() throws Exception {
		// With the first overload, the last argument comes back in e; with the priced overload,
		// the price comes back in c. e must read back as role=7&x, so the URL has to
		// percent-encode its & and =.
		String plain = NetConnectService.getPayWebViewUrl(context, "pub1", KEY, "s2", "u3", "role=7&x");
		String priced = NetConnectService.getPayWebViewUrl(context, "pub1", KEY, "s2", "u3", "cb", "30");
		for (String url : new String[] {plain, priced}) {
			Uri uri = Uri.parse(url);
			assertEquals("https://pay.gamehub.example", uri.getScheme() + "://" + uri.getHost());
			// The token is the MD5 of i and c from the URL, then u3, s2, pub1 and the key, then d,
			// in exactly this order. i, c and d are read back from the URL, so their generated
			// values need not be known.
			String expected = md5(uri.getQueryParameter("i") + uri.getQueryParameter("c") + "u3" + "s2" + "pub1" + KEY
					+ uri.getQueryParameter("d"));
			assertEquals(expected, uri.getQueryParameter("t"));
			assertEquals("ch9", uri.getQueryParameter("h"));
			assertEquals("22", uri.getQueryParameter("p"));
		}
		assertEquals("100", Uri.parse(plain).getQueryParameter("c"));
		assertEquals("role=7&x", Uri.parse(plain).getQueryParameter("e"));
		assertEquals("30", Uri.parse(priced).getQueryParameter("c"));
		// A price of "0" gives c=100, the same as the overload without a price. The surrounding &
		// signs show that c sits between other parameters.
		assertTrue(NetConnectService.getPayWebViewUrl(context, "pub1", KEY, "s2", "u3", "cb", "0").contains("&c=100&"));
	}
}
