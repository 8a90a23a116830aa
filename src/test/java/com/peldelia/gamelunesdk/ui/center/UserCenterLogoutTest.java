/*
 * Logs in as a guest, opens the user center from the game's button (labelled 个人中心) and taps
 * logout; the test expects the game's logout log line, a cleared token and a finishing center.
 */
package com.peldelia.gamelunesdk.ui.center;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinevia.SdkTestCase;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;

import org.junit.Test;

public class UserCenterLogoutTest extends SdkTestCase {

	@Test
	public void logoutInTheUserCenterCallsTheGamesLogoutAndClearsItsToken() throws Exception {
		final MainActivity game = startGame();
		tap(view(openLogin(game), "peldelia_btn_login_device"));
		waitFor("guest login", () -> SharedPrefUtil.getUserToken(game) != null);
		tap(button(game, "个人中心"));
		UserCenterActivity center = follow(game, UserCenterActivity.class);
		tap(view(center, "peldelia_btn_logout"));
		assertTrue(logged("Passport", "has logout"));
		assertNull(SharedPrefUtil.getUserToken(game));
		assertTrue(center.isFinishing());
	}
}
