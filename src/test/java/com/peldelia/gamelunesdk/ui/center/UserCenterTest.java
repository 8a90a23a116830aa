/*
 * Exercises the user center as the game opens it. The tests cover the account and guest variants,
 * changes to nickname, email and password with their local checks, a guest upgrade, the float
 * button service, and token refresh or logout when tokens expire. The game field is set by
 * glCenter or by a test directly, and center() and floatView() read it, so one of those must run
 * first. floatOff turns the float button off after each test, because the setting is held by the
 * SDK singleton and would carry into the next test.
 */
package com.peldelia.gamelunesdk.ui.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinevia.SdkTestCase;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.service.FloatViewService;
import com.peldelia.gamelunesdk.ui.LoginActivity;
import com.peldelia.gamelunesdk.ui.ShortcutLoginFragment;
import com.peldelia.gamelunesdk.util.Resource;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

public class UserCenterTest extends SdkTestCase {

	private MainActivity game;

	@After
	public void floatOff() {
		PeldeLiaSDK.getInstance().GLIsFloatButton(false);
	}

	private void typeLogin(LoginActivity login, String user, String password) throws Exception {
		((EditText) view(login, "peldelia_edit_username")).setText(user);
		((EditText) view(login, "peldelia_edit_password")).setText(password);
		tap(view(login, "peldelia_btn_login"));
	}

	/** The game's login with an account, then its user-center button. */
	private UserCenterActivity glCenter(String user, String password) throws Exception {
		// Logs in with the account form and waits for the token before opening the center.
		game = startGame();
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login_standard"));
		typeLogin(login, user, password);
		waitFor("login", () -> SharedPrefUtil.getUserToken(game) != null);
		return center();
	}

	private UserCenterActivity center() throws Exception {
		tap(button(game, "个人中心"));
		return follow(game, UserCenterActivity.class);
	}

	private String text(Activity screen, String id) {
		View v = view(screen, id);
		// Gives null when the id is not in the current layout, which lets tests tell the account
		// and guest variants apart.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private void type(Activity screen, String id, String value) {
		((EditText) view(screen, id)).setText(value);
	}

	private void tapExpectToast(Activity screen, String button, String toast) throws Exception {
		tap(view(screen, button));
		// The toast must equal the text of the named string resource.
		assertEquals(string(toast), lastToast());
	}

	private View floatView(ShadowWindowManagerImpl windows) {
		// Searches the root of each window for the float image; null once the service's window is
		// gone.
		for (View v : windows.getViews()) {
			View image = v.findViewById(Resource.getId(game, "peldelia_img_float"));
			if (image != null) {
				return image;
			}
		}
		return null;
	}

	private int drawable(View image) {
		// The resource id the drawable was created from, to be compared with Resource.getDrawable
		// of a name.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void centerShowsTheGlOrGuestVariantWithTheAccountsNickname() throws Exception {
		String uid = account("player10", "secret10", "p10@mail.example");
		UserCenterActivity center = glCenter("player10", "secret10");
		assertEquals(server.account(uid).getString("nickName"), text(center, "peldelia_txt_nikename"));
		assertEquals("player10", text(center, "peldelia_txt_username"));
		// The account variant shows the username but no upgrade button.
		assertNull("no bound accounts", ((ImageView) view(center, "peldelia_img_device")).getDrawable());
		assertNull(view(center, "peldelia_btn_account_upgrade"));

		// the game logs in again: the saved account is offered, the player switches to a guest
		LoginActivity login = openLogin(game);
		// The saved account is offered in ShortcutLoginFragment, whose username line shows the
		// nickname the center showed.
		assertTrue(login.getSupportFragmentManager().findFragmentById(Resource.getId(login, "peldelia_parent")) instanceof ShortcutLoginFragment);
		assertEquals(text(center, "peldelia_txt_nikename"), text(login, "peldelia_txt_username"));
		tap(view(login, "peldelia_txt_login_change"));
		tap(view(login, "peldelia_btn_login_device"));
		waitFor("guest login", login::isFinishing);
		UserCenterActivity guest = center();
		// The guest's uid is taken from the last user stored locally.
		String guestUid = UserDao.getInstance(game).getLast().getUserId();
		assertEquals(server.account(guestUid).getString("nickName"), text(guest, "peldelia_txt_nikename"));
		// The guest variant has the upgrade button and no username line.
		assertNotNull(view(guest, "peldelia_btn_account_upgrade"));
		assertNull(view(guest, "peldelia_txt_username"));
	}

	@Test
	public void nicknameRulesThenANewOneIsSavedAndShown() throws Exception {
		String uid = account("player11", "secret11", "p11@mail.example");
		UserCenterActivity center = glCenter("player11", "secret11");
		tap(view(center, "peldelia_img_update"));
		assertEquals("player11", text(center, "peldelia_txt_old_nikename"));
		// Checks run in order. Empty gives one toast, and "Drago" (5 characters) breaks the length
		// rule; neither reaches the server. "Dragon Rider" (12 characters) is accepted.
		tapExpectToast(center, "peldelia_btn_confirm_update", "peldelia_nickname_cannot_empty");
		type(center, "peldelia_edit_new_nikename", "Drago");
		tapExpectToast(center, "peldelia_btn_confirm_update", "peldelia_nickname_rule_length");
		assertNull(server.last("/user/setnickname"));

		type(center, "peldelia_edit_new_nikename", "Dragon Rider");
		tap(view(center, "peldelia_btn_confirm_update"));
		waitFor("new nickname shown", () -> "Dragon Rider".equals(text(center, "peldelia_txt_nikename")));
		assertEquals("Dragon Rider", server.account(uid).getString("nickName"));
		// A saved nickname is also written to the local user record.
		assertEquals("Dragon Rider", UserDao.getInstance(center).getLast().getNickName());
	}

	@Test
	public void emailChangesWithTheMailedCode() throws Exception {
		String uid = account("player12", "secret12", "p12@mail.example");
		UserCenterActivity center = glCenter("player12", "secret12");
		tap(view(center, "peldelia_txt_email_update"));
		waitFor("email form", () -> view(center, "peldelia_edit_code") != null);
		// Uses the code the stub server mailed to the account's current address.
		type(center, "peldelia_edit_code", server.outboxCode("p12@mail.example"));
		type(center, "peldelia_edit_email", "new12@mail");
		// "new12@mail" has no dot after the @, so the email rule refuses it before any request.
		tapExpectToast(center, "peldelia_btn_update_email", "peldelia_email_input_true");

		type(center, "peldelia_edit_email", "new12@mail.test");
		tap(view(center, "peldelia_btn_update_email"));
		// The update link is back once the email form has closed.
		waitFor("back in the center", () -> view(center, "peldelia_txt_email_update") != null);
		assertEquals("new12@mail.test", server.account(uid).getString("email"));
		assertEquals("new12@mail.test", UserDao.getInstance(center).getLast().getEmail());
	}

	@Test
	public void passwordRulesThenOnlyTheNewPasswordLogsIn() throws Exception {
		account("player13", "secret13", "p13@mail.example");
		UserCenterActivity center = glCenter("player13", "secret13");
		tap(view(center, "peldelia_txt_password_update"));
		// Checks run in order: empty, new password too short ("abc"), new password equal to the
		// old one, then a confirmation that does not match. None of them reaches the server.
		tapExpectToast(center, "peldelia_btn_update_password", "peldelia_password_cannot_empty");
		type(center, "peldelia_edit_old_password", "secret13");
		type(center, "peldelia_edit_new_password", "abc");
		tapExpectToast(center, "peldelia_btn_update_password", "peldelia_password_rule_length");
		type(center, "peldelia_edit_new_password", "secret13");
		tapExpectToast(center, "peldelia_btn_update_password", "peldelia_password_old_new_same");
		type(center, "peldelia_edit_new_password", "newpass13");
		type(center, "peldelia_edit_again_new_password", "newpass31");
		tapExpectToast(center, "peldelia_btn_update_password", "peldelia_password_inconformity");
		assertNull(server.last("/user/changepwd"));

		type(center, "peldelia_edit_again_new_password", "newpass13");
		tap(view(center, "peldelia_btn_update_password"));
		waitFor("changed", () -> string("peldelia_update_ok").equals(lastToast()));

		// Switching accounts leads to the account form on a new login screen.
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_txt_login_change"));
		tap(view(login, "peldelia_btn_login_standard"));
		typeLogin(login, "player13", "secret13");
		// The server refuses the old password with its own text, and the login screen stays open.
		waitFor("old password refused", () -> "Account or password error".equals(lastToast()));
		assertFalse(login.isFinishing());
		typeLogin(login, "player13", "newpass13");
		waitFor("new password logs in", login::isFinishing);
	}

	@Test
	public void guestUpgradesToAGlAccount() throws Exception {
		game = startGame();
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login_device"));
		waitFor("guest login", login::isFinishing);
		String uid = UserDao.getInstance(game).getLast().getUserId();
		UserCenterActivity center = center();
		tap(view(center, "peldelia_btn_account_upgrade"));
		type(center, "peldelia_edit_username", "upgraded14");
		type(center, "peldelia_edit_email", "u14@mail.test");
		type(center, "peldelia_edit_password", "secret14");
		// The confirmation differs from the password, so the upgrade stops locally.
		type(center, "peldelia_edit_again_password", "secret41");
		tapExpectToast(center, "peldelia_btn_register", "peldelia_password_inconformity");

		type(center, "peldelia_edit_again_password", "secret14");
		tap(view(center, "peldelia_btn_register"));
		// The username line only appears once the center has switched to the account variant.
		waitFor("GL center", () -> view(center, "peldelia_txt_username") != null);
		assertEquals("upgraded14", text(center, "peldelia_txt_username"));
		// After the upgrade, the device image shows the phone_small_b drawable.
		assertEquals(Resource.getDrawable(center, "peldelia_phone_small_b"), drawable(view(center, "peldelia_img_device")));
		// The same uid is now an account of type GL with the new username, both on the server and
		// locally.
		assertEquals("GL", server.account(uid).getString("type"));
		assertEquals("upgraded14", server.account(uid).getString("user"));
		assertEquals("GL", UserDao.getInstance(center).getLast().getUserType());
	}

	@Test
	public void floatButtonAfterLoginOpensTheCenterAndComesBackOnClose() throws Exception {
		account("player16", "secret16", "p16@mail.example");
		game = startGame();
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login_standard"));
		// The float button and its style are set before submitting, and the float service must be
		// started once the login finishes.
		PeldeLiaSDK.getInstance().GLIsFloatButton(true);
		PeldeLiaSDK.getInstance().GLSetFloatButtonStyle("peldelia_float_white");
		typeLogin(login, "player16", "secret16");
		waitFor("login", login::isFinishing);

		// Robolectric only records started services, so the recorded intent is built into a
		// running service here.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FloatViewService.class.getName(), started.getComponent().getClassName());
		ServiceController<FloatViewService> service = Robolectric.buildService(FloatViewService.class, started).create();
		// The shadow WindowManager lists the views the service added as windows.
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(game.getApplication().getSystemService("window"));
		View floatView = floatView(windows);
		assertEquals(Resource.getDrawable(game, "peldelia_float_white"), drawable(floatView));
		// dragged 100 px down, the button follows the finger down (bottom gravity: its y counts upward)
		floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The first move sets the button's position; the second is 100 px further down. With a y
		// of Y after 300, y must be Y - 100 after 400.
		floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 300, 0));
		int y = ((WindowManager.LayoutParams) floatView.getRootView().getLayoutParams()).y;
		floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
		assertEquals(y - 100, ((WindowManager.LayoutParams) floatView.getRootView().getLayoutParams()).y);

		// Tapping the button opens the center and stops the service; destroying the service must
		// remove its window.
		tap(floatView);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserCenterActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(FloatViewService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(floatView(windows));

		UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, opened).setup().get();
		// Closing the center must start the float service again.
		tap(view(center, "peldelia_imgbtn_close"));
		assertTrue(center.isFinishing());
		assertEquals(FloatViewService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void expiredTokenIsRefreshedOrTheAccountIsSentBackToLogin() throws Exception {
		String uid = account("player15", "secret15", "p15@mail.example");
		UserCenterActivity center = glCenter("player15", "secret15");
		// With only the access token expired, the save must go through a refresh and still
		// succeed. The stored access token must then equal the server's new one.
		server.expireAccessToken(uid);
		tap(view(center, "peldelia_img_update"));
		type(center, "peldelia_edit_new_nikename", "Refreshed One");
		tap(view(center, "peldelia_btn_confirm_update"));
		waitFor("saved after refresh", () -> "Refreshed One".equals(text(center, "peldelia_txt_nikename")));
		assertNotNull(server.last("/login/byreflushtoken"));
		assertEquals("Refreshed One", server.account(uid).getString("nickName"));
		assertEquals(server.account(uid).getString("accessToken"), UserDao.getInstance(center).getLast().getAccessToken());

		// access and refresh token both expired: the account is dropped and logged out
		server.expireAccessToken(uid);
		// With both tokens expired, the center closes with the server's toast and the local user
		// and token are removed; the nickname on the server stays "Refreshed One".
		server.expireRefreshToken(uid);
		tap(view(center, "peldelia_img_update"));
		type(center, "peldelia_edit_new_nikename", "Dropped One");
		tap(view(center, "peldelia_btn_confirm_update"));
		waitFor("sent back", center::isFinishing);
		assertEquals("Token expired", lastToast());
		assertNull(UserDao.getInstance(center).getLast());
		assertNull(SharedPrefUtil.getUserToken(game));
		assertEquals("Refreshed One", server.account(uid).getString("nickName"));
	}
}
