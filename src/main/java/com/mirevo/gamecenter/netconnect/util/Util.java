/*
 * Static helpers that report the current time in seconds, a random hex identifier kept for the
 * life of the process, the host app's version name, and the current network type and operator
 * name, each as a string.
 */
package com.mirevo.gamecenter.netconnect.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Util {

    private static String sOpenUDID;

    /** current time in epoch seconds */
    public static String getCurTimestamp() {
        // Integer division truncates the milliseconds; e.g. 12345678 ms becomes "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** a device id generated once and kept for the process */
    public static synchronized String getOpenUDID() {
        if (sOpenUDID == null) {
            // Stored only in a static field, so each new process generates a different
            // 32-character value.
            sOpenUDID = MD5.md5_string(UUID.randomUUID().toString());
        }
        return sOpenUDID;
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName and a missing package both map to "", so callers never get null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** "wifi", "mobile" or "none" */
    public static String getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected network that is not Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /** network operator name, "" when unknown */
    public static String getProvidersName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getNetworkOperatorName();
        return name == null ? "" : name;
    }
}
