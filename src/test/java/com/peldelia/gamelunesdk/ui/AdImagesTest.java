/*
 * Checks the floating ad images from stored config to shop link. Tapping the game's button
 * (labelled 登录) runs init, which must store two ads. Then, on the login screen and again in the
 * user center, tapAd steps the main looper until an ad is in flight, taps it and checks the view
 * intent it starts. layersAfterTwoFlights then fires two timer ticks and checks that every ad
 * layer is removed from the window. Finally the stored ads are deleted and init runs again: the
 * client sends its stored version and must leave the table empty. Ad layers are found by the view
 * id Integer.MAX_VALUE.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinevia.SdkTestCase;
import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.db.dao.AdImageDao;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class AdImagesTest extends SdkTestCase {

	/**
	 * Counts the rows in the ad table: 2 after the first config answer, and 0 after deleteAll when
	 * the same version comes back.
	 */
	private int adsStored(Activity game) {
		return AdImageDao.getInstance(game).selectAll().size();
	}

	/** Waits for an ad image to float up on the screen, taps it in flight and returns the url it opened. */
	private String tapAd(Activity screen) throws Exception {
		ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Wall-clock deadline, apart from the looper's own clock, so a screen that never shows an
		// ad fails the assert instead of looping forever.
		long end = System.currentTimeMillis() + 10000;
		ViewGroup layer;
		// the looper would run the whole 10 s flight at once: step it until an ad is laid out and still flying
		while ((layer = decor.findViewById(Integer.MAX_VALUE)) == null || layer.getChildAt(0).getWidth() == 0
				|| layer.getChildAt(0).getAnimation() == null) {
			assertTrue("an ad floats up", System.currentTimeMillis() < end);
			// When nothing is due on the looper, sleeping lets other threads post work; otherwise
			// running a single task keeps the animation from finishing in one go.
			if (main.isIdle()) Thread.sleep(20); else main.runOneTask();
		}
		final ImageView ad = (ImageView) layer.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A DOWN event 2 px inside the ad's top-left corner, sent to the layer, is all the test
		// dispatches before it expects the shop intent; no UP event follows.
		layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ad.getLeft() + 2, ad.getTop() + 2, 0));
		Intent shop = shadowOf(screen).getNextStartedActivity();
		assertNotNull("the shop opened", shop);
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// The layer's tag holds the url the tap opens, so the tag and the intent data must match.
		assertEquals(layer.getTag(), shop.getDataString());
		// The image may arrive after the tap, so it is waited for; the caller then checks that the
		// image request reached the server.
		waitFor("the ad image loaded", () -> ad.getDrawable() != null);
		return shop.getDataString();
	}

	/** Sends the screen's ad timer two ticks, lets both flights end and counts the ad layers left in the window. */
	private int layersAfterTwoFlights(Activity screen) throws Exception {
		// Reads the screen's private handler field by reflection; renaming that field breaks this
		// helper at run time, not at compile time.
		Field handler = screen.getClass().getDeclaredField("handler");
		handler.setAccessible(true);
		for (int i = 0; i < 2; i++) {
			((Handler) handler.get(screen)).sendEmptyMessage(1);
			// Each idle runs a whole flight, so both layers have had the chance to remove
			// themselves before counting.
			shadowOf(Looper.getMainLooper()).idle(); // runs the whole 10 s flight
		}
		ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
		int layers = 0;
		// Only direct children of the decor view with the ad id are counted; 0 means no flight
		// left its layer behind.
		for (int i = 0; i < decor.getChildCount(); i++) {
			layers += decor.getChildAt(i).getId() == Integer.MAX_VALUE ? 1 : 0;
		}
		return layers;
	}

	@Test
	public void adConfigIsStoredOnANewVersionAndItsImagesFloatUpAndOpenTheShop() throws Exception {
		final MainActivity game = startGame();
		tap(button(game, "登录")); // GLInit fetches the ad config
		waitFor("ads stored", () -> adsStored(game) == 2);
		LoginActivity login = follow(game, LoginActivity.class);
		assertTrue(tapAd(login).startsWith("https://sdk.games.example/shop/"));
		assertNotNull(server.last("/ad/img/"));
		assertEquals("ad layers left after their flights", 0, layersAfterTwoFlights(login));

		tap(view(login, "peldelia_btn_login_device"));
		waitFor("guest login", () -> SharedPrefUtil.getUserToken(game) != null);
		tap(button(game, "个人中心"));
		UserCenterActivity center = follow(game, UserCenterActivity.class);
		assertTrue(tapAd(center).startsWith("https://sdk.games.example/shop/"));
		assertEquals("ad layers left after their flights", 0, layersAfterTwoFlights(center));

		// the same version again: asked for, not rewritten
		AdImageDao.getInstance(game).deleteAll();
		// With the rows deleted, this second init sends the version stored from the first answer,
		// and the server answers the same one.
		tap(button(game, "登录"));
		// The config answer is handled on the request pool. Waiting for two config requests and no
		// active pool thread, then idling the main looper, lets any write finish before the count
		// is read.
		Field field = Request.class.getDeclaredField("fixedThreadPool");
		field.setAccessible(true);
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) field.get(Request.getInstance());
		waitFor("second answer", () -> server.requests().stream().filter(r -> r.path.equals("/ad/getAdConf")).count() == 2
				&& requests.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", server.last("/ad/getAdConf").data.getString("ver"));
		// 0 rows means the same version did not rewrite the ads.
		assertEquals(0, adsStored(game));
	}
}
