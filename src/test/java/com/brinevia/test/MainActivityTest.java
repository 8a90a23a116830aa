/*
 * Robolectric tests that start the demo game through the base class and check its start-up. On
 * start it logs a line built from the channel source, sub-channel, platform and device UUID, and
 * it sends a launch ping even when the device has no Android ID. Before the SDK singleton exists,
 * the user-center button starts nothing, and a back press finishes the game. Two tests clear
 * static fields by reflection so that the game starts from a first-run state.
 */
package com.brinevia.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brinevia.SdkTestCase;
import com.brinevia.channelstatistics.ChannelStatistics;
import com.peldelia.gamelunesdk.PeldeLiaSDK;

import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends SdkTestCase {

	@Test
	public void startInitsTheSdkAndCallsBackWithChannelsPlatformAndDevice() throws Exception {
		startGame();
		// The expected UUID comes from a new factory, so the assertion holds only when that
		// factory returns the same UUID that start-up logged.
		String uuid = new ChannelStatistics.DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
		// init.properties: dwSource=peldelia, dwChannelId=1001
		assertTrue(logged("Passport", "渠道平台:peldelia平台子渠道1001设备平台android设备唯一号" + uuid));
		assertNotNull("launch ping", server.await("/service/ping/launch", 5000));
	}

	@Test
	public void aDeviceWithNoAndroidIdStillStartsAndPings() throws Exception {
		// The cached UUID is a static field, so setting it with a null target works. Clearing it
		// and the Android ID makes the start run with neither value available.
		Field uuid = ChannelStatistics.DeviceUuidFactory.class.getDeclaredField("uuid");
		uuid.setAccessible(true);
		uuid.set(null, null);   // the first run on this device
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
		startGame();
		assertNotNull("launch ping", server.await("/service/ping/launch", 5000));
	}

	@Test
	public void userCenterTappedBeforeAnyLoginDoesNothing() throws Exception {
		// The SDK instance lives in a static field. Nulling it makes the user-center tap run with
		// no instance, and the test then checks that no activity was launched.
		Field sdk = PeldeLiaSDK.class.getDeclaredField("peldeLiaSDK");
		sdk.setAccessible(true);
		sdk.set(null, null);   // as at the game's first start: PeldeLia is initialised by the first login
		MainActivity game = startGame();
		tap(button(game, "个人中心"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void backPressQuitsTheGame() {
		MainActivity game = startGame();
		game.onBackPressed();
		assertTrue(game.isFinishing());
	}
}
