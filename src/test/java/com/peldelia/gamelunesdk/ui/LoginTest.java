/*
 * Drives the SDK login screen from the game. The tests cover account login ending in the game's
 * callback, the server's error text shown as a toast, local checks on empty fields, and guest
 * login by device. standardLogin switches to the account form, fills both fields and submits; it
 * returns the same activity so a test can type again and resubmit.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brinevia.SdkTestCase;
import com.brinevia.sdk.pojo.Token;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.db.dao.UserDao;

import org.junit.Test;

import stub.StubServer;

public class LoginTest extends SdkTestCase {

	private LoginActivity standardLogin(LoginActivity login, String user, String password) throws Exception {
		tap(view(login, "peldelia_btn_login_standard"));
		((EditText) view(login, "peldelia_edit_username")).setText(user);
		((EditText) view(login, "peldelia_edit_password")).setText(password);
		tap(view(login, "peldelia_btn_login"));
		return login;
	}

	@Test
	public void accountLoginFromTheGameEndsInItsLoginCallbackWithThePassportToken() throws Exception {
		String uid = account("player01", "secret1", "p1@mail.example");
		final MainActivity game = startGame();
		standardLogin(openLogin(game), "player01", "secret1");
		// A stored token is the test's sign that the login chain has finished.
		waitFor("token stored", () -> SharedPrefUtil.getUserToken(game) != null);

		StubServer.Req bridging = server.last("/bridging/peldelia");
		// The bridging call must carry the openId the server holds for this account and the typed
		// username.
		assertEquals(server.account(uid).getString("openId"), bridging.params.get("openid"));
		assertEquals("player01", bridging.params.get("username"));
		Token token = SharedPrefUtil.getUserToken(game);
		assertTrue(logged("Passport", token.getUserId()));   // the game's onSuccess logs the uid
		// The login ping can arrive after the token is stored, so it is awaited for up to 5 s. Its
		// sourceuserid must be the stored token's user id.
		assertNotNull("login ping", server.await("/service/ping/login", 5000));
		assertEquals(token.getUserId(), server.last("/service/ping/login").params.get("sourceuserid"));
		assertEquals("player01", UserDao.getInstance(game).getLast().getUsername());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		account("player02", "secret2", "p2@mail.example");
		MainActivity game = startGame();
		standardLogin(openLogin(game), "player02", "pass354");
		waitFor("answer", () -> server.last("/login/bypwd") != null && lastToast() != null);
		assertEquals("Account or password error", lastToast());
		// Each byte of the digest must be written as two hex digits; dropping the first byte's
		// leading zero would give 30 characters and fail here.
		assertEquals("md5 with its leading zero byte", "00bebab9f9316b689657d0d00c0d546c", server.last("/login/bypwd").data.getString("pwd"));
		// A refused login stores no token.
		assertNull(SharedPrefUtil.getUserToken(game));
	}

	@Test
	public void emptyAccountOrPasswordShowsItsToastAndSendsNothing() throws Exception {
		// The username is checked first: an empty username with a password set gives the account
		// toast. The lines below then set the username and clear the password.
		LoginActivity login = standardLogin(openLogin(startGame()), "", "secret3");
		assertEquals(string("peldelia_account_cannot_empty"), lastToast());
		((EditText) view(login, "peldelia_edit_username")).setText("player03");
		((EditText) view(login, "peldelia_edit_password")).setText("");
		tap(view(login, "peldelia_btn_login"));
		assertEquals(string("peldelia_password_cannot_empty"), lastToast());
		// No auth-code request, so both checks stop the login before any network call.
		assertNull(server.last("/auth/getAuthCode"));
	}

	@Test
	public void guestLoginLogsInByDevice() throws Exception {
		final MainActivity game = startGame();
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login_device"));
		waitFor("token stored", () -> SharedPrefUtil.getUserToken(game) != null);
		// The device login request must carry a device value, and the stored user is typed Guest.
		assertNotNull(server.last("/login/bydevice").data.getString("device"));
		assertEquals("Guest", UserDao.getInstance(game).getLast().getUserType());
		// A finished guest login closes the login activity.
		assertTrue(login.isFinishing());
	}
}
