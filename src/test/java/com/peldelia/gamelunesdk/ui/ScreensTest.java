/*
 * Opens each login-flow fragment from the button or link a user would tap, and checks which
 * fragment fills the container after each tap. Last, a send-code tap on the forget form must show
 * the SDK's progress dialog with its image view.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.brinevia.SdkTestCase;
import com.peldelia.gamelunesdk.util.CustomProgressBar;
import com.peldelia.gamelunesdk.util.Resource;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Every SDK screen opens from its real start with its resources (the user-center screens: UserCenterTest). */
public class ScreensTest extends SdkTestCase {

	/**
	 * Looks up the container by the id Resource.getId resolves from its name; a renamed id gives
	 * null, and the instanceof checks fail.
	 */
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
		// Back returns to the selection fragment, where the standard-login button is.
		tap(view(login, "peldelia_imgbtn_back"));
		tap(view(login, "peldelia_btn_login_standard"));
		assertTrue(shown(login) instanceof StandardLoginFragment);
		tap(view(login, "peldelia_txt_register"));
		assertTrue(shown(login) instanceof RegisterFragment);
		// Back leaves the register form for the one that holds the forget link.
		tap(view(login, "peldelia_imgbtn_back"));
		tap(view(login, "peldelia_txt_forget_account_and_password"));
		assertTrue(shown(login) instanceof ForgetPasssFragment);

		((EditText) view(login, "peldelia_edit_email")).setText("p21@mail.test");
		tap(view(login, "peldelia_txt_send_code"));
		// The latest dialog right after the send-code tap must be the SDK's progress bar.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CustomProgressBar);
		assertNotNull(progress.findViewById(Resource.getId(login, "peldelia_img_pro")));
	}
}
