/*
 * Saves the install referrer from the intent into the "PREFS_PRIVATE" preferences, together with a
 * set flag and the current time, and also puts it in Wappier's static referrer for the running
 * process. commit writes synchronously, so the values are on disk before the static field is set.
 */
package com.peldelia.gamelunesdk.libconvert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.MLog;

import sdk.wappier.com.Wappier;

/**
 * 把谷歌商店的安装来源交给Wappier：存入它的"PREFS_PRIVATE"配置，并设给正在运行的Wappier
 */
public class WappierConvert {

    public static void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        MLog.i(Constants.TAG, "WappierConvert referrer: " + referrer);

        SharedPreferences prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("referrer", referrer)
                .putBoolean("referrer_set", true)
                .putString("downloaded timestamp", String.valueOf(System.currentTimeMillis()))
                .commit();

        Wappier.sReferrer = referrer;
    }
}
