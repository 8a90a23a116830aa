/*
 * Wraps android.util.Log behind one static switch: each method logs only after setLOG(true) and
 * otherwise returns -1 without writing anything.
 */
package com.peldelia.gamelunesdk.util;

import android.util.Log;

/**
 * 日志输出
 */
public class MLog {

    /**
     * Starts false, so nothing is logged until setLOG(true) is called.
     */
    private static boolean mCanLog = false;

    public static void setLOG(boolean isLog){
        mCanLog =  isLog;
    }

	/**
	 * When enabled, returns the value from the matching Log call; otherwise returns -1.
	 */
	public static int d(String tag, String msg) {
		return mCanLog ? Log.d(tag, msg) : -1;
	}

	public static int i(String tag, String msg) {
		return mCanLog ? Log.i(tag, msg) : -1;
	}

	public static int e(String tag, String msg) {
		return mCanLog ? Log.e(tag, msg) : -1;
	}
	public static int e(String tag, String msg, Throwable throwable) {
		return mCanLog ? Log.e(tag, msg,throwable) : -1;
	}
}
