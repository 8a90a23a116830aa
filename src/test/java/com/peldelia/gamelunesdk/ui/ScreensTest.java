package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.brinevia.SdkTestCase;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.util.CustomProgressBar;
import com.peldelia.gamelunesdk.util.Resource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 3: every SDK screen opens from its real start with its resources (the user-center screens: UserCenterTest). */
public class ScreensTest extends SdkTestCase {

	private Fragment shown(LoginActivity login) {
		return login.getSupportFragmentManager().findFragmentById(Resource.getId(login, "peldelia_parent"));
	}

	@Test
	public void loginScreensOpenFromTheirButtonsAndLinks() throws Exception {
		account("player21", "secret21", "p21@mail.test");
		LoginActivity login = openLogin(startGame());
		assertTrue(shown(login) instanceof LoginSelectFragment);
		tap(view(login, "peldelia_btn_login_other"));
		assertTrue(shown(login) instanceof OtherLoginFragment);
		tap(view(login, "peldelia_imgbtn_back"));
		tap(view(login, "peldelia_btn_login_standard"));
		assertTrue(shown(login) instanceof StandardLoginFragment);
		tap(view(login, "peldelia_txt_register"));
		assertTrue(shown(login) instanceof RegisterFragment);
		tap(view(login, "peldelia_imgbtn_back"));
		tap(view(login, "peldelia_txt_forget_account_and_password"));
		assertTrue(shown(login) instanceof ForgetPasssFragment);

		((EditText) view(login, "peldelia_edit_email")).setText("p21@mail.test");
		tap(view(login, "peldelia_txt_send_code"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CustomProgressBar);
		assertNotNull(progress.findViewById(Resource.getId(login, "peldelia_img_pro")));
		waitFor("mailed code", () -> server.outboxCode("p21@mail.test") != null);
		((EditText) view(login, "peldelia_edt_code")).setText(server.outboxCode("p21@mail.test"));
		tap(view(login, "peldelia_btn_password_reset"));
		waitFor("next step", () -> shown(login) instanceof ForgetPasssStepFragment);
		assertEquals("player21", ((TextView) view(login, "peldelia_txt_nikename")).getText().toString());
	}

	@Test
	public void otherPayOpensThePayPageWithTheOrder() throws Exception {
		final MainActivity game = startGame();
		tap(view(openLogin(game), "peldelia_btn_login_device"));
		waitFor("login", () -> SharedPrefUtil.getUserToken(game) != null);
		server.setPayType("paypal");
		tap(button(game, "充值"));
		waitFor("pay page", () -> shadowOf(game).peekNextStartedActivity() != null);
		Intent page = shadowOf(game).peekNextStartedActivity();
		PaidActivity paid = follow(game, PaidActivity.class);
		assertEquals("paypal", new JSONObject(page.getStringExtra("requestData")).getString("payType"));
		assertNotNull(view(paid, "peldelia_webview"));
	}
}
