package com.peldelia.gamelunesdk;

import static org.junit.Assert.assertEquals;

import com.brinevia.SdkTestCase;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.ui.LoginActivity;
import com.peldelia.gamelunesdk.util.GLApplication;

import org.junit.Test;

public class LanguageTest extends SdkTestCase {

	@Test
	public void theGamesLanguageIsAppliedSentWithEachRequestAndStoredForTheNextInit() throws Exception {
		final MainActivity game = startGame();
		LoginActivity login = openLogin(game); // the demo game calls GLLanguage("ar")
		assertEquals("ar", login.getResources().getConfiguration().locale.getLanguage());
		tap(view(login, "peldelia_btn_login_device"));
		waitFor("guest login", () -> SharedPrefUtil.getUserToken(game) != null);
		// Both the auth-code request and the guest login carry the language, not only the first
		// request.
		assertEquals("ar", server.last("/auth/getAuthCode").params.get("lan"));
		assertEquals("ar", server.last("/login/bydevice").params.get("lan"));
		PeldeLiaSDK.getInstance().GLLanguage("");   // nothing to apply: the requests keep "ar"
		assertEquals("ar", GLApplication.getInstance().getInitParam().getLan());

		tap(button(game, "登录")); // the next GLInit asks for the ads before the game sets the language again
		// Waiting for the second call makes sure the assertion reads the request of the second
		// GLInit.
		waitFor("ad config asked again", () -> server.requests().stream().filter(r -> r.path.equals("/ad/getAdConf")).count() == 2);
		assertEquals("ar", server.last("/ad/getAdConf").params.get("lan"));
	}
}
