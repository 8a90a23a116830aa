/*
 * Two static helpers: one reads the host app's version name, logging and falling back to an empty
 * string when the package can't be found, and one reports whether an active network is connected,
 * giving false when the connectivity service is unavailable.
 */
package sdk.wappier.com;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sdk.wappier.com.logging.Logger;

public class AppInfo {

    // versionName of the host app, "" when it can't be read
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("App version not found: " + e.getMessage());
            return "";
        }
    }

    // true when there is an active, connected network
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means no connection, so it counts as unavailable.
        return info != null && info.isConnected();
    }
}
