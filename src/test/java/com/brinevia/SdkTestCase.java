package com.brinevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brinevia.test.MainActivity;
import com.peldelia.gamelunesdk.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Runs the SDK under Robolectric against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	protected StubServer server;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startHost() {
		server = StubServer.start();
		server.reset();
		// a real device always has an ANDROID_ID; Robolectric leaves it unset
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5f2d9c61a0b3e744");
	}

	/** Leaves the screens as the user does and lets the last answers land, so nothing reaches the next test. */
	@After
	public void leaveScreens() throws Exception {
		// Goes in reverse order, so the last-opened screen leaves first, as when a user backs out.
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				screens.get(i).pause().stop();
			} catch (RuntimeException alreadyGone) {
				// finished or destroyed by the test
			}
		}
		// Polls until the request count stays the same for one 100 ms round, at most 50 rounds (5
		// s). The looper is idled each round so late answers are handled within this test.
		int seen = -1;
		for (int i = 0; i < 50 && seen != server.requests().size(); i++) {
			seen = server.requests().size();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper until the condition holds (network answers arrive from other threads). */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Ten-second deadline. The looper is idled before each check so callbacks posted from
		// network threads run, with 20 ms between checks.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** A user's tap: Util.isFastClick ignores taps within 600 ms of the last one. */
	protected void tap(View view) throws Exception {
		// lastClickTime is private static, so it is reset by reflection. Otherwise taps in quick
		// succession would be dropped as fast clicks.
		Field last = Util.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected MainActivity startGame() {
		return open(Robolectric.buildActivity(MainActivity.class));
	}

	/** The demo game's button with that text. */
	protected Button button(Activity game, String text) {
		// Assumes the demo layout: the content view's first child holds the buttons, and every
		// child of it is a TextView.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (text.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
				return (Button) buttons.getChildAt(i);
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Opens the activity the given one started last, as the system would. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started activity can be followed
		// only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " started, got " + next);
		}
		return open(Robolectric.buildActivity(type, next));
	}

	private <T extends Activity> T open(ActivityController<T> screen) {
		// Added before setup, so leaveScreens still pauses it if setup or the test fails.
		screens.add(screen);
		return screen.setup().get();
	}

	/** The demo game's login button: opens the PeldeLia login screen. */
	protected com.peldelia.gamelunesdk.ui.LoginActivity openLogin(MainActivity game) throws Exception {
		tap(button(game, "登录"));
		return follow(game, com.peldelia.gamelunesdk.ui.LoginActivity.class);
	}

	protected View view(Activity screen, String id) {
		return screen.findViewById(com.peldelia.gamelunesdk.util.Resource.getId(screen, id));
	}

	/** A PeldeLia account on the account server, with the password md5 the client sends. */
	protected String account(String user, String password, String email) {
		// The server stores the same md5 the client computes, so logging in with this password
		// matches.
		return server.addAccount(user, new com.peldelia.gamelunesdk.http.HttpRequest(RuntimeEnvironment.getApplication()).md5(password), email);
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(String name) {
		android.content.Context c = RuntimeEnvironment.getApplication();
		return c.getString(com.peldelia.gamelunesdk.util.Resource.getString(c, name));
	}

	protected boolean logged(String tag, String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
