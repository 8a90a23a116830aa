/*
 * Stand-in for the AppsFlyer tracking library (outside code with no served package that
 * has this static API). It only keeps and logs what the SDK hands it, so the SDK's code runs.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {

	public static String appsFlyerKey;
	public static String currencyCode;
	/** every tracking call, "launch" or the event name and value */
	public static final List<String> tracked = new ArrayList<String>();

	public static void setAppsFlyerKey(String key) {
		appsFlyerKey = key;
	}

	public static void setCurrencyCode(String currency) {
		currencyCode = currency;
	}

	public static void sendTracking(Context context) {
		track("launch");
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		track(eventName + ":" + eventValue);
	}

	private static void track(String event) {
		tracked.add(event);
		Log.i("AppsFlyer", "track " + event + " key=" + appsFlyerKey + " currency=" + currencyCode);
	}
}
