/*
 * Checks the failure log. A password login with a wrong password for a known account must leave a
 * non-empty LOG file under the app's files directory. The next init must then send that entry to
 * /log/sendLog, naming the /login/bypwd path and the PWD_ERROR result, and afterwards remove the
 * file.
 */
package com.peldelia.gamelunesdk.http;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.brinevia.SdkTestCase;
import com.brinevia.test.MainActivity;
import com.peldelia.gamelunesdk.ui.LoginActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import stub.StubServer;

public class FailureLogTest extends SdkTestCase {

	private static File logFile(Context context) {
		// The path is relative to getFilesDir() and must match where the library writes, otherwise
		// both waits time out.
		return new File(context.getFilesDir(), "peldelia_cache/log_cache/LOG");
	}

	@Test
	public void aFailedRequestIsLoggedAndTheNextInitUploadsAndDeletesTheLog() throws Exception {
		account("player22", "secret22", "p22@mail.test");
		final MainActivity game = startGame();
		LoginActivity login = openLogin(game);
		tap(view(login, "peldelia_btn_login_standard"));
		((EditText) view(login, "peldelia_edit_username")).setText("player22");
		((EditText) view(login, "peldelia_edit_password")).setText("wrong22");
		tap(view(login, "peldelia_btn_login"));
		waitFor("failure logged", () -> logFile(game).length() > 0);

		// Only the log written by the failed login exists at this point, so the first entry of the
		// upload must be that failure.
		tap(button(game, "登录")); // the next GLInit
		StubServer.Req upload = server.await("/log/sendLog", 5000);
		JSONObject entry = upload.data.getJSONArray("logs").getJSONObject(0);
		assertTrue(entry.getString("log"), entry.getString("log").contains("/login/bypwd"));
		assertTrue(entry.getString("log"), entry.getString("log").contains("PWD_ERROR"));
		// Removal is waited for rather than asserted at once, since it may happen after the upload
		// request has been seen.
		waitFor("log deleted", () -> !logFile(game).exists());
	}
}
