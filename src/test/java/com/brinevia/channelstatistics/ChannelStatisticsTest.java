/*
 * Checks that every ChannelStatistics ping reaches /service/ping/<name> carrying the project,
 * source, channel and device udid, plus the user id on every ping except launch. Each ping must
 * also carry an OAuth signature that NetToolTest.signature recomputes with the stats secret. It
 * then checks the role fields and the login flags the pings carry.
 */
package com.brinevia.channelstatistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brinevia.SdkTestCase;
import com.brinevia.sdk.NetToolTest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

public class ChannelStatisticsTest extends SdkTestCase {

	@Test
	public void pingsReachTheStatsServerWithTheirFieldsAndSignature() throws Exception {
		// SDK init sends the launch ping, so no explicit call is needed for it.
		startGame();   // init: launch ping
		ChannelStatistics stats = ChannelStatistics.getInstance();
		stats.login("100001", "0", "2", "");
		stats.regist("100001");
		stats.bind("100001");
		stats.createRole("100001", "s7", "r42", "Knight");
		stats.quickAuth("100001");
		String udid = new ChannelStatistics.DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();

		for (String ping : new String[] {"launch", "login", "register", "bindaccount", "addrole", "quicklogin"}) {
			StubServer.Req r = server.await("/service/ping/" + ping, 5000);
			assertNotNull(ping, r);
			Map<String, String> p = r.params;
			assertEquals(ping, "dog peldelia 1001 " + udid, p.get("project") + " " + p.get("source") + " " + p.get("channel") + " " + p.get("udid"));
			// Launch is sent before any user exists, so it has no sourceuserid.
			assertEquals(ping, ping.equals("launch") ? null : "100001", p.get("sourceuserid"));
			assertEquals(ping, NetToolTest.signature("dragon_stats_secret", r), p.get("oauth_signature"));
		}
		Map<String, String> role = server.last("/addrole").params, login = server.last("/ping/login").params;
		assertEquals("s7 r42 Knight", role.get("server") + " " + role.get("roleid") + " " + role.get("rolename"));
		// The register ping puts the user id in sourceusername.
		assertEquals("0 2 100001", login.get("autolog") + " " + login.get("logtype") + " " + server.last("/register").params.get("sourceusername"));
	}
}
