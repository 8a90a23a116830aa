/*
 * Checks boundaries of Util on times in Unix seconds: the access and refresh token checks, the
 * last-login text for each age, the email rule, and the month and year constants in milliseconds.
 */
package com.peldelia.gamelunesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brinevia.SdkTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilTest extends SdkTestCase {

	@Test
	public void tokenExpiryBoundaries() {
		long now = System.currentTimeMillis() / 1000;
		// isAccessToken is true for a time in the past and for one more than an hour ahead, and
		// false for half an hour ahead. isRefreshToken is true for the past and for 8 days ahead,
		// and false for 3 days ahead.
		assertTrue("past", Util.isAccessToken(now - 1));
		assertFalse("the server's half hour", Util.isAccessToken(now + 1800));
		assertTrue("over an hour ahead", Util.isAccessToken(now + 3700));
		assertTrue("past", Util.isRefreshToken(now - 1));
		assertFalse("the server's three days", Util.isRefreshToken(now + 3 * 86400));
		assertTrue("over a week ahead", Util.isRefreshToken(now + 8 * 86400));
	}

	@Test
	public void lastLoginTextForEachAge() {
		Context c = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis() / 1000;
		// A time 60 s ahead and one 5 s ago both give 1 minute. 5 min 10 s gives 5, 3 h 10 s gives
		// 3 hours, 2 days 10 s gives 2 days, and 40 days is capped at 30.
		assertEquals("Last login 1 minutes ago", Util.formatDate(c, now + 60));
		assertEquals("Last login 1 minutes ago", Util.formatDate(c, now - 5));
		assertEquals("Last login 5 minutes ago", Util.formatDate(c, now - 5 * 60 - 10));
		assertEquals("Last login 3 hours ago", Util.formatDate(c, now - 3 * 3600 - 10));
		assertEquals("Last login 2 days ago", Util.formatDate(c, now - 2 * 86400 - 10));
		assertEquals("Last login 30 days ago", Util.formatDate(c, now - 40 * 86400));
	}

	@Test
	public void emailRuleAndLongTimeSpans() {
		// Longer top-level domains pass; no dot after the @, or a single-letter last part, fails.
		assertTrue(Util.isEmail("ann@mail.example.com") && Util.isEmail("ann@example.museum"));
		assertFalse(Util.isEmail("ann@example") || Util.isEmail("ann@example.c"));
		// 30 × 86,400,000 = 2,592,000,000, which is more than an int can hold, hence the long
		// literals; a year here is 360 days, or 31,104,000,000 ms.
		assertEquals(30L * 86400000, Util.month);
		assertEquals(360L * 86400000, Util.year);
	}
}
