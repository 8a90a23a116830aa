package com.peldelia.gamelunesdk.libconvert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.MLog;

import sdk.wappier.com.Wappier;

/**
 * Hands the Google Play install referrer to the Wappier tracker:
 * stores it in the tracker's "PREFS_PRIVATE" preferences and in the running tracker.
 */
public class WizzoConvert {

    public static void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        MLog.i(Constants.TAG, "WizzoConvert referrer: " + referrer);

        SharedPreferences prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("referrer", referrer)
                .putBoolean("referrer_set", true)
                .putString("downloaded timestamp", String.valueOf(System.currentTimeMillis()))
                .commit();

        Wappier.sReferrer = referrer;
    }
}
