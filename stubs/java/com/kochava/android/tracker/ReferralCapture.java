/*
 * Stand-in for Kochava's install-referrer receiver (the old tracker is not served).
 * It only keeps and logs the referrer it is handed, so the SDK's receiver runs.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralCapture {

	public static String lastReferrer;

	public void onReceive(Context context, Intent intent) {
		lastReferrer = intent.getStringExtra("referrer");
		Log.i("Kochava", "referrer " + lastReferrer);
	}
}
