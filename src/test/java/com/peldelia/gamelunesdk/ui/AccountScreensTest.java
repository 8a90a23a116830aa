/*
 * Robolectric tests of the SDK's LoginActivity flows, driven through its views by resource id
 * against the test server (StubServer). They cover registration with each validation rule,
 * forgot-password through a mailed code, and a code check that outlives the screen being destroyed
 * or backgrounded. They also cover the saved-accounts shortcut screen with expired tokens, and
 * social login through the web page's JavaScript bridge or a deep link. A login is detected by the
 * game's stored passport token changing, and the server's request log shows which login path was
 * taken.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinevia.SdkTestCase;
import com.brinevia.sdk.pojo.Token;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.Resource;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountScreensTest extends SdkTestCase {

	private void type(LoginActivity screen, String id, String text) {
		((EditText) view(screen, id)).setText(text);
	}

	/**
	 * Resolves the id name against the row's own context and reads that TextView inside a list
	 * row.
	 */
	private String text(View row, String id) {
		return ((TextView) row.findViewById(Resource.getId(row.getContext(), id))).getText().toString();
	}

	/**
	 * Taps the account-login button first, because the username and password fields are looked up
	 * only after that tap.
	 */
	private void passwordLogin(LoginActivity login, String user, String password) throws Exception {
		tap(view(login, "peldelia_btn_login_standard"));
		type(login, "peldelia_edit_username", user);
		type(login, "peldelia_edit_password", password);
		tap(view(login, "peldelia_btn_login"));
	}

	/** Waits until the game holds a passport token other than the one it had. */
	private Token loggedIn(final MainActivity game, final Token before) throws Exception {
		// A token counts only when it differs from before, so a second login waits for a new token
		// instead of returning the old one. With before null, any token counts.
		waitFor("logged in", () -> {
			Token now = SharedPrefUtil.getUserToken(game);
			return now != null && (before == null || !now.getToken().equals(before.getToken()));
		});
		return SharedPrefUtil.getUserToken(game);
	}

	@Test
	public void registerShowsEachRuleThenRegistersAndLogsIn() throws Exception {
		MainActivity game = startGame();
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login_standard"));
		tap(view(login, "peldelia_txt_register"));
		// Each rejected row differs from the final valid row in one field, so the expected toast
		// names the rule that field breaks. The last row has no toast and must register.
		String[][] cases = { // account, email, password, again, toast
				{ "", "p11@mail.test", "secret1", "secret1", "peldelia_account_cannot_empty" },
				{ "_player11", "p11@mail.test", "secret1", "secret1", "peldelia_account_rule_to" },
				{ "pl11", "p11@mail.test", "secret1", "secret1", "peldelia_account_rule_length" },
				{ "pl#yer11", "p11@mail.test", "secret1", "secret1", "peldelia_account_rule" },
				{ "player11", "", "secret1", "secret1", "peldelia_email_cannot_empty" },
				{ "player11", "p11@mail", "secret1", "secret1", "peldelia_email_input_true" },
				{ "player11", "p11@mail.test", "", "", "peldelia_password_cannot_empty" },
				{ "player11", "p11@mail.test", "secret1-", "secret1-", "peldelia_password_rule_to" },
				{ "player11", "p11@mail.test", "sec1", "sec1", "peldelia_password_rule_length" },
				{ "player11", "p11@mail.test", "sec#ret1", "sec#ret1", "peldelia_password_rule" },
				{ "player11", "p11@mail.test", "secret1", "secret2", "peldelia_password_inconformity" },
				{ "player11", "p11@mail.test", "secret1", "secret1", null } };
		for (String[] c : cases) {
			type(login, "peldelia_edit_username", c[0]);
			type(login, "peldelia_edit_email", c[1]);
			type(login, "peldelia_edit_password", c[2]);
			type(login, "peldelia_edit_again_password", c[3]);
			tap(view(login, "peldelia_btn_register"));
			// A rejected row must not have sent /user/register; since the valid row comes last,
			// any request seen here came from a bad row.
			if (c[4] != null) {
				assertEquals(String.join("|", c), string(c[4]), lastToast());
				assertNull(server.last("/user/register"));
			}
		}
		// Waiting for a token after the valid row shows that registering also logs the user in.
		loggedIn(game, null);
		assertEquals("p11@mail.test", server.last("/user/register").data.getString("email"));
		assertEquals("player11", UserDao.getInstance(game).getLast().getUsername());
	}

	@Test
	public void forgotPasswordSendsAndVerifiesTheCodeSetsTheNewPasswordAndLogsIn() throws Exception {
		account("player12", "oldpass1", "p12@mail.test");
		MainActivity game = startGame();
		final LoginActivity login = openLogin(game);
		// Once the code has been mailed, the send button must be disabled while its countdown
		// runs.
		assertFalse(mailTheCode(login).isEnabled());
		tap(view(login, "peldelia_btn_password_reset"));
		waitFor("new password step", () -> view(login, "peldelia_btn_confirm") != null);
		assertEquals("player12", ((TextView) view(login, "peldelia_txt_nikename")).getText().toString());
		type(login, "peldelia_edit_password", "newpass1");
		type(login, "peldelia_edit_again_password", "newpass1");
		tap(view(login, "peldelia_btn_confirm"));
		// The token is kept so the next wait requires a fresh one from the password login.
		Token reset = loggedIn(game, null);

		LoginActivity again = openLogin(game); // the shortcut screen: switch to the account login
		tap(view(again, "peldelia_txt_login_change"));
		passwordLogin(again, "player12", "newpass1");
		loggedIn(game, reset);
	}

	/** Opens the forgot-password screen from the account login, has the code mailed and types it; returns the send button. */
	private TextView mailTheCode(LoginActivity login) throws Exception {
		tap(view(login, "peldelia_btn_login_standard"));
		tap(view(login, "peldelia_txt_forget_account_and_password"));
		type(login, "peldelia_edit_email", "p12@mail.test");
		final TextView send = (TextView) view(login, "peldelia_txt_send_code");
		tap(send);
		// The code is typed only after the countdown shows 59, and it is read from the server's
		// outbox for that address.
		waitFor("count down", () -> "59".equals(send.getText().toString()));
		type(login, "peldelia_edt_code", server.outboxCode("p12@mail.test"));
		return send;
	}

	/** Opens the forgot-password screen, has the code mailed and taps reset: the code check is on its way. */
	private ActivityController<LoginActivity> checkingTheCode() throws Exception {
		account("player12", "oldpass1", "p12@mail.test");
		MainActivity game = startGame();
		tap(button(game, "登录"));
		// The screen is built from the intent the game started and wrapped in an
		// ActivityController, so callers can step its lifecycle by hand.
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		LoginActivity login = screen.get();
		mailTheCode(login);
		// The click is made directly rather than through tap, and the controller is returned at
		// once, so the caller moves the screen through its lifecycle while the check is pending.
		view(login, "peldelia_btn_password_reset").performClick();
		return screen;
	}

	/** Waits until the code check's answer has reached the main looper and runs it. */
	private void codeCheckAnswered() throws Exception {
		// The private request pool is read by reflection so the wait can tell when no request
		// thread is still running. Idling the main looper then runs whatever answer was posted
		// there.
		Field pool = Request.class.getDeclaredField("fixedThreadPool");
		pool.setAccessible(true);
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(Request.getInstance());
		// Both conditions are needed: the log proves the check was sent, and zero active threads
		// show that its handling has finished.
		waitFor("the answer", () -> server.last("/user/exchangeforforgotpwd") != null && requests.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingTheForgotPasswordScreenWhileTheCodeIsCheckedIsNoCrash() throws Exception {
		// The screen is destroyed before the answer runs, and the test passes if running that
		// answer throws nothing.
		checkingTheCode().pause().stop().destroy();
		codeCheckAnswered();
	}

	@Test
	public void aCodeCheckedWhileTheGameIsInTheBackgroundShowsTheNextStepOnReturn() throws Exception {
		// Saving state and stopping puts the screen in the background. After the answer runs,
		// restart and resume must show the new-password step.
		ActivityController<LoginActivity> screen = checkingTheCode().pause().saveInstanceState(new Bundle()).stop();
		codeCheckAnswered();
		screen.restart().resume();
		assertNotNull(view(screen.get(), "peldelia_btn_confirm"));
	}

	@Test
	public void socialLoginPageWithAnExpiredCertificateIsNotLoaded() throws Exception {
		LoginActivity login = openLogin(startGame());
		tap(view(login, "peldelia_btn_login_other"));
		// The helper shared with OtherPayTest must report that the page's web view answers an
		// expired certificate with cancel.
		assertEquals("cancel", OtherPayTest.expiredCertificateAnswers((WebView) view(login, "peldelia_webview")));
	}

	@Test
	public void shortcutScreenListsSavedAccountsRemovesOneAndRefreshesAnExpiredToken() throws Exception {
		// Both accounts are logged into in turn, so both are saved, with player13b as the last one
		// used.
		account("player13a", "secret13", "a13@mail.test");
		String b = account("player13b", "secret13", "b13@mail.test");
		MainActivity game = startGame();
		passwordLogin(openLogin(game), "player13a", "secret13");
		Token token = loggedIn(game, null);
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_txt_login_change"));
		passwordLogin(login, "player13b", "secret13");
		token = loggedIn(game, token);
		UserDao users = UserDao.getInstance(game);
		User saved = users.getLast(); // its access token has expired since
		// AccessExpires is in seconds: now minus 60 puts the expiry a minute in the past, so
		// 1700000000 would become 1699999940.
		saved.setAccessExpires((int) (System.currentTimeMillis() / 1000) - 60);
		// The list still has two entries afterwards, so writing the changed user back replaces its
		// row rather than adding one.
		users.insertData(saved);

		login = openLogin(game);
		assertEquals("player13b", ((TextView) view(login, "peldelia_txt_username")).getText().toString());
		tap(view(login, "peldelia_spinner"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The last used account is listed first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("player13b", text(list.getAdapter().getView(0, null, list), "peldelia_txt_username"));
		View rowA = list.getAdapter().getView(1, null, list);
		assertEquals("player13a", text(rowA, "peldelia_txt_username"));
		// The close icon on player13a's row deletes that saved account, leaving player13b as the
		// only and last user.
		rowA.findViewById(Resource.getId(game, "peldelia_close")).performClick();
		assertEquals(1, users.selectAll().size());
		assertEquals(b, users.getLast().getUserId());
		dialog.dismiss();

		// Because the access token has expired, this login must call /login/byreflushtoken and
		// then log in by token with the server's current access token for b.
		tap(view(login, "peldelia_btn_login"));
		loggedIn(game, token);
		assertNotNull(server.last("/login/byreflushtoken"));
		assertEquals(server.account(b).getString("accessToken"), server.last("/login/bytoken").params.get("token"));
	}

	@Test
	public void shortcutLoginWithAnExpiredRefreshTokenDropsTheAccount() throws Exception {
		String uid = account("player13c", "secret13", "c13@mail.test");
		final MainActivity game = startGame();
		passwordLogin(openLogin(game), "player13c", "secret13");
		Token token = loggedIn(game, null);
		// With both tokens expired on the server, the shortcut login must drop the saved account
		// and return to the login choices.
		server.expireAccessToken(uid);
		server.expireRefreshToken(uid);
		final LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login"));
		waitFor("account dropped", () -> UserDao.getInstance(game).selectAll().isEmpty());
		waitFor("login choices", () -> view(login, "peldelia_btn_login_device") != null);
		assertNotNull(server.last("/login/byreflushtoken"));
		// The failed refresh leaves the game's previously stored token in place.
		assertEquals(token.getToken(), SharedPrefUtil.getUserToken(game).getToken());
	}

	@Test
	public void socialLoginPageLogsInThroughByThird() throws Exception {
		MainActivity game = startGame();
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login_other"));
		WebView page = (WebView) view(login, "peldelia_webview");
		// Gets the object the page registered as its JavaScript interface named control, then
		// sends it the JSON a page script would send.
		OtherLoginFragment.JsInteration control = (OtherLoginFragment.JsInteration) shadowOf(page).getJavascriptInterface("control");
		control.jscall("{\"function\":\"socialLogin\",\"data\":{\"third\":\"facebook\",\"thirdInfo\":\"fb-user-14\"}}");
		loggedIn(game, null);
		assertEquals("fb-user-14", server.last("/login/byThird").data.getString("thirdInfo"));
		// The saved user type is the third value from the call, here facebook.
		assertEquals("facebook", UserDao.getInstance(game).getLast().getUserType());
	}

	@Test
	public void loginDeepLinkLogsInThroughByThirdAndAMalformedOneIsRefused() throws Exception {
		MainActivity game = startGame();
		tap(button(game, "登录")); // the SDK is initialised
		GLApplication.getInstance().clearUser(); // as in a fresh process: nobody logged in
		// Data that is not valid JSON must show the invalid-link toast, and no /login/byThird
		// request may be sent.
		Robolectric.buildActivity(LoginActivity.class, link("{third:")).setup();
		assertEquals(string("peldelia_url_invalidation"), lastToast());
		assertNull(server.last("/login/byThird"));

		// A valid link logs in through /login/byThird and applies its language. zh must end up as
		// Locale.TAIWAN, which is zh_TW.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				link("{\"third\":\"googleplus\",\"thirdInfo\":\"g-user-14\",\"lan\":\"zh\"}")).setup().get();
		loggedIn(game, null);
		assertEquals("g-user-14", server.last("/login/byThird").data.getString("thirdInfo"));
		assertEquals(Locale.TAIWAN, login.getResources().getConfiguration().locale);
	}

	private static Intent link(String data) {
		// Uri.encode keeps the JSON's braces, quotes and colons intact inside the data query
		// parameter.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("peldelia://login?data=" + Uri.encode(data)));
	}
}
